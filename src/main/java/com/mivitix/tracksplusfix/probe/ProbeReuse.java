/*
 * Holds one probe result and hands it back for later probes in the same game tick while the inputs
 * barely change. store records the result with the caller's tick, settings, forward vector and
 * pose, plus the pose of the sub-level the result hit; tryReuse returns it only while all of these
 * still match or stay within the configured translation and rotation limits, and at most the
 * configured number of times.
 */
package com.mivitix.tracksplusfix.probe;

import com.mivitix.tracksplusfix.TracksPlusFixCommonConfig;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.slf4j.Logger;

public final class ProbeReuse {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Looked up once from the first non-null result's class and shared by every instance.
     */
    private static volatile Method subLevelAccessor;
    /**
     * Once set, store never caches again, so tryReuse always returns null from then on.
     */
    private static volatile boolean accessorFailed;

    private long tick = Long.MIN_VALUE;
    private int reuses;
    private Object result;
    private SubLevel hit;
    private int samples;
    private double spacing;
    private boolean walls;
    private final double[] forward = new double[3];
    private final double[] pose = new double[7];
    private final double[] hitPose = new double[7];

    public Object tryReuse(long gameTime, Vector3dc forwardDir, Pose3dc currentPose, int contactSamples,
            double sampleSpacing, boolean allowWalls) {
        // The forward vector must match exactly, so any change in direction forces a fresh probe.
        if (result == null || tick != gameTime || reuses >= TracksPlusFixCommonConfig.probeReuseMaxSteps()
                || samples != contactSamples || spacing != sampleSpacing || walls != allowWalls
                || forwardDir.x() != forward[0] || forwardDir.y() != forward[1] || forwardDir.z() != forward[2]) {
            return null;
        }

        double translation = TracksPlusFixCommonConfig.probeReuseTranslation();
        // Quaternions rotated by angle θ have a dot product of cos(θ/2), so with a 10 degree limit
        // the threshold is cos(5°) ≈ 0.9962.
        double cosHalfAngle = Math.cos(Math.toRadians(TracksPlusFixCommonConfig.probeReuseRotationDegrees()) * 0.5);

        if (!within(pose, currentPose, translation, cosHalfAngle)) {
            return null;
        }

        // A moved or turned hit sub-level makes the stored contact stale even when the caller
        // itself is still.
        if (hit != null && !within(hitPose, hit.logicalPose(), translation, cosHalfAngle)) {
            return null;
        }

        // Limits are checked against the pose saved by store, not the last reuse, so small steps
        // add up until a fresh probe is needed.
        reuses++;
        return result;
    }

    public void store(long gameTime, Vector3dc forwardDir, Pose3dc currentPose, int contactSamples,
            double sampleSpacing, boolean allowWalls, Object probeResult) {
        result = null;
        // Run before the check below so that a failing lookup sets accessorFailed and stops this
        // very result from being cached.
        SubLevel hitSubLevel = hitSubLevel(probeResult);

        if (accessorFailed || probeResult == null) {
            return;
        }

        tick = gameTime;
        reuses = 0;
        samples = contactSamples;
        spacing = sampleSpacing;
        walls = allowWalls;
        forward[0] = forwardDir.x();
        forward[1] = forwardDir.y();
        forward[2] = forwardDir.z();
        copy(currentPose, pose);
        hit = hitSubLevel;

        if (hitSubLevel != null) {
            copy(hitSubLevel.logicalPose(), hitPose);
        }

        result = probeResult;
    }

    private static boolean within(double[] saved, Pose3dc current, double translation, double cosHalfAngle) {
        Vector3dc position = current.position();
        double dx = position.x() - saved[0];
        double dy = position.y() - saved[1];
        double dz = position.z() - saved[2];

        // Squared lengths avoid a square root: with a limit of 0.1, a move of (0.06, 0.08, 0)
        // gives 0.01, which is not above 0.01, so it passes.
        if (dx * dx + dy * dy + dz * dz > translation * translation) {
            return false;
        }

        Quaterniondc q = current.orientation();
        double dot = q.x() * saved[3] + q.y() * saved[4] + q.z() * saved[5] + q.w() * saved[6];
        // The absolute value accepts both q and -q, which describe the same rotation.
        return Math.abs(dot) >= cosHalfAngle;
    }

    private static void copy(Pose3dc source, double[] target) {
        Vector3dc position = source.position();
        Quaterniondc q = source.orientation();
        target[0] = position.x();
        target[1] = position.y();
        target[2] = position.z();
        target[3] = q.x();
        target[4] = q.y();
        target[5] = q.z();
        target[6] = q.w();
    }

    // Reads the hit sub-level from the probe result by reflection; any failure disables reuse for good.
    private static SubLevel hitSubLevel(Object probeResult) {
        if (probeResult == null || accessorFailed) {
            return null;
        }

        try {
            Method accessor = subLevelAccessor;
            if (accessor == null) {
                // The method is found on the result's runtime class and made accessible since it
                // may not be public.
                accessor = probeResult.getClass().getDeclaredMethod("subLevel");
                accessor.setAccessible(true);
                subLevelAccessor = accessor;
            }

            return (SubLevel) accessor.invoke(probeResult);
        } catch (ReflectiveOperationException | RuntimeException e) {
            accessorFailed = true;
            LOGGER.warn("[tracks_plus_fix] Cannot read the Tracks+ probe result; probe reuse is disabled ({})", e.toString());
            return null;
        }
    }
}
