/*
 * Runs the client Main with the mod's mixins woven in and checks what the client shows and how
 * often it works. Each test loads the mod through Game.start, often with config lines, builds a
 * client around a camera position and look direction, and advances it with tick or frame. It then
 * reads counters on the vehicle's block entities or the Main.Shown records that the Flywheel
 * visual fills with instances. The checks cover how often parts probe, which models the visual
 * builds and how it poses them, what the Tracks+ renderer still draws, and the fallback when a
 * Tracks+ member is renamed.
 */
package com.mivitix.tracksplusfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.tracksplusfix.client.SableTrackPose;
import com.simibubi.create.content.processing.burner.ScrollTransformedInstance;

import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlock;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRenderer;
import dev.qwxon.tracks.index.TracksBlockEntityTypes;
import dev.qwxon.tracks.index.TracksSpriteShifts;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Jobs 9 to 12 of shared/JOBS.md, through the woven classes as the stand-in client runs them, and their rules. */
class ClientJobsTest {
    /**
     * Client ticks run by client(); the drive is expected to probe on each of them, which
     * wheelProbes uses as its reference.
     */
    private static final int TICKS = 20;
    /**
     * AHEAD keeps the vehicle in view from the near camera, while BACK turns the view away, which
     * the culling test relies on.
     */
    private static final Vector3f AHEAD = new Vector3f(0, 0, 1);
    private static final Vector3f BACK = new Vector3f(0, 0, -1);

    /**
     * Starts the mod with the given config lines before building the client, so each call begins
     * from fresh config in a new game directory, then runs TICKS ticks before returning.
     */
    private static Main client(Vec3 camera, Vector3f look, String... settings) throws Exception {
        Game.start(Dist.CLIENT, settings);
        Main client = new Main(60, camera, look);
        client.tick(TICKS);
        return client;
    }

    /**
     * Close camera facing the vehicle with default settings, the case in which every part probes
     * on every tick.
     */
    private static Main near() throws Exception {
        return client(new Vec3(0.5, 66, -5), AHEAD);
    }

    /**
     * Asserts first that the drive probed once per tick, so a lower count on the wheel at index 1
     * cannot come from fewer ticks, then returns the wheel's probe count.
     */
    private static int wheelProbes(Main client) {
        assertEquals(TICKS, client.vehicle.drive().tickProbes);
        return client.vehicle.tracks.get(1).tickProbes;
    }

    /**
     * Takes the last instance in the shown map whose model name ends with model and casts it to
     * the expected type; orElseThrow fails the test when no such model was built.
     */
    private static <I> I instance(Main.Shown shown, String model, Class<I> type) {
        return type.cast(shown.instances.entrySet().stream().filter(e -> e.getValue().source().name().endsWith(model))
                .reduce((first, last) -> last).orElseThrow().getKey());
    }

    @Test
    void farAndHiddenPartsProbeLessOften() throws Exception {
        // The near camera gives all 20 probes.
        assertEquals(TICKS, wheelProbes(near()));
        // Far camera at z = -60: the wheel probes about every second tick, 10 of 20 within a
        // tolerance of one.
        assertEquals(TICKS / 2, wheelProbes(client(new Vec3(0.5, 65, -60), AHEAD)), 1);
        // Nearer but facing away: about every fifth tick, 4 of 20 within one.
        assertEquals(TICKS / 5, wheelProbes(client(new Vec3(0.5, 65, -45), BACK)), 1);
        // With probeThrottle = false, the same hidden view probes on all 20 ticks.
        assertEquals(TICKS, wheelProbes(client(new Vec3(0.5, 65, -45), BACK, "probeThrottle = false")));
    }

