// Stand-in for the track mod's block entity type registry.
package dev.qwxon.tracks.index;

import dev.qwxon.tracks.content.blocks.sable_track.SableTrackBlockEntity;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class TracksBlockEntityTypes {
    private static final BlockEntityType<SableTrackBlockEntity> SABLE_TRACK_TYPE = new BlockEntityType<>("tracks:sable_track");

    public static final Supplier<BlockEntityType<SableTrackBlockEntity>> SABLE_TRACK = () -> SABLE_TRACK_TYPE;

    private TracksBlockEntityTypes() {
    }
}
