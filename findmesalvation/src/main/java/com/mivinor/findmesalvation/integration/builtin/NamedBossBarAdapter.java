/*
 * Reports and clears the boss bars held by entities of one registry namespace, finding them
 * through reflection. findFields resolves the ServerBossEvent fields declared in classes under the
 * package prefix that the namespace selects. It runs once per entity class through the
 * per-instance ClassValue. bossBarUuids and clearBossState then read those fields on each call and
 * return unmodifiable sets of the m_18860_ values found. Fields that cannot be read are skipped.
 */
package com.mivinor.findmesalvation.integration.builtin;

import com.mivinor.findmesalvation.api.integration.SalvationIntegrationAdapter;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.LivingEntity;

final class NamedBossBarAdapter implements SalvationIntegrationAdapter {
    private final String id;
    private final String namespace;
    /**
     * The cache belongs to each adapter instance because the field list depends on that adapter's
     * package prefix, so two adapters can get different lists for the same class.
     */
    private final ClassValue<List<Field>> fields = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            return findFields(type);
        }
    };

    NamedBossBarAdapter(String id, String namespace) {
        this.id = id;
        this.namespace = namespace;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public boolean supports(LivingEntity entity) {
        return namespace.equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_());
    }

    @Override
    public Set<UUID> bossBarUuids(LivingEntity entity) {
        Set<UUID> ids = new HashSet<>();
        for (Field field : fields.get(entity.getClass())) {
            try {
                Object value = field.get(entity);
                // A null field, or one holding any other value, is skipped, and duplicate values
                // collapse in the set.
                if (value instanceof ServerBossEvent event) {
                    ids.add(event.m_18860_());
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return Set.copyOf(ids);
    }

    @Override
    public Set<UUID> clearBossState(LivingEntity entity) {
        Set<UUID> ids = new HashSet<>();
        for (Field field : fields.get(entity.getClass())) {
            try {
                Object value = field.get(entity);
                if (value instanceof ServerBossEvent event) {
                    ids.add(event.m_18860_());
                    // m_7706_ is called on each event only after its m_18860_ value is recorded,
                    // so the returned set names every event that was acted on.
                    event.m_7706_();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return Set.copyOf(ids);
    }

    private List<Field> findFields(Class<?> root) {
        return BossEventFieldResolver.find(root, packagePrefix());
    }

    private String packagePrefix() {
        // For example, namespace "minecraft" searches only classes under
        // "net.minecraft.world.entity.boss.", so a boss event field declared in a superclass
        // outside that package is not collected.
        return switch (namespace) {
            case "minecraft" -> "net.minecraft.world.entity.boss.";
            case "cataclysm" -> "com.github.L_Ender.cataclysm.";
            case "bossesunleashed" -> "com.min01.unleashed.";
            case "block_factorys_bosses" -> "net.unusual.block_factorys_bosses.";
            case "iceandfire" -> "com.iafenvoy.iceandfire.";
            default -> "";
        };
    }
}
