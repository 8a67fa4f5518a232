// Stand-in for Catnip's AngleHelper: the yaw of a horizontal direction in degrees, south being 0, west 90.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {
    private AngleHelper() {
    }

    public static float horizontalAngle(Direction direction) {
        return switch (direction) {
            case SOUTH -> 0F;
            case WEST -> 90F;
            case NORTH -> 180F;
            case EAST -> 270F;
            default -> 0F;
        };
    }
}
