// Stand-in for the track mod's track block entity. It does the track mod's plain work: a terrain cast from the part
// down to the ground, the track's own suspension and drive force handed to its Sable body, the shared track speed
// read from the drive block of its line, and the values the track renderer reads. It counts its probes, casts and
// lookups for the runs.
package dev.qwxon.tracks.content.blocks.sable_track;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SableTrackBlockEntity extends KineticBlockEntity {
    private static final double RPM_TO_RAD = Math.PI / 30.0;
    /** How far below a part the terrain cast looks, in blocks. */
    private static final double CAST_LENGTH = 3.0;
    /** Suspension stiffness in newtons per block of compression. */
    private static final double STIFFNESS = 20000.0;
    /** The track's own grip: the share of its load it pushes with per metre per second of slip, up to one. */
    private static final double GRIP = 0.8;
    /** The friction of the flat ground's surface. */
    private static final double GROUND_FRICTION = 1.0;
    private static final Pose3dc WORLD = new Pose3d();

    private static final Collection<SableTrackBlockEntity> QUEUED_TRACKS = new LinkedHashSet<>();

    private final ForceTotal forceTotal = new ForceTotal();
    private final Vector3d queuedForcePos = new Vector3d();
    private double touchingFriction;
    private double driveMultiplier;
    private double extension;
    private double previousExtension;
    private float angle;
    private float previousAngle;
    private SableTrackPart part;
    private DyeColor beltColor = DyeColor.BLACK;
    private boolean visualSuspensionHidden;

    public int tickProbes;
    public int terrainCasts;
    public int speedLookups;
    public int suspensionChecks;

    public SableTrackBlockEntity(BlockPos pos, BlockState state, SableTrackPart part, double driveMultiplier) {
        super(pos, state);
        this.part = part;
        this.driveMultiplier = driveMultiplier;
    }

    public record TerrainCastResult(double maxExtension, Direction normal, SubLevel subLevel) {
    }

    public void tick() {
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (level.isClientSide) {
            previousAngle = angle;
            angle += (float) (getSharedTrackSpeed(facing) * RPM_TO_RAD / 20.0);
        }
        previousExtension = extension;
        SableTrackPart part = effectivePart();
        if (part.appliesPhysics())
            extension = computeMaxExtension(part);
    }

    protected double computeMaxExtension(SableTrackPart part) {
        tickProbes++;
        SubLevel subLevel = Sable.HELPER.getContaining(this);
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        return computeMaxExtensionToTerrain(forward(facing), subLevel == null ? WORLD : subLevel.logicalPose(), 1, 1.0,
                false, false).maxExtension();
    }

    /**
     * Casts down from the bottom of the block at {@code contactSamples} points spaced along the track, and gives the
     * shortest distance to the ground or to a sub-level outside this block's connected chain.
     */
    public TerrainCastResult computeMaxExtensionToTerrain(Vector3dc forwardDir, Pose3dc pose, int contactSamples,
            double sampleSpacing, boolean allowWalls, boolean debug) {
        terrainCasts++;
        Predicate<SubLevel> ignored = tracks$connectedSubLevelIgnorePredicate();
        double best = CAST_LENGTH;
        Direction normal = null;
        SubLevel hit = null;
        Vector3d sample = new Vector3d();
        for (int i = 0; i < contactSamples; i++) {
            double along = (i - (contactSamples - 1) / 2.0) * sampleSpacing;
            sample.set(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5).fma(along, forwardDir);
            pose.transformPosition(sample, sample);
            double ground = sample.y - level.groundTop();
            if (ground >= 0.0 && ground < best) {
                best = ground;
                normal = Direction.UP;
                hit = null;
            }
            for (SubLevel other : Sable.HELPER.getAll(level)) {
                double below = ignored.test(other) ? Double.POSITIVE_INFINITY : other.distanceBelow(sample);
                if (below < best) {
                    best = below;
                    normal = Direction.UP;
                    hit = other;
                }
            }
        }
        return new TerrainCastResult(best, normal, hit);
    }

    public Predicate<SubLevel> tracks$connectedSubLevelIgnorePredicate() {
        SubLevel subLevel = Sable.HELPER.getContaining(this);
        if (subLevel == null)
            return other -> false;
        Set<SubLevel> chain = new HashSet<>(SubLevelHelper.getConnectedChain(subLevel));
        return chain::contains;
    }

    /**
     * The track's own force at its contact point: the suspension spring pushes up; the track pulls toward the speed
     * its drive commands when the drive turns, and grips sideways.
     */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        SableTrackPart part = effectivePart();
        if (!part.appliesPhysics())
            return;
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        boolean drive = part.role() == SableTrackRole.DRIVE;
        if (!drive && !isSuspensionActiveForPhysics(part, facing))
            return;
        Vector3d forward = forward(facing);
        TerrainCastResult cast = computeMaxExtensionToTerrain(forward, subLevel.logicalPose(),
                drive ? part.contactSamples() : 1, drive ? 0.35 : 1.0, drive, false);
        double compression = part.radius() + part.suspensionTravel() - cast.maxExtension();
        touchingFriction = compression > 0.0 ? GROUND_FRICTION : 0.0;
        if (compression <= 0.0)
            return;

        // The velocity of the contact point in the body's frame: v + w x r.
        queuedForcePos.set(worldPosition.getX() + 0.5, worldPosition.getY() - cast.maxExtension(),
                worldPosition.getZ() + 0.5);
        Pose3dc pose = subLevel.logicalPose();
        Vector3d spin = pose.orientation().transformInverse(handle.getAngularVelocity(new Vector3d()));
        Vector3d velocity = pose.orientation().transformInverse(handle.getLinearVelocity(new Vector3d()))
                .add(spin.cross(queuedForcePos.sub(pose.rotationPoint(), new Vector3d())));
        Vector3d side = new Vector3d(facing.getStepX(), 0.0, facing.getStepZ());
        double load = STIFFNESS * compression;
        float speed = getSharedTrackSpeed(facing);
        double along = 0.0;
        if (speed != 0.0F) {
            double target = -speed * RPM_TO_RAD * part.radius() * driveMultiplier;
            along = GRIP * load * Math.max(-1.0, Math.min(1.0, target - velocity.dot(forward)));
        }
        double across = -GRIP * load * Math.max(-1.0, Math.min(1.0, velocity.dot(side)));
        Vector3d impulse = forward.mul(along).fma(across, side).add(0.0, load, 0.0).mul(timeStep);
        forceTotal.applyImpulseAtPoint(subLevel.getMassTracker(), queuedForcePos, impulse);
        QUEUED_TRACKS.add(this);
    }

    public void applyBatchedForces() {
        if (Sable.HELPER.getContaining(this) instanceof ServerSubLevel subLevel)
            RigidBodyHandle.of(subLevel).applyForceTotal(forceTotal);
        forceTotal.reset();
    }

    public static void applyAllBatchedForces(ServerLevel level, double timeStep) {
        List<SableTrackBlockEntity> queued = QUEUED_TRACKS.stream().filter(be -> be.getLevel() == level).toList();
        QUEUED_TRACKS.removeAll(queued);
        queued.forEach(SableTrackBlockEntity::applyBatchedForces);
    }

    /** A suspension wheel presses on the ground while its segment goes on past it along the track. */
    protected boolean isSuspensionActiveForPhysics(SableTrackPart part, Direction facing) {
        suspensionChecks++;
        return part.role() == SableTrackRole.SUSPENSION
                && (hasTrackNeighbor(facing.getClockWise()) || hasTrackNeighbor(facing.getCounterClockWise()));
    }

    /** The speed in rpm of the drive block of this block's line of track. */
    public float getSharedTrackSpeed(Direction facing) {
        speedLookups++;
        SableTrackBlockEntity drive = driveOf(facing);
        return drive == null ? 0.0F : drive.getSpeed();
    }

    public float getSharedTrackAngle(Direction facing, float partialTick) {
        SableTrackBlockEntity drive = driveOf(facing);
        return (drive == null ? this : drive).getLerpedAngle(partialTick);
    }

    private SableTrackBlockEntity driveOf(Direction facing) {
        for (Direction side : new Direction[]{facing.getClockWise(), facing.getCounterClockWise()}) {
            BlockPos pos = worldPosition;
            while (level.getBlockEntity(pos) instanceof SableTrackBlockEntity track) {
                if (track.effectiveRole() == SableTrackRole.DRIVE)
                    return track;
                pos = pos.relative(side);
            }
        }
        return null;
    }

    public boolean hasTrackNeighbor(Direction side) {
        return level != null && level.getBlockEntity(worldPosition.relative(side)) instanceof SableTrackBlockEntity;
    }

    /** The neighbour's extension, on the track side clockwise of {@code direction}, less this block's. */
    public double getNeighborExtensionDelta(Direction direction, float partialTick) {
        return level.getBlockEntity(worldPosition.relative(direction.getClockWise())) instanceof SableTrackBlockEntity n
                ? n.getLerpedExtension(partialTick) - getLerpedExtension(partialTick)
                : 0.0;
    }

    public SableTrackPart effectivePart() {
        return part;
    }

    public void setPart(SableTrackPart part) {
        this.part = part;
    }

    public SableTrackRole effectiveRole() {
        return effectivePart().role();
    }

    public boolean isVisualSuspensionHidden() {
        return visualSuspensionHidden;
    }

    public void setVisualSuspensionHidden(boolean hidden) {
        this.visualSuspensionHidden = hidden;
    }

    public DyeColor getBeltColor() {
        return beltColor;
    }

    public void setBeltColor(DyeColor beltColor) {
        this.beltColor = beltColor;
    }

    public double getLerpedExtension(float partialTick) {
        return previousExtension + (extension - previousExtension) * partialTick;
    }

    /** The stand-in's parts stay centred in their block: no offsets. */
    public double getLerpedLateralOffset(float partialTick) {
        return 0.0;
    }

    public double getLerpedLongitudinalOffset(float partialTick) {
        return 0.0;
    }

    public double getLerpedHeightOffset(float partialTick) {
        return 0.0;
    }

    public float getLerpedAngle(float partialTick) {
        return previousAngle + (angle - previousAngle) * partialTick;
    }

    /** Along the track: the horizontal direction clockwise of the facing. */
    private static Vector3d forward(Direction facing) {
        Direction along = facing.getClockWise();
        return new Vector3d(along.getStepX(), 0.0, along.getStepZ());
    }
}
