package com.mivitix.tracksplusfix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Starts the mod as the stand-in loader does, with a fresh game directory, and captures the log. */
final class Game {
    private Game() {
    }

    /**
     * Loads the mods on {@code dist}, both config files holding {@code settings} lines beforehand (the loader drops
     * the lines that belong to the other file).
     */
    static Path start(Dist dist, String... settings) throws Exception {
        Path dir = Files.createTempDirectory("game");
        Files.createDirectories(dir.resolve("config"));
        for (String type : new String[]{"common", "client"})
            Files.writeString(dir.resolve("config/tracks_plus_fix-" + type + ".toml"), String.join("\n", settings));
        ModLoader.load(dist, dir);
        return dir;
    }

    interface Action {
        void run() throws Exception;
    }

    /** What the mod logged (SLF4J's simple logger writes to the standard error stream) while {@code action} ran. */
    static String log(Action action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Loads the classes whose names start with one of {@code prefixes} afresh, with their own static state, each class's bytes
     * passed through {@code edit} first; every other class is shared.
     */
    static ClassLoader isolated(UnaryOperator<byte[]> edit, String... prefixes) {
        return new ClassLoader(Game.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (Arrays.stream(prefixes).noneMatch(name::startsWith))
                    return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null)
                        return loaded;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = edit.apply(in.readAllBytes());
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException | NullPointerException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }
}
