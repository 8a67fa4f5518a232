/*
 * Turns one track block entity's state into transform matrices and belt scroll fractions for the
 * renderer. compute reads the block's facing, its lerped physics offsets and one neighbouring
 * track, and builds a shared base rotation about the block centre. It then fills the wheel, belt
 * and suspension matrices, each starting from that base. All outputs and scratch objects are
 * reused instance fields, so every compute call overwrites the previous pose. A MOUNT part returns
 * early, so only its suspension matrices are updated.
 */
package com.mivitix.tracksplusfix.client;

import dev.qwxon.tracks.client.TrackRenderTuning;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRole;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2d;

public final class SableTrackPose {

    // Suspension part indices.
    public static final int TELE_OUTER = 0;
    /**
     * Each index selects one matrix in the suspension array, and SUSPENSION_PARTS is that array's
     * length.
     */
    public static final int TELE_INNER = 1;
    public static final int TELE_MOUNT = 2;
    public static final int SPRING_UPPER = 3;
    public static final int SPRING_MIDDLE = 4;
    public static final int SPRING_LOWER = 5;
    public static final int SUSPENSION_PARTS = 6;

    private static final float DEG_TO_RAD = 0.017453292F;

    /**
     * These are output matrices that compute rewrites in place, so callers should read them after
     * the call and before the next one.
     */
    public final Matrix4f wheel = new Matrix4f();
    public final Matrix4f wrapBelt = new Matrix4f();
    public final Matrix4f topBelt = new Matrix4f();
    public final Matrix4f bottomBelt = new Matrix4f();
    public final Matrix4f[] suspension = new Matrix4f[SUSPENSION_PARTS];
    /**
     * Both scroll values are normalized into [0, 1) before they are stored.
     */
    public float straightScroll;
    public float wrapScroll;

    private final Matrix4f base = new Matrix4f();
    private final Matrix4f suspensionBase = new Matrix4f();
    /**
     * The quaternion is reused for every rotate call; each rotationX/rotationY resets it before it
     * is applied, so no rotation carries over between steps.
     */
    private final Quaternionf rotation = new Quaternionf();

    public SableTrackPose() {
        for (int i = 0; i < SUSPENSION_PARTS; i++)
            suspension[i] = new Matrix4f();
    }

