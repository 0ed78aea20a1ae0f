package com.mivinor.findmesalvation.api;

import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import net.minecraft.world.entity.LivingEntity;

/**
 * Resolves creature policies for living entities.
 */
public interface CreaturePolicyService {

    /**
     * @return resolved policy for this entity
     */
    ResolvedCreaturePolicy resolve(LivingEntity entity);

    /**
     * @return current policy revision
     */
    long revision();
}
