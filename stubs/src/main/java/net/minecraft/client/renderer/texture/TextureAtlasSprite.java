// Stand-in for Minecraft's TextureAtlasSprite: a named sprite and its rows on the atlas.
package net.minecraft.client.renderer.texture;

public record TextureAtlasSprite(String name, float v0, float v1) {
    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }
}
