// Stand-in for Flywheel's PartialModel: a named model loaded outside the block model registry.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.client.resources.model.BakedModel;

public final class PartialModel {
    private final BakedModel model;

    public PartialModel(String name) {
        this.model = new BakedModel(name);
    }

    public BakedModel get() {
        return model;
    }
}
