// Stand-in for Flywheel's BakedModelBuilder: a model whose quads take the material the function gives.
package dev.engine_room.flywheel.lib.model.baked;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.ModelUtil;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;

public final class BakedModelBuilder {
    public interface MaterialFunc {
        Material apply(RenderType chunkRenderType, boolean shaded, boolean ambientOcclusion);
    }

    private final BakedModel model;
    private MaterialFunc materialFunc = ModelUtil::getMaterial;

    public BakedModelBuilder(BakedModel model) {
        this.model = model;
    }

    public BakedModelBuilder materialFunc(MaterialFunc materialFunc) {
        this.materialFunc = materialFunc;
        return this;
    }

    /** The stand-in's models are cutout blocks, shaded, with ambient occlusion. */
    public Model build() {
        return new Model(model, materialFunc.apply(RenderType.cutout(), true, true));
    }
}
