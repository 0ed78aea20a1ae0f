// Stand-in for Minecraft's net.minecraft.core.MappedRegistry, not the real one.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry by id, in registration order; optional default id (like Minecraft's defaulted registries). */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    /** Host-facing: register a value under an id (an id or value may be registered once). */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // Registration is never frozen here, while Minecraft's registries reject new entries once
        // they have been frozen after loading.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice: " + id);
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return value;
    }
    /** Host-facing: put registered values into a tag. */
    @SafeVarargs
    public final synchronized void bindTag(TagKey<T> tag, T... values) {
        for (T v : values) {
            Holder.Reference<T> ref = byValue.get(v);
            if (ref == null) throw new IllegalArgumentException("Not registered: " + v);
            // Tags only accumulate and are never cleared, whereas Minecraft rebinds a registry's
            // whole tag set when tags are loaded.
            ref.tags.add(tag);
        }
    }
    /** Host-facing: the registered values in a tag. */

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    @Override public synchronized ResourceLocation m_7981_(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.m_205785_().m_135782_(); }
    @Override public synchronized Optional<ResourceKey<T>> m_7854_(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_); }
    @Override public synchronized T m_7745_(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byId.get(id);
        if (r == null && defaultId != null) r = byId.get(defaultId);
        return r == null ? null : r.m_203334_();
    }
    @Override public synchronized boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    @Override public synchronized Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet())); }
    @Override public synchronized Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        byId.values().forEach(r -> m.put(r.m_205785_(), r.m_203334_()));
        return Collections.unmodifiableSet(m.entrySet());
    }
    @Override public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        return k != null && k.m_211136_().equals(key.m_135782_()) ? Optional.ofNullable(byId.get(k.m_135782_())) : Optional.empty();
    }
    @Override public synchronized Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::m_203334_).toList().iterator(); }
    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
