/*
 * Head injection on Player.wantsToStopRiding that forces false while the player's m_20202_ is a
 * vehicle GenericRideAuthority marks active. With no vehicle or an inactive ride, vanilla's answer
 * stands.
 */
package com.mivinor.findmesalvation.mixin;

import com.mivinor.findmesalvation.common.GenericRideAuthority;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps Shift from dismounting a player riding an active Salvation ride. */
@Mixin(Player.class)
public abstract class PlayerDismountMixin {
    @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
    private void findmeSalvation$keepShiftForDescent(CallbackInfoReturnable<Boolean> callback) {
        Player player = (Player) (Object) this;
        Entity vehicle = player.m_20202_();
        // Unlike the stopRiding hook, this check makes no isExplicitDismount exception.
        if (vehicle != null && GenericRideAuthority.isActive(vehicle)) {
            callback.setReturnValue(false);
        }
    }
}
