// Stand-in for the mod loader's Mixin part, as a java agent (-javaagent:<stubs jar>=client|server): starts the real
// Mixin and MixinExtras, adds the mixin configs that the mods' neoforge.mods.toml files name, and hands each loaded
// class to Mixin's transformer. A transformer error is printed and kept, since the JVM would drop it.
package net.neoforged.fml.loading;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final List<String> SKIPPED = List.of("org/spongepowered/", "org/objectweb/", "com/llamalad7/",
            "com/google/", "org/junit/", "org/apache/", "org/slf4j/", "org/joml/", "it/unimi/", "com/electronwill/",
            "net/jodah/", "org/opentest4j/", "net/neoforged/bus/", "sun/", "jdk/");

    /** Every error the transformer met, for a test to check that none happened. */
    public static final List<String> ERRORS = new CopyOnWriteArrayList<>();

    private MixinAgent() {
    }

    public static void premain(String side, Instrumentation instrumentation) throws Exception {
        FMLEnvironment.dist = "client".equals(side) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        MixinBootstrap.init();
        for (String config : ModLoader.mixinConfigs())
            Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (loader == null || name == null || SKIPPED.stream().anyMatch(name::startsWith))
                    return null;
                try {
                    return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable e) {
                    ERRORS.add(name + ": " + e);
                    System.err.println("[MixinAgent] Cannot transform " + name);
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }
}
