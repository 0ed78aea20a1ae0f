/*
 * Declares how callers acquire a control lease on an entity's MOVEMENT or TARGET channel, given a
 * source, a priority and a duration in ticks. The returned lease can be renewed, checked for
 * activity and closed. Because it is AutoCloseable, it also works with try-with-resources.
 */
package com.mivinor.findmesalvation.api.service;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public interface SalvationCompanionService {
    AcquireResult acquire(LivingEntity entity, Channel channel, ResourceLocation source, int priority, int durationTicks);

    enum Channel {
        MOVEMENT,
        TARGET
    }

    enum Status {
        ACQUIRED,
        INVALID_TARGET,
        WRONG_THREAD,
        RESERVED_SOURCE,
        REJECTED
    }

    record AcquireResult(Status status, Optional<ControlLease> lease) {
        public AcquireResult {
            // A null lease becomes Optional.empty(), so lease is never null after construction.
            lease = lease == null ? Optional.empty() : lease;
        }

        public boolean acquired() {
            // Success needs both the ACQUIRED status and a present lease.
            return status == Status.ACQUIRED && lease.isPresent();
        }
    }

    interface ControlLease extends AutoCloseable {
        UUID entityUuid();

        Channel channel();

        ResourceLocation source();

        int priority();

        boolean renew(int durationTicks);

        boolean active();

        @Override
        void close();
    }
}
