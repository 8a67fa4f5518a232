// Stand-in for the track mod's sprite shifts: one belt sprite and scroll strip per dye colour, in rows of the atlas.
package dev.qwxon.tracks.index;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.DyeColor;

public final class TracksSpriteShifts {
    private static final Map<DyeColor, SpriteShiftEntry> BELTS = new EnumMap<>(DyeColor.class);

    static {
        float row = 1.0F / DyeColor.values().length;
        for (DyeColor color : DyeColor.values()) {
            String name = color.name().toLowerCase(Locale.ROOT);
            float top = color.ordinal() * row;
            BELTS.put(color, new SpriteShiftEntry(
                    new TextureAtlasSprite("tracks:block/belt/" + name, top, top + row / 2),
                    new TextureAtlasSprite("tracks:block/belt/" + name + "_scroll", top + row / 2, top + row)));
        }
    }

    private TracksSpriteShifts() {
    }

    public static SpriteShiftEntry belt(DyeColor color) {
        return BELTS.get(color);
    }
}
