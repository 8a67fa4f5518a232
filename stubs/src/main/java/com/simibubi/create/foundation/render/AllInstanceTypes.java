// Stand-in for Create's AllInstanceTypes.
package com.simibubi.create.foundation.render;

import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.content.processing.burner.ScrollTransformedInstance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class AllInstanceTypes {
    /**
     * Constructor only; Flywheel's types also declare layout and shaders.
     */
    public static final InstanceType<RotatingInstance> ROTATING = new InstanceType<>(RotatingInstance::new);
    public static final InstanceType<ScrollTransformedInstance> SCROLLING_TRANSFORMED =
            new InstanceType<>(ScrollTransformedInstance::new);

    private AllInstanceTypes() {
    }
}
