package com.mivitix.tracksplusfix.mixin;

import com.mivitix.tracksplusfix.TracksPlusFixCommonConfig;
import com.mivitix.tracksplusfix.friction.BodyMotion;
import com.mivitix.tracksplusfix.friction.ProbeResultReader;
import com.mivitix.tracksplusfix.friction.TrackContactSolver;
import com.mivitix.tracksplusfix.friction.TrackFriction;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRole;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records each terrain cast's result. At the end of a physics tick, a part close enough to a
 * surface is queued. During batched force application, one friction row is added for it.
 */
@Mixin(value = SableTrackBlockEntity.class, remap = false)
public abstract class SableTrackFrictionMixin {

    @Shadow
    @Final
    private ForceTotal forceTotal;

    @Shadow
    @Final
    private Vector3d queuedForcePos;

    @Shadow
    @Final
    private static Collection<SableTrackBlockEntity> QUEUED_TRACKS;

    @Shadow
    private double touchingFriction;

    @Shadow
    private double driveMultiplier;

    @Shadow
    protected abstract boolean isSuspensionActiveForPhysics(SableTrackPart part, Direction facing);

    @Shadow
    public abstract SableTrackPart effectivePart();

    @Shadow
    public abstract float getSharedTrackSpeed(Direction facing);

    // The cast and surface probe that answers "is this part touching anything?", captured so the friction step can reuse it.

    @Unique
    private boolean tracksPlusFix$probeValid;

    /**
     * These hold the cast parameters the probe was taken with, so the physics step can check the
     * probe came from its own cast.
     */
    @Unique
    private int tracksPlusFix$probeSamples;

    @Unique
    private double tracksPlusFix$probeSpacing;

    @Unique
    private boolean tracksPlusFix$probeWalls;

    @Unique
    private double tracksPlusFix$probeExtension;

    // The surface normal in this track's own local frame, reused every tick without reallocating.
    @Unique
    private final Vector3d tracksPlusFix$probeNormal = new Vector3d();

    // Scratch buffer for transforming the normal, also guarding against aliasing the rotated value mid-transform.
    @Unique
    private final Vector3d tracksPlusFix$scratch = new Vector3d();

    // Current sub-physics-tick duration and the gates deciding whether a friction row is queued.

    @Unique
    private double tracksPlusFix$step;

    @Unique
    private boolean tracksPlusFix$contact;

    @Unique
    private Direction tracksPlusFix$facing;

    @Unique
    private double tracksPlusFix$radius;

    @Inject(
            method = "computeMaxExtensionToTerrain(Lorg/joml/Vector3dc;Ldev/ryanhcode/sable/companion/math/Pose3dc;IDZZ)Ldev/qwxon/tracks/content/blocks/sable_track/SableTrackBlockEntity$TerrainCastResult;",
            at = @At("RETURN"),
            require = 0
    )
    private void tracksPlusFix$recordProbe(Vector3dc forwardDir, Pose3dc pose, int contactSamples, double sampleSpacing,
                                           boolean allowWalls, boolean debug,
                                           CallbackInfoReturnable<Object> cir) {
        Level level = ((SableTrackBlockEntity) (Object) this).getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        if (!TracksPlusFixCommonConfig.trackFriction()) {
            return;
        }

        Object result = cir.getReturnValue();
        double extension = ProbeResultReader.maxExtension(result);
        Direction normal = ProbeResultReader.normal(result);

        // Cleared before any check, so every early return below leaves an unusable probe rather
        // than the previous one.
        tracksPlusFix$probeValid = false;
        if (result == null || Double.isNaN(extension)) {
            return;
        }

        // A failed read leaves the probe invalid.
        if (ProbeResultReader.failed()) {
            return;
        }

        Vector3d out = tracksPlusFix$probeNormal;
        if (normal == null) {
            // With no hit normal, straight up in the track's local frame is used.
            out.set(0.0, 1.0, 0.0);
        } else {
            // The raw normal comes back in the hit's local frame as an axis-aligned direction. Carry it through the
            // hit sub-level's pose when there is one, then into this track's frame.
            out.set(normal.getStepX(), normal.getStepY(), normal.getStepZ());
            SubLevel hit = ProbeResultReader.hitSubLevel(result);
            if (hit != null) {
                // The transform writes into the scratch vector, which is then copied back, so the
                // input is never overwritten mid-transform.
                hit.logicalPose().transformNormal(out, tracksPlusFix$scratch);
                out.set(tracksPlusFix$scratch);
            }
            // The inverse of this track's pose takes the world-frame normal into the track's local
            // frame.
            pose.transformNormalInverse(out, tracksPlusFix$scratch);
            out.set(tracksPlusFix$scratch);
        }

        tracksPlusFix$probeSamples = contactSamples;
        tracksPlusFix$probeSpacing = sampleSpacing;
        tracksPlusFix$probeWalls = allowWalls;
        tracksPlusFix$probeExtension = extension;
        tracksPlusFix$probeValid = true;
    }

