/*
 * Defines the hooks an integration adapter offers for a living entity it supports: a policy patch,
 * boss bar identifiers, taming completion, native ownership, companion combat and follow settings,
 * and combat targets. Every hook except id and supports has a default, so an implementation
 * overrides only what it handles.
 */
package com.mivinor.findmesalvation.api.integration;

import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public interface SalvationIntegrationAdapter {
    String id();

    default int priority() {
        return 0;
    }

    boolean supports(LivingEntity entity);

    default CreaturePolicyPatch policyPatch(LivingEntity entity) {
        return CreaturePolicyPatch.empty();
    }

    /**
     * Falls back to the one-argument form, so an adapter that ignores the current resolved policy
     * needs to override only that one.
     */
    default CreaturePolicyPatch policyPatch(LivingEntity entity, ResolvedCreaturePolicy current) {
        return policyPatch(entity);
    }

    default Set<UUID> bossBarUuids(LivingEntity entity) {
        return Set.of();
    }

    /**
     * By default returns whatever bossBarUuids returns, which is an empty set unless it is
     * overridden.
     */
    default Set<UUID> clearBossState(LivingEntity entity) {
        return bossBarUuids(entity);
    }

    /**
     * The boolean hooks from here on all default to false.
     */
    default boolean completeSalvationTaming(LivingEntity entity, UUID ownerUuid) {
        return false;
    }

    default Optional<UUID> nativeOwnerUuid(LivingEntity entity) {
        return Optional.empty();
    }

    default boolean assignNativeOwner(LivingEntity entity, UUID ownerUuid) {
        return false;
    }

    default boolean configureCompanionState(LivingEntity entity, String combatMode, boolean following) {
        return false;
    }

    default boolean configureCompanionCombatState(LivingEntity entity, String combatMode) {
        return false;
    }

    default boolean configureCompanionFollowState(LivingEntity entity, boolean following) {
        return false;
    }

    default boolean hasNativeFollow(LivingEntity entity) {
        return false;
    }

    default boolean assignCombatTarget(LivingEntity entity, LivingEntity target) {
        return false;
    }

    default boolean clearCombatTarget(LivingEntity entity, UUID targetUuid) {
        return false;
    }
}