    public void compute(SableTrackBlockEntity be, float partialTicks) {
        // State queries
        BlockState blockState = be.getBlockState();
        SableTrackPart part = be.effectivePart();
        SableTrackRole role = part.role();
        Direction facing = blockState.getValue(BlockStateProperties.HORIZONTAL_FACING);
        Direction direction = facing.getOpposite();

        // Physics-driven offsets
        double lateralOffset = be.getLerpedLateralOffset(partialTicks);
        double longitudinalOffset = be.getLerpedLongitudinalOffset(partialTicks);
        double heightOffset = be.getLerpedHeightOffset(partialTicks);
        // Extension is clamped to the part's suspension travel: with an extension of 0.6 and a
        // travel of 0.5, the result is 0.5. Only the SUSPENSION role turns it into a downward
        // offset.
        double renderExtension = part.appliesPhysics() && role != SableTrackRole.DRIVE
            ? Math.min(be.getLerpedExtension(partialTicks), part.suspensionTravel())
            : 0.0;
        double verticalOffset = role == SableTrackRole.SUSPENSION ? -renderExtension : 0.0;

        // Drive endpoint resolution (drive end has no neighbor on this side)
        Direction trackSide = facing.getClockWise();
        // A drive part counts as a front end only when it has a track on the counterclockwise side
        // of its facing and none on the clockwise side.
        boolean frontEnd = role == SableTrackRole.DRIVE
            && !be.hasTrackNeighbor(trackSide)
            && be.hasTrackNeighbor(trackSide.getOpposite());
        Direction neighborDirection = frontEnd ? facing.getOpposite() : facing;
        // For a front end, the clockwise side of facing.getOpposite() is trackSide.getOpposite(),
        // which is the side that has a track. Otherwise it is trackSide itself.
        SableTrackBlockEntity neighbor = trackAt(be, neighborDirection.getClockWise());

        // Slope: neighbor extension deltas
        double neighborHeightOffset = neighbor != null ? neighbor.getLerpedHeightOffset(partialTicks) : 0.0;
        double slopeDelta = role.appliesPhysics() ? be.getNeighborExtensionDelta(neighborDirection, partialTicks) : 0.0;

        if (role == SableTrackRole.DRIVE) {
            // Example for a front end: delta 0.1, neighbour height 0.2 and own height 0 give -0.1
            // + 0.45 - 0.18 = 0.17. A rear end with the same inputs gives 0.1 - 0.15 = -0.05.
            if (frontEnd)
                slopeDelta = -slopeDelta + 0.45 - (neighborHeightOffset - heightOffset) * 0.9;
            else
                slopeDelta -= (neighborHeightOffset - heightOffset) * 0.75;
        } else if (role == SableTrackRole.SUSPENSION && neighbor != null) {
            // Next to a drive part, the slope is biased by ±0.5. The front-end test here repeats
            // the one above, minus the role check.
            if (neighbor.effectiveRole() == SableTrackRole.DRIVE) {
                Direction neighborTrackSide = neighbor.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise();
                boolean neighborFrontEnd = !neighbor.hasTrackNeighbor(neighborTrackSide)
                    && neighbor.hasTrackNeighbor(neighborTrackSide.getOpposite());
                slopeDelta += neighborFrontEnd ? 0.5 : -0.5;
            } else {
                slopeDelta += neighborHeightOffset - heightOffset;
            }
        }

        // For drive parts, visualSlopeDelta is shifted by 0.5 toward the end's side. It feeds only
        // the bottom belt stretch, while slopeDelta sets the angle.
        float visualSlopeDelta = (float) slopeDelta;
        if (role == SableTrackRole.DRIVE)
            visualSlopeDelta = (float) (slopeDelta + (frontEnd ? -0.5 : 0.5));

        // Wheel spin angle + belt scroll
        float angle = (float) Math.toDegrees(be.getLerpedAngle(partialTicks) * wheelVisualSign(facing));
        float beltScroll = beltScroll(be, facing, role, partialTicks);

        // Shared base transform used by every part
        float endMirror = frontEnd ? -1 : 1;
        // The base transform turns the block about its centre by the horizontal angle of the
        // opposite of facing.
        base.identity()
            .translate(.5f, .5f, .5f)
            .rotate(rotation.rotationY(DEG_TO_RAD * AngleHelper.horizontalAngle(direction)))
            .translate(-.5f, -.5f, -.5f);

        // Render tuning for this part
        TrackRenderTuning.Profile tuning = TrackRenderTuning.profileFor(part);

        // Only front-end drive parts flip the belt z offsets and swap the scroll directions. The
        // wrap belt always scrolls opposite to the straight belts.
        float beltMirror = role == SableTrackRole.DRIVE ? endMirror : 1;
        float driveStraightScroll = role == SableTrackRole.DRIVE && frontEnd ? -beltScroll : beltScroll;
        float driveWrapScroll = role == SableTrackRole.DRIVE && frontEnd ? beltScroll : -beltScroll;
        straightScroll = normalizeScroll(driveStraightScroll);
        wrapScroll = normalizeScroll(driveWrapScroll);

        // Mount short-circuits — only draws the suspension visuals
        if (role == SableTrackRole.MOUNT) {
            // The x of 1.375 + mount.x cancels the -1.375 applied inside computeSuspension. The
            // wheel position is fixed at -0.5 and the scale at 1.
            if (!be.isVisualSuspensionHidden()) {
                TrackRenderTuning.Element mount = tuning.suspensionMount;
                computeSuspension(1.375 + mount.x, mount.y, mount.z, -0.5, 1, mount);
            }
            return;
        }

        // Wheel + belts
        double wheelVisualYOffset = role == SableTrackRole.DRIVE ? -.8 : -1;
        if (role == SableTrackRole.SUSPENSION && !be.isVisualSuspensionHidden()) {
            // This is the same y passed to computeWheel below, so the suspension arm reaches from
            // the mount height down to the drawn wheel.
            double wheelVisualY = verticalOffset + part.radius() + wheelVisualYOffset + tuning.wheel.y + heightOffset;
            double suspensionBaseY = tuning.suspensionMount.y;
            double suspensionZ = tuning.wheel.z + tuning.suspensionMount.z;
            computeSuspension(
                tuning.wheel.x + tuning.suspensionMount.x,
                suspensionBaseY,
                suspensionZ,
                wheelVisualY - suspensionBaseY,
                part.visualScale(),
                tuning.suspensionMount
            );
        }
        computeWheel(
            wheel,
            longitudinalOffset + tuning.wheel.x,
            verticalOffset + part.radius() + wheelVisualYOffset + tuning.wheel.y + heightOffset,
            lateralOffset + tuning.wheel.z * beltMirror,
            angle,
            part.visualScale(),
            tuning.wheel
        );
        if (role == SableTrackRole.DRIVE) {
            // The wrap belt's y leaves out verticalOffset and heightOffset, so it stays put while
            // the wheel moves with suspension and height.
            computeBelt(
                wrapBelt,
                longitudinalOffset + tuning.wrapBelt.x,
                part.radius() + tuning.wrapBelt.y - .8,
                lateralOffset + tuning.wrapBelt.z * endMirror,
                tuning.wrapBelt.slopeDegrees,
                part.visualScale(),
                tuning.wrapBelt,
                1,
                frontEnd
            );
        }
        // The top belt's y also ignores verticalOffset and heightOffset.
        double topBeltYOffset = role == SableTrackRole.SUSPENSION ? -.75 : -.8;
        computeBelt(
            topBelt,
            longitudinalOffset + tuning.topBelt.x,
            part.radius() + tuning.topBelt.y + topBeltYOffset,
            lateralOffset + tuning.topBelt.z * beltMirror,
            TrackRenderTuning.BASE_SLOPE_DEGREES + tuning.topBelt.slopeDegrees,
            part.visualScale(),
            tuning.topBelt,
            1,
            frontEnd
        );

        // Bottom belt follows the neighbor slope, with a bias at the drive front end
        double bottomBeltVisualY = verticalOffset + part.radius() + tuning.bottomBelt.y + wheelVisualYOffset + .6 + heightOffset;
        double bottomBeltVisualX = longitudinalOffset + tuning.bottomBelt.x;
        double bottomBeltVisualZ = lateralOffset + tuning.bottomBelt.z * beltMirror;
        // At a drive front end, the bottom belt is dropped by the neighbour's extension delta. It
        // is also nudged in z and gets extra slope, so it meets the adjacent part.
        if (role == SableTrackRole.DRIVE && frontEnd) {
            double neighborExtension = be.getNeighborExtensionDelta(neighborDirection, partialTicks);
            bottomBeltVisualY = verticalOffset - neighborExtension + part.radius() + tuning.bottomBelt.y - .25 + heightOffset;
            bottomBeltVisualZ -= .05;
            slopeDelta += .1f;
            visualSlopeDelta += .8f;
        }
        // The angle is atan2(slopeDelta, 1) in degrees, so a delta of 1 adds 45°. The stretch is
        // sqrt(1 + v²), capped at 1.65: v = 0.5 gives about 1.118, and any |v| above about 1.31
        // hits the cap.
        float neighborSlopeAngle = TrackRenderTuning.BASE_SLOPE_DEGREES + (float) Math.toDegrees(Math.atan2(slopeDelta, 1));
        float beltStretch = (float) Math.min(1.65, Math.sqrt(1 + visualSlopeDelta * visualSlopeDelta));
        computeBelt(
            bottomBelt,
            bottomBeltVisualX,
            bottomBeltVisualY,
            bottomBeltVisualZ,
            neighborSlopeAngle + tuning.bottomBelt.slopeDegrees,
            part.visualScale(),
            tuning.bottomBelt,
            beltStretch,
            frontEnd
        );
    }

