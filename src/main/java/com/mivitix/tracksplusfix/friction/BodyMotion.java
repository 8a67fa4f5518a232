package com.mivitix.tracksplusfix.friction;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3d;

/**
 * Cached physics body data shared by the track solvers within one physics step.
 */
public final class BodyMotion {
    /**
     * Weak keys let an entry go once its sub-level is no longer referenced elsewhere. The map is
     * not synchronized.
     */
    private static final Map<ServerSubLevel, BodyMotion> BODIES = new WeakHashMap<>();
    /**
     * Starts at 1 while per-body stamps start at 0, so a new body never looks already counted or
     * loaded in the current step.
     */
    private static long step = 1L;

    private long contactStep;
    private long velocityStep;
    private int contacts;

    /** Linear velocity in body-local coordinates. */
    public final Vector3d linear = new Vector3d();

    /** Angular velocity in body-local coordinates. */
    public final Vector3d angular = new Vector3d();

    private BodyMotion() {
    }

    public static BodyMotion of(final ServerSubLevel subLevel) {
        BodyMotion body = BODIES.get(subLevel);
        if (body == null) {
            body = new BodyMotion();
            BODIES.put(subLevel, body);
        }
        return body;
    }

    public static void nextStep() {
        step++;
    }

    // --- contact count for load splitting ---

    public void addContact() {
        // The first contact in a new step resets the count, so counts never carry over between
        // steps.
        if (contactStep != step) {
            contactStep = step;
            contacts = 0;
        }
        contacts++;
    }

    public int contacts() {
        // Never less than one, also when no contact was added in the current step.
        return contactStep == step ? Math.max(1, contacts) : 1;
    }

    // --- cached body-local velocity ---

    public void loadVelocity(final ServerSubLevel subLevel) {
        // Velocity is read and converted once per step. Later contacts of the same body reuse it.
        if (velocityStep == step) {
            return;
        }
        velocityStep = step;
        final RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
        handle.getLinearVelocity(linear);
        handle.getAngularVelocity(angular);
        // Inverse orientation turns the world-space velocities into body-local ones.
        subLevel.logicalPose().orientation().transformInverse(linear);
        subLevel.logicalPose().orientation().transformInverse(angular);
    }
}
