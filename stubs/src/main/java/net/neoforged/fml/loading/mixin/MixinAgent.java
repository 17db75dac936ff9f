// Stand-in for NeoForge 21.1's mod loader: a Java agent that weaves the mixins of every mod on the
// class path with the real Mixin and MixinExtras as classes load.
package net.neoforged.fml.loading.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;

import net.neoforged.fml.loading.ModFiles;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    private static final List<String> SKIPPED = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/", "com/google/",
            "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/", "net/neoforged/fml/loading/");

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", AgentMixinService.Bootstrap.class.getName());
        MixinBootstrap.init();
        ModFiles.values("mixins", "config").forEach(Mixins::addConfiguration);
        AgentMixinService service = (AgentMixinService) MixinService.getService();
        IMixinTransformer transformer = service.createTransformer();
        MixinExtrasBootstrap.init();
        service.enterDefaultPhase();
        instrumentation.addTransformer(new MixinAgent(transformer));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || SKIPPED.stream().anyMatch(name::startsWith)) {
            return null;
        }
        String className = name.replace('/', '.');
        try {
            byte[] woven = transformer.transformClassBytes(className, className, bytes);
            return woven == bytes ? null : woven;
        } catch (Throwable failure) {
            // The JVM would load the class unwoven: a class whose mixins fail must not load at all.
            System.err.println("Mixin failed to weave " + className);
            failure.printStackTrace();
            return new byte[0];
        }
    }
}
