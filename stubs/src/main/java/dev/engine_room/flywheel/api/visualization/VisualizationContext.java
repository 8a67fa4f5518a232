// Stand-in for Flywheel's VisualizationContext: where a visual gets its instancers.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

public interface VisualizationContext {
    InstancerProvider instancerProvider();
}
