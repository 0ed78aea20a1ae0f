/*
 * Injects at the head of Entity.isAlliedTo so that two living entities paired by
 * CompanionAlliancePolicy through Salvation ownership count as allies. Every other pair falls
 * through to vanilla's own check.
 */
package com.mivinor.findmesalvation.mixin;

import com.mivinor.findmesalvation.domain.companion.CompanionAlliancePolicy;
import com.mivinor.findmesalvation.server.TamingOwnershipService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies Salvation's ownership alliances to vanilla alliance checks. */
@Mixin(Entity.class)
public abstract class EntityAllianceMixin {
    @Inject(method = "isAlliedTo", at = @At("HEAD"), cancellable = true)
    private void findmeSalvation$recognizeCompanionAlliance(Entity other, CallbackInfoReturnable<Boolean> callback) {
        // Both sides must be LivingEntity. Otherwise the injection returns and vanilla's result
        // stands unchanged.
        if (!((Object) this instanceof LivingEntity first) || !(other instanceof LivingEntity second)) { return; }
        if (CompanionAlliancePolicy.areAllies(
            first.m_20148_(),
            TamingOwnershipService.ownerUuid(first),
            TamingOwnershipService.isSalvationTamed(first),
            second.m_20148_(),
            TamingOwnershipService.ownerUuid(second),
            TamingOwnershipService.isSalvationTamed(second)
        )) {
            // Only a positive match is forced. A false policy result never overrides vanilla, so
            // alliances vanilla already grants still hold.
            callback.setReturnValue(true);
        }
    }
}
