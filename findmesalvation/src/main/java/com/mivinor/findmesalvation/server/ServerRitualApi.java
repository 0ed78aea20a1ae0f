/*
 * Exposes ritual start, status and cancel by forwarding to RitualService. Only cancel adds its own
 * guard: it needs a non-null target in a ServerLevel whose server passes m_18695_, and otherwise
 * returns false without calling RitualService.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.api.service.SalvationRitualService;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class ServerRitualApi implements SalvationRitualService {
    @Override
    public StartResult tryStart(LivingEntity target, long expectedPolicyRevision) {
        return RitualService.tryStart(target, expectedPolicyRevision);
    }

    @Override
    public boolean isActive(UUID entityUuid) {
        return RitualService.isActive(entityUuid);
    }

    @Override
    public boolean cancel(LivingEntity target) {
        return target != null && target.m_9236_() instanceof ServerLevel level && level.m_7654_().m_18695_()
                && RitualService.cancelForEntity(target.m_20148_());
    }
}
