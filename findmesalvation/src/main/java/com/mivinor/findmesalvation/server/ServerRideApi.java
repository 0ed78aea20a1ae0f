/*
 * Exposes ride checks and mounting for Salvation-tamed mounts by forwarding to
 * TamingOwnershipService and RitualRideService. supports needs both the Salvation-tamed flag and
 * the generic ride policy, and controls treats a null mount as not controlled.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.api.service.SalvationRideService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ServerRideApi implements SalvationRideService {
    @Override
    public boolean supports(LivingEntity mount) {
        return TamingOwnershipService.isSalvationTamed(mount) && TamingOwnershipService.usesGenericRidePolicy(mount);
    }

    @Override
    public boolean canMount(ServerPlayer rider, LivingEntity mount) {
        return TamingOwnershipService.canRide(rider, mount);
    }

    @Override
    public boolean tryMount(ServerPlayer rider, LivingEntity mount) {
        return RitualRideService.tryMount(rider, mount);
    }

    @Override
    public boolean controls(LivingEntity mount) {
        return mount != null && RitualRideService.isControlled(mount.m_20148_());
    }
}
