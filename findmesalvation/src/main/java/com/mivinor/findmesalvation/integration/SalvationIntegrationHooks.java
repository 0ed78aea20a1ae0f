/*
 * Passes each entity callback to the adapters from SalvationApi, asking each adapter's supports
 * first and skipping adapters that decline or throw. Set-returning callbacks merge the results of
 * every supporting adapter. Boolean callbacks and nativeOwnerUuid walk the list from its end and
 * stop at the first true answer or present owner. A RuntimeException or LinkageError from an
 * adapter is logged and counted as no answer, so the remaining adapters still run. A null entity
 * gives an empty or false result without asking any adapter.
 */
package com.mivinor.findmesalvation.integration;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.integration.SalvationIntegrationAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;

/** Built-in/API integration dispatcher with one common supports() check per callback. */
public final class SalvationIntegrationHooks {
    private SalvationIntegrationHooks() {
    }

    /**
     * Holds the keys built by logFailure. It is a concurrent set, so add is atomic across threads.
     * Nothing here removes keys, so each key is logged at most once.
     */
    private static final Set<String> REPORTED_FAILURES = ConcurrentHashMap.newKeySet();

    public static Set<UUID> bossBarUuids(LivingEntity entity) {
        return collect(entity, adapter -> adapter.bossBarUuids(entity));
    }

    public static Set<UUID> clearBossState(LivingEntity entity) {
        return collect(entity, adapter -> adapter.clearBossState(entity));
    }

    public static boolean completeSalvationTaming(LivingEntity entity, UUID ownerUuid) {
        return invokeAny(entity, adapter -> adapter.completeSalvationTaming(entity, ownerUuid));
    }

    public static Optional<UUID> nativeOwnerUuid(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        List<SalvationIntegrationAdapter> adapters = SalvationApi.integrations().adapters();
        // The last adapter in the list is asked first, and an earlier adapter is consulted only if
        // every later one gives no owner.
        for (int index = adapters.size() - 1; index >= 0; index--) {
            SalvationIntegrationAdapter adapter = adapters.get(index);
            if (!supports(adapter, entity)) continue;
            try {
                Optional<UUID> owner = adapter.nativeOwnerUuid(entity);
                // A null or empty Optional falls through to the next adapter instead of ending the
                // search.
                if (owner != null && owner.isPresent()) return owner;
            } catch (RuntimeException | LinkageError exception) {
                logFailure(adapter, entity, exception);
            }
        }
        return Optional.empty();
    }

    public static boolean assignNativeOwner(LivingEntity entity, UUID ownerUuid) {
        return invokeAny(entity, adapter -> adapter.assignNativeOwner(entity, ownerUuid));
    }

    public static boolean configureCompanionState(LivingEntity entity, String combatMode, boolean following) {
        return invokeAny(entity, adapter -> adapter.configureCompanionState(entity, combatMode, following));
    }

    public static boolean configureCompanionCombatState(LivingEntity entity, String combatMode) {
        return invokeAny(entity, adapter -> adapter.configureCompanionCombatState(entity, combatMode));
    }

    public static boolean configureCompanionFollowState(LivingEntity entity, boolean following) {
        return invokeAny(entity, adapter -> adapter.configureCompanionFollowState(entity, following));
    }

    public static boolean hasNativeFollow(LivingEntity entity) {
        return invokeAny(entity, adapter -> adapter.hasNativeFollow(entity));
    }

    public static boolean assignCombatTarget(LivingEntity entity, LivingEntity target) {
        return invokeAny(entity, adapter -> adapter.assignCombatTarget(entity, target));
    }

    public static boolean clearCombatTarget(LivingEntity entity, UUID targetUuid) {
        return invokeAny(entity, adapter -> adapter.clearCombatTarget(entity, targetUuid));
    }

    private static Set<UUID> collect(LivingEntity entity, Function<SalvationIntegrationAdapter, Set<UUID>> operation) {
        if (entity == null) return Set.of();
        HashSet<UUID> result = new HashSet<>();
        // Every supporting adapter contributes here, so the order of the walk does not change the
        // merged set.
        for (SalvationIntegrationAdapter adapter : SalvationApi.integrations().adapters()) {
            if (!supports(adapter, entity)) continue;
            try {
                Set<UUID> values = operation.apply(adapter);
                // A null result is skipped, and UUIDs returned by several adapters collapse into
                // one entry.
                if (values != null) result.addAll(values);
            } catch (RuntimeException | LinkageError exception) {
                logFailure(adapter, entity, exception);
            }
        }
        // Set.copyOf gives the caller an unmodifiable snapshot that is detached from the working
        // set.
        return Set.copyOf(result);
    }

    private static boolean invokeAny(LivingEntity entity, Function<SalvationIntegrationAdapter, Boolean> operation) {
        if (entity == null) return false;
        List<SalvationIntegrationAdapter> adapters = SalvationApi.integrations().adapters();
        for (int index = adapters.size() - 1; index >= 0; index--) {
            SalvationIntegrationAdapter adapter = adapters.get(index);
            if (!supports(adapter, entity)) continue;
            try {
                // Boolean.TRUE.equals treats a null answer as false instead of unboxing it and
                // throwing.
                if (Boolean.TRUE.equals(operation.apply(adapter))) return true;
            } catch (RuntimeException | LinkageError exception) {
                logFailure(adapter, entity, exception);
            }
        }
        return false;
    }

    private static boolean supports(SalvationIntegrationAdapter adapter, LivingEntity entity) {
        try {
            return adapter.supports(entity);
        } catch (RuntimeException | LinkageError exception) {
            logFailure(adapter, entity, exception);
            return false;
        }
    }

    private static void logFailure(SalvationIntegrationAdapter adapter, LivingEntity entity, Throwable exception) {
        // The key is the adapter id, the entity class and the exception class. A repeating failure
        // therefore logs once with its stack trace, while a different exception type from the same
        // adapter logs again.
        String key = adapter.id() + "|" + entity.getClass().getName() + "|" + exception.getClass().getName();
        if (!REPORTED_FAILURES.add(key)) return;
        FindMeSalvationMod.LOGGER.error("Salvation integration hook {} failed for {}",
                adapter.id(), entity.getClass().getName(), exception);
    }
}
