/*
 * Identifies Ice and Fire mounts by registry id and drives their flying and hovering flags through
 * reflected methods. The entity type's id is checked against the mod id and a fixed set of
 * species, and the species also picks a default movement profile. Flag methods are looked up once
 * per concrete entity class and cached in a concurrent map. A method that is missing is stored as
 * null and then skipped. restoreFlightState only writes back values returned by
 * captureFlightState, so the capture has to come before any applyLocomotionState call whose effect
 * should later be undone.
 */
package com.mivinor.findmesalvation.compat;

import com.mivinor.findmesalvation.common.ProfileMovement;
import com.mivinor.findmesalvation.common.RideLocomotionState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Recognizes Ice and Fire's native mounts without adding a compile or runtime hard dependency. */
public final class IceAndFireRideCompat {
    private static final String MOD_ID = "iceandfire";
    /**
     * Only these Ice and Fire type paths count as native mounts; cyclops is not listed and is
     * handled only by clearHostileAnimation.
     */
    private static final Set<String> NATIVE_MOUNTS = Set.of(
            "fire_dragon", "ice_dragon", "lightning_dragon", "hippogryph",
            "hippocampus", "amphithere", "deathworm", "dread_horse");
    /**
     * Keyed by runtime class, so each subclass gets its own lookup; computeIfAbsent runs
     * findFlightMethods at most once per class, even under concurrent access.
     */
    private static final ConcurrentHashMap<Class<?>, FlightMethods> FLIGHT_METHODS =
            new ConcurrentHashMap<>();

    private IceAndFireRideCompat() {}

    public static boolean isNativeMount(LivingEntity entity) {
        // The id's first part is matched against the mod id and its second part against the
        // species set.
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return MOD_ID.equals(id.m_135827_()) && NATIVE_MOUNTS.contains(id.m_135815_());
    }

    public static ProfileMovement defaultCapabilities(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (!MOD_ID.equals(id.m_135827_())) {
            return ProfileMovement.AUTO;
        }
        // For example, hippocampus gives WALK_SWIM, while an Ice and Fire type not listed here,
        // such as cyclops, falls to AUTO, as does every type from another mod.
        return switch (id.m_135815_()) {
            case "fire_dragon", "ice_dragon", "lightning_dragon",
                    "hippogryph", "amphithere" -> ProfileMovement.WALK_FLY;
            case "hippocampus" -> ProfileMovement.WALK_SWIM;
            case "deathworm", "dread_horse" -> ProfileMovement.WALK;
            default -> ProfileMovement.AUTO;
        };
    }

    public static FlightState captureFlightState(LivingEntity entity) {
        if (!isNativeMount(entity)) {
            return FlightState.UNSUPPORTED;
        }
        FlightMethods methods = FLIGHT_METHODS.computeIfAbsent(
                entity.getClass(), IceAndFireRideCompat::findFlightMethods);
        // setFlying is the gate: without it the state counts as unsupported even when the getters
        // exist, so a later restore leaves the entity alone.
        if (methods.setFlying == null) {
            return FlightState.UNSUPPORTED;
        }
        // A missing or failing getter reads as false.
        return new FlightState(true,
                invokeBoolean(methods.isFlying, entity),
                invokeBoolean(methods.isHovering, entity));
    }

    /**
     * Maps Salvation's locomotion phase onto Ice and Fire's flying and hovering flags:
     * {@code TAKEOFF} sets hovering, {@code FLIGHT} and {@code LANDING} set flying.
     */
    public static void applyLocomotionState(LivingEntity entity, RideLocomotionState state) {
        if (!isNativeMount(entity)) {
            return;
        }
        FlightMethods methods = FLIGHT_METHODS.computeIfAbsent(
                entity.getClass(), IceAndFireRideCompat::findFlightMethods);
        if (methods.setFlying == null) {
            return;
        }
        // Any other state, including null, clears both flags. Hovering is written before flying.
        boolean hovering = state == RideLocomotionState.TAKEOFF;
        boolean flying = state == RideLocomotionState.FLIGHT || state == RideLocomotionState.LANDING;
        invokeBooleanSetter(methods.setHovering, entity, hovering);
        invokeBooleanSetter(methods.setFlying, entity, flying);
    }

    public static void restoreFlightState(LivingEntity entity, FlightState state) {
        // Unsupported or null captures are ignored, and a setter that is missing is skipped inside
        // invokeBooleanSetter.
        if (state == null || !state.supported || !isNativeMount(entity)) {
            return;
        }
        FlightMethods methods = FLIGHT_METHODS.computeIfAbsent(
                entity.getClass(), IceAndFireRideCompat::findFlightMethods);
        invokeBooleanSetter(methods.setHovering, entity, state.hovering);
        invokeBooleanSetter(methods.setFlying, entity, state.flying);
    }

    private static FlightMethods findFlightMethods(Class<?> type) {
        return new FlightMethods(
                findMethod(type, "isFlying"),
                findMethod(type, "setFlying", boolean.class),
                findMethod(type, "isHovering"),
                findMethod(type, "setHovering", boolean.class));
    }

    /**
     * getMethod sees public methods, inherited ones included; any failure becomes null.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean invokeBoolean(Method method, LivingEntity entity) {
        if (method == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals treats null and non-Boolean results as false.
            return Boolean.TRUE.equals(method.invoke(entity));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static void invokeBooleanSetter(Method method, LivingEntity entity, boolean value) {
        if (method == null) {
            return;
        }
        try {
            method.invoke(entity, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A failing setter leaves the flag unchanged.
        }
    }

    /**
     * Acts only on the cyclops type. It sets the animation to the library's NO_ANIMATION constant
     * and the animation tick to 0. All four lookups happen before either call, so a missing class,
     * field or method changes nothing.
     */
    public static void clearHostileAnimation(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (!MOD_ID.equals(id.m_135827_()) || !"cyclops".equals(id.m_135815_())) {
            return;
        }
        try {
            Class<?> animationClass = Class.forName("com.iafenvoy.uranus.animation.Animation");
            Class<?> animatedEntityClass = Class.forName("com.iafenvoy.uranus.animation.IAnimatedEntity");
            Field noAnimationField = animatedEntityClass.getField("NO_ANIMATION");
            Method setAnimation = entity.getClass().getMethod("setAnimation", animationClass);
            Method setAnimationTick = entity.getClass().getMethod("setAnimationTick", int.class);
            setAnimation.invoke(entity, noAnimationField.get(null));
            setAnimationTick.invoke(entity, 0);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Keep Salvation independent from optional species/runtime drift.
        }
    }

    /**
     * Any component is null when the class lacks that public method.
     */
    private record FlightMethods(Method isFlying, Method setFlying,
                                 Method isHovering, Method setHovering) {}

    public record FlightState(boolean supported, boolean flying, boolean hovering) {
        /**
         * Shared result for entities whose flags cannot be written; both flags are false.
         */
        private static final FlightState UNSUPPORTED = new FlightState(false, false, false);
    }
}
