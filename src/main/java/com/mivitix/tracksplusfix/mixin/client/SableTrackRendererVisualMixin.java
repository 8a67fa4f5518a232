package com.mivitix.tracksplusfix.mixin.client;

import com.mivitix.tracksplusfix.client.SableTrackVisuals;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The Tracks+ track renderer draws nothing for a block entity that the Flywheel visual renders.
 */
@Mixin(value = SableTrackRenderer.class, remap = false)
public abstract class SableTrackRendererVisualMixin {

    // The full descriptor, since the generic renderer interface gives render a bridge method of the same name.
    @Inject(
            method = "render(Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void tracksPlusFix$skipUnderVisual(SableTrackBlockEntity blockEntity, float partialTick,
                                               PoseStack poseStack, MultiBufferSource bufferSource,
                                               int packedLight, int packedOverlay, CallbackInfo ci) {
        if (SableTrackVisuals.replacesRenderer(blockEntity)) {
            ci.cancel();
        }
    }
}
