/*
 * Declares starting, querying and canceling a ritual on an entity. The result carries a status
 * naming each refusal reason, plus the policy revision.
 */
package com.mivinor.findmesalvation.api.service;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public interface SalvationRitualService {
    StartResult tryStart(LivingEntity target, long expectedPolicyRevision);

    default StartResult tryStart(LivingEntity target) {
        // Delegates with -1L as the expected policy revision.
        return tryStart(target, -1L);
    }

    boolean isActive(UUID entityId);

    boolean cancel(LivingEntity target);

    enum Status {
        STARTED,
        INVALID_TARGET,
        WRONG_THREAD,
        STALE_POLICY,
        POLICY_DISABLED,
        HEALTH_TOO_HIGH,
        ALREADY_OWNED,
        ALREADY_ACTIVE,
        RETRIGGER_COOLDOWN,
        CANCELED_BY_EVENT
    }

    record StartResult(Status status, long policyRevision) {
        public boolean started() {
            return status == Status.STARTED;
        }
    }
}
