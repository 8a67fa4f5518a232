// Stand-in for Minecraft's SectionPos: the packed 16-block section of a position.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    public static long asLong(BlockPos pos) {
        return new BlockPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4).asLong();
    }
}
