/*
 * Builds the client config spec in a static block and exposes each value through a getter that
 * returns the built-in default while the spec is not loaded, so callers can read settings at any
 * time. One value caps the distance for the block entity renderer. The rest set how often track
 * blocks probe the terrain, by distance band.
 */
package com.mivitix.tracksplusfix;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side settings.
 */
public final class TracksPlusFixClientConfig
{
    /**
     * Default and bounds for trackViewDistance. The getter fallback and the config text also use
     * these constants, so the text always quotes the current maximum.
     */
    public static final int DEFAULT_TRACK_VIEW_DISTANCE = 128;
    public static final int MIN_TRACK_VIEW_DISTANCE = 32;
    public static final int MAX_TRACK_VIEW_DISTANCE = 512;

    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue TRACK_VIEW_DISTANCE;

    private static final ModConfigSpec.BooleanValue PROBE_THROTTLE;
    private static final ModConfigSpec.IntValue PROBE_FULL_RATE_DISTANCE;
    private static final ModConfigSpec.IntValue PROBE_REDUCED_DISTANCE;
    private static final ModConfigSpec.IntValue PROBE_REDUCED_INTERVAL;
    private static final ModConfigSpec.IntValue PROBE_FAR_INTERVAL;

    static
    {
        // Every value must be defined on the builder before build() is called, which is why SPEC
        // is assigned last and every field is set above it.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        TRACK_VIEW_DISTANCE = builder
                .comment("Distance in blocks within which track blocks are rendered with the vanilla block entity renderer.",
                        "Lower values reduce the render thread load of large track networks; Tracks+ itself uses "
                                + MAX_TRACK_VIEW_DISTANCE + ".")
                .defineInRange("trackViewDistance",
                        DEFAULT_TRACK_VIEW_DISTANCE, MIN_TRACK_VIEW_DISTANCE, MAX_TRACK_VIEW_DISTANCE);

        PROBE_THROTTLE = builder
                .comment("Probe the terrain of distant or off-screen track blocks less often. The displayed "
                        + "suspension holds its last value between probes.")
                .define("probeThrottle", true);

        PROBE_FULL_RATE_DISTANCE = builder
                .comment("Distance in blocks within which a track block probes the terrain on every client tick.")
                .defineInRange("probeFullRateDistance", 40, 0, 512);

        // With the defaults, the bands work out as follows: a block within 40 blocks probes every
        // tick, one from 40 to 112 blocks probes every 2 ticks, and one beyond 112 blocks or
        // behind the camera probes every 5 ticks.
        PROBE_REDUCED_DISTANCE = builder
                .comment("Distance in blocks up to which a track block probes every probeReducedInterval ticks; "
                        + "beyond it, every probeFarInterval ticks.",
                        "Track blocks behind the camera count as beyond this distance once they are outside "
                                + "probeFullRateDistance.")
                .defineInRange("probeReducedDistance", 112, 0, 512);

        PROBE_REDUCED_INTERVAL = builder
                .comment("Ticks between terrain probes of a track block in the reduced range. The tick of each "
                        + "block is offset by its position, so blocks do not probe together.")
                .defineInRange("probeReducedInterval", 2, 1, 20);

        PROBE_FAR_INTERVAL = builder
                .comment("Ticks between terrain probes of a track block in the far range or behind the camera.")
                .defineInRange("probeFarInterval", 5, 1, 40);

        SPEC = builder.build();
    }

    private TracksPlusFixClientConfig()
    {
    }

    public static int trackViewDistance()
    {
        // Each getter checks isLoaded first and otherwise returns the same default the spec
        // defines. The hard-coded 40, 112, 2 and 5 below must be kept in step with the
        // defineInRange defaults.
        return SPEC.isLoaded() ? TRACK_VIEW_DISTANCE.getAsInt() : DEFAULT_TRACK_VIEW_DISTANCE;
    }

    public static boolean probeThrottle()
    {
        // Returns true when the spec is unloaded, which matches the defined default, so throttling
        // stays on until the loaded file turns it off.
        return !SPEC.isLoaded() || PROBE_THROTTLE.getAsBoolean();
    }

    public static int probeFullRateDistance()
    {
        return SPEC.isLoaded() ? PROBE_FULL_RATE_DISTANCE.getAsInt() : 40;
    }

    public static int probeReducedDistance()
    {
        return SPEC.isLoaded() ? PROBE_REDUCED_DISTANCE.getAsInt() : 112;
    }

    public static int probeReducedInterval()
    {
        return SPEC.isLoaded() ? PROBE_REDUCED_INTERVAL.getAsInt() : 2;
    }

    public static int probeFarInterval()
    {
        return SPEC.isLoaded() ? PROBE_FAR_INTERVAL.getAsInt() : 5;
    }
}
