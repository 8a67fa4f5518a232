/*
 * Cancels getViewDistance on the Tracks+ renderer at its head and returns
 * TracksPlusFixClientConfig.trackViewDistance(), so the option is read on every call and the
 * renderer's own body never runs.
 */
package com.mivitix.tracksplusfix.mixin.client;

import com.mivitix.tracksplusfix.TracksPlusFixClientConfig;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the view distance of the Tracks+ track renderer with the configured one.
 */
@Mixin(value = SableTrackRenderer.class, remap = false)
public abstract class SableTrackRendererMixin {

    /**
     * With require = 0, loading carries on when this target is absent, and the renderer keeps its
     * own distance.
     */
    @Inject(method = "getViewDistance()I", at = @At("HEAD"), cancellable = true, require = 0)
    private void tracksPlusFix$viewDistance(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(TracksPlusFixClientConfig.trackViewDistance());
    }
}
