/*
 * Rejects a request that is not running on the player's server thread, reporting the current
 * policy revision with that result, and otherwise hands it to BreedingService.interactResult.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.service.SalvationBreedingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Forge adapter that routes a public breeding request into the authoritative server service. */
public final class ServerBreedingApi implements SalvationBreedingService {
  @Override
  public BreedResult interact(ServerPlayer player, LivingEntity parent, ItemStack feed) {
    // A null player skips the thread check and goes straight to BreedingService, because the check
    // needs the player's server.
    if (player != null && !player.m_20194_().m_18695_()) {
      return new BreedResult(Status.WRONG_THREAD, SalvationApi.policy().revision(), null);
    }
    return BreedingService.interactResult(player, parent, feed);
  }
}
