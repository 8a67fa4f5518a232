/*
 * Checks by reflection that every tracks+ member the Flywheel visual reads exists with the
 * expected public shape, and only then registers that visual for the sable track block entity type
 * and sets the active flag. A failed check or a failed registration is logged, and active stays
 * false. replacesRenderer combines that flag with the level's Flywheel support, so it can only
 * return true after register has succeeded.
 */
package com.mivitix.tracksplusfix.client;

import com.mojang.logging.LogUtils;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import dev.qwxon.tracks.client.TrackRenderTuning;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlock;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackRole;
import dev.qwxon.tracks.index.TracksBlockEntityTypes;
import dev.qwxon.tracks.index.TracksPartialModels;
import dev.qwxon.tracks.index.TracksSpriteShifts;
import dev.ryanhcode.offroad.index.OffroadPartialModels;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.slf4j.Logger;

/**
 * Registers a Flywheel visual for {@code tracks+} track blocks that replaces the {@code tracks+}
 * renderer, provided every {@code tracks+} member the visual relies on is present with the expected
 * shape.
 */
public final class SableTrackVisuals {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Set once the visualizer has been registered.
    private static boolean active;

    private SableTrackVisuals() {
    }

    /**
     * The check runs before the builder is touched, so a missing member aborts before any
     * visualizer exists. LinkageError also covers tracks+ or Flywheel classes and members that
     * fail to resolve when the builder or the factory reference is linked.
     */
    public static void register() {
        try {
            // Throws on the first member that is missing or has the wrong type, so the remaining
            // checks are skipped.
            verifyTracksApi();

            // The visualizer covers the whole block entity type, and skipVanillaRender returns
            // true for each instance, so the block entity renderer is suppressed for every sable
            // track once the visual is applied.
            SimpleBlockEntityVisualizer
                    .builder(TracksBlockEntityTypes.SABLE_TRACK.get())
                    .factory(SableTrackVisual::new)
                    .skipVanillaRender(be -> true)
                    .apply();
            // This is set only after apply() returns without throwing. An exception anywhere above
            // leaves the flag false.
            active = true;
            LOGGER.info("[tracks_plus_fix] Flywheel visual for Tracks+ track blocks registered.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // A changed tracks+ symbol must not fail registration; the tracks+ renderer keeps working.
            LOGGER.error("[tracks_plus_fix] Flywheel visual for Tracks+ track blocks disabled, the Tracks+ renderer stays in use: {}",
                    e.toString());
        }
    }

    /**
     * Whether the Flywheel visual renders {@code blockEntity} in place of the {@code tracks+} renderer.
     */
    public static boolean replacesRenderer(final SableTrackBlockEntity blockEntity) {
        // Both conditions are needed. Even after a successful registration, a level that does not
        // support visualization keeps the tracks+ renderer, because no Flywheel visual draws
        // there.
        return active && VisualizationManager.supportsVisualization(blockEntity.getLevel());
    }

    /**
     * getMethod and getField see only public members, inherited ones included. A member that
     * became non-public therefore fails the same way as a missing one.
     */
    private static void verifyTracksApi() throws ReflectiveOperationException {
        // tracks+ members read by SableTrackVisual
        Class<SableTrackBlockEntity> be = SableTrackBlockEntity.class;
        // The arguments are owner, name, return type, then parameter types. For example,
        // getLerpedExtension must return double and take exactly one float.
        requireMethod(be, "effectivePart", SableTrackPart.class);
        requireMethod(be, "effectiveRole", SableTrackRole.class);
        requireMethod(be, "isVisualSuspensionHidden", boolean.class);
        requireMethod(be, "getBeltColor", DyeColor.class);
        requireMethod(be, "getLerpedExtension", double.class, float.class);
        requireMethod(be, "getLerpedLateralOffset", double.class, float.class);
        requireMethod(be, "getLerpedLongitudinalOffset", double.class, float.class);
        requireMethod(be, "getLerpedHeightOffset", double.class, float.class);
        requireMethod(be, "getLerpedAngle", float.class, float.class);
        requireMethod(be, "getSharedTrackAngle", float.class, Direction.class, float.class);
        requireMethod(be, "getNeighborExtensionDelta", double.class, Direction.class, float.class);
        requireMethod(be, "hasTrackNeighbor", boolean.class, Direction.class);
        requireMethod(SableTrackPart.class, "role", SableTrackRole.class);
        requireMethod(SableTrackPart.class, "appliesPhysics", boolean.class);
        requireMethod(SableTrackPart.class, "radius", double.class);
        requireMethod(SableTrackPart.class, "suspensionTravel", double.class);
        requireMethod(SableTrackPart.class, "visualScale", float.class);
        requireMethod(SableTrackRole.class, "appliesPhysics", boolean.class);
        // Enum constants are looked up as public static fields whose type is the enum class
        // itself.
        for (final String role : new String[]{"MOUNT", "SUSPENSION", "DRIVE"}) {
            requireField(SableTrackRole.class, role, SableTrackRole.class);
        }
        requireField(SableTrackBlock.class, "HIDDEN", BooleanProperty.class);
        requireField(TrackRenderTuning.class, "BASE_SLOPE_DEGREES", float.class);
        requireMethod(TrackRenderTuning.class, "profileFor", TrackRenderTuning.Profile.class, SableTrackPart.class);
        for (final String element : new String[]{"wheel", "topBelt", "bottomBelt", "wrapBelt", "suspensionMount"}) {
            requireField(TrackRenderTuning.Profile.class, element, TrackRenderTuning.Element.class);
        }
        for (final String value : new String[]{"x", "y", "z", "scaleX", "scaleY", "scaleZ", "slopeDegrees"}) {
            requireField(TrackRenderTuning.Element.class, value, float.class);
        }
        for (final String model : new String[]{
                "TRACKWORK_WHEELS", "TRACKWORK_COGS", "TRACKWORK_TRACK_LINK",
                "TRACKWORK_TRACK_LINK_DOWN", "TRACKWORK_WRAPPED_LINK"}) {
            requireField(TracksPartialModels.class, model, PartialModel.class);
        }
        for (final String model : new String[]{
                "TELE_OUTER", "TELE_INNER", "TELE_MOUNT",
                "SPRING_UPPER", "SPRING_MIDDLE", "SPRING_LOWER"}) {
            requireField(OffroadPartialModels.class, model, PartialModel.class);
        }
        requireMethod(TracksSpriteShifts.class, "belt", SpriteShiftEntry.class, DyeColor.class);
    }

    private static void requireMethod(
            final Class<?> owner,
            final String name,
            final Class<?> returnType,
            final Class<?>... parameters
    ) throws NoSuchMethodException {
        // This matches only a method with exactly these parameter types and throws
        // NoSuchMethodException otherwise.
        final Method method = owner.getMethod(name, parameters);
        // Class objects are compared by identity, so the match is exact. A boxed Double in place
        // of double, or a subtype of the expected return type, fails the check.
        if (method.getReturnType() != returnType) {
            throw new NoSuchMethodException(owner.getName() + "." + name + " returns " + method.getReturnType().getName());
        }
    }

    private static void requireField(
            final Class<?> owner,
            final String name,
            final Class<?> type
    ) throws NoSuchFieldException {
        final Field field = owner.getField(name);
        // A type mismatch is reported as NoSuchFieldException, so the caller handles it like a
        // missing field.
        if (field.getType() != type) {
            throw new NoSuchFieldException(owner.getName() + "." + name + " has type " + field.getType().getName());
        }
    }
}
