// Stand-in for FML's ModConfig: a config spec a mod registered, and the file it lives in.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(Type type, ModConfigSpec spec, String modId) {
    public enum Type { COMMON, CLIENT }

    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }
}
