/*
 * Wraps the tick's call to computeMaxExtension on the client so that non-drive track parts
 * recompute their extension only on some ticks. On the other ticks it returns the shadowed
 * extension field. The interval comes from the camera's distance and look direction, measured
 * against client config thresholds. A phase derived from the block position staggers which tick
 * each block probes on. A per-instance flag forces the first call through.
 */
package com.mivitix.tracksplusfix.mixin.client;

import com.mivitix.tracksplusfix.TracksPlusFixClientConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRole;
import dev.ryanhcode.sable.Sable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Throttles client-side probes of non-drive tracks by camera distance and direction; skipped ticks reuse the cached extension.
@Mixin(value = SableTrackBlockEntity.class, remap = false)
public abstract class SableTrackClientProbeMixin {

    /**
     * The target's cached extension, returned unchanged on skipped ticks.
     */
    @Shadow
    private double extension;

    /**
     * This is false until the first real probe on this instance, and while false every call goes
     * through, so a skip never returns an extension that was not computed here.
     */
    @Unique
    private boolean tracksPlusFix$probed;

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackBlockEntity;computeMaxExtension(Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackPart;)D"),
            require = 0
    )
    private double tracksPlusFix$throttleClientProbe(SableTrackBlockEntity self, SableTrackPart part,
                                                     Operation<Double> original) {
        Level level = self.getLevel();
        // Server-side levels, drive parts and a disabled throttle always run the original probe.
        if (level == null || !level.isClientSide || part.role() == SableTrackRole.DRIVE
                || !TracksPlusFixClientConfig.probeThrottle()) {
            return original.call(self, part);
        }

        int interval = tracksPlusFix$interval(self, level);
        // For example, interval 4 and phase 5 at game time 7 give 12 % 4 == 0, so it probes. Times
        // 8 to 10 return extension, and 11 probes again.
        if (interval <= 1 || !tracksPlusFix$probed
                || (level.getGameTime() + tracksPlusFix$phase(self.getBlockPos())) % interval == 0) {
            tracksPlusFix$probed = true;
            return original.call(self, part);
        }
        return extension;
    }

    @Unique
    private static int tracksPlusFix$interval(SableTrackBlockEntity self, Level level) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // An uninitialised camera gives no position to measure from, so probing stays at full
        // rate.
        if (!camera.isInitialized()) return 1;

        // The block centre is projected out of its sub-level into world space so it can be
        // compared with the camera position.
        Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(self.getBlockPos()));
        Vec3 cameraPos = camera.getPosition();
        double dx = world.x - cameraPos.x;
        double dy = world.y - cameraPos.y;
        double dz = world.z - cameraPos.z;
        double distanceSq = dx * dx + dy * dy + dz * dz;

        double full = TracksPlusFixClientConfig.probeFullRateDistance();
        if (distanceSq <= full * full) return 1;

        Vector3f look = camera.getLookVector();
        // A negative dot product of the camera-to-block offset with the look vector places the
        // block behind the camera's plane.
        boolean behind = dx * look.x() + dy * look.y() + dz * look.z() < 0.0;
        double reduced = TracksPlusFixClientConfig.probeReducedDistance();
        if (behind || distanceSq > reduced * reduced) return TracksPlusFixClientConfig.probeFarInterval();
        return TracksPlusFixClientConfig.probeReducedInterval();
    }

    // Spreads probe ticks of different blocks across the interval.
    @Unique
    private static int tracksPlusFix$phase(BlockPos pos) {
        // Multiplying by a large odd constant (the 64-bit golden ratio) mixes the packed position
        // bits; the top bits are then taken as the spread.
        long h = pos.asLong() * 0x9E3779B97F4A7C15L;
        // Keeps 16 bits of the hash, so the phase is 0 to 65535 and never negative, which keeps
        // the modulo sum non-negative for a non-negative game time.
        return (int) (h >>> 40) & 0xFFFF;
    }
}