    @Inject(
            method = "sable$physicsTick(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Ldev/ryanhcode/sable/api/physics/handle/RigidBodyHandle;D)V",
            at = @At("HEAD"),
            require = 0
    )
    private void tracksPlusFix$beginStep(ServerSubLevel subLevel, RigidBodyHandle handle,
                                         double timeStep, CallbackInfo ci) {
        // Contact is reset at the head of every physics tick. A row is queued only if this tick's
        // RETURN check sets it again.
        tracksPlusFix$step = timeStep;
        tracksPlusFix$contact = false;
    }

    @Inject(
            method = "sable$physicsTick(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Ldev/ryanhcode/sable/api/physics/handle/RigidBodyHandle;D)V",
            at = @At("RETURN"),
            require = 0
    )
    private void tracksPlusFix$registerContact(ServerSubLevel subLevel, RigidBodyHandle handle,
                                               double timeStep, CallbackInfo ci) {
        if (!TracksPlusFixCommonConfig.trackFriction() || !tracksPlusFix$probeValid) {
            return;
        }

        SableTrackPart part = effectivePart();
        if (!part.appliesPhysics()) {
            return;
        }

        SableTrackBlockEntity self = (SableTrackBlockEntity) (Object) this;
        Direction facing = self.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        boolean isDrive = part.role() == SableTrackRole.DRIVE;

        // Only drive parts and suspension parts active for physics add a friction row.
        if (!isDrive && !isSuspensionActiveForPhysics(part, facing)) {
            return;
        }

        // The recorded probe must match the cast this part makes; otherwise its surface normal does not belong
        // to this part and would grip the wrong direction.
        int samples = isDrive ? part.contactSamples() : 1;
        // Drive parts cast with their own sample count at 0.35 spacing with walls allowed. Other
        // parts cast once at 1.0 spacing without walls.
        double spacing = isDrive ? 0.35 : 1.0;
        if (tracksPlusFix$probeSamples != samples
                || tracksPlusFix$probeSpacing != spacing
                || tracksPlusFix$probeWalls != isDrive) {
            return;
        }

        double restDistance = isDrive ? part.radius() : 0.65;
        // Contact requires the extension to be within rest distance plus radius plus 0.25. For
        // example, a suspension part of radius 0.5 allows up to 0.65 + 0.5 + 0.25 = 1.4.
        if (tracksPlusFix$probeExtension > restDistance + part.radius() + 0.25) {
            return;
        }

        tracksPlusFix$contact = true;
        tracksPlusFix$facing = facing;
        // The solver measures motion at the surface, so the radius is scaled by the drive's gear ratio.
        tracksPlusFix$radius = part.radius()
                * TrackFriction.gearRatio(driveMultiplier, TracksPlusFixCommonConfig.trackGearFactor());
        // Counts the contact on the body and queues this entity, so its applyBatchedForces runs
        // and picks up the row.
        BodyMotion.of(subLevel).addContact();
        QUEUED_TRACKS.add(self);
    }

    @Inject(
            method = "applyBatchedForces()V",
            at = @At("HEAD"),
            require = 0
    )
    private void tracksPlusFix$applyFriction(CallbackInfo ci) {
        if (!tracksPlusFix$contact) {
            return;
        }
        // Cleared before use, so each queued contact is applied at most once, even if the method
        // runs again.
        tracksPlusFix$contact = false;

        SableTrackBlockEntity self = (SableTrackBlockEntity) (Object) this;
        if (!(Sable.HELPER.getContaining(self) instanceof ServerSubLevel subLevel)
                || self.getLevel() == null) {
            return;
        }

        Direction facing = tracksPlusFix$facing;
        // Forward is the horizontal axis across the facing's axis, as a unit vector: facing along X
        // gives forward along Z.
        double forwardX = facing.getAxis() == Direction.Axis.Z ? 1.0 : 0.0;
        double forwardZ = facing.getAxis() == Direction.Axis.X ? 1.0 : 0.0;

        float speed = getSharedTrackSpeed(facing);
        // Speeds below 0.05 in magnitude count as stopped.
        double rpm = Math.abs(speed) < 0.05F ? 0.0 : speed;
        // The redstone signal from the block above, 0 to 15, scaled to a 0 to 1 brake. For
        // example, a signal of 6 gives 0.4 and a signal of 15 gives full braking. The side passed
        // is the one that points from this block to the block above.
        double brake = self.getLevel().getSignal(self.getBlockPos().above(), Direction.UP) / 15.0;

        // The probe normal is in the track's local frame, as recorded when cast.
        Vector3d normal = tracksPlusFix$probeNormal;
        TrackContactSolver.apply(forceTotal, subLevel, queuedForcePos, normal.x, normal.y, normal.z,
                forwardX, forwardZ, rpm, tracksPlusFix$radius, brake, touchingFriction,
                tracksPlusFix$step);
    }

    @Inject(
            method = "applyAllBatchedForces(Lnet/minecraft/server/level/ServerLevel;D)V",
            at = @At("TAIL"),
            require = 0
    )
    private static void tracksPlusFix$endStep(ServerLevel level, double timeStep, CallbackInfo ci) {
        // Runs once after all batched forces for the level are applied, closing the solver's step.
        TrackContactSolver.endStep();
    }
}
