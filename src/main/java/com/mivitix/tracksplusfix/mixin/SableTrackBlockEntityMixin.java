/*
 * Hands back a memoized predicate for the sub-level ignore check, built from the connected chain
 * of the sub-level that holds this block entity. The chain is rebuilt at most once per game tick
 * for each sub-level. If the shared-cache option is on, the predicate comes from
 * ChainPredicateCache, keyed by tick and sub-level. Otherwise three per-entity fields hold the
 * last tick, the sub-level and the predicate. With no containing sub-level or no level, the
 * original method runs unchanged.
 */
package com.mivitix.tracksplusfix.mixin;

import com.mivitix.tracksplusfix.TracksPlusFixCommonConfig;
import com.mivitix.tracksplusfix.probe.ChainPredicateCache;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Set;
import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SableTrackBlockEntity.class, remap = false)
public abstract class SableTrackBlockEntityMixin {

    @Unique
    private long tracksPlusFix$tick = Long.MIN_VALUE;

    @Unique
    private SubLevel tracksPlusFix$subLevel;

    @Unique
    private Predicate<SubLevel> tracksPlusFix$predicate;

    @Inject(method = "tracks$connectedSubLevelIgnorePredicate", at = @At("HEAD"), cancellable = true)
    private void tracksPlusFix$cachePredicate(CallbackInfoReturnable<Predicate<SubLevel>> cir) {
        SableTrackBlockEntity self = (SableTrackBlockEntity) (Object) this;
        SubLevel mySubLevel = Sable.HELPER.getContaining(self);

        if (mySubLevel == null || self.getLevel() == null) {
            return;
        }

        long tick = self.getLevel().getGameTime();
        if (TracksPlusFixCommonConfig.shareChainCache()) {
            cir.setReturnValue(ChainPredicateCache.get(tick, mySubLevel));

            return;
        }

        // The sub-level is compared by reference, so any other sub-level forces a rebuild. For
        // example, three calls in tick 100 for the same sub-level build the chain once and return
        // the same predicate twice more.
        if (tracksPlusFix$predicate == null
                || tracksPlusFix$tick != tick
                || tracksPlusFix$subLevel != mySubLevel) {
            // The chain is copied into a hash set so that each contains test in the predicate is a
            // hash lookup.
            Set<SubLevel> connectedChain = new ObjectOpenHashSet<>(SubLevelHelper.getConnectedChain(mySubLevel));

            tracksPlusFix$predicate = connectedChain::contains;
            tracksPlusFix$tick = tick;
            tracksPlusFix$subLevel = mySubLevel;
        }

        cir.setReturnValue(tracksPlusFix$predicate);
    }
}
