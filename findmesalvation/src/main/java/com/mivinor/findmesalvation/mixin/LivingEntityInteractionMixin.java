/*
 * Two injections on Entity.interact try a Salvation mount when a server player uses the main hand
 * on a living entity. The head hook mounts before the entity's own interaction, but only with an
 * empty m_21205_ and m_6144_ false. The return hook asks RideInteractionPolicy, given vanilla's
 * result, whether to try a mount afterwards. Both apply the same gates in order:
 * TamingInteractionService suppression, canRide, then tryMount.
 */
package com.mivinor.findmesalvation.mixin;

import com.mivinor.findmesalvation.server.RideInteractionPolicy;
import com.mivinor.findmesalvation.server.RitualRideService;
import com.mivinor.findmesalvation.server.TamingInteractionService;
import com.mivinor.findmesalvation.server.TamingOwnershipService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class LivingEntityInteractionMixin {
    @Inject(method = "interact(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;", at = @At("HEAD"), cancellable = true)
    private void findmeSalvation$mountBeforeForeignInteraction(
        Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> callback
    ) {
        // Client calls, off-hand use, m_6144_ and a non-empty m_21205_ all return here, leaving
        // interaction to vanilla and to the return hook.
        if (!(player instanceof ServerPlayer serverPlayer)
            || hand != InteractionHand.MAIN_HAND || player.m_6144_() || !player.m_21205_().m_41619_()) {
            return;
        }
        if (!((Object) this instanceof LivingEntity target)) { return; }
        // Checked first. When it suppresses, canRide and tryMount are never called.
        if (TamingInteractionService.shouldSuppressRide(serverPlayer, target)) { return; }
        if (!TamingOwnershipService.canRide(serverPlayer, target)) { return; }
        if (RitualRideService.tryMount(serverPlayer, target)) {
            // CONSUME cancels the rest of interact, so the entity's own interaction does not run
            // after a successful mount.
            callback.setReturnValue(InteractionResult.CONSUME);
        }
    }

    /**
     * Runs once vanilla's interact has produced its result. That result is passed to the policy
     * along with the hand, m_6144_ and m_41619_ values.
     */
    @Inject(method = "interact(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;", at = @At("RETURN"), cancellable = true)
    private void findmeSalvation$mountAfterUnusedItem(
        Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> callback
    ) {
        if (!(player instanceof ServerPlayer serverPlayer)
            || !RideInteractionPolicy.shouldTryHeldItemFallback(
                hand, player.m_6144_(), player.m_21205_().m_41619_(), callback.getReturnValue()
            )) { return; }
        if (!((Object) this instanceof LivingEntity target)) { return; }
        if (TamingInteractionService.shouldSuppressRide(serverPlayer, target)) { return; }
        if (!TamingOwnershipService.canRide(serverPlayer, target)) { return; }
        if (RitualRideService.tryMount(serverPlayer, target)) {
            // Replaces vanilla's result only when the mount succeeds. A failed mount leaves the
            // returned value as is.
            callback.setReturnValue(InteractionResult.CONSUME);
        }
    }
}
