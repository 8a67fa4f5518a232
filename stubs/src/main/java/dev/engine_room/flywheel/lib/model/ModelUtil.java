// Stand-in for Flywheel's ModelUtil.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.material.Material;

import net.minecraft.client.renderer.RenderType;

public final class ModelUtil {
    private ModelUtil() {
    }

    /**
     * This stub turns any render type into a Material, unlike Flywheel, which gives null for
     * render types other than the chunk layers.
     */
    public static Material getMaterial(RenderType renderType, boolean shaded, boolean ambientOcclusion) {
        return new Material(renderType, shaded, ambientOcclusion);
    }
}
