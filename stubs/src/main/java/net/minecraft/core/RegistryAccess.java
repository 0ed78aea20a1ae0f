// Stand-in for Minecraft's net.minecraft.core.RegistryAccess, not the real one.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

/** The registries a level can see, by registry key. */
public class RegistryAccess {
    /** Host-facing: the shared access every Level uses: the built-in registries plus the damage_type registry (A's DamageTypes; fall is in is_fall). */
    public static final RegistryAccess BUILTIN = new RegistryAccess();
    static {
        BUILTIN.add(BuiltInRegistries.f_257033_);
        BUILTIN.add(BuiltInRegistries.f_256780_);
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.f_268580_, null);
        DamageTypes.bootstrap((key, type) -> damageTypes.register(key.m_135782_(), type));
        damageTypes.bindTag(DamageTypeTags.f_268549_, damageTypes.m_246971_(DamageTypes.f_268671_).m_203334_()); // is_fall: fall
        BUILTIN.add(damageTypes);
    }
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    /** Host-facing: add a registry under its own key. */
    public void add(Registry<?> registry) { registries.put(registry.m_123023_(), registry); }

    /** registry(key) */
    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) { return Optional.ofNullable((Registry<E>) registries.get(key)); }
    /** registryOrThrow(key) */
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
