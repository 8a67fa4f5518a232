/*
 * Holds the mod's common settings for the probe reuse, the lookup caches and the track friction
 * model, registered on one NeoForge ModConfigSpec. The static block defines every value on a
 * single builder and builds SPEC last. The public getters, and readTrackFriction, check
 * SPEC.isLoaded() first. Before the config file is loaded, the getters return their defaults and
 * readTrackFriction leaves the caller's parameters untouched.
 */
package com.mivitix.tracksplusfix;

import com.mivitix.tracksplusfix.friction.TrackFriction;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Common settings of the track fixes and the track friction model. */
public final class TracksPlusFixCommonConfig {
    /**
     * Defaults for the spec entries and for the getters before loading. They are public constants
     * so the define calls and the not-loaded fallbacks use the same value.
     */
    public static final boolean DEFAULT_PROBE_REUSE = true;
    public static final int DEFAULT_PROBE_REUSE_MAX_STEPS = 3;
    public static final double DEFAULT_PROBE_REUSE_TRANSLATION = 0.01;
    public static final double DEFAULT_PROBE_REUSE_ROTATION_DEGREES = 0.25;
    public static final boolean DEFAULT_TRACK_FRICTION = true;
    public static final double DEFAULT_TRACK_GEAR_FACTOR = 0.42;

