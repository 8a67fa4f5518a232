// Stand-in for Minecraft's Camera: where the player looks from and to.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private boolean initialized;
    private Vec3 position = new Vec3(0, 0, 0);
    private final Vector3f look = new Vector3f(0, 0, 1);

    /**
     * Set directly from a position and look, not from an entity as in Minecraft.
     */
    public void setup(Vec3 position, Vector3f lookDirection) {
        this.position = position;
        this.look.set(lookDirection).normalize();
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vector3f getLookVector() {
        return look;
    }
}
