// Fabric Loader stand-in: the Java agent (the jar's Premain-Class) that starts Mixin, adds the mixins
// configs named by every fabric.mod.json on the class path and applies them to each class loaded after.
package net.fabricmc.loader.agent;

import com.google.gson.*;
import java.io.*;
import java.lang.instrument.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;

public final class LoaderAgent implements ClassFileTransformer {
    private static final String[] SKIPPED = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
        "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.", "net.fabricmc.loader.agent."};

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        // Named outright: Mixin's own ServiceLoader lookup dies on its LaunchWrapper service when the Mixin
        // jar comes before this one on the class path.
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL mod : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                JsonElement mixins = JsonParser.parseReader(in).getAsJsonObject().get("mixins");
                for (JsonElement config : mixins == null ? new JsonArray() : mixins.getAsJsonArray()) {
                    Mixins.addConfiguration(config.isJsonObject()
                        ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);
        instrumentation.addTransformer(new LoaderAgent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain,
                            byte[] bytes) {
        if (loader == null || internalName == null || redefined != null) return null;
        String name = internalName.replace('/', '.');
        for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
        try {
            byte[] out = StandInMixinService.transformer.transformClassBytes(name, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            System.err.println("[Fabric Loader stand-in] mixins could not be applied to " + name + ":");
            t.printStackTrace();
            return null;
        }
    }
}