    @Test
    void theVisualBuildsEachRolesInstancesPosedFromThePose() throws Exception {
        Main client = near();
        // The drive's model counts must match exactly, so an extra or missing role fails: two
        // shaft halves and one each of cogs, wrapped link, track link and downward track link.
        assertEquals(Map.of("create:block/shaft_half", 2, "tracks:block/trackwork/cogs", 1,
                "tracks:block/trackwork/wrapped_link", 1, "tracks:block/trackwork/track_link", 1,
                "tracks:block/trackwork/track_link_down", 1), client.shown.get(client.vehicle.drive()).counts());
        SableTrackBlockEntity wheel = client.vehicle.tracks.get(1);
        Map<String, Integer> wheelParts = client.shown.get(wheel).counts();
        // The wheel builds nine distinct models and the mount at index 4 builds seven, including
        // two shaft halves like the drive.
        assertEquals(9, wheelParts.size());
        assertEquals(1, wheelParts.get("tracks:block/trackwork/wheels"));
        assertEquals(1, wheelParts.get("offroad:block/suspension/spring_middle"));
        Map<String, Integer> mountParts = client.shown.get(client.vehicle.tracks.get(4)).counts();
        assertEquals(7, mountParts.size());
        assertEquals(2, mountParts.get("create:block/shaft_half"));

        // Recomputes the pose on its own at partial tick 0.5; the wheel instance must equal a
        // translation to the block position followed by pose.wheel, so the visual places each
        // instance in world space from that shared pose.
        SableTrackPose pose = new SableTrackPose();
        pose.compute(wheel, 0.5F);
        BlockPos pos = wheel.getBlockPos();
        assertEquals(new Matrix4f().translation(pos.getX(), pos.getY(), pos.getZ()).mul(pose.wheel),
                instance(client.shown.get(wheel), "wheels", TransformedInstance.class).pose);
    }

    @Test
    void theRendererViewDistanceFollowsTheOption() throws Exception {
        Game.start(Dist.CLIENT);
        // 128 is the value with no config line at all; 64 comes straight from the client config
        // line.
        assertEquals(128, new SableTrackRenderer().getViewDistance());
        Game.start(Dist.CLIENT, "trackViewDistance = 64");
        assertEquals(64, new SableTrackRenderer().getViewDistance());
    }

    @Test
    void theRendererDrawsOnlyWhatTheVisualDoesNotRender() throws Exception {
        Main client = near();
        // While the visual is active nothing goes through the renderer; after Minecraft's level is
        // replaced with a fresh Level, replacesRenderer turns false for every track, so one frame
        // draws all of them.
        assertEquals(0, client.renderer.drawn);
        Minecraft.getInstance().level = new Level(true, 64);
        client.frame(0.5F);
        assertEquals(client.vehicle.tracks.size(), client.renderer.drawn);
    }

