// Stand-in for the track mod's track block: its HIDDEN property and its states.
package dev.qwxon.tracks.content.blocks.sable_track;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SableTrackBlock {
    public static final BooleanProperty HIDDEN = new BooleanProperty("hidden");

    public static BlockState state(Direction facing, boolean hidden) {
        return BlockState.of(Map.of(BlockStateProperties.HORIZONTAL_FACING, facing, HIDDEN, hidden));
    }
}
