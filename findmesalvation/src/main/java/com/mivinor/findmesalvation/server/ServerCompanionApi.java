/*
 * Grants time-limited control leases on a living entity to callers outside the mod, backed by
 * TamedCombatService's external claim table. acquire checks the entity, channel and source,
 * refuses sources in the findme_salvation namespace and clamps priority to -10000..850. It then
 * makes the first claim by calling renew, and returns the lease only if that claim succeeds. Each
 * ExternalLease carries its own random key, so renew, active and close address just that claim,
 * and each of them reaches TamedCombatService only when m_18695_ on the entity's server is true.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.api.service.SalvationCompanionService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class ServerCompanionApi implements SalvationCompanionService {
    @Override
    public AcquireResult acquire(LivingEntity entity, Channel channel, ResourceLocation source,
                                 int priority, int timeoutTicks) {
        // Null arguments, a failed m_6084_ check or a missing server all give INVALID_TARGET
        // before the thread check runs.
        if (entity == null || channel == null || source == null || !entity.m_6084_() || entity.m_20194_() == null) {
            return new AcquireResult(Status.INVALID_TARGET, Optional.empty());
        }
        if (!entity.m_20194_().m_18695_()) {
            return new AcquireResult(Status.WRONG_THREAD, Optional.empty());
        }
        if ("findme_salvation".equals(source.m_135827_())) {
            return new AcquireResult(Status.RESERVED_SOURCE, Optional.empty());
        }
        ExternalLease lease = new ExternalLease(entity, channel, source,
                Math.max(-10_000, Math.min(850, priority)));
        if (!lease.renew(timeoutTicks)) {
            return new AcquireResult(Status.REJECTED, Optional.empty());
        }
        return new AcquireResult(Status.ACQUIRED, Optional.of(lease));
    }

    private static final class ExternalLease implements ControlLease {
        private final LivingEntity entity;
        private final Channel channel;
        private final ResourceLocation source;
        private final String leaseKey;
        private final int priority;
        /**
         * Set once by close; after that renew and active both report false.
         */
        private boolean closed;

        private ExternalLease(LivingEntity entity, Channel channel, ResourceLocation source, int priority) {
            this.entity = entity;
            this.channel = channel;
            this.source = source;
            // The random UUID suffix keeps two leases from the same source on the same entity and
            // channel apart.
            this.leaseKey = source + "#" + UUID.randomUUID();
            this.priority = priority;
        }

        @Override public UUID entityUuid() { return entity.m_20148_(); }
        @Override public Channel channel() { return channel; }
        @Override public ResourceLocation source() { return source; }
        @Override public int priority() { return priority; }

        @Override
        public boolean renew(int ttlTicks) {
            if (closed || entity.m_213877_() || entity.m_20194_() == null || !entity.m_20194_().m_18695_()) return false;
            // The ttl is clamped to 1..200, so 0 becomes 1 and 500 becomes 200; a closed lease or
            // a failed m_213877_ or server check returns false without claiming.
            return TamedCombatService.claimExternal(entity.m_20148_(), channel, leaseKey, priority,
                    entity.m_9236_().m_46467_(), Math.max(1, Math.min(200, ttlTicks)));
        }

        @Override
        public boolean active() {
            return !closed && entity.m_20194_() != null && entity.m_20194_().m_18695_()
                    && TamedCombatService.externalLeaseActive(entity.m_20148_(), channel, leaseKey,
                    entity.m_9236_().m_46467_());
        }

        @Override
        public void close() {
            // closed is set even when no release can be sent, so a lease closed without a server
            // or off-thread is never released by this object afterwards.
            if (closed) return;
            closed = true;
            if (entity.m_20194_() != null && entity.m_20194_().m_18695_()) {
                TamedCombatService.releaseExternal(entity.m_20148_(), channel, leaseKey);
            }
        }
    }
}