    /**
     * Built once in the static initializer and the only link between the config file and the value
     * handles below.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue PROBE_REUSE;
    private static final ModConfigSpec.IntValue PROBE_REUSE_MAX_STEPS;
    private static final ModConfigSpec.DoubleValue PROBE_REUSE_TRANSLATION;
    private static final ModConfigSpec.DoubleValue PROBE_REUSE_ROTATION_DEGREES;
    private static final ModConfigSpec.BooleanValue CACHE_NEIGHBOUR_LOOKUPS;
    private static final ModConfigSpec.BooleanValue SHARE_CHAIN_CACHE;
    private static final ModConfigSpec.BooleanValue TRACK_FRICTION;
    private static final ModConfigSpec.DoubleValue TRACK_MU_STATIC;
    private static final ModConfigSpec.DoubleValue TRACK_MU_KINETIC;
    private static final ModConfigSpec.DoubleValue TRACK_MU_LATERAL_STATIC;
    private static final ModConfigSpec.DoubleValue TRACK_MU_LATERAL_KINETIC;
    private static final ModConfigSpec.DoubleValue TRACK_ROLLING_RESISTANCE;
    private static final ModConfigSpec.DoubleValue TRACK_DRIVE_POWER_KW;
    private static final ModConfigSpec.DoubleValue TRACK_LATERAL_SLIP_COUPLING;
    private static final ModConfigSpec.DoubleValue TRACK_GEAR_FACTOR;

    static {
        // A single builder collects every entry. build() runs only after the last define, so each
        // handle below belongs to SPEC.
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        PROBE_REUSE = builder
                .comment(
                        "Reuse the terrain probe result of a track block between the physics steps of one game tick",
                        "while the vehicle has barely moved. Disable to probe on every physics step as Tracks+ does."
                )
                .define("probeReuse", DEFAULT_PROBE_REUSE);
        // Range 0 to 16, so once loaded, probeReuseMaxSteps() returns a value in that range.
        PROBE_REUSE_MAX_STEPS = builder
                .comment("Maximum number of consecutive physics steps that reuse one probe result "
                        + "before the terrain is probed again.")
                .defineInRange("probeReuseMaxSteps", DEFAULT_PROBE_REUSE_MAX_STEPS, 0, 16);
        PROBE_REUSE_TRANSLATION = builder
                .comment("Largest movement of the vehicle in blocks, relative to the probed pose, for which "
                        + "a probe result is reused.")
                .defineInRange(
                        "probeReuseTranslation", DEFAULT_PROBE_REUSE_TRANSLATION, 0.0, 0.25
                );
        PROBE_REUSE_ROTATION_DEGREES = builder
                .comment("Largest rotation of the vehicle in degrees, relative to the probed pose, for "
                        + "which a probe result is reused.")
                .defineInRange("probeReuseRotationDegrees", DEFAULT_PROBE_REUSE_ROTATION_DEGREES, 0.0, 5.0);
        // The default true is written inline rather than as a constant; cacheNeighbourLookups()
        // reproduces it with its own not-loaded branch.
        CACHE_NEIGHBOUR_LOOKUPS = builder
                .comment(
                        "Compute the shared track speed and the suspension segment check of a track block once per game tick",
                        "instead of on every physics step. The result can lag the neighbouring blocks by up to one tick."
                )
                .define("cacheNeighbourLookups", true);
        SHARE_CHAIN_CACHE = builder
                .comment("Build the connected-chain ignore predicate once per sub-level and game tick "
                        + "instead of once per track block.")
                .define("shareChainCache", true);
        TRACK_FRICTION = builder
                .comment(
                        "Replace the friction and drive force model of Tracks+ by a realistic one: each track holds the vehicle",
                        "when its drive command is zero, follows the commanded track speed otherwise, slides and skids past the",
                        "friction limit, and resists turning sideways. Changes how Tracks+ vehicles drive. Disable for the original model."
                )
                .define("track_friction", DEFAULT_TRACK_FRICTION);
        TRACK_MU_STATIC = builder
                .comment("Static friction coefficient along the track line (before the surface multiplier).")
                .defineInRange("track_mu_static", 0.9, 0.0, 3.0);
        TRACK_MU_KINETIC = builder
                .comment("Sliding friction coefficient along the track line.")
                .defineInRange("track_mu_kinetic", 0.7, 0.0, 3.0);
        TRACK_MU_LATERAL_STATIC = builder
                .comment("Static friction coefficient across the track line.")
                .defineInRange("track_mu_lateral_static", 1.0, 0.0, 3.0);
        TRACK_MU_LATERAL_KINETIC = builder
                .comment("Sliding friction coefficient across the track line (skidding).")
                .defineInRange("track_mu_lateral_kinetic", 0.8, 0.0, 3.0);
        TRACK_ROLLING_RESISTANCE = builder
                .comment("Rolling resistance coefficient: a force opposing the motion in proportion to the normal load.")
                .defineInRange("track_rolling_resistance", 0.04, 0.0, 1.0);
        // Stored in kilowatts; readTrackFriction converts to watts. The lower bound 0.1 keeps the
        // power above zero.
        TRACK_DRIVE_POWER_KW = builder
                .comment("Engine power limit in kilowatts of each driven track contact; limits how fast a vehicle accelerates.")
                .defineInRange("track_drive_power_kw", 35.0, 0.1, 100000.0);
        TRACK_LATERAL_SLIP_COUPLING = builder
                .comment(
                        "How much a track sliding along its line loses its sideways grip: 0 keeps the full sideways grip,",
                        "1 makes a sliding track hold little sideways (easy pivot turns, strong drift in every turn)."
                )
                .defineInRange("track_lateral_slip_coupling", 0.3, 0.0, 1.0);
        // By the formula in this description, the default factor 0.42 gives a block with
        // multiplier 2 a track speed of wheel speed times 1 + 1 * 0.42 = 1.42. A factor of 0 gives
        // ratio 1 for every multiplier.
        TRACK_GEAR_FACTOR = builder
                .comment(
                        "Gear ratio added per unit of the track block's drive multiplier above 1:",
                        "track speed = wheel speed * (1 + (multiplier - 1) * factor). 1 makes the multiplier the gear ratio itself."
                )
                .defineInRange("track_gear_factor", DEFAULT_TRACK_GEAR_FACTOR, 0.0, 1.0);

        // Every handle above must already be defined here; a value defined after build would not
        // be part of SPEC.
        SPEC = builder.build();
    }

    private TracksPlusFixCommonConfig() {
    }

    public static boolean probeReuse() {
        // Reading a ModConfigSpec value before its config is loaded throws, so each getter falls
        // back to the matching default until SPEC reports it is loaded.
        return SPEC.isLoaded() ? PROBE_REUSE.getAsBoolean() : DEFAULT_PROBE_REUSE;
    }

    public static int probeReuseMaxSteps() {
        return SPEC.isLoaded() ? PROBE_REUSE_MAX_STEPS.getAsInt() : DEFAULT_PROBE_REUSE_MAX_STEPS;
    }

    public static double probeReuseTranslation() {
        return SPEC.isLoaded()
                ? PROBE_REUSE_TRANSLATION.getAsDouble()
                : DEFAULT_PROBE_REUSE_TRANSLATION;
    }

    public static double probeReuseRotationDegrees() {
        return SPEC.isLoaded()
                ? PROBE_REUSE_ROTATION_DEGREES.getAsDouble()
                : DEFAULT_PROBE_REUSE_ROTATION_DEGREES;
    }

    public static boolean cacheNeighbourLookups() {
        // Returns true while unloaded, which matches the inline default of the define call. Once
        // loaded, it returns the configured value.
        return !SPEC.isLoaded() || CACHE_NEIGHBOUR_LOOKUPS.getAsBoolean();
    }

    public static boolean shareChainCache() {
        // Uses the same pattern as cacheNeighbourLookups: true before loading, then the stored
        // flag.
        return !SPEC.isLoaded() || SHARE_CHAIN_CACHE.getAsBoolean();
    }

    public static boolean trackFriction() {
        return SPEC.isLoaded() ? TRACK_FRICTION.getAsBoolean() : DEFAULT_TRACK_FRICTION;
    }

    public static double trackGearFactor() {
        return SPEC.isLoaded() ? TRACK_GEAR_FACTOR.getAsDouble() : DEFAULT_TRACK_GEAR_FACTOR;
    }

    /** Copies the friction model parameters from the config into {@code params}. */
    public static void readTrackFriction(final TrackFriction.Params params) {
        if (!SPEC.isLoaded()) {
            // Keep the defaults if the config was not loaded yet.
            return;
        }

        // Each coefficient is copied as stored. The ranges above keep it between 0 and 3, or
        // between 0 and 1 for rolling resistance.
        params.muStatic = TRACK_MU_STATIC.getAsDouble();
        params.muKinetic = TRACK_MU_KINETIC.getAsDouble();
        params.muLateralStatic = TRACK_MU_LATERAL_STATIC.getAsDouble();
        params.muLateralKinetic = TRACK_MU_LATERAL_KINETIC.getAsDouble();
        params.rollingResistance = TRACK_ROLLING_RESISTANCE.getAsDouble();
        // Converts kilowatts to watts; the default 35 kW becomes 35000 W.
        params.powerWatts = TRACK_DRIVE_POWER_KW.getAsDouble() * 1000.0;
        params.lateralSlipCoupling = TRACK_LATERAL_SLIP_COUPLING.getAsDouble();
    }
}
