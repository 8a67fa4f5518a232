// Stand-in for the track mod's partial models.
package dev.qwxon.tracks.index;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class TracksPartialModels {
    public static final PartialModel TRACKWORK_WHEELS = new PartialModel("tracks:block/trackwork/wheels");
    public static final PartialModel TRACKWORK_COGS = new PartialModel("tracks:block/trackwork/cogs");
    public static final PartialModel TRACKWORK_TRACK_LINK = new PartialModel("tracks:block/trackwork/track_link");
    public static final PartialModel TRACKWORK_TRACK_LINK_DOWN = new PartialModel("tracks:block/trackwork/track_link_down");
    public static final PartialModel TRACKWORK_WRAPPED_LINK = new PartialModel("tracks:block/trackwork/wrapped_link");

    private TracksPartialModels() {
    }
}
