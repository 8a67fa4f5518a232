// Stand-in for Offroad's partial models of the suspension.
package dev.ryanhcode.offroad.index;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class OffroadPartialModels {
    public static final PartialModel TELE_OUTER = new PartialModel("offroad:block/suspension/tele_outer");
    public static final PartialModel TELE_INNER = new PartialModel("offroad:block/suspension/tele_inner");
    public static final PartialModel TELE_MOUNT = new PartialModel("offroad:block/suspension/tele_mount");
    public static final PartialModel SPRING_UPPER = new PartialModel("offroad:block/suspension/spring_upper");
    public static final PartialModel SPRING_MIDDLE = new PartialModel("offroad:block/suspension/spring_middle");
    public static final PartialModel SPRING_LOWER = new PartialModel("offroad:block/suspension/spring_lower");

    private OffroadPartialModels() {
    }
}
