/*
 * Exercises the mod's helper classes directly, without running a vehicle: the TrackFriction
 * solver, InjectorCheck and FixMixinPlugin against the mixin in package broken, the limits
 * ProbeReuse puts on reusing a terrain cast, the fallbacks when probe results cannot be read, and
 * ChainPredicateCache. Tests that depend on static state load fresh copies of the classes through
 * Game.isolated, so earlier tests cannot leave that state changed.
 */
package com.mivitix.tracksplusfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.tracksplusfix.check.InjectorCheck;
import com.mivitix.tracksplusfix.friction.TrackFriction;
import com.mivitix.tracksplusfix.probe.ChainPredicateCache;
import com.mivitix.tracksplusfix.probe.ProbeReuse;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity.TerrainCastResult;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModLoader;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.service.MixinService;

/** The rules the jobs rest on. */
class RulesTest {
    /**
     * Default friction parameters; the mu 0.7 and rolling 0.04 in the first test come from these
     * defaults.
     */
    private static final TrackFriction.Params PARAMS = new TrackFriction.Params();
    private static final Vector3dc FORWARD = new Vector3d(0, 0, 1);

    /**
     * Uses the same value for both effective masses and a step of 0.0125 s, asserts whether the
     * solver accepted the input, and returns the impulse it wrote.
     */
    private static TrackFriction.Impulse solve(double vLong, double vLat, double drive, double load, double mass,
            TrackFriction.Params params, boolean accepted) {
        TrackFriction.Impulse out = new TrackFriction.Impulse();
        assertEquals(accepted, TrackFriction.solve(vLong, vLat, drive, load, mass, mass, 0.0125, 1.0, 1.0, params, out));
        return out;
    }

    @Test
    void frictionSticksSlidesCapsAndLimitsPower() {
        // small slips inside the static disk are stopped in one step
        TrackFriction.Impulse stick = solve(0.05, 0.02, 0.0, 10000, 1000, PARAMS, true);
        // Mass 1000 times slips 0.05 and 0.02 gives exactly -50 and -20, cancelling both slips;
        // the kinetic budget below is load times step, 10000 × 0.0125 = 125.
        assertEquals(-50.0, stick.longitudinal, 1e-9);
        assertEquals(-20.0, stick.lateral, 1e-9);
        // kinetic: mu 0.7 of the 125 N s budget on the slip, plus rolling resistance 0.04 of it
        assertEquals(-0.7 * 125 - 0.04 * 125, solve(5.0, 0, 0, 10000, 1000, PARAMS, true).longitudinal, 1e-3);
        // capped at the effective mass times the largest speed change
        assertEquals(-30.0, solve(5.0, 0, 0, 10000, 10, PARAMS, true).longitudinal, 1e-9);
        // a driving impulse is limited to the engine power over the step
        TrackFriction.Params weak = new TrackFriction.Params();
        // At slip speed 2 the power limit is 1000 / 2 × 0.0125 = 6.25, well below what the default
        // power would allow.
        weak.powerWatts = 1000;
        assertEquals(1000 / 2.0 * 0.0125, solve(2.0, 0, 5.0, 10000, 1000, weak, true).longitudinal, 1e-9);

        // A load of 0.5 is rejected and leaves both components at zero; a NaN speed is rejected
        // too, and only the return value is checked in that case.
        TrackFriction.Impulse rejected = solve(1.0, 1.0, 0, 0.5, 1000, PARAMS, false);
        assertEquals(0.0, rejected.longitudinal + rejected.lateral);
        solve(Double.NaN, 0, 0, 10000, 1000, PARAMS, false);
    }

