/*
 * Lets one terrain cast result be reused through ProbeReuse instead of casting again. The HEAD
 * handler passes the tick and all cast arguments to tryReuse. A non-null answer becomes the return
 * value and the cast is skipped. On a miss it sets storeNext, and the RETURN handler of the same
 * call stores the freshly computed result. Debug casts, the client side, a null level and a
 * disabled option all bypass reuse.
 */
package com.mivitix.tracksplusfix.mixin;

import com.mivitix.tracksplusfix.TracksPlusFixCommonConfig;
import com.mivitix.tracksplusfix.probe.ProbeReuse;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.level.Level;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SableTrackBlockEntity.class, remap = false)
public abstract class SableTrackProbeReuseMixin {

    @Unique
    private ProbeReuse tracksPlusFix$probeReuse;

    /**
     * Passes the hit-or-miss decision from the HEAD handler to the RETURN handler of the same
     * invocation.
     */
    @Unique
    private boolean tracksPlusFix$storeNext;

    @Inject(
            method = "computeMaxExtensionToTerrain(Lorg/joml/Vector3dc;Ldev/ryanhcode/sable/companion/math/Pose3dc;IDZZ)Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackBlockEntity$TerrainCastResult;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void tracksPlusFix$reuseProbe(Vector3dc forwardDir, Pose3dc pose, int contactSamples,
                                          double sampleSpacing, boolean allowWalls, boolean debug,
                                          CallbackInfoReturnable<Object> cir) {
        // Cleared first, so every early return below leaves the RETURN handler with nothing to
        // store for this call.
        tracksPlusFix$storeNext = false;

        Level level = ((SableTrackBlockEntity) (Object) this).getLevel();

        if (debug || level == null || level.isClientSide() || !TracksPlusFixCommonConfig.probeReuse()) {
            return;
        }

        if (tracksPlusFix$probeReuse == null) {
            tracksPlusFix$probeReuse = new ProbeReuse();
        }

        long tick = level.getGameTime();
        Object cached = tracksPlusFix$probeReuse.tryReuse(tick, forwardDir, pose, contactSamples, sampleSpacing, allowWalls);

        if (cached != null) {
            // storeNext stays false here, so a reused result is never stored again.
            cir.setReturnValue(cached);

            return;
        }

        tracksPlusFix$storeNext = true;
    }

    @Inject(
            method = "computeMaxExtensionToTerrain(Lorg/joml/Vector3dc;Ldev/ryanhcode/sable/companion/math/Pose3dc;IDZZ)Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackBlockEntity$TerrainCastResult;",
            at = @At("RETURN"),
            require = 0
    )
    private void tracksPlusFix$storeProbe(Vector3dc forwardDir, Pose3dc pose, int contactSamples,
                                          double sampleSpacing, boolean allowWalls, boolean debug,
                                          CallbackInfoReturnable<Object> cir) {
        // Only a call that missed the cache at HEAD stores its result.
        if (!tracksPlusFix$storeNext) {
            return;
        }

        tracksPlusFix$storeNext = false;

        Level level = ((SableTrackBlockEntity) (Object) this).getLevel();
        if (level != null) {
            // The tick is read again at return and passed with the same arguments, so a later
            // tryReuse can match on them.
            tracksPlusFix$probeReuse.store(level.getGameTime(), forwardDir, pose, contactSamples, sampleSpacing, allowWalls, cir.getReturnValue());
        }
    }
}
