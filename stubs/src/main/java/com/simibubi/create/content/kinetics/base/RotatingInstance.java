// Stand-in for Create's RotatingInstance: a model turning with a kinetic block.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.lib.instance.AbstractInstance;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class RotatingInstance extends AbstractInstance {
    public float rotationalSpeed;
    public BlockPos position;
    public Direction facing;

    public RotatingInstance setup(KineticBlockEntity blockEntity) {
        rotationalSpeed = blockEntity.getSpeed();
        return this;
    }

    public RotatingInstance setPosition(BlockPos position) {
        this.position = position;
        return this;
    }

    /** Turns the model, which faces {@code from}, to face {@code to}. */
    public RotatingInstance rotateToFace(Direction from, Direction to) {
        facing = to;
        return this;
    }
}
