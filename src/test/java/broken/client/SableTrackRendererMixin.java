/*
 * Mixin class that RulesTest hands to InjectorCheck and to FixMixinPlugin, with each member paired
 * to one message the test looks for in the check's output. Its targets name SableTrackBlockEntity
 * beside dev.qwxon.tracks.Missing, so one target resolves and the other does not.
 */
package broken.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A mixin that no longer matches the track classes, with one of each fault InjectorCheck reports. Never applied. */
@Mixin(value = SableTrackBlockEntity.class, targets = "dev.qwxon.tracks.Missing", remap = false)
public abstract class SableTrackRendererMixin {
    /**
     * Full owner, name and descriptor of computeMaxExtension, shared by both INVOKE targets below;
     * its return type D is what RulesTest compares with the float handler.
     */
    private static final String PROBE = "Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackBlockEntity;"
            + "computeMaxExtension(Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackPart;)D";

    @Shadow
    private int extension;

    @Shadow
    protected abstract void missingMethod();

    @Inject(method = "tick", at = @At("HEAD"))
    private int returnsValue(CallbackInfo ci) {
        return 0;
    }

    @Inject(method = "applyBatchedForces", at = @At("HEAD"))
    private void wrongParameters(int value, CallbackInfo ci) {
    }

    @Inject(method = "noSuchMethod", at = @At("HEAD"))
    private void missingTarget(CallbackInfo ci) {
    }

    /**
     * Ordinal 1 selects the second call to PROBE in tick; the expected report is "ordinal 1 not
     * found in tick()V".
     */
    @Inject(method = "tick", at = @At(value = "INVOKE", target = PROBE, ordinal = 1))
    private void secondCall(CallbackInfo ci) {
    }

    /**
     * A FIELD point is listed among the unverified results rather than among the errors.
     */
    @Inject(method = "tick", at = @At(value = "FIELD", target = "extension"))
    private void fieldAccess(CallbackInfo ci) {
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = PROBE))
    private float wrongReturn(SableTrackBlockEntity self, SableTrackPart part, Operation<Double> original) {
        return 0.0F;
    }

    @WrapMethod(method = "applyAllBatchedForces")
    private void notStatic(ServerLevel level, Operation<Void> original) {
    }
}
