// Stand-in for the track mod's block entity renderer of track blocks. Drawing is plain here: it counts the blocks
// it drew.
package dev.qwxon.tracks.content.blocks.sable_track;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

public class SableTrackRenderer implements BlockEntityRenderer<SableTrackBlockEntity> {
    public int drawn;

    @Override
    public void render(SableTrackBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        drawn++;
    }

    @Override
    public int getViewDistance() {
        return 512;
    }
}
