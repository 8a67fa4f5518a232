/*
 * Builds Flywheel models from partial models, baking each one for either the mipped cutout or the
 * plain cutout render type. Each render type has its own RendererReloadCache keyed by partial, so
 * asking twice for the same partial and type returns one built model until the renderer reloads.
 */
package com.mivitix.tracksplusfix.client;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.ModelUtil;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import net.minecraft.client.renderer.RenderType;

final class SableTrackModels {

    private static final RendererReloadCache<PartialModel, Model> CUTOUT_MIPPED = new RendererReloadCache<>(partial ->
        build(partial, RenderType.cutoutMipped()));

    private static final RendererReloadCache<PartialModel, Model> CUTOUT = new RendererReloadCache<>(partial ->
        build(partial, RenderType.cutout()));

    private SableTrackModels() {
    }

    static Model cutoutMipped(PartialModel partial) {
        return CUTOUT_MIPPED.get(partial);
    }

    static Model cutout(PartialModel partial) {
        return CUTOUT.get(partial);
    }

    /**
     * The material function ignores its first argument and picks a material from the fixed render
     * type plus each quad's shaded and ambient-occlusion flags, so every quad of the partial
     * shares one render type.
     */
    private static Model build(PartialModel partial, RenderType renderType) {
        return new BakedModelBuilder(partial.get())
            .materialFunc((_ignored, shaded, ambientOcclusion) -> ModelUtil.getMaterial(renderType, shaded, ambientOcclusion))
            .build();
    }
}
