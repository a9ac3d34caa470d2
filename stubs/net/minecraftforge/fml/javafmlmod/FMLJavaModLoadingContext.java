// Stand-in for Forge's FMLJavaModLoadingContext (stubs/): holds the mod bus, which the host creates and sets.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class FMLJavaModLoadingContext {

    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    /**
     * One static bus is shared by every mod loaded here, whereas Forge gives each mod container
     * its own mod event bus.
     */
    private static IEventBus modEventBus;

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** Host hook: the mod bus that getModEventBus answers. */
    public static void setModEventBus(IEventBus bus) {
        modEventBus = bus;
    }

    public IEventBus getModEventBus() {
        if (modEventBus == null) {
            throw new IllegalStateException("The mod event bus has not been set (FMLJavaModLoadingContext.setModEventBus)");
        }
        return modEventBus;
    }

    /**
     * Host hook, Forge's part of loading one mod: sets the mod bus, constructs the @Mod class, then
     * registers every @Mod.EventBusSubscriber class found in the mod class's package (and below)
     * whose dist list holds this dist, on its bus. Returns the mod instance.
     */
    public static Object loadMod(Class<?> modClass, IEventBus bus) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass + " is not annotated with @Mod");
        }
        setModEventBus(bus);
        ModLoadingContext.get().setActiveModId(mod.value());
        Object instance;
        try {
            instance = modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct mod " + mod.value(), e.getCause() != null ? e.getCause() : e);
        }
        // Unlike Forge, which finds subscribers in the annotation scan of the whole mod file, only
        // classes under the mod class's package are seen here. A class that cannot be loaded or
        // whose annotation cannot be read is skipped silently instead of failing the mod load.
        for (String name : findClassNames(modClass)) {
            Class<?> cls;
            try {
                cls = Class.forName(name, false, modClass.getClassLoader());
            } catch (Throwable t) {
                continue;
            }
            Mod.EventBusSubscriber sub;
            try {
                sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            } catch (Throwable t) {
                continue;
            }
            if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)
                    || !(sub.modid().isEmpty() || sub.modid().equals(mod.value()))) {
                continue;
            }
            sub.bus().bus().register(cls);
        }
        return instance;
    }

    /** Names of all classes in the mod class's package and its subpackages, over every classpath root. */
    private static List<String> findClassNames(Class<?> modClass) {
        String pkg = modClass.getPackageName();
        String dir = pkg.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(modClass.getClassLoader().getResources(dir))) {
                if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                            String rel = root.relativize(p).toString().replace('\\', '/');
                            names.add(pkg + "." + rel.substring(0, rel.length() - 6).replace('/', '.'));
                        });
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            String n = e.getName();
                            if (n.startsWith(dir + "/") && n.endsWith(".class")) {
                                names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Failed to scan " + pkg + " for event subscribers", e);
        }
        return new ArrayList<>(names);
    }
}
