// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext, not the real one.
package net.minecraftforge.fml;

import java.util.*;
import java.util.function.Supplier;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /** Host-readable: registered configs and extension points. */
    public final List<ModConfig> configs = new ArrayList<>();
    public final Map<Class<?>, Supplier<?>> extensions = new LinkedHashMap<>();

    public static ModLoadingContext get() { return INSTANCE; }

    /** Records the config; the spec counts as loaded from then on (values keep their defaults). */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
        spec.setLoaded(true);
    }

    public <T extends Record & IExtensionPoint<T>> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) { extensions.put(point, extension); }

    /** Host: the registered extension, or null. */
    public <T> T getExtension(Class<T> point) {
        Supplier<?> s = extensions.get(point);
        return s == null ? null : point.cast(s.get());
    }
}
