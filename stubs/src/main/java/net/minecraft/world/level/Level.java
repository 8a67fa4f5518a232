// Stand-in for Minecraft's Level: flat ground, block entities, redstone signals, light and game time.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public class Level {
    public final boolean isClientSide;
    /** The top face of the flat ground. */
    private final double groundTop;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, Integer> signals = new HashMap<>();
    private long gameTime;

    public Level(boolean isClientSide, double groundTop) {
        this.isClientSide = isClientSide;
        this.groundTop = groundTop;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public double groundTop() {
        return groundTop;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** The redstone signal the block at {@code pos} gives; the side is not told apart here. */
    public int getSignal(BlockPos pos, Direction direction) {
        return signals.getOrDefault(pos, 0);
    }

    public void setSignal(BlockPos pos, int signal) {
        signals.put(pos, Math.max(0, Math.min(15, signal)));
    }

    /** Sky light: full above the ground, none in it. */
    public int getRawBrightness(BlockPos pos, int darkening) {
        return pos.getY() >= groundTop ? 15 - darkening : 0;
    }
}
