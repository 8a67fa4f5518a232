/*
 * Hands out, per thread and per game tick, a predicate that tells whether a sub-level belongs to
 * the connected chain of a given sub-level. Each thread keeps its own State, which is wiped when
 * the tick changes, so a chain is built at most once per sub-level per tick.
 */
package com.mivitix.tracksplusfix.probe;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class ChainPredicateCache {
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private ChainPredicateCache() {
    }

    public static Predicate<SubLevel> get(long gameTime, SubLevel subLevel) {
        State state = STATE.get();

        // A new tick drops every cached predicate and the one-entry shortcut, so no predicate
        // outlives the tick it was built in.
        if (state.tick != gameTime) {
            state.predicates.clear();
            state.tick = gameTime;
            state.lastSubLevel = null;
            state.lastPredicate = null;
        } else if (state.lastSubLevel == subLevel) {
            return state.lastPredicate;
        }

        Predicate<SubLevel> predicate = state.predicates.get(subLevel);

        if (predicate == null) {
            // The chain is copied into a hash set, so contains is a hash lookup and later chain
            // changes within the same tick are not seen.
            Set<SubLevel> chain = new ObjectOpenHashSet<>(SubLevelHelper.getConnectedChain(subLevel));
            predicate = chain::contains;
            state.predicates.put(subLevel, predicate);
        }

        state.lastSubLevel = subLevel;
        state.lastPredicate = predicate;
        return predicate;
    }

    private static final class State {
        private long tick = Long.MIN_VALUE;
        /**
         * Keyed by identity, so distinct sub-level objects never share an entry even if equals
         * would match them.
         */
        private final Map<SubLevel, Predicate<SubLevel>> predicates = new IdentityHashMap<>();
        private SubLevel lastSubLevel;
        private Predicate<SubLevel> lastPredicate;
    }
}
