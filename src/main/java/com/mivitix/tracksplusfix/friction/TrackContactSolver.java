package com.mivitix.tracksplusfix.friction;

import com.mivitix.tracksplusfix.TracksPlusFixCommonConfig;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Applies track friction at one contact point of a Sable sub-level, replacing the tangential part of
 * the force already supplied at that point with a friction impulse from {@link TrackFriction}.
 */
public final class TrackContactSolver {
    private static final double GRAVITY = 9.81;
    /**
     * RPM to rad/s. For example, 60 rpm gives about 6.283 rad/s.
     */
    private static final double RPM_TO_RAD = 2 * Math.PI / 60;
    private static final double HOLD_RPM = 5.0;
    private static final double HOLD_BOOST = 1.2;
    private static final TrackFriction.Params PARAMS = new TrackFriction.Params();
    /**
     * Shared scratch state: apply() is not reentrant and must not run on two threads at once.
     */
    private static final TrackFriction.Impulse IMPULSE = new TrackFriction.Impulse();

    private static final Vector3d NORMAL = new Vector3d();
    private static final Vector3d LONG = new Vector3d();
    private static final Vector3d LAT = new Vector3d();
    private static final Vector3d ARM = new Vector3d();
    private static final Vector3d VELOCITY = new Vector3d();
    private static final Vector3d CROSS = new Vector3d();
    private static final Vector3d INERTIA = new Vector3d();
    private static final Vector3d TEMP = new Vector3d();

    private TrackContactSolver() {
    }

    /**
     * Advancing the step resets every body's contact count and cached velocity. The friction
     * parameters are reloaded from config here as well.
     */
    public static void endStep() {
        BodyMotion.nextStep();
        TracksPlusFixCommonConfig.readTrackFriction(PARAMS);
    }

    public static void apply(
            final ForceTotal total,
            final ServerSubLevel subLevel,
            final Vector3dc point,
            final double nx,
            final double ny,
            final double nz,
            final double forwardX,
            final double forwardZ,
            final double rpm,
            final double radius,
            final double brake,
            final double surface,
            final double dt
    ) {
        final MassData mass = subLevel.getMassTracker();
        if (mass == null || mass.isInvalid() || !(dt > 0.0)) {
            return;
        }

        final BodyMotion body = BodyMotion.of(subLevel);
        // Horizontal side direction; only decides which way the lateral axis points.
        final double sideX = forwardZ;
        final double sideZ = forwardX;

        NORMAL.set(nx, ny, nz);
        double normalLength = NORMAL.length();
        // A degenerate normal falls back to straight up.
        if (normalLength < 1.0e-6) {
            NORMAL.set(0.0, 1.0, 0.0);
        } else {
            NORMAL.div(normalLength);
        }

        // Forward projected onto the contact plane.
        LONG.set(forwardX, 0.0, forwardZ);
        LONG.fma(-LONG.dot(NORMAL), NORMAL);
        double longitudinalLength = LONG.length();
        if (longitudinalLength < 0.30) {
            // Near-vertical contact normals fall back to flat ground.
            NORMAL.set(0.0, 1.0, 0.0);
            LONG.set(forwardX, 0.0, forwardZ);
            longitudinalLength = LONG.length();
        }
        if (longitudinalLength < 1.0e-6) {
            return;
        }
        LONG.div(longitudinalLength);
        NORMAL.cross(LONG, LAT);
        if (LAT.x * sideX + LAT.z * sideZ < 0.0) {
            LAT.negate();
        }

        final Vector3d force = total.getLocalForce();
        // solve() multiplies load by dt again, so its budget equals the normal component of the
        // supplied force.
        double load = force.dot(NORMAL) / dt;
        if (!(load > 0.0)) {
            // Without a usable normal force, this contact carries its share of the body's weight.
            load = mass.getMass() * GRAVITY / body.contacts();
        }

        body.loadVelocity(subLevel);
        final Pose3dc pose = subLevel.logicalPose();
        // Velocity arm is taken about the rotation point and scaled. ARM is overwritten below with
        // the center-of-mass arm.
        point.sub(pose.rotationPoint(), ARM).mul(pose.scale()); // body-local arm
        // Point velocity = ω × r + v.
        body.angular.cross(ARM, VELOCITY).add(body.linear);

        final double vLong = VELOCITY.dot(LONG);
        final double vLat = VELOCITY.dot(LAT);

        // Lever arm from the center of mass for the effective mass and the torque terms.
        point.sub(mass.getCenterOfMass(), ARM);
        // Split the body's effective mass across this step's contacts.
        final double share = 1.0 / body.contacts();
        final double rigidLong = effectiveMass(mass, LONG) * share;
        final double rigidLat = effectiveMass(mass, LAT) * share;

        // Below 5 rpm there is no drive speed, and the contact is treated as holding.
        final boolean hold = Math.abs(rpm) < HOLD_RPM;
        // Negated rim speed. brake 1 removes it entirely. Example: 60 rpm, radius 0.5, brake 0
        // gives about -3.14.
        final double rimLong = hold ? 0.0 : -rpm * RPM_TO_RAD * radius * (1.0 - brake);
        // The static disk is enlarged by 1.2 while holding or braking.
        final double staticHoldBoost = hold || brake > 0.0 ? HOLD_BOOST : 1.0;
        // Surface friction multiplier, clamped to 0.05–1.5.
        final double surfaceFriction = Math.max(0.05, Math.min(1.50, surface));

        if (!TrackFriction.solve(
                vLong, vLat, rimLong, load, rigidLong, rigidLat,
                dt, surfaceFriction, staticHoldBoost, PARAMS, IMPULSE)) {
            return;
        }

        // Remove the longitudinal/lateral part of the force already supplied at this point, together
        // with its torque, keep the normal component, then apply the friction impulse instead.
        final double providedLong = force.dot(LONG);
        final double providedLat = force.dot(LAT);
        // Tangential part of the supplied force, removed below while its normal part stays.
        TEMP.set(LONG).mul(providedLong).fma(providedLat, LAT);
        force.sub(TEMP);
        // ARM must hold the center-of-mass arm here. effectiveMass reads ARM but does not change
        // it.
        total.getLocalTorque().sub(ARM.cross(TEMP, CROSS));

        TEMP.set(LONG).mul(IMPULSE.longitudinal).fma(IMPULSE.lateral, LAT);
        total.applyImpulseAtPoint(mass, point, TEMP);
    }

    /**
     * Returns 1 / (1/m + (r×d)·I⁻¹(r×d)) using the current ARM. NaN when that is not positive,
     * which solve() rejects.
     */
    private static double effectiveMass(final MassData mass, final Vector3d direction) {
        ARM.cross(direction, CROSS);
        mass.getInverseInertiaTensor().transform(CROSS, INERTIA);
        final double inverse = mass.getInverseMass() + CROSS.dot(INERTIA);
        return inverse > 0.0 ? 1.0 / inverse : Double.NaN;
    }
}
