/*
 * Declares granting a taming to a player for an entity, with a reason and an expected policy
 * revision. It also offers queries for whether an entity is tamed and who owns it. Results carry a
 * status and the policy revision.
 */
package com.mivinor.findmesalvation.api.service;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public interface SalvationTamingService {
    TameResult grant(ServerPlayer player, LivingEntity entity, GrantReason reason, long expectedPolicyRevision);

    default TameResult grant(ServerPlayer player, LivingEntity entity, GrantReason reason) {
        // Delegates with -1L as the expected policy revision, the same convention the one-argument
        // ritual tryStart uses.
        return grant(player, entity, reason, -1L);
    }

    boolean isSalvationTamed(LivingEntity entity);

    Optional<UUID> ownerUuid(LivingEntity entity);

    enum GrantReason {
        FEED,
        RITUAL,
        INTEGRATION,
        COMMAND
    }

    enum Status {
        APPLIED,
        INVALID_TARGET,
        WRONG_THREAD,
        STALE_POLICY,
        POLICY_DISABLED,
        BOSS_REQUIRES_RITUAL,
        ALREADY_OWNED_BY_PLAYER,
        OWNED_BY_ANOTHER_PLAYER,
        OWNERSHIP_REJECTED
    }

    record TameResult(Status status, long policyRevision) {
        public boolean applied() {
            return status == Status.APPLIED;
        }
    }
}
