/*
 * Tracks, per mixin class name, whether each fix's mixin applied or was rejected, and logs one
 * line per fix on request. The static block registers a fixed list of fixes. applied and rejected
 * mark entries as mixins report, and report prints them. Every access after registration goes
 * through methods synchronized on the class, because calls can come from different threads.
 */
package com.mivitix.tracksplusfix.check;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which of the fix's mixins actually applied.
 *
 * <p>A fix whose mixin did not apply has no effect; the report logs every fix of the
 * physical side as applied or not, with the reason if one is known.
 */
public final class FixStatus {
    private static final Logger LOGGER = LoggerFactory.getLogger("tracks_plus_fix");

    /**
     * A LinkedHashMap keeps registration order, so report logs fixes in the order the static block
     * lists them.
     */
    private static final Map<String, Fix> FIXES = new LinkedHashMap<>();

    static {
        // Each key must equal the name a mixin passes to applied or rejected. The option is the
        // config key shown in the log, or null when the fix has no option. The flag marks
        // client-only fixes.
        fix("SableTrackBlockEntityMixin", "connected-chain predicate cache", "shareChainCache", false);
        fix("SableTrackServerTickMixin", "server tick probe skip", null, false);
        fix("SableTrackProbeReuseMixin", "server probe reuse", "probeReuse", false);
        fix("SableTrackLookupCacheMixin", "neighbour lookup cache", "cacheNeighbourLookups", false);
        fix("SableTrackFrictionMixin", "track friction model", "track_friction", false);
        fix("client.SableTrackRendererMixin", "renderer view distance", "trackViewDistance", true);
        fix("client.SableTrackRendererVisualMixin", "renderer skip for the Flywheel visual", null, true);
        fix("client.SableTrackClientProbeMixin", "client probe throttle", "probeThrottle", true);
    }

    private FixStatus() {
    }

    private static void fix(
            final String mixin, final String label, final String option, final boolean client
    ) {
        FIXES.put(mixin, new Fix(label, option, client));
    }

    /** Called when a mixin applied. */
    public static synchronized void applied(final String mixin) {
        // Unknown mixin names are ignored, so unregistered names change nothing.
        final Fix fix = FIXES.get(mixin);
        if (fix != null) {
            fix.applied = true;
        }
    }

    /** Called when the plugin's pre-check rejected a mixin, with the reason it found. */
    public static synchronized void rejected(final String mixin, final String reason) {
        final Fix fix = FIXES.get(mixin);
        if (fix != null) {
            // A later call overwrites the reason. report ignores the reason whenever applied is
            // also set.
            fix.reason = reason;
        }
    }

    public static synchronized boolean isApplied(final String mixin) {
        final Fix fix = FIXES.get(mixin);
        return fix != null && fix.applied;
    }

    public static synchronized void report(final boolean physicalClient) {
        for (final Fix fix : FIXES.values()) {
            // Client-only fixes are skipped on a dedicated server, where their mixins cannot
            // apply.
            if (fix.client && !physicalClient) {
                continue;
            }

            final String option = fix.option == null
                    ? ""
                    : " (option " + fix.option + ")";

            if (fix.applied) {
                LOGGER.info("[tracks_plus_fix] Fix {}{}: applied", fix.label, option);
            } else {
                final String reason = fix.reason != null
                        ? fix.reason
                        : "Mixin did not report it applied; look for a mixin error in the log";
                // Added only for fixes with an option, for example "Fix server probe reuse (option
                // probeReuse): NOT applied, the option has no effect (reason)".
                final String effect = fix.option == null ? "" : ", the option has no effect";

                LOGGER.warn(
                        "[tracks_plus_fix] Fix {}{}: NOT applied{} ({})",
                        fix.label,
                        option,
                        effect,
                        reason
                );
            }
        }
    }

    /**
     * The fixed fields come from registration. applied and reason are written only inside the
     * synchronized methods.
     */
    private static final class Fix {
        private final String label;
        private final String option;
        private final boolean client;
        private boolean applied;
        private String reason;

        private Fix(final String label, final String option, final boolean client) {
            this.label = label;
            this.option = option;
            this.client = client;
        }
    }
}
