// Stand-in for the game client: loads the mods on the physical client as NeoForge does, shows the tracked vehicle of
// TrackedVehicle in a client level from a camera, ticks its track blocks, runs Flywheel's part (the visualizer
// registered for the block entity type makes a visual per track block; each frame: update, then beginFrame with a
// frustum made from the camera), and asks the track renderer to draw every track block within its view distance,
// as Sable's sub-level rendering does. Instances are plain: the context records what each visual made.
// Arguments: ticks, drive rpm, camera position x y z, camera look direction x y z.
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.processing.burner.ScrollTransformedInstance;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.instance.AbstractInstance;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRenderer;
import dev.qwxon.tracks.index.TracksBlockEntityTypes;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TrackedVehicle;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class Main {
    public final Level level = new Level(true, TrackedVehicle.GROUND_TOP);
    public final SubLevel subLevel = new SubLevel(level);
    public final TrackedVehicle vehicle = new TrackedVehicle(level, subLevel);
    public final SableTrackRenderer renderer = new SableTrackRenderer();
    public final Map<SableTrackBlockEntity, Shown> shown = new LinkedHashMap<>();

    /** The context of one visual: it makes plain instances and records them with their models. */
    public static final class Shown implements VisualizationContext, InstancerProvider {
        public final Map<Instance, Model> instances = new LinkedHashMap<>();
        public AbstractBlockEntityVisual<? super SableTrackBlockEntity> visual;
        public boolean culled;

        @Override
        public InstancerProvider instancerProvider() {
            return this;
        }

        @Override
        public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
            return () -> {
                I instance = type.create();
                instances.put(instance, model);
                return instance;
            };
        }

        /** The live instances by model name. */
        public Map<String, Integer> counts() {
            Map<String, Integer> counts = new TreeMap<>();
            instances.forEach((instance, model) -> {
                if (!((AbstractInstance) instance).deleted)
                    counts.merge(model.source().name(), 1, Integer::sum);
            });
            return counts;
        }

        private int poseChanges() {
            return instances.keySet().stream().filter(TransformedInstance.class::isInstance)
                    .mapToInt(instance -> ((AbstractInstance) instance).changes).sum();
        }
    }

    public Main(float rpm, Vec3 camera, Vector3f look) {
        vehicle.drive().setSpeed(rpm);
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().gameRenderer.getMainCamera().setup(camera, look);
        SimpleBlockEntityVisualizer<SableTrackBlockEntity> visualizer =
                SimpleBlockEntityVisualizer.getVisualizer(TracksBlockEntityTypes.SABLE_TRACK.get());
        if (visualizer == null || !VisualizationManager.supportsVisualization(level))
            return;
        for (SableTrackBlockEntity track : vehicle.tracks) {
            Shown context = new Shown();
            context.visual = visualizer.createVisual(context, track, 0.0F);
            context.visual.setSectionCollector(sections -> {
            });
            context.visual.updateLight(0.0F);
            shown.put(track, context);
        }
    }

    /**
     * Reads eight positional arguments, runs the given number of ticks and prints a report, unlike
     * Minecraft's client entry point, which parses named options and runs until the window closes.
     */
    public static void main(String[] args) throws Exception {
        int ticks = Integer.parseInt(args[0]);
        ModLoader.load(Dist.CLIENT, Path.of("").toAbsolutePath());
        Main client = new Main(Float.parseFloat(args[1]), new Vec3(Double.parseDouble(args[2]),
                Double.parseDouble(args[3]), Double.parseDouble(args[4])), new Vector3f(Float.parseFloat(args[5]),
                Float.parseFloat(args[6]), Float.parseFloat(args[7])));
        client.tick(ticks);

        System.out.printf("Client run: %d ticks, drive %s rpm, camera at (%s, %s, %s) looking (%s, %s, %s)%n",
                ticks, args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
        for (SableTrackBlockEntity track : client.vehicle.tracks) {
            System.out.printf("%s at z=%d (%s): %d terrain probes%n", track.effectivePart().name(),
                    track.getBlockPos().getZ(), track.effectiveRole(), track.tickProbes);
            Shown shown = client.shown.get(track);
            if (shown == null)
                continue;
            System.out.println("  visual" + (shown.culled ? " culled" : "") + ", instances: " + shown.counts());
            shown.instances.forEach((instance, model) -> {
                String name = model.source().name();
                if (((AbstractInstance) instance).deleted || !name.contains("trackwork"))
                    return;
                Vector3f at = ((TransformedInstance) instance).pose.getTranslation(new Vector3f());
                System.out.printf("    %s at (%.3f, %.3f, %.3f)%s%n", name, at.x, at.y, at.z,
                        instance instanceof ScrollTransformedInstance belt ? ", scroll " + belt.offsetV : "");
            });
        }
        System.out.printf("Track renderer: view distance %d, drew %d block(s) in %d frames%n",
                client.renderer.getViewDistance(), client.renderer.drawn, ticks);
    }

    /** Each tick: every track block ticks, then one frame is drawn halfway to the next tick. */
    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            level.tickTime();
            vehicle.tracks.forEach(SableTrackBlockEntity::tick);
            frame(0.5F);
        }
    }

    public void frame(float partialTick) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Vector3f from = new Vector3f((float) eye.x, (float) eye.y, (float) eye.z);
        // Field of view, aspect ratio and far plane are fixed here; the game takes them from its
        // options and window.
        FrustumIntersection frustum = new FrustumIntersection(new Matrix4f()
                .perspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, 1024.0F)
                .lookAt(from, from.add(camera.getLookVector(), new Vector3f()), new Vector3f(0.0F, 1.0F, 0.0F)));
        DynamicVisual.Context context = new DynamicVisual.Context() {
            @Override
            public FrustumIntersection frustum() {
                return frustum;
            }

            @Override
            public float partialTick() {
                return partialTick;
            }
        };
        for (Shown shown : shown.values()) {
            shown.visual.update(partialTick);
            int before = shown.poseChanges();
            ((SimpleDynamicVisual) shown.visual).beginFrame(context);
            shown.culled = shown.poseChanges() == before;
        }
        for (SableTrackBlockEntity track : vehicle.tracks) {
            Vec3 at = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(track.getBlockPos()));
            double dx = at.x - eye.x;
            double dy = at.y - eye.y;
            double dz = at.z - eye.z;
            // The renderer gets a fresh pose stack and a null buffer source here, where the game
            // passes its own.
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) <= renderer.getViewDistance())
                renderer.render(track, partialTick, new PoseStack(), null, level.getRawBrightness(track.getBlockPos(), 0) << 20, 0);
        }
    }
}
