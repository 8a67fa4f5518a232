// Stand-in for FML's mod loading: finds the mods by their META-INF/neoforge.mods.toml, constructs their @Mod classes
// with the mod bus (the real net.neoforged:bus), loads the configs they register from config/<modid>-<type>.toml
// under the game directory, then posts the setup events.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();

    private record ModFile(Path root, List<String> modIds, List<String> mixinConfigs) {
    }

    private ModLoader() {
    }

    public static List<String> mixinConfigs() throws Exception {
        return discover().stream().flatMap(file -> file.mixinConfigs().stream()).toList();
    }

    /** Loads every mod found but those in {@code absentMods}, as if their files were not installed. */
    public static void load(Dist dist, Path gameDir, String... absentMods) throws Exception {
        FMLEnvironment.dist = dist;
        Set<String> absent = Set.of(absentMods);
        List<ModFile> files = discover().stream()
                .filter(file -> file.modIds().stream().noneMatch(absent::contains)).toList();
        ModList.set(new ModList(files.stream().flatMap(file -> file.modIds().stream()).collect(Collectors.toSet())));

        // One mod bus is shared by every mod, where FML gives each mod container a bus of its own.
        IEventBus modBus = BusBuilder.builder().build();
        CONTAINERS.clear();
        for (ModFile file : files) {
            for (String modId : file.modIds()) {
                ModContainer container = new ModContainer(modId);
                CONTAINERS.add(container);
                for (Class<?> entry : entryClasses(file.root(), modId, dist))
                    construct(entry, container, modBus, dist);
            }
        }

        Path configDir = Files.createDirectories(gameDir.resolve("config"));
        for (ModContainer container : CONTAINERS)
            for (ModConfig config : container.getConfigs())
                if (config.type() != ModConfig.Type.CLIENT || dist.isClient())
                    config.spec().load(configDir.resolve(config.getFileName()));

        // Posted once on the calling thread, whereas FML dispatches this event to each mod and
        // runs the listeners in parallel.
        modBus.post(new FMLCommonSetupEvent());
        if (dist.isClient())
            modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
    }

    /** As the game does when it stops. */
    public static void unloadConfigs() {
        for (ModContainer container : CONTAINERS)
            container.getConfigs().forEach(config -> config.spec().unload());
    }

    private static List<ModFile> discover() throws Exception {
        List<ModFile> files = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            if (!seen.add(url.toString()))
                continue;
            Config toml;
            try (InputStream in = url.openStream()) {
                toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            List<Config> mods = toml.getOrElse("mods", List.of());
            List<Config> mixins = toml.getOrElse("mixins", List.of());
            files.add(new ModFile(root(url.toURI()),
                    mods.stream().map(mod -> mod.<String>get("modId")).toList(),
                    mixins.stream().map(mixin -> mixin.<String>get("config")).toList()));
        }
        return files;
    }

    private static Path root(URI toml) throws IOException {
        if (!"jar".equals(toml.getScheme()))
            return Path.of(toml).getParent().getParent();
        try {
            return FileSystems.newFileSystem(toml, Map.of()).getPath("/");
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(toml).getPath("/");
        }
    }

    private static List<Class<?>> entryClasses(Path root, String modId, Dist dist) throws Exception {
        List<Class<?>> entries = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(p -> p.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(path)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of()
                        : node.visibleAnnotations)
                    if (annotation.desc.equals(MOD) && forMod(annotation, modId, dist))
                        entries.add(Class.forName(node.name.replace('/', '.'), true,
                                ClassLoader.getSystemClassLoader()));
            }
        }
        return entries;
    }

    private static boolean forMod(AnnotationNode mod, String modId, Dist dist) {
        boolean sideMatches = true;
        for (int i = 0; i < mod.values.size(); i += 2) {
            Object value = mod.values.get(i + 1);
            if (mod.values.get(i).equals("value") && !modId.equals(value))
                return false;
            if (mod.values.get(i).equals("dist"))
                sideMatches = ((List<?>) value).stream().anyMatch(side -> ((String[]) side)[1].equals(dist.name()));
        }
        return sideMatches;
    }

    private static void construct(Class<?> entry, ModContainer container, IEventBus modBus, Dist dist)
            throws Exception {
        // Takes the first public constructor. FML rejects a mod class that does not have exactly
        // one.
        Constructor<?> constructor = entry.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            // Any parameter that is not a ModContainer or an IEventBus gets the Dist, where FML
            // rejects a constructor with unsupported parameter types.
            arguments[i] = type == ModContainer.class ? container : type == IEventBus.class ? modBus : dist;
        }
        constructor.newInstance(arguments);
    }
}