    private void computeWheel(
        Matrix4f out,
        double x,
        double y,
        double z,
        float wheelAngle,
        float baseScale,
        TrackRenderTuning.Element tuning
    ) {
        // The wheel is turned 90° about the block centre, moved to (x, y, z) in that frame and
        // spun about X there. It is then scaled and shifted by -0.5, so the model's centre lands
        // on the pivot.
        out.set(base)
            .translate(.5f, .5f, .5f)
            .rotate(rotation.rotationY(DEG_TO_RAD * 90))
            .translate((float) x, (float) y, (float) z)
            .rotate(rotation.rotationX(DEG_TO_RAD * wheelAngle))
            .scale(baseScale * tuning.scaleX, tuning.scaleY, tuning.scaleZ)
            .translate(-.5f, -.5f, -.5f);
    }

    /**
     * The belt is built like the wheel, but it gets a 180° yaw when mirrored and a pitch by
     * slopeAngle instead of a spin. stretchScaleX multiplies the z scale.
     */
    private void computeBelt(
        Matrix4f out,
        double x,
        double y,
        double z,
        float slopeAngle,
        float baseScale,
        TrackRenderTuning.Element tuning,
        float stretchScaleX,
        boolean mirrored
    ) {
        out.set(base)
            .translate(.5f, .5f, .5f)
            .rotate(rotation.rotationY(DEG_TO_RAD * 90))
            .translate((float) x, (float) y, (float) z)
            .rotate(rotation.rotationY(DEG_TO_RAD * (mirrored ? 180f : 0f)))
            .rotate(rotation.rotationX(DEG_TO_RAD * slopeAngle))
            .scale(baseScale * tuning.scaleX, tuning.scaleY, tuning.scaleZ * stretchScaleX)
            .translate(-.5f, -.5f, -.5f);
    }

