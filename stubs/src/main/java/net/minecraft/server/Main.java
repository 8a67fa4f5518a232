// Stand-in for the dedicated server: loads the mods as NeoForge does, then ticks the tracked vehicle of
// TrackedVehicle on the server side and prints what the stand-ins counted.
// Arguments: ticks, drive rpm, redstone signal above the track line, start speed along and across the track (m/s).
package net.minecraft.server;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.TrackedVehicle;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.joml.Vector3d;

public final class Main {
    /** Physics steps per game tick of 1/20 s. */
    public static final int PHYSICS_STEPS = 4;

    public final ServerLevel level = new ServerLevel(TrackedVehicle.GROUND_TOP);
    public final ServerSubLevel subLevel = new ServerSubLevel(level, TrackedVehicle.BLOCK_MASS);
    public final TrackedVehicle vehicle = new TrackedVehicle(level, subLevel);

    /**
     * The vehicle's drive rpm, the redstone signal on the hull above its track line (each track block brakes by the
     * signal above itself, the drive block's included), and its start velocity.
     */
    public Main(float rpm, int signal, double speedAlong, double speedAcross) {
        vehicle.drive().setSpeed(rpm);
        vehicle.tracks.forEach(track -> level.setSignal(track.getBlockPos().above(), signal));
        RigidBodyHandle.of(subLevel).setLinearVelocity(new Vector3d(speedAcross, 0.0, speedAlong));
    }

    public static void main(String[] args) throws Exception {
        int ticks = Integer.parseInt(args[0]);
        float rpm = Float.parseFloat(args[1]);
        ModLoader.load(Dist.DEDICATED_SERVER, Path.of("").toAbsolutePath());
        Main server = new Main(rpm, Integer.parseInt(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
        server.tick(ticks);

        Class<?> config = Class.forName("com.mivitix.tracksplusfix.TracksPlusFixCommonConfig");
        Class<?> friction = Class.forName("com.mivitix.tracksplusfix.friction.TrackFriction");
        double gear = (double) friction.getMethod("gearRatio", double.class, double.class)
                .invoke(null, TrackedVehicle.DRIVE_MULTIPLIER, config.getMethod("trackGearFactor").invoke(null));
        double commanded = -rpm * 2.0 * Math.PI / 60.0 * SableTrackPart.DRIVE.radius() * gear;
        Vector3d velocity = server.subLevel.logicalPose().orientation()
                .transformInverse(RigidBodyHandle.of(server.subLevel).getLinearVelocity(new Vector3d()));
        System.out.printf("Server run: %d ticks of %d physics steps, drive %.1f rpm, redstone %s%n", ticks,
                PHYSICS_STEPS, rpm, args[2]);
        System.out.println("Terrain casts performed: " + server.count(be -> be.terrainCasts));
        for (SableTrackBlockEntity track : server.vehicle.tracks)
            System.out.printf("  %s at z=%d: tick probes %d, terrain casts %d%n", track.effectivePart().name(),
                    track.getBlockPos().getZ(), track.tickProbes, track.terrainCasts);
        System.out.println("Tick probes run on the server: " + server.count(be -> be.tickProbes));
        System.out.println("Shared-speed computations: " + server.count(be -> be.speedLookups));
        System.out.println("Suspension checks: " + server.count(be -> be.suspensionChecks));
        System.out.println("Chain predicates built: " + server.subLevel.chainsCollected);
        System.out.printf("Speed along the track: %.3f m/s (commanded track speed %.3f m/s, gear ratio %.2f)%n",
                velocity.z, commanded, gear);
        System.out.printf("Speed across the track: %.3f m/s%n", velocity.x);
    }

    /** Each tick: every track block ticks, then the physics steps run. */
    public void tick(int ticks) {
        double timeStep = 0.05 / PHYSICS_STEPS;
        RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
        for (int tick = 0; tick < ticks; tick++) {
            level.tickTime();
            vehicle.tracks.forEach(SableTrackBlockEntity::tick);
            for (int step = 0; step < PHYSICS_STEPS; step++) {
                for (SableTrackBlockEntity track : vehicle.tracks)
                    track.sable$physicsTick(subLevel, handle, timeStep);
                SableTrackBlockEntity.applyAllBatchedForces(level, timeStep);
                handle.step(timeStep);
            }
        }
    }

    public int count(ToIntFunction<SableTrackBlockEntity> counter) {
        return vehicle.tracks.stream().mapToInt(counter).sum();
    }
}
