/*
 * Injects at the head of LivingEntity.addEffect with a source entity. It resolves who applied the
 * effect and rejects it when CompanionAlliancePolicy says that applier and this entity are allies.
 * Effects with no resolvable living applier, or whose type reports m_19486_, are left to vanilla.
 */
package com.mivinor.findmesalvation.mixin;

import com.mivinor.findmesalvation.domain.companion.CompanionAlliancePolicy;
import com.mivinor.findmesalvation.server.TamingOwnershipService;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks non-beneficial effects applied by an ally, directly or through an owned projectile. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityAlliedEffectMixin {
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void findmeSalvation$blockAlliedHarmfulEffect(
        MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> callback
    ) {
        // The attacker is the source itself when living, otherwise the living m_19749_ of a
        // projectile source, otherwise null. For example, a projectile whose m_19749_ is a tamed
        // wolf makes the wolf the attacker.
        LivingEntity attacker = source instanceof LivingEntity living ? living
            : source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner ? owner : null;
        LivingEntity victim = (LivingEntity) (Object) this;
        // A null source resolves to no attacker and returns here, as does any effect whose type
        // has m_19486_ true. Only the remaining effects reach the alliance check.
        if (attacker == null || effect.m_19544_().m_19486_()) { return; }
        if (CompanionAlliancePolicy.areAllies(
            attacker.m_20148_(),
            TamingOwnershipService.ownerUuid(attacker),
            TamingOwnershipService.isSalvationTamed(attacker),
            victim.m_20148_(),
            TamingOwnershipService.ownerUuid(victim),
            TamingOwnershipService.isSalvationTamed(victim)
        )) {
            // Returning false rejects the effect before vanilla's addEffect body runs.
            callback.setReturnValue(false);
        }
    }
}
