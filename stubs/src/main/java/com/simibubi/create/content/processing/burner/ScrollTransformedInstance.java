// Stand-in for Create's ScrollTransformedInstance: a posed model whose texture scrolls over a sprite shift.
package com.simibubi.create.content.processing.burner;

import dev.engine_room.flywheel.lib.instance.TransformedInstance;

import net.createmod.catnip.render.SpriteShiftEntry;

public class ScrollTransformedInstance extends TransformedInstance {
    public float speedU;
    public float speedV;
    public float offsetU;
    public float offsetV;
    public float scaleV;
    public SpriteShiftEntry spriteShift;

    public ScrollTransformedInstance speed(float speedU, float speedV) {
        this.speedU = speedU;
        this.speedV = speedV;
        return this;
    }

    public ScrollTransformedInstance offset(float offsetU, float offsetV) {
        this.offsetU = offsetU;
        this.offsetV = offsetV;
        return this;
    }

    public ScrollTransformedInstance setSpriteShift(SpriteShiftEntry spriteShift) {
        // Only stores the entry; Create's version derives UV difference and scale from its
        // sprites.
        this.spriteShift = spriteShift;
        return this;
    }
}
