/*
 * Around the computeMaxExtension call in tick, skips the terrain cast on the server for non-drive
 * parts of a block entity held in a sub-level. In that case it returns the current extension
 * field, so the value stays as it was. Drive parts, the client side, a null level and blocks
 * outside any sub-level all run the original computation.
 */
package com.mivitix.tracksplusfix.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRole;
import dev.ryanhcode.sable.Sable;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SableTrackBlockEntity.class, remap = false)
public abstract class SableTrackServerTickMixin {

    /**
     * The block entity's current extension, returned in place of a fresh cast.
     */
    @Shadow
    private double extension;

    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackBlockEntity;computeMaxExtension(Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackPart;)D"
            ),
            require = 0
    )
    private double tracksPlusFix$skipServerProbe(SableTrackBlockEntity self,
                                                 SableTrackPart part,
                                                 Operation<Double> original) {
        Level level = self.getLevel();

        // Drive parts always probe, so the checks below apply only to non-drive parts on the
        // server.
        if (level == null || level.isClientSide || part.role() == SableTrackRole.DRIVE) {
            return original.call(self, part);
        }

        // Outside a sub-level the server still casts for every part.
        if (Sable.HELPER.getContaining(self) == null) {
            return original.call(self, part);
        }

        // Non-drive parts on a sub-level keep their current extension on the server.
        return extension;
    }
}
