// Stand-in for Flywheel's Models: one cached model per partial model.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

public final class Models {
    private static final RendererReloadCache<PartialModel, Model> PARTIAL =
            new RendererReloadCache<>(partial -> new BakedModelBuilder(partial.get()).build());

    private Models() {
    }

    public static Model partial(PartialModel partial) {
        return PARTIAL.get(partial);
    }
}