    @Test
    void injectorCheckReportsEachFault() throws Exception {
        // The lookup given to check returns null for any class the bytecode provider cannot load,
        // which is how dev/qwxon/tracks/Missing ends up reported as not found.
        ClassNode broken = MixinService.getService().getBytecodeProvider().getClassNode("broken/client/SableTrackRendererMixin", false);
        InjectorCheck.Result result = InjectorCheck.check(broken, name -> {
            try {
                return MixinService.getService().getBytecodeProvider().getClassNode(name, false);
            } catch (Exception e) {
                return null;
            }
        });
        // Joining all errors lets each expected message be found as a substring, in any order.
        String errors = String.join("\n", result.errors());
        for (String fault : List.of(
                "target class dev/qwxon/tracks/Missing not found",
                "shadow field extension I not found",
                "missingMethod()V: shadow method not found",
                "@Inject handler must return void",
                "wrongParameters(ILorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V: expected (",
                "target method noSuchMethod not found",
                "ordinal 1 not found in tick()V",
                "handler returns F, the wrapped call returns D",
                "handler is not static, applyAllBatchedForces is static",
                "expected parameters (Lnet/minecraft/server/level/ServerLevel;DL"))
            assertTrue(errors.contains(fault), fault + " in\n" + errors);
        // The FIELD point is reported as unverified rather than as an error, and a class node with
        // no @Mixin yields exactly one error.
        assertTrue(result.unverified().get(0).contains("@At(\"FIELD\") is not covered by the check"));
        assertEquals(List.of("no @Mixin annotation"), InjectorCheck.check(new ClassNode(), name -> null).errors());
    }