    private void computeSuspension(
        double wheelX,
        double mountY,
        double wheelZ,
        double wheelVerticalPosition,
        float baseScale,
        TrackRenderTuning.Element tuning
    ) {
        // Example with wheelVerticalPosition -0.5: the tele angle is atan2(-0.125, 0.75) ≈ -9.5°
        // and the distance is ≈ 0.760. The spring angle is atan2(-0.8125, 0.1875) ≈ -77° and its
        // distance is ≈ 0.834.
        double teleAngle = Math.atan2(wheelVerticalPosition + .375, .75);
        double teleDistance = Vector2d.length(wheelVerticalPosition + .375, .75);
        // Spring top pivot sits 0.4375 above the mount; the spring reaches down to 0.125 above the
        // wheel height, 0.1875 along z.
        double springAngle = Math.atan2(wheelVerticalPosition + .125 - .4375, .1875);
        double springDistance = Vector2d.length(wheelVerticalPosition + .125 - .4375, .1875);

        // parent is the same object as suspensionBase. It is shifted by wheelX - 1.375, scaled,
        // and pitched about its own centre by the tuning slope, and every suspension part is set
        // from it.
        Matrix4f parent = suspensionBase.set(base)
            .translate((float) (wheelX - 1.375), (float) mountY, (float) wheelZ)
            .scale(baseScale * tuning.scaleX, tuning.scaleY, tuning.scaleZ)
            .translate(.5f, .5f, .5f)
            .rotate(rotation.rotationX(DEG_TO_RAD * tuning.slopeDegrees))
            .translate(-.5f, -.5f, -.5f);

        // Telescoping arm pivot
        Matrix4f teleOuter = suspension[TELE_OUTER].set(parent)
            .translate(0, -.375f, 0)
            .translate(.5f, .5f, .5f)
            .rotate(rotation.rotationX((float) teleAngle))
            .translate(-.5f, -.5f, -.5f);
        // The inner tube slides along the arm by teleDistance - 1, which is -0.24 in the example
        // above.
        suspension[TELE_INNER].set(teleOuter)
            .translate(0, 0, (float) -(teleDistance - 1));

        // Fixed mount pivot
        suspension[TELE_MOUNT].set(parent).translate(0, (float) wheelVerticalPosition, .25f);

        // Spring base pivot — shared frame for the spring parts
        Matrix4f springUpper = suspension[SPRING_UPPER].set(parent)
            .translate(.5f, .9375f, .0625f)
            .rotate(rotation.rotationX((float) springAngle + DEG_TO_RAD * 90))
            .translate(-.5f, -.9375f, -.0625f);

        // Spring body stretches to span the spring distance minus a quarter-block gap
        float springSpan = (float) springDistance - .25f;
        // The middle is scaled about y = 0.8125 by springSpan / 0.875, so a span of 0.875 leaves
        // it unscaled. In the example, the span is 0.584, which scales it by about 0.667 and
        // shifts the lower part by 0.291.
        suspension[SPRING_MIDDLE].set(springUpper).translate(0, .8125f, 0).scale(1, springSpan / .875f, 1).translate(0, -.8125f, 0);
        suspension[SPRING_LOWER].set(springUpper).translate(0, (float) (.875 - springSpan), 0);
    }

    // Converts the shared track angle into a scroll fraction in [0, 1);
    // the scroll wraps twice per full wheel revolution.
    private static float beltScroll(SableTrackBlockEntity be, Direction facing, SableTrackRole role, float partialTicks) {
        // The result is 0 for roles without physics and for angles under 1e-4. Example: an angle
        // of 3π/2 gives a scroll of 1.5, which becomes 0.5, and -π/2 gives -0.5, which also
        // becomes 0.5.
        if (!role.appliesPhysics())
            return 0;
        float wheelAngle = be.getSharedTrackAngle(facing, partialTicks) * -wheelVisualSign(facing);
        if (Math.abs(wheelAngle) < 1 / 10_000f)
            return 0;
        double scroll = wheelAngle / (2 * Math.PI) * 2.0;
        return (float) (scroll - Math.floor(scroll));
    }

    /**
     * Math.floor keeps negative inputs in range: -0.25 becomes 0.75.
     */
    private static float normalizeScroll(float scroll) {
        return scroll - (float) Math.floor(scroll);
    }

    private static float wheelVisualSign(Direction facing) {
        return facing == Direction.WEST || facing == Direction.SOUTH ? -1 : 1;
    }

    /**
     * This returns null when the block entity has no level or when the block on that side is not a
     * track.
     */
    private static SableTrackBlockEntity trackAt(SableTrackBlockEntity be, Direction side) {
        Level level = be.getLevel();
        if (level == null)
            return null;
        BlockEntity blockEntity = level.getBlockEntity(be.getBlockPos().relative(side));
        return blockEntity instanceof SableTrackBlockEntity track ? track : null;
    }
}
