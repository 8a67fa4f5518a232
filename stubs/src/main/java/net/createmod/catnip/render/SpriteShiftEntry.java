// Stand-in for Catnip's SpriteShiftEntry: a sprite and the sprite a shifted texture shows in its place.
package net.createmod.catnip.render;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record SpriteShiftEntry(TextureAtlasSprite original, TextureAtlasSprite target) {
    public TextureAtlasSprite getOriginal() {
        return original;
    }
}
