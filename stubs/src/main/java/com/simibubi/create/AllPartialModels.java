// Stand-in for Create's AllPartialModels: the half shaft model.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class AllPartialModels {
    public static final PartialModel SHAFT_HALF = new PartialModel("create:block/shaft_half");

    private AllPartialModels() {
    }
}
