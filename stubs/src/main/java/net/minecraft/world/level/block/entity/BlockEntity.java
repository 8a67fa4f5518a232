// Stand-in for Minecraft's BlockEntity: position, state and level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;

    /**
     * Takes no BlockEntityType, unlike the game's constructor, which takes the type before the
     * position and state.
     */
    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }
}
