// Stand-in for NeoForge's ModConfigSpec: typed config values checked by NightConfig's ConfigSpec. A loaded file is
// written with the defaults and comments when absent; a value out of range or of the wrong type is set back to its
// default with a warning.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);

    static {
        // The file lists the values in the order they were defined.
        Config.setInsertionOrderPreserved(true);
    }

    private final ConfigSpec spec;
    private final Map<String, String> comments;
    private CommentedConfig config;

    private ModConfigSpec(ConfigSpec spec, Map<String, String> comments) {
        this.spec = spec;
        this.comments = comments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Reads, corrects and rewrites the file at the given path directly in this stub, whereas in
     * NeoForge a registered spec is loaded and saved by the mod loader's config handling rather
     * than by a call on the spec.
     */
    public void load(Path path) {
        try (CommentedFileConfig file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build()) {
            file.load();
            spec.correct(file, (action, key, incorrect, correct) -> {
                if (action == ConfigSpec.CorrectionAction.REPLACE)
                    LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}.", String.join(".", key),
                            incorrect, correct);
            });
            comments.forEach(file::setComment);
            file.save();
            config = CommentedConfig.copy(file);
        }
    }

    public void unload() {
        config = null;
    }

    public static class Builder {
        private final ConfigSpec spec = new ConfigSpec();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            spec.define(path, defaultValue, Boolean.class::isInstance);
            return add(path, new BooleanValue(path), "");
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            spec.defineInRange(path, defaultValue, min, max);
            return add(path, new IntValue(path), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            spec.defineInRange(path, defaultValue, min, max);
            return add(path, new DoubleValue(path), "Range: " + min + " ~ " + max);
        }

        private <V extends ConfigValue<?>> V add(String path, V value, String range) {
            String text = String.join("\n", comment);
            comments.put(path, range.isEmpty() ? text : text + "\n" + range);
            comment = new String[0];
            values.put(path, value);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(spec, comments);
            values.values().forEach(value -> value.owner = built);
            return built;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private ModConfigSpec owner;

        ConfigValue(String path) {
            this.path = path;
        }

        /**
         * Reads the loaded copy afresh on every call in this stub, while NeoForge's ConfigValue
         * caches the value until the config is reloaded.
         */
        public T get() {
            if (owner.config == null)
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            return owner.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path) {
            super(path);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path) {
            super(path);
        }

        public int getAsInt() {
            return ((Number) (Object) get()).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path) {
            super(path);
        }

        public double getAsDouble() {
            return ((Number) (Object) get()).doubleValue();
        }
    }
}
