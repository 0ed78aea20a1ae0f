// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec, not the real one.
package net.minecraftforge.common;

import java.util.*;

public class ForgeConfigSpec {
    /** Host-readable: values by key, in definition order. */
    public final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) { this.values = Collections.unmodifiableMap(values); }

    public boolean isLoaded() { return loaded; }

    /** Host (and ModLoadingContext.registerConfig): marks the config as loaded. */
    public void setLoaded(boolean value) { loaded = value; }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment, translation;

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        public Builder translation(String key) { translation = key; return this; }

        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(path, defaultValue, comment, translation)); }

        private <V extends ConfigValue<?>> V add(V value) {
            values.put(value.path, value);
            comment = translation = null;
            return value;
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(new LinkedHashMap<>(values)); }
    }

    public static class ConfigValue<T> {
        public final String path, comment, translation;
        public final T defaultValue;
        private T value;
        /** Host-facing: the value at the last save(), null before any. */
        public T saved;

        ConfigValue(String path, T defaultValue, String comment, String translation) {
            this.path = path; this.defaultValue = defaultValue; this.value = defaultValue;
            this.comment = comment; this.translation = translation;
        }

        public T get() { return value; }

        public void set(T newValue) { value = newValue; }

        /** Writes no file in the stand-in; it records the value as saved (host reads {@code saved}). */
        public void save() { saved = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment, String translation) { super(path, defaultValue, comment, translation); }
    }
}
