/*
 * Switches creatures of one namespace that descend from a named base class to native riding, with
 * a fixed set of movement capabilities. The constructor fixes the id, namespace, base class name
 * and movement set. supports checks the namespace and ancestry, and policyPatch returns a
 * riding-only patch while riding is still AUTO_NATIVE_FIRST. inheritsFrom is shared with the other
 * adapters in this package for their own superclass checks.
 */
package com.mivinor.findmesalvation.integration.builtin;

import com.mivinor.findmesalvation.api.integration.SalvationIntegrationAdapter;
import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

final class NativeRideAdapter implements SalvationIntegrationAdapter {
    private final String id;
    private final String namespace;
    private final String baseClass;
    private final Set<ResolvedCreaturePolicy.MovementCapability> movement;

    NativeRideAdapter(String id, String namespace, String baseClass, Set<ResolvedCreaturePolicy.MovementCapability> movement) {
        this.id = id;
        this.namespace = namespace;
        this.baseClass = baseClass;
        // Set.copyOf stores an immutable set that is independent of the caller's set. It throws
        // NullPointerException on a null set or a null element.
        this.movement = Set.copyOf(movement);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public boolean supports(LivingEntity entity) {
        return namespace.equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_()) &&
            inheritsFrom(entity.getClass(), baseClass);
    }

    @Override
    public CreaturePolicyPatch policyPatch(LivingEntity entity, ResolvedCreaturePolicy current) {
        if (current.riding().mode() != ResolvedCreaturePolicy.RideMode.AUTO_NATIVE_FIRST) {
            return CreaturePolicyPatch.empty();
        }
        // Only the riding section is filled; the companion slot stays null, unlike the patch from
        // BookOfDragonsAdapter.
        return new CreaturePolicyPatch(
            null, null, null, null,
            new CreaturePolicyPatch.RidingPatch(
                ResolvedCreaturePolicy.RideMode.NATIVE,
                ResolvedCreaturePolicy.PassengerSemantics.RIDEABLE,
                movement,
                null
            ),
            null,
            null,
            null
        );
    }

    static boolean inheritsFrom(Class<?> type, String expectedName) {
        // Compares names up the superclass chain, starting with type itself, so the base class is
        // never loaded here. Interfaces are not checked, so a class that only implements an
        // interface of that name returns false, and a null type returns false at once.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (expectedName.equals(current.getName())) {
                return true;
            }
        }
        return false;
    }
}
