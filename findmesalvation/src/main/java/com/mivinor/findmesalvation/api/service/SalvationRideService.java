/*
 * Declares ride checks for an entity: support, whether a player can mount it, a mount attempt, and
 * a controls query.
 */
package com.mivinor.findmesalvation.api.service;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public interface SalvationRideService {
    boolean supports(LivingEntity entity);

    boolean canMount(ServerPlayer player, LivingEntity entity);

    boolean tryMount(ServerPlayer player, LivingEntity entity);

    boolean controls(LivingEntity entity);
}
