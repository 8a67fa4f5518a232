/*
 * Runs the server Main with the mod loaded and checks server-side effects by counting work done on
 * the track block entities and by reading the vehicle's rigid-body velocity. Each test calls
 * Game.start first, with config lines that switch single fixes off, and the server built
 * afterwards runs under those options. Per-tick counts are compared against TICKS and
 * Main.PHYSICS_STEPS.
 */
package com.mivitix.tracksplusfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.MixinAgent;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 8 of shared/JOBS.md, through the woven track stand-ins as the stand-in server runs them. */
class ServerJobsTest {
    private static final int TICKS = 20;

    /**
     * The along and across values start the vehicle moving on z and on x, as the last test shows;
     * rpm drives the track.
     */
    private static Main run(float rpm, int signal, double along, double across, int ticks) {
        Main server = new Main(rpm, signal, along, across);
        server.tick(ticks);
        return server;
    }

    /**
     * Reads the sub-level's linear velocity through its rigid-body handle into a new vector.
     */
    private static Vector3d velocity(Main server) {
        return RigidBodyHandle.of(server.subLevel).getLinearVelocity(new Vector3d());
    }

    private static SableTrackBlockEntity wheel(Main server) {
        return server.vehicle.tracks.get(1);
    }

    @Test
    void reportListsTheCommonFixesAndNothingWithoutTheTrackMod() throws Exception {
        String log = Game.log(() -> Game.start(Dist.DEDICATED_SERVER));
        // A dedicated server reports exactly five common fixes and never the client-only renderer
        // fix.
        assertEquals(5, log.lines().filter(line -> line.contains("[tracks_plus_fix] Fix ")).count(), log);
        assertTrue(log.contains("Fix track friction model (option track_friction): applied"), log);
        assertFalse(log.contains("renderer view distance"), log);

        Path dir = Files.createTempDirectory("game");
        // The load given "tracks" logs no Fix line at all, and MixinAgent has collected no errors.
        assertFalse(Game.log(() -> ModLoader.load(Dist.DEDICATED_SERVER, dir, "tracks")).contains("Fix "));
        assertEquals(MixinAgent.ERRORS.toString(), "[]");
    }

    @Test
    void configFilesAreWrittenReadAndCorrected() throws Exception {
        ModLoader.unloadConfigs();
        // With nothing loaded, the getters return the defaults 3 and 128.
        assertEquals(3, TracksPlusFixCommonConfig.probeReuseMaxSteps());
        assertEquals(128, TracksPlusFixClientConfig.trackViewDistance());

        Path server = Game.start(Dist.DEDICATED_SERVER);
        String written = Files.readString(server.resolve("config/tracks_plus_fix-common.toml"));
        assertTrue(written.contains("probeReuseMaxSteps = 3") && written.contains("#Range: 0 ~ 16"), written);
        // The server writes the common file with its range comment and leaves the client file as
        // the empty one Game.start wrote.
        assertEquals("", Files.readString(server.resolve("config/tracks_plus_fix-client.toml")));

        String log = Game.log(() -> Game.start(Dist.CLIENT, "probeReuseMaxSteps = 99", "track_gear_factor = 0.5"));
        // The out-of-range 99 is reset to 3 and logged, the in-range 0.5 is kept, and the client
        // distance keeps its default.
        assertTrue(log.contains("Incorrect key probeReuseMaxSteps was corrected from 99 to its default, 3."), log);
        assertEquals(3, TracksPlusFixCommonConfig.probeReuseMaxSteps());
        assertEquals(0.5, TracksPlusFixCommonConfig.trackGearFactor());
        assertEquals(128, TracksPlusFixClientConfig.trackViewDistance());
    }

    @Test
    void nonDrivePartsRunNoTickProbeOnTheServer() throws Exception {
        Game.start(Dist.DEDICATED_SERVER);
        Main server = run(0, 0, 0, 0, TICKS);
        // Only the drive probes each tick; the wheel runs none.
        assertEquals(TICKS, server.vehicle.drive().tickProbes);
        assertEquals(0, wheel(server).tickProbes);
    }

    @Test
    void aRestingVehicleReusesCastsUpToTheStepLimit() throws Exception {
        Game.start(Dist.DEDICATED_SERVER);
        // The counts fit four physics steps per tick: with the default three reuses a cast covers
        // four steps, giving 1 per tick; with a limit of 1 a cast covers two steps, giving 2 per
        // tick; with reuse off there is one cast per step.
        assertEquals(TICKS, wheel(run(0, 0, 0, 0, TICKS)).terrainCasts);
        Game.start(Dist.DEDICATED_SERVER, "probeReuseMaxSteps = 1");
        assertEquals(2 * TICKS, wheel(run(0, 0, 0, 0, TICKS)).terrainCasts);
        Game.start(Dist.DEDICATED_SERVER, "probeReuse = false");
        assertEquals(Main.PHYSICS_STEPS * TICKS, wheel(run(0, 0, 0, 0, TICKS)).terrainCasts);
    }

    @Test
    void neighbourLookupsAreComputedOncePerTick() throws Exception {
        Game.start(Dist.DEDICATED_SERVER);
        SableTrackBlockEntity wheel = wheel(run(0, 0, 0, 0, TICKS));
        // With caching on, speed and suspension lookups happen once per tick.
        assertEquals(TICKS, wheel.speedLookups);
        assertEquals(TICKS, wheel.suspensionChecks);
        Game.start(Dist.DEDICATED_SERVER, "cacheNeighbourLookups = false");
        wheel = wheel(run(0, 0, 0, 0, TICKS));
        // the track's own force and the friction row each ask on every physics step
        assertEquals(2 * Main.PHYSICS_STEPS * TICKS, wheel.speedLookups);
        assertEquals(2 * Main.PHYSICS_STEPS * TICKS, wheel.suspensionChecks);
    }

    @Test
    void chainPredicatesAreBuiltOncePerSubLevelOrPerBlockAndTick() throws Exception {
        Game.start(Dist.DEDICATED_SERVER);
        // With the shared cache, chains are collected once per tick for the whole sub-level.
        assertEquals(TICKS, run(0, 0, 0, 0, TICKS).subLevel.chainsCollected);
        Game.start(Dist.DEDICATED_SERVER, "shareChainCache = false");
        // the drive block and the three wheels cast; the mount does not
        assertEquals(4 * TICKS, run(0, 0, 0, 0, TICKS).subLevel.chainsCollected);
    }

    @Test
    void tracksHoldDriveBrakeAndGripSideways() throws Exception {
        Game.start(Dist.DEDICATED_SERVER);
        // Starting at 2 along the track with no drive, friction brings the vehicle to rest within
        // 40 ticks.
        assertEquals(0.0, velocity(run(0, 0, 2.0, 0, 40)).z, 0.01);
        // 60 rpm x 2 pi / 60 x radius 0.5 x gear ratio (1 + (2 - 1) x 0.42), backwards along the forward axis
        assertEquals(-Math.PI * 1.42, velocity(run(60, 0, 0, 0, 100)).z, 0.01);
        // Signal 15 holds the vehicle still despite 60 rpm, and a sideways start of 1 is stopped
        // as well.
        assertEquals(0.0, velocity(run(60, 15, 0, 0, 100)).z, 0.01);
        assertEquals(0.0, velocity(run(0, 0, 0, 1.0, 40)).x, 0.01);

        Game.start(Dist.DEDICATED_SERVER, "track_friction = false");
        // Without the friction fix the vehicle keeps almost all of its starting speed of 2 after
        // 40 ticks.
        assertTrue(velocity(run(0, 0, 2.0, 0, 40)).z > 1.9);
    }
}