    @Test
    void withATrackMemberMissingNothingIsRegisteredAndTheRendererStays() throws Exception {
        Main client = near();
        // Reloads SableTrackVisuals and TracksSpriteShifts in their own loader with every method
        // named belt renamed to beltOf, so the visual's lookup of that Tracks+ member fails while
        // the rest of the game stays shared.
        ClassLoader changed = Game.isolated(bytes -> {
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                    return super.visitMethod(access, name.equals("belt") ? "beltOf" : name, desc, signature, exceptions);
                }
            }, 0);
            return writer.toByteArray();
        }, "com.mivitix.tracksplusfix.client.SableTrackVisuals", "dev.qwxon.tracks.index.TracksSpriteShifts");
        Class<?> visuals = changed.loadClass("com.mivitix.tracksplusfix.client.SableTrackVisuals");
        // Records the visualizer already registered, so the test can check that register() leaves
        // it in place.
        Object registered = SimpleBlockEntityVisualizer.getVisualizer(TracksBlockEntityTypes.SABLE_TRACK.get());
        String log = Game.log(() -> visuals.getMethod("register").invoke(null));
        assertTrue(log.contains("Flywheel visual for Tracks+ track blocks disabled, the Tracks+ renderer stays in use"));
        assertSame(registered, SimpleBlockEntityVisualizer.getVisualizer(TracksBlockEntityTypes.SABLE_TRACK.get()));
        // The renamed copy answers false, so the renderer mixin lets the Tracks+ renderer draw.
        assertEquals(false, visuals.getMethod("replacesRenderer", SableTrackBlockEntity.class)
                .invoke(null, client.vehicle.drive()));
    }

    @Test
    void theVisualRebuildsOnChangesKeepsItsPoseWhileCulledAndFollowsTheBeltColour() throws Exception {
        Main client = near();
        SableTrackBlockEntity drive = client.vehicle.drive();
        Main.Shown shown = client.shown.get(drive);
        // Setting HIDDEN on the drive removes its shaft halves on the next frame, so the visual
        // rebuilds on a block state change.
        drive.setBlockState(drive.getBlockState().setValue(SableTrackBlock.HIDDEN, true));
        client.frame(0.5F);
        assertNull(shown.counts().get("create:block/shaft_half"));
        // Switching the part to WHEEL makes the visual build the suspension models; hiding the
        // visual suspension removes them again.
        drive.setPart(SableTrackPart.WHEEL);
        client.frame(0.5F);
        assertEquals(1, shown.counts().get("offroad:block/suspension/tele_outer"));
        drive.setVisualSuspensionHidden(true);
        client.frame(0.5F);
        assertNull(shown.counts().get("offroad:block/suspension/tele_outer"));

        Main.Shown wheel = client.shown.get(client.vehicle.tracks.get(1));
        ScrollTransformedInstance belt = instance(wheel, "track_link", ScrollTransformedInstance.class);
        // The belt instance starts with the black sprite shift; after setBeltColor the same
        // instance object carries the red one, so the colour is updated in place, and its V scale
        // stays 1/32.
        assertSame(TracksSpriteShifts.belt(DyeColor.BLACK), belt.spriteShift);
        client.vehicle.tracks.get(1).setBeltColor(DyeColor.RED);
        client.frame(0.5F);
        assertSame(TracksSpriteShifts.belt(DyeColor.RED), belt.spriteShift);
        assertEquals(1 / 32F, belt.scaleV, 1e-6);

        client.vehicle.drive().setPart(SableTrackPart.DRIVE);
        // Copies the wheel pose after changing the drive's part, then turns the camera away; after
        // three ticks the wheel's visual is culled and its pose is left as copied.
        Matrix4f posed = new Matrix4f(instance(wheel, "wheels", TransformedInstance.class).pose);
        Minecraft.getInstance().gameRenderer.getMainCamera().setup(new Vec3(0.5, 66, -5), BACK);
        client.tick(3);
        assertTrue(wheel.culled);
        assertEquals(posed, instance(wheel, "wheels", TransformedInstance.class).pose);
        // Facing the vehicle again, one frame unculls it and the pose now differs from the copy,
        // so updates resume.
        Minecraft.getInstance().gameRenderer.getMainCamera().setup(new Vec3(0.5, 66, -5), AHEAD);
        client.frame(0.5F);
        assertFalse(wheel.culled);
        assertNotEquals(posed, instance(wheel, "wheels", TransformedInstance.class).pose);
    }

    @Test
    void frontAndRearDriveEndsScrollTheirBeltsOppositeWays() throws Exception {
        Game.start(Dist.CLIENT);
        Level level = new Level(true, 64);
        SableTrackBlockEntity[] drives = new SableTrackBlockEntity[2];
        // For end 0 the drive is at z 0 and its wheel at z 1; for end 1 the drive is at z 11 and
        // its wheel at z 10, so the two wheels lie on opposite sides of their drives.
        for (int end = 0; end < 2; end++) {
            // the rear drive has its track on the clockwise side of its facing, the front one on the other side
            int z = end * 10;
            drives[end] = new SableTrackBlockEntity(new BlockPos(0, 65, z + end),
                    SableTrackBlock.state(Direction.EAST, false), SableTrackPart.DRIVE, 1.0);
            level.setBlockEntity(drives[end]);
            level.setBlockEntity(new SableTrackBlockEntity(new BlockPos(0, 65, z + 1 - end),
                    SableTrackBlock.state(Direction.EAST, false), SableTrackPart.WHEEL, 1.0));
            // Speed 60 and one tick give each drive motion for the pose to scroll.
            drives[end].setSpeed(60);
            drives[end].tick();
        }
        SableTrackPose rear = new SableTrackPose();
        SableTrackPose front = new SableTrackPose();
        rear.compute(drives[0], 1.0F);
        front.compute(drives[1], 1.0F);
        // Within one drive the two scroll values differ, and front and rear swap them, which is
        // how the opposite belt directions appear in the pose.
        assertNotEquals(rear.straightScroll, rear.wrapScroll);
        assertEquals(rear.straightScroll, front.wrapScroll);
        assertEquals(rear.wrapScroll, front.straightScroll);
    }
}
