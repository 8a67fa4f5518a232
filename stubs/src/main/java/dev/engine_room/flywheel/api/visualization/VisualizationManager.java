// Stand-in for Flywheel's VisualizationManager: Flywheel visualizes the level the client shows.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

public final class VisualizationManager {
    private VisualizationManager() {
    }

    public static boolean supportsVisualization(Level level) {
        return level != null && level.isClientSide() && level == Minecraft.getInstance().level;
    }
}
