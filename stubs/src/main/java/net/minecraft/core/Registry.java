// Stand-in for Minecraft's net.minecraft.core.Registry, not the real one.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** key: this registry's own key */
    ResourceKey<? extends Registry<T>> m_123023_();
    /** getKey(value): null when not registered */
    ResourceLocation m_7981_(T value);
    /** getResourceKey(value) */
    Optional<ResourceKey<T>> m_7854_(T value);
    /** get(id): null (or the default value of a defaulted registry) when absent */
    T m_7745_(ResourceLocation id);
    /** containsKey */
    boolean m_7804_(ResourceLocation id);
    /** keySet */
    Set<ResourceLocation> m_6566_();
    /** entrySet */
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();
    /** getHolder(key) */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);
    /** getHolderOrThrow(key) */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) { return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key)); }
    /** stream */
    default Stream<T> m_123024_() { return StreamSupport.stream(spliterator(), false); }
}
