/*
 * Reaches into another mod's entity reflectively to adjust its state after a tame. It scans the
 * declared fields of the entity's class chain for ServerBossEvent values and for threat-named maps
 * or collections. It also calls public methods by name when they exist: setTamedBehavior,
 * setTamedStance, removeThreatExclusion, addThreat and getThreatMap. A missing method or a failed
 * reflective step makes a call return false or do nothing, and outcomes go to
 * FindMeSalvationMod.diagnostic. No state is kept between calls.
 */
package com.mivinor.findmesalvation.compat;

import com.mivinor.findmesalvation.FindMeSalvationMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.LivingEntity;

public final class ForeignBossStateCompat {
    private ForeignBossStateCompat() {
    }

    /**
     * Collects the UUID of each boss event field and calls m_7706_ on it, then empties threat
     * containers. The returned set holds the collected UUIDs and is empty for an entity without
     * boss event fields.
     */
    public static Set<UUID> clearAfterTaming(LivingEntity entity) {
        int threatContainers = 0;
        int bossBars = 0;
        Set<UUID> bossBarUuids = new HashSet<>();
        // The walk stops at Object or at a null superclass, so private fields of superclasses are
        // visited as well.
        for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    // setAccessible may throw a RuntimeException under module rules, and the catch
                    // below then skips only this field.
                    field.setAccessible(true);
                    Object value = field.get(entity);
                    if (value instanceof ServerBossEvent bossEvent) {
                        bossBarUuids.add(bossEvent.m_18860_());
                        bossEvent.m_7706_();
                        bossBars++;
                        continue;
                    }
                    // Name matching ignores case, so threatTable and THREAT_MAP both match. Null
                    // values and types other than Map or Collection are left alone.
                    String name = field.getName().toLowerCase(Locale.ROOT);
                    if (!name.contains("threat")) continue;
                    if (value instanceof Map<?, ?> map) {
                        map.clear();
                        threatContainers++;
                    } else if (value instanceof Collection<?> collection) {
                        collection.clear();
                        threatContainers++;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Inaccessible or unreadable fields are skipped.
                }
            }
        }
        FindMeSalvationMod.diagnostic("[Salvation companion/boss-cleanup] entity={} class={} threatContainers={} bossBars={} bossBarIds={}",
            entity.m_20148_(), entity.getClass().getName(), threatContainers, bossBars, bossBarUuids);
        return bossBarUuids;
    }

    /**
     * Read-only form of the boss-bar scan above, which leaves the events and threat fields
     * untouched.
     */
    public static Set<UUID> bossBarUuids(LivingEntity entity) {
        Set<UUID> bossBarUuids = new HashSet<>();
        for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(entity);
                    if (value instanceof ServerBossEvent bossEvent) bossBarUuids.add(bossEvent.m_18860_());
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return bossBarUuids;
    }

    public static void configureTamedCombat(LivingEntity entity, String combatMode, boolean following) {
        // For example, HUNT_HOSTILES becomes AGGRESSIVE and an unlisted mode such as DEFENSIVE
        // becomes NEUTRAL. A null mode throws NullPointerException from the switch.
        String nativeBehavior = switch (combatMode) {
            case "PASSIVE" -> "PASSIVE";
            case "HUNT_HOSTILES" -> "AGGRESSIVE";
            default -> "NEUTRAL";
        };
        boolean behavior = invokeEnumSetter(entity, "setTamedBehavior", nativeBehavior);
        boolean stance = invokeEnumSetter(entity, "setTamedStance", following ? "FOLLOWING" : "SITTING");
        // Logs only when at least one setter was found and invoked without error.
        if (behavior || stance) {
            FindMeSalvationMod.diagnostic("[Salvation companion/native-policy] entity={} behavior={} stance={} applied=({}, {})",
                entity.m_20148_(), nativeBehavior, following ? "FOLLOWING" : "SITTING", behavior, stance);
        }
    }

    public static boolean assignCombatTarget(LivingEntity entity, LivingEntity target) {
        try {
            // This step is optional, and the threat is still added when the entity has no such
            // public method.
            Method removeExclusion = findMethod(entity.getClass(), "removeThreatExclusion", UUID.class);
            if (removeExclusion != null) removeExclusion.invoke(entity, target.m_20148_());
            Method addThreat = findMethod(entity.getClass(), "addThreat", UUID.class, float.class);
            if (addThreat == null) return false;
            // Adds a fixed threat of one billion under the target's UUID and ignores any value
            // addThreat returns.
            addThreat.invoke(entity, target.m_20148_(), 1_000_000_000F);
            FindMeSalvationMod.diagnostic("[Salvation companion/native-threat] entity={} target={} amount={}",
                entity.m_20148_(), target.m_20148_(), 1_000_000_000F);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            FindMeSalvationMod.diagnostic("[Salvation companion/native-threat-failed] entity={} target={} error={}",
                entity.m_20148_(), target.m_20148_(), exception.getClass().getSimpleName());
            return false;
        }
    }

    public static void clearCombatTarget(LivingEntity entity, UUID targetUuid) {
        try {
            // Only a public no-argument getThreatMap is used, and without one the call does
            // nothing and logs nothing.
            Method getter = findMethod(entity.getClass(), "getThreatMap");
            if (getter == null) return;
            Object value = getter.invoke(entity);
            // The removal acts on whatever map the getter returns, and a non-Map result is ignored
            // without logging.
            if (value instanceof Map<?, ?> map) {
                map.remove(targetUuid);
                FindMeSalvationMod.diagnostic("[Salvation companion/native-threat-clear] entity={} target={}",
                    entity.m_20148_(), targetUuid);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            FindMeSalvationMod.diagnostic("[Salvation companion/native-threat-clear-failed] entity={} target={} error={}",
                entity.m_20148_(), targetUuid, exception.getClass().getSimpleName());
        }
    }

    /**
     * Searches public methods, inherited ones included, for the name with a single enum parameter.
     * The first match decides the result, so an unknown constant name returns false without trying
     * other overloads.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean invokeEnumSetter(LivingEntity entity, String methodName, String valueName) {
        for (Method method : entity.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != 1 || !method.getParameterTypes()[0].isEnum()) continue;
            try {
                // Enum.valueOf throws IllegalArgumentException when the enum lacks the constant,
                // for example when it has no SITTING value.
                Object value = Enum.valueOf((Class<? extends Enum>) method.getParameterTypes()[0], valueName);
                method.invoke(entity, value);
                return true;
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing when no public method with exactly these parameter types
     * exists, and float.class matches only a primitive float parameter.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
