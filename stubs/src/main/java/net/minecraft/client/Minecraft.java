// Stand-in for the Minecraft client singleton: its game renderer and the level it shows.
package net.minecraft.client;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final GameRenderer gameRenderer = new GameRenderer();
    public Level level;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
