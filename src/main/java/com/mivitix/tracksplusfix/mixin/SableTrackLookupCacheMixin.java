/*
 * Memoizes the results of getSharedTrackSpeed and isSuspensionActiveForPhysics for the rest of the
 * current game tick. Each wrapper calls the original directly when the level is null or the
 * neighbour-lookup cache is off. Each method keeps a single slot holding the tick, the arguments
 * and the result. Any call with a new tick or different arguments runs the original and overwrites
 * that slot. Neighbour changes made later in the same tick are not seen until the next tick.
 */
package com.mivitix.tracksplusfix.mixin;

import com.mivitix.tracksplusfix.TracksPlusFixCommonConfig;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;
import dev.qwxon.tracks.content.blocks.sable_track.SableTrackPart;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = SableTrackBlockEntity.class, remap = false)
public abstract class SableTrackLookupCacheMixin {

    @Unique
    private long tracksPlusFix$speedTick = Long.MIN_VALUE;

    @Unique
    private Direction tracksPlusFix$speedFacing;

    @Unique
    private float tracksPlusFix$speed;

    @Unique
    private long tracksPlusFix$activeTick = Long.MIN_VALUE;

    @Unique
    private Direction tracksPlusFix$activeFacing;

    @Unique
    private SableTrackPart tracksPlusFix$activePart;

    @Unique
    private boolean tracksPlusFix$active;

    @WrapMethod(method = "getSharedTrackSpeed", require = 0)
    private float tracksPlusFix$cacheSharedSpeed(Direction facing, Operation<Float> original) {
        Level level = ((SableTrackBlockEntity) (Object) this).getLevel();
        if (level == null || !TracksPlusFixCommonConfig.cacheNeighbourLookups()) {
            return original.call(facing);
        }

        long tick = level.getGameTime();
        // There is only one slot, so alternating facings within a tick miss every time. For
        // example, NORTH, then SOUTH, then NORTH at tick 200 runs the original three times.
        if (tracksPlusFix$speedTick != tick || tracksPlusFix$speedFacing != facing) {
            tracksPlusFix$speed = original.call(facing);
            tracksPlusFix$speedTick = tick;
            tracksPlusFix$speedFacing = facing;
        }

        return tracksPlusFix$speed;
    }

    @WrapMethod(method = "isSuspensionActiveForPhysics", require = 0)
    private boolean tracksPlusFix$cacheSuspensionActive(SableTrackPart part, Direction facing,
                                                        Operation<Boolean> original) {
        Level level = ((SableTrackBlockEntity) (Object) this).getLevel();
        if (level == null || !TracksPlusFixCommonConfig.cacheNeighbourLookups()) {
            return original.call(part, facing);
        }

        long tick = level.getGameTime();
        // The part is compared by reference, so a different part object counts as a miss even if
        // it describes the same part.
        if (tracksPlusFix$activeTick != tick
                || tracksPlusFix$activeFacing != facing
                || tracksPlusFix$activePart != part) {
            tracksPlusFix$active = original.call(part, facing);
            tracksPlusFix$activeTick = tick;
            tracksPlusFix$activeFacing = facing;
            tracksPlusFix$activePart = part;
        }

        return tracksPlusFix$active;
    }
}
