package com.mivitix.tracksplusfix.friction;

/**
 * Friction impulse solver for one track contact.
 *
 * <p>All inputs and outputs are in one body-local coordinate system. While both slip speeds are small
 * and stopping them fits inside the static friction disk, the impulse stops the slip in one step.
 * Otherwise kinetic friction applies, blending from static to kinetic with the slip ratio, plus
 * rolling resistance, capped per axis.</p>
 */
public final class TrackFriction {
    /**
     * Defaults only; endStep() overwrites them from config each step.
     */
    public static final class Params {
        public double muStatic = 0.9;
        public double muKinetic = 0.7;
        public double muLateralStatic = 1.00;
        public double muLateralKinetic = 0.80;

        /** Share of the longitudinal slip that also counts toward the lateral slip speed. */
        public double lateralSlipCoupling = 0.30;

        public double rollingResistance = 0.04;
        public double powerWatts = 35_000.0;
        public double staticSpeed = 0.10;
        public double kineticSmoothing = 0.05;
        public double kappaScale = 0.10;
        public double lateralStaticSpeed = 0.08;
        /**
         * Caps an impulse at the effective mass times this speed change per step.
         */
        public double maxDeltaSpeed = 3.00;
        public double minLoad = 1.0;
    }

    public static final class Impulse {
        public double longitudinal;
        public double lateral;
    }

    private TrackFriction() {
    }

    /**
     * @param driveSpeed commanded rim speed along the forward direction
     * @param load       normal load on this sample
     * @param massLong   effective mass along forward
     * @param massLat    effective mass along the lateral direction
     * @param surfaceFriction friction multiplier for this sample's surface
     * @param p          friction parameters
     * @param out        receives the impulse; zero when the call is rejected
     * @return {@code false} when the inputs are unusable; the impulse then stays zero.
     */
    public static boolean solve(
            final double vLong,
            final double vLat,
            final double driveSpeed,
            final double load,
            final double massLong,
            final double massLat,
            final double dt,
            final double surfaceFriction,
            final double staticHoldBoost,
            final Params p,
            final Impulse out
    ) {
        out.longitudinal = 0.0;
        out.lateral = 0.0;
        // Negated comparisons also reject NaN inputs.
        if (!(load >= p.minLoad)
                || !(dt > 0.0)
                || !finitePositive(massLong)
                || !finitePositive(massLat)
                || !Double.isFinite(vLong)
                || !Double.isFinite(vLat)
                || !Double.isFinite(driveSpeed)) {
            return false;
        }

        final double muStatic = p.muStatic * surfaceFriction;
        final double muKinetic = p.muKinetic * surfaceFriction;
        final double muLatStatic = p.muLateralStatic * surfaceFriction;
        final double muLatKinetic = p.muLateralKinetic * surfaceFriction;

        // Normal impulse available this step.
        final double budget = load * dt;
        final double slip = vLong - driveSpeed;
        final double stopLong = massLong * Math.abs(slip);
        final double stopLat = massLat * Math.abs(vLat);

        // Stick when both slips are small and stopping them fits inside the boosted static friction disk.
        final double longUnit = stopLong / (muStatic * staticHoldBoost * budget);
        final double latUnit = stopLat / (muLatStatic * staticHoldBoost * budget);
        final boolean stick = Math.abs(slip) < p.staticSpeed
                && Math.abs(vLat) < p.lateralStaticSpeed
                && longUnit * longUnit + latUnit * latUnit <= 1.0;

        double j;
        double jl;
        if (stick) {
            // The stick impulse cancels each slip exactly in one step.
            j = -massLong * slip;
            jl = -massLat * vLat;
        } else {
            final double combinedSlip = Math.sqrt(slip * slip + vLat * vLat);
            // Part of the longitudinal slip also counts toward the lateral slip speed.
            final double coupledLat = p.lateralSlipCoupling * slip;
            final double combinedSlipLat = Math.sqrt(coupledLat * coupledLat + vLat * vLat);
            // Slip ratio with a denominator of at least 1, so a slow or zero drive speed does not
            // inflate it.
            final double kappa = slip / Math.max(Math.abs(driveSpeed), 1.0);
            // kappa 0 gives muStatic. Example: kappa 0.1 with scale 0.1 gives 0.7 + 0.2·e⁻¹ ≈
            // 0.774.
            final double mu = muKinetic + (muStatic - muKinetic) * Math.exp(-Math.abs(kappa) / p.kappaScale);
            // delta·slip tends to budget for slips well above kineticSmoothing and shrinks
            // linearly toward zero slip.
            final double delta = combinedSlip > 1.0e-9
                    ? budget * Math.tanh(combinedSlip / p.kineticSmoothing) / combinedSlip
                    : 0.0;
            final double deltaLat = combinedSlipLat > 1.0e-9
                    ? budget * Math.tanh(combinedSlipLat / p.kineticSmoothing) / combinedSlipLat
                    : 0.0;
            j = -mu * delta * slip;
            jl = -muLatKinetic * deltaLat * vLat;

            // Rolling resistance against the body's longitudinal motion.
            j -= p.rollingResistance * surfaceFriction * budget * Math.tanh(vLong / p.kineticSmoothing);
            final double cap = Math.min(muStatic * budget, massLong * p.maxDeltaSpeed);
            j = Math.max(-cap, Math.min(cap, j));
            final double capLat = Math.min(muLatStatic * budget, massLat * p.maxDeltaSpeed);
            jl = Math.max(-capLat, Math.min(capLat, jl));
        }

        // Friction only reduces each slip toward zero and never overshoots it.
        final double towardsZero = Math.max(0.0, Math.min(stopLong, -Math.signum(slip) * j));
        j = -Math.signum(slip) * towardsZero;
        final double towardsLat = Math.max(0.0, Math.min(stopLat, -Math.signum(vLat) * jl));
        jl = -Math.signum(vLat) * towardsLat;

        // A driving impulse is limited by the engine power.
        if (Math.abs(driveSpeed) > 0.001 && j * driveSpeed > 0.0) {
            final double engineDeltaSpeed = p.powerWatts / Math.max(Math.abs(vLong), 1.0) * dt;
            if (Math.abs(j) > engineDeltaSpeed) {
                j = Math.signum(j) * engineDeltaSpeed;
            }
        }

        out.longitudinal = j;
        out.lateral = jl;
        return true;
    }

    /**
     * Blends {@code multiplier} into an axle ratio by {@code grade}; never below zero.
     */
    public static double gearRatio(final double multiplier, final double grade) {
        // Example: multiplier 2 at grade 0.5 gives 1.5; grade 0 always gives 1.
        return Math.max(0.0, 1.0 + (multiplier - 1.0) * grade);
    }

    private static boolean finitePositive(final double value) {
        return Double.isFinite(value) && value > 0.0;
    }
}
