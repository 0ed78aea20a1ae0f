/*
 * Drives large monsters of one namespace by calling their public methods through reflection. The
 * Access record is resolved once per entity class and cached in ACCESS; it holds the looked-up
 * methods, or null where a method is absent. Classes that don't descend from LARGE_MONSTER get
 * Access.NONE, so every reflective operation on them returns false or does nothing. Policy changes
 * apply only to the ARBORIX type, while threat clearing, combat targeting and the tamed behaviour
 * and stance setters apply to any supported entity that exposes them. Reflective failures are
 * swallowed and reported as false.
 */
package com.mivinor.findmesalvation.integration.builtin;

import com.mivinor.findmesalvation.api.integration.SalvationIntegrationAdapter;
import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

final class MonsterExpansionAdapter implements SalvationIntegrationAdapter {
    private static final String LARGE_MONSTER = "net.saksolm.monsterexpansion.entity.custom.AbstractLargeMonster";
    private static final String ARBORIX = "monsterexpansion:arborix";
    /**
     * ClassValue computes an Access lazily on the first get for a class and then reuses it, so the
     * getMethods scan runs once per entity class rather than once per call.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            return NativeRideAdapter.inheritsFrom(type, LARGE_MONSTER) ? Access.find(type) : Access.NONE;
        }
    };

    @Override
    public String id() {
        return "findme_salvation:monsterexpansion";
    }

    @Override
    public boolean supports(LivingEntity entity) {
        // Matches the namespace only, with no class check. Classes outside LARGE_MONSTER still
        // pass here and are then handled by Access.NONE.
        return "monsterexpansion".equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_());
    }

    @Override
    public CreaturePolicyPatch policyPatch(LivingEntity entity, ResolvedCreaturePolicy current) {
        String entityType = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
        // Compares the full registry string, so only "monsterexpansion:arborix" qualifies, and
        // only while riding is still AUTO_NATIVE_FIRST.
        if (!ARBORIX.equals(entityType) || current.riding().mode() != ResolvedCreaturePolicy.RideMode.AUTO_NATIVE_FIRST) {
            return CreaturePolicyPatch.empty();
        }
        return new CreaturePolicyPatch(
            null,
            null,
            null,
            null,
            new CreaturePolicyPatch.RidingPatch(
                ResolvedCreaturePolicy.RideMode.NATIVE,
                ResolvedCreaturePolicy.PassengerSemantics.RIDEABLE,
                java.util.Set.of(ResolvedCreaturePolicy.MovementCapability.LAND, ResolvedCreaturePolicy.MovementCapability.AIR),
                null
            ),
            new CreaturePolicyPatch.CompanionPatch(true, false, true, true, false, true, true),
            null,
            null
        );
    }

    @Override
    public Set<UUID> clearBossState(LivingEntity entity) {
        // Empties both threat maps in place where their getters exist. No boss-bar ids are
        // gathered, so the returned set is always empty.
        Access access = ACCESS.get(entity.getClass());
        clearMap(access.getThreatMap, entity);
        clearMap(access.getTemporaryThreats, entity);
        return Set.of();
    }

    @Override
    public boolean configureCompanionState(LivingEntity entity, String combatMode, boolean following) {
        // The non-short-circuit | makes the follow setter run even when the combat setter
        // succeeds. The result is true if either call took effect.
        return configureCompanionCombatState(entity, combatMode) | configureCompanionFollowState(entity, following);
    }

    @Override
    public boolean configureCompanionCombatState(LivingEntity entity, String combatMode) {
        Access access = ACCESS.get(entity.getClass());
        // Maps combat modes to constant names in the tamed-behaviour enum; for example,
        // "HUNT_HOSTILES" becomes "AGGRESSIVE". Any unlisted mode falls back to "NEUTRAL", and a
        // null mode throws NullPointerException from the switch.
        String behavior = switch (combatMode) {
            case "PASSIVE" -> "PASSIVE";
            case "HUNT_HOSTILES" -> "AGGRESSIVE";
            default -> "NEUTRAL";
        };
        return invokeEnum(access.setTamedBehavior, entity, behavior);
    }

    @Override
    public boolean configureCompanionFollowState(LivingEntity entity, boolean following) {
        // true selects the "FOLLOWING" stance and false selects "SITTING". The method returns
        // false when the class has no such setter or its enum lacks the constant.
        return invokeEnum(ACCESS.get(entity.getClass()).setTamedStance, entity, following ? "FOLLOWING" : "SITTING");
    }

    @Override
    public boolean hasNativeFollow(LivingEntity entity) {
        // Native follow is claimed only when the stance setter was found, which is the same case
        // in which configureCompanionFollowState can act.
        return ACCESS.get(entity.getClass()).setTamedStance != null;
    }

    @Override
    public boolean assignCombatTarget(LivingEntity entity, LivingEntity target) {
        Access access = ACCESS.get(entity.getClass());
        try {
            // The exclusion removal is optional and runs first. If addThreat is then missing, the
            // removal has already taken effect but false is returned.
            if (access.removeThreatExclusion != null) {
                access.removeThreatExclusion.invoke(entity, target.m_20148_());
            }
            if (access.addThreat == null) {
                return false;
            }
            // The amount is passed as a float to match the addThreat(UUID, float) signature looked
            // up in Access.find. A null target throws inside the try and yields false.
            access.addThreat.invoke(entity, target.m_20148_(), 1_000_000_000.0F);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public boolean clearCombatTarget(LivingEntity entity, UUID targetUuid) {
        Access access = ACCESS.get(entity.getClass());
        try {
            if (access.getThreatMap == null) {
                return false;
            }
            Object value = access.getThreatMap.invoke(entity);
            // Succeeds only if the getter returns a Map that held an entry for targetUuid. A map
            // that refuses removal throws UnsupportedOperationException, which is caught and
            // yields false.
            return value instanceof Map<?, ?> map && map.remove(targetUuid) != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static void clearMap(Method getter, LivingEntity entity) {
        if (getter == null) {
            return;
        }
        try {
            Object value = getter.invoke(entity);
            // A non-Map return is ignored. clear mutates the map the getter returned, so every
            // entry in it is dropped at once.
            if (value instanceof Map<?, ?> map) {
                map.clear();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static boolean invokeEnum(Method setter, LivingEntity entity, String constant) {
        if (setter == null) {
            return false;
        }
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object value = Enum.valueOf(setter.getParameterTypes()[0].asSubclass(Enum.class), constant);
            setter.invoke(entity, value);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * A component is null when its method was not found, and every caller checks for null before
     * invoking it.
     */
    private record Access(Method getThreatMap, Method getTemporaryThreats, Method removeThreatExclusion, Method addThreat,
                          Method setTamedBehavior, Method setTamedStance) {
        static final Access NONE = new Access(null, null, null, null, null, null);

        static Access find(Class<?> type) {
            return new Access(
                method(type, "getThreatMap"),
                method(type, "getTemporaryThreats"),
                method(type, "removeThreatExclusion", UUID.class),
                method(type, "addThreat", UUID.class, float.class),
                enumSetter(type, "setTamedBehavior"),
                enumSetter(type, "setTamedStance")
            );
        }

        private static Method method(Class<?> type, String name, Class<?>... parameters) {
            try {
                // getMethod sees only public methods, including inherited ones, and needs exactly
                // the given parameter types, so an overload taking Float or double will not match
                // float.
                return type.getMethod(name, parameters);
            } catch (NoSuchMethodException | RuntimeException ignored) {
                return null;
            }
        }

        private static Method enumSetter(Class<?> type, String name) {
            // Selects by name and a single enum parameter, so the enum type never has to be known
            // by name. If several overloads qualify, the first in getMethods order is taken, and
            // that order is unspecified.
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name)
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isEnum()) {
                    return method;
                }
            }
            return null;
        }
    }
}