    @Test
    void pluginSkipsAMixinThatDoesNotMatchAndTheReportGivesTheReason() throws Exception {
        // Fresh copies of the check package, so FixMixinPlugin and FixStatus begin with their own
        // static state.
        ClassLoader fresh = Game.isolated(UnaryOperator.identity(), "com.mivitix.tracksplusfix.check.");
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) fresh.loadClass("com.mivitix.tracksplusfix.check.FixMixinPlugin")
                .getConstructor().newInstance();
        // After onLoad with package broken, shouldApplyMixin returns false for the fixture and
        // logs why it was skipped.
        plugin.onLoad("broken");
        String skipped = Game.log(() -> assertFalse(plugin.shouldApplyMixin("x", "broken.client.SableTrackRendererMixin")));
        assertTrue(skipped.contains("Skipping client.SableTrackRendererMixin: it does not match x (shadow field"), skipped);
        // The report reflects the skip: the view distance fix is listed as not applied with the
        // same reason, and a fix that Mixin never reported as applied points to the log.
        String report = Game.log(() -> fresh.loadClass("com.mivitix.tracksplusfix.check.FixStatus")
                .getMethod("report", boolean.class).invoke(null, true));
        assertTrue(report.contains("Fix renderer view distance (option trackViewDistance): NOT applied, "
                + "the option has no effect (does not match the installed Tracks+: shadow field extension"), report);
        assertTrue(report.contains("Fix server tick probe skip: NOT applied (Mixin did not report it applied; "
                + "look for a mixin error in the log)"), report);
    }

    @Test
    void probeReuseHoldsWithinTickStepsAndPose() {
        // With configs unloaded, ProbeReuse runs on defaults; the three reuses below match the
        // default probeReuseMaxSteps of 3 that ServerJobsTest reads.
        ModLoader.unloadConfigs();
        Pose3d pose = new Pose3d();
        SubLevel hit = new SubLevel(new ServerLevel(64));
        TerrainCastResult result = new TerrainCastResult(0.5, Direction.UP, hit);
        ProbeReuse reuse = new ProbeReuse();
        // One store allows three reuses with identical arguments; the fourth returns null, so a
        // cast must be run and stored again.
        reuse.store(7, FORWARD, pose, 1, 1.0, false, result);
        for (int step = 0; step < 3; step++)
            assertSame(result, reuse.tryReuse(7, FORWARD, pose, 1, 1.0, false));
        assertNull(reuse.tryReuse(7, FORWARD, pose, 1, 1.0, false));

        reuse.store(7, FORWARD, pose, 1, 1.0, false, result);
        // A different first argument, or different int, double and boolean arguments, blocks
        // reuse.
        assertNull(reuse.tryReuse(8, FORWARD, pose, 1, 1.0, false));
        assertNull(reuse.tryReuse(7, FORWARD, pose, 3, 0.35, true));
        // A shift of 0.005 along z is still reused but 0.02 is not, so the tolerance lies between
        // the two; a 1 degree turn, or moving the sub-level that was hit, also blocks reuse.
        pose.position.z = 0.005;
        assertSame(result, reuse.tryReuse(7, FORWARD, pose, 1, 1.0, false));
        pose.position.z = 0.02;
        assertNull(reuse.tryReuse(7, FORWARD, pose, 1, 1.0, false));
        pose.position.z = 0;
        pose.orientation.rotateY(Math.toRadians(1));
        assertNull(reuse.tryReuse(7, FORWARD, pose, 1, 1.0, false));
        pose.orientation.identity();
        hit.pose().position.x = 0.5;
        assertNull(reuse.tryReuse(7, FORWARD, pose, 1, 1.0, false));
    }

    @Test
    void unreadableResultsTurnProbeReuseAndFrictionOff() throws Exception {
        // Fresh ProbeReuse and ProbeResultReader, because a read failure is kept in static state
        // that would otherwise stay set for later tests.
        ClassLoader fresh = Game.isolated(UnaryOperator.identity(), "com.mivitix.tracksplusfix.probe.ProbeReuse",
                "com.mivitix.tracksplusfix.friction.ProbeResultReader");
        Object reuse = fresh.loadClass(ProbeReuse.class.getName()).getConstructor().newInstance();
        Class<?>[] store = {long.class, Vector3dc.class, Pose3dc.class, int.class, double.class, boolean.class, Object.class};
        Class<?>[] tryReuse = {long.class, Vector3dc.class, Pose3dc.class, int.class, double.class, boolean.class};
        Pose3d pose = new Pose3d();
        // Storing something that is not a TerrainCastResult logs once and disables reuse, so even
        // a valid result stored afterwards is never returned.
        String log = Game.log(() -> reuse.getClass().getMethod("store", store).invoke(reuse, 1L, FORWARD, pose, 1, 1.0, false, "no result"));
        assertTrue(log.contains("Cannot read the Tracks+ probe result; probe reuse is disabled"), log);
        reuse.getClass().getMethod("store", store).invoke(reuse, 1L, FORWARD, pose, 1, 1.0, false,
                new TerrainCastResult(0.5, Direction.UP, null));
        assertNull(reuse.getClass().getMethod("tryReuse", tryReuse).invoke(reuse, 1L, FORWARD, pose, 1, 1.0, false));

        Class<?> reader = fresh.loadClass("com.mivitix.tracksplusfix.friction.ProbeResultReader");
        // An unreadable result gives NaN and sets failed, after which even a valid result also
        // gives NaN.
        Game.log(() -> assertEquals(Double.NaN, reader.getMethod("maxExtension", Object.class).invoke(null, "no result")));
        assertEquals(true, reader.getMethod("failed").invoke(null));
        assertEquals(Double.NaN, reader.getMethod("maxExtension", Object.class)
                .invoke(null, new TerrainCastResult(0.5, Direction.UP, null)));
    }

    @Test
    void chainPredicatesAreCachedPerTickAndSubLevel() {
        ServerLevel level = new ServerLevel(64);
        SubLevel vehicle = new SubLevel(level);
        SubLevel trailer = new SubLevel(level);
        SubLevel other = new SubLevel(level);
        vehicle.connect(trailer);
        long tick = Long.MAX_VALUE - 1;

        Predicate<SubLevel> chain = ChainPredicateCache.get(tick, vehicle);
        // The predicate accepts the sub-level itself and the ones connected to it, and rejects
        // unconnected ones.
        assertTrue(chain.test(trailer) && chain.test(vehicle) && !chain.test(other));
        assertNotSame(chain, ChainPredicateCache.get(tick, other));
        // The same tick and sub-level return the cached predicate without collecting chains again;
        // a new tick builds a new predicate and collects once more.
        assertSame(chain, ChainPredicateCache.get(tick, vehicle));
        assertEquals(1, vehicle.chainsCollected);
        assertNotSame(chain, ChainPredicateCache.get(tick + 1, vehicle));
        assertEquals(2, vehicle.chainsCollected);
    }
}
