/*
 * Declares a breeding entry point that takes the player, the parent entity and the fed stack. It
 * reports a status together with the policy revision and any child that was created.
 */
package com.mivinor.findmesalvation.api.service;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Companion-aware breeding entry point.
 */
public interface SalvationBreedingService {
    BreedResult interact(ServerPlayer player, LivingEntity parent, ItemStack fedStack);

    enum Status {
        NOT_APPLICABLE,
        WRONG_THREAD,
        CANCELED,
        PARENT_COOLDOWN,
        NATIVE_BREEDING_STARTED,
        WAITING_FOR_MATE,
        OFFSPRING_CREATED,
        OFFSPRING_CREATION_FAILED
    }

    record BreedResult(Status status, long policyRevision, AgeableMob child) {
        /**
         * Every status other than NOT_APPLICABLE counts as handled, including failures such as
         * CANCELED or WRONG_THREAD.
         */
        public boolean handled() {
            return status != Status.NOT_APPLICABLE;
        }
    }
}
