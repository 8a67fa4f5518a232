// Stand-in for Flywheel's DynamicVisual: a visual updated every frame, with the frame's context.
package dev.engine_room.flywheel.api.visual;

import org.joml.FrustumIntersection;

public interface DynamicVisual {
    interface Context {
        FrustumIntersection frustum();

        float partialTick();
    }
}
