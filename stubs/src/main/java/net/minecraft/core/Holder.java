// Stand-in for Minecraft's net.minecraft.core.Holder, not the real one.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();
    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();
    /** tags */
    Stream<TagKey<T>> m_203616_();
    /** is(tag) */
    default boolean m_203656_(TagKey<T> tag) { return m_203616_().anyMatch(tag::equals); }

    /** direct: a holder of a value outside any registry (no key, no tags). */
    static <T> Holder<T> m_205709_(T value) {
        return new Holder<>() {
            public T m_203334_() { return value; }
            public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
            public Stream<TagKey<T>> m_203616_() { return Stream.empty(); }
        };
    }

    /** A registry entry: key, value and the tags the registry binds to it. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        final Set<TagKey<T>> tags = new HashSet<>();

        Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        /** key */
        public ResourceKey<T> m_205785_() { return key; }
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public Stream<TagKey<T>> m_203616_() { return Set.copyOf(tags).stream(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
