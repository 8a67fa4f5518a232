/*
 * Draws a track block with Flywheel instances: half shafts, and the trackwork and suspension parts
 * chosen by the block's state, role and suspension flag. build creates the instances and records
 * what it built from. update compares that record and rebuilds when it changes, otherwise it only
 * refreshes shaft rotation and the belt texture. Every frame, beginFrame recomputes the pose and
 * places each part at origin times its local matrix, skipping tracks outside the frustum unless
 * embedded. partLit collects every non-shaft instance, so lighting, crumbling and deletion reach
 * all parts through it and shafts.
 */
package com.mivitix.tracksplusfix.client;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.content.processing.burner.ScrollTransformedInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlock;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRole;
import dev.qwxon.tracks.index.TracksPartialModels;
import dev.qwxon.tracks.index.TracksSpriteShifts;
import dev.ryanhcode.offroad.index.OffroadPartialModels;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Renders one sub-level track block from the shared {@link SableTrackPose}.
 *
 * <p>Draws two shafts plus the trackwork parts (a cog on drive blocks, wheels on the rest,
 * the straight belts and for drive blocks the wrap-around belt) and the suspension parts.
 */
public final class SableTrackVisual
        extends AbstractBlockEntityVisual<SableTrackBlockEntity>
        implements SimpleDynamicVisual {

    /**
     * Scales a cube's half extent to its half diagonal, the radius of the sphere enclosing it.
     */
    private static final float SQRT_3 = 1.7320508F;

    /**
     * Shared empty arrays let the loops over shafts and partLit run with nothing to do instead of
     * checking for null.
     */
    private static final RotatingInstance[] NO_SHAFTS = new RotatingInstance[0];
    private static final FlatLit[] NO_LIT = new FlatLit[0];

    /**
     * Each visual owns its pose object and refills it on every applyPose.
     */
    private final SableTrackPose pose = new SableTrackPose();
    /**
     * Set once in the constructor to the visual position; place multiplies each local matrix onto
     * it.
     */
    private final Matrix4f origin = new Matrix4f();
    /** Whether the visual is embedded; embedded visuals skip the frustum test. */
    private final boolean embedded;

    /**
     * Snapshot of what build used; needsRebuild compares the current values against it to detect a
     * change.
     */
    private BlockState builtState;
    private SableTrackPart builtPart;
    private boolean builtSuspensionHidden;

    /**
     * The sprite last pushed to the belts; build resets it to null so newly created belts always
     * receive one.
     */
    private SpriteShiftEntry appliedBeltSprite;

    /** Where the trackwork parts' light is read: the neighbour in the facing direction. */
    private BlockPos partLightPos;

    private RotatingInstance[] shafts = NO_SHAFTS;
    private TransformedInstance wheel;
    private ScrollTransformedInstance wrapBelt;
    private ScrollTransformedInstance topBelt;
    private ScrollTransformedInstance bottomBelt;
    private TransformedInstance[] suspension;
    /**
     * Holds the wheel, belts and suspension parts in creation order, but never the shafts.
     */
    private FlatLit[] partLit = NO_LIT;

    public SableTrackVisual(
            final VisualizationContext ctx,
            final SableTrackBlockEntity blockEntity,
            final float partialTick
    ) {
        super(ctx, blockEntity, partialTick);
        // Must be set before build and applyPose, because place reads it.
        this.origin.translation(
                this.visualPos.getX(),
                this.visualPos.getY(),
                this.visualPos.getZ()
        );
        this.embedded = ctx instanceof VisualEmbedding;

        this.build();
        // Placing the parts here gives them a pose before the first beginFrame.
        this.applyPose(partialTick);
    }

    @Override
    public void update(final float partialTick) {
        if (this.needsRebuild()) {
            this.deleteInstances();
            this.build();
            // lightSections stays null until setSectionCollector runs. The front position may have
            // moved, so the sections are collected again.
            if (this.lightSections != null) {
                this.collectLightSections();
            }
            // Newly created instances carry no light yet, so they are lit before being posed.
            this.updateLight(partialTick);
            this.applyPose(partialTick);

            return;
        }

        for (final RotatingInstance shaft : this.shafts) {
            // Without a rebuild, only shaft rotation and belt colour can change, so these are the
            // only parts refreshed here.
            shaft.setup(this.blockEntity).setChanged();
        }

        this.applyBeltSprite();
    }

    @Override
    public void beginFrame(final DynamicVisual.Context ctx) {
        // A track culled here keeps its last pose until it becomes visible again.
        if (!this.embedded && !this.isTrackVisible(ctx.frustum(), ctx.partialTick())) {
            return;
        }

        this.applyPose(ctx.partialTick());
    }

    @Override
    public void updateLight(final float partialTick) {
        // A shaft is lit at the block it turns, the parts are lit at the block in front.
        this.relight(this.partLightPos, this.partLit);
        this.relight(this.pos, this.shafts);
    }

    @Override
    public void setSectionCollector(final SectionTrackedVisual.SectionCollector sectionCollector) {
        // Collecting needs partLightPos, which the constructor's build has already set.
        this.lightSections = sectionCollector;

        this.collectLightSections();
    }

    @Override
    public void collectCrumblingInstances(final Consumer<Instance> consumer) {
        for (final RotatingInstance shaft : this.shafts) {
            consumer.accept(shaft);
        }
        for (final FlatLit part : this.partLit) {
            consumer.accept(part);
        }
    }

    @Override
    protected void _delete() {
        this.deleteInstances();
    }

    private boolean needsRebuild() {
        // BlockState and part are compared by identity, so any new state object forces a rebuild.
        return this.blockEntity.getBlockState() != this.builtState
                || this.blockEntity.effectivePart() != this.builtPart
                || this.blockEntity.isVisualSuspensionHidden() != this.builtSuspensionHidden;
    }

    /**
     * Assumes the instance fields are null or fresh. The constructor starts that way, and update
     * calls deleteInstances before each rebuild.
     */
    private void build() {
        final BlockState state = this.blockEntity.getBlockState();
        final SableTrackPart part = this.blockEntity.effectivePart();
        final SableTrackRole role = part.role();
        final boolean suspensionHidden = this.blockEntity.isVisualSuspensionHidden();
        final Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);

        this.builtState = state;
        this.builtPart = part;
        this.builtSuspensionHidden = suspensionHidden;
        this.partLightPos = this.pos.relative(facing);

        final InstancerProvider provider = this.instancerProvider();

        // Hidden blocks and suspension-only blocks get no shafts. Other blocks get one half shaft
        // pointing each way along the facing axis.
        if (!state.getValue(SableTrackBlock.HIDDEN) && role != SableTrackRole.SUSPENSION) {
            this.shafts = new RotatingInstance[]{
                    this.createShaft(provider, facing.getOpposite()),
                    this.createShaft(provider, facing)
            };
        } else {
            this.shafts = NO_SHAFTS;
        }

        final List<FlatLit> lit = new ArrayList<>();

        // MOUNT blocks get neither a wheel nor belts. DRIVE blocks use the cog model and also a
        // wrap-around belt.
        if (role != SableTrackRole.MOUNT) {
            final PartialModel wheelModel = role == SableTrackRole.DRIVE
                    ? TracksPartialModels.TRACKWORK_COGS
                    : TracksPartialModels.TRACKWORK_WHEELS;

            this.wheel = provider.instancer(
                            InstanceTypes.TRANSFORMED,
                            SableTrackModels.cutoutMipped(wheelModel)
                    )
                    .createInstance();
            lit.add(this.wheel);

            if (role == SableTrackRole.DRIVE) {
                this.wrapBelt = this.createBelt(
                        provider,
                        TracksPartialModels.TRACKWORK_WRAPPED_LINK,
                        lit
                );
            }

            this.topBelt = this.createBelt(
                    provider,
                    TracksPartialModels.TRACKWORK_TRACK_LINK,
                    lit
            );
            this.bottomBelt = this.createBelt(
                    provider,
                    TracksPartialModels.TRACKWORK_TRACK_LINK_DOWN,
                    lit
            );
        }

        // DRIVE blocks never get suspension. Each slot uses the index of its matrix in
        // pose.suspension.
        if (role != SableTrackRole.DRIVE && !suspensionHidden) {
            this.suspension = new TransformedInstance[SableTrackPose.SUSPENSION_PARTS];
            this.suspension[SableTrackPose.TELE_OUTER] = this.createSuspensionPart(provider, OffroadPartialModels.TELE_OUTER, lit);
            this.suspension[SableTrackPose.TELE_INNER] = this.createSuspensionPart(provider, OffroadPartialModels.TELE_INNER, lit);
            this.suspension[SableTrackPose.TELE_MOUNT] = this.createSuspensionPart(provider, OffroadPartialModels.TELE_MOUNT, lit);
            this.suspension[SableTrackPose.SPRING_UPPER] = this.createSuspensionPart(provider, OffroadPartialModels.SPRING_UPPER, lit);
            this.suspension[SableTrackPose.SPRING_MIDDLE] = this.createSuspensionPart(provider, OffroadPartialModels.SPRING_MIDDLE, lit);
            this.suspension[SableTrackPose.SPRING_LOWER] = this.createSuspensionPart(provider, OffroadPartialModels.SPRING_LOWER, lit);
        }

        // The typed empty array makes toArray allocate a FlatLit array of the list's size.
        this.partLit = lit.toArray(NO_LIT);
        // Forces applyBeltSprite to push the sprite to the new belts, even if the colour is
        // unchanged.
        this.appliedBeltSprite = null;

        this.applyBeltSprite();
    }

    private RotatingInstance createShaft(final InstancerProvider provider, final Direction towards) {
        final RotatingInstance shaft = provider.instancer(
                        AllInstanceTypes.ROTATING,
                        Models.partial(AllPartialModels.SHAFT_HALF)
                )
                .createInstance();

        // The half-shaft model points south; rotateToFace turns it toward the given side.
        shaft.setup(this.blockEntity)
                .setPosition(this.getVisualPosition())
                .rotateToFace(Direction.SOUTH, towards)
                .setChanged();

        return shaft;
    }

    private ScrollTransformedInstance createBelt(
            final InstancerProvider provider,
            final PartialModel model,
            final List<FlatLit> lit
    ) {
        final ScrollTransformedInstance belt = provider.instancer(
                        AllInstanceTypes.SCROLLING_TRANSFORMED,
                        SableTrackModels.cutout(model)
                )
                .createInstance();

        // No scrolling of its own; the scroll offset is set in applyPose.
        belt.speed(0.0F, 0.0F);
        lit.add(belt);

        return belt;
    }

    private TransformedInstance createSuspensionPart(
            final InstancerProvider provider,
            final PartialModel model,
            final List<FlatLit> lit
    ) {
        final TransformedInstance instance = provider.instancer(
                        InstanceTypes.TRANSFORMED,
                        SableTrackModels.cutoutMipped(model)
                )
                .createInstance();
        lit.add(instance);

        return instance;
    }

    private void applyBeltSprite() {
        // Work is done only when the belt colour maps to a different sprite object than last time.
        final SpriteShiftEntry sprite = TracksSpriteShifts.belt(this.blockEntity.getBeltColor());
        if (sprite == this.appliedBeltSprite) {
            return;
        }
        this.appliedBeltSprite = sprite;

        final TextureAtlasSprite original = sprite.getOriginal();
        final float frameHeight = original.getV1() - original.getV0();

        // Nulls are skipped: non-drive blocks have no wrap belt, and MOUNT blocks have no belts at
        // all.
        for (final ScrollTransformedInstance belt : new ScrollTransformedInstance[]{
                this.wrapBelt, this.topBelt, this.bottomBelt
        }) {
            if (belt == null) {
                continue;
            }

            // scaleV is the height of one frame of the original sprite.
            belt.setSpriteShift(sprite);
            belt.scaleV = frameHeight;
            belt.setChanged();
        }
    }

    private void applyPose(final float partialTick) {
        // Fills every matrix and scroll value of the pose for this partial tick before any part is
        // placed.
        this.pose.compute(this.blockEntity, partialTick);

        if (this.wheel != null) {
            this.place(this.wheel, this.pose.wheel);
        }
        if (this.wrapBelt != null) {
            this.wrapBelt.offset(0.0F, this.pose.wrapScroll);
            this.place(this.wrapBelt, this.pose.wrapBelt);
        }
        if (this.topBelt != null) {
            // Both straight belts use the same scroll value, so the upper and lower runs move
            // together.
            this.topBelt.offset(0.0F, this.pose.straightScroll);
            this.place(this.topBelt, this.pose.topBelt);
        }
        if (this.bottomBelt != null) {
            this.bottomBelt.offset(0.0F, this.pose.straightScroll);
            this.place(this.bottomBelt, this.pose.bottomBelt);
        }
        if (this.suspension != null) {
            // The slot indices match those used in build, so each instance gets its own part's
            // matrix.
            for (int i = 0; i < SableTrackPose.SUSPENSION_PARTS; i++) {
                this.place(this.suspension[i], this.pose.suspension[i]);
            }
        }
    }

    /** {@code origin} is the block's visual position; {@code local} is the part's pose relative to it. */
    private void place(final TransformedInstance instance, final Matrix4fc local) {
        // set replaces the whole pose before mul, so the placement never builds up across frames.
        // The local matrix is applied inside the block's translated space.
        instance.pose.set(this.origin).mul(local);
        instance.setChanged();
    }

    private boolean isTrackVisible(final FrustumIntersection frustum, final float partialTick) {
        // Half extent of a cube around the block centre that covers the parts and their offsets;
        // the sphere radius is the cube's half diagonal.
        final double halfExtent = 3.5
                + Math.abs(this.blockEntity.getLerpedLateralOffset(partialTick))
                + Math.abs(this.blockEntity.getLerpedLongitudinalOffset(partialTick));

        return frustum.testSphere(
                this.visualPos.getX() + 0.5F,
                this.visualPos.getY() + 0.5F,
                this.visualPos.getZ() + 0.5F,
                (float) halfExtent * SQRT_3
        );
    }

    private void collectLightSections() {
        final long own = SectionPos.asLong(this.pos);
        final long front = SectionPos.asLong(this.partLightPos);

        // When both positions share a section, the one-element set is used, because fastutil's
        // two-element LongSet.of rejects equal values.
        this.lightSections.sections(own == front ? LongSet.of(own) : LongSet.of(own, front));
    }

    private void deleteInstances() {
        // shafts and partLit together hold every instance, including the wheel, belts and
        // suspension.
        for (final RotatingInstance shaft : this.shafts) {
            shaft.delete();
        }
        for (final FlatLit part : this.partLit) {
            part.delete();
        }

        // Clearing the fields lets build start fresh and makes a second delete, such as _delete
        // after a rebuild, a no-op.
        this.shafts = NO_SHAFTS;
        this.partLit = NO_LIT;
        this.wheel = null;
        this.wrapBelt = null;
        this.topBelt = null;
        this.bottomBelt = null;
        this.suspension = null;
    }
}
