/*
 * Takes over rider placement on the cyclops entity for a player rider while GenericRideAuthority
 * marks the cyclops active. It picks a seat mode, an anchor and x, y, z offsets for the current
 * side, then cancels the original method. A non-living vehicle, a non-player passenger or an
 * inactive ride falls through to the cyclops' own positionRider.
 */
package com.mivinor.findmesalvation.mixin.compat;

import com.mivinor.findmesalvation.common.GenericRideAuthority;
import com.mivinor.findmesalvation.common.SeatAnchor;
import com.mivinor.findmesalvation.common.SeatPositionMode;
import com.mivinor.findmesalvation.common.UnifiedSeatPositioner;
import com.mivinor.findmesalvation.compat.IceAndFireRideCompat;
import com.mivinor.findmesalvation.server.RitualProfileService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the cyclops rider placement with the configured seat; ADAPTIVE is used
 * as the fallback for NATIVE.
 */
@Pseudo
@Mixin(targets = "com.iafenvoy.iceandfire.entity.EntityCyclops", remap = false)
abstract class IceAndFireCyclopsPassengerMixin {
    @Inject(method = "positionRider", at = @At("HEAD"), cancellable = true, remap = false,
            require = 0)
    private void findmeSalvation$useSafeCyclopsSeat(Entity passenger, Entity.MoveFunction callback,
            CallbackInfo ci) {
        Entity vehicle = (Entity) (Object) this;
        if (!(vehicle instanceof LivingEntity living)
                || !(passenger instanceof Player)
                || !GenericRideAuthority.isActive(vehicle)) {
            return;
        }
        // When vehicle.m_9236_().f_46443_ is true, every seat value comes from
        // GenericRideAuthority's client getters keyed by vehicle.m_20148_(). Otherwise the values
        // come from RitualProfileService using the living entity. The same test is repeated for
        // each value.
        SeatPositionMode mode = vehicle.m_9236_().f_46443_
                ? GenericRideAuthority.clientSeatMode(vehicle.m_20148_())
                : RitualProfileService.seatPositionMode(living);
        if (mode == SeatPositionMode.NATIVE) mode = SeatPositionMode.ADAPTIVE;
        float x = vehicle.m_9236_().f_46443_
                ? GenericRideAuthority.clientSeatXOffset(vehicle.m_20148_())
                : RitualProfileService.seatXOffset(living);
        float y = vehicle.m_9236_().f_46443_
                ? GenericRideAuthority.clientSeatYOffset(vehicle.m_20148_())
                : RitualProfileService.seatYOffset(living);
        float z = vehicle.m_9236_().f_46443_
                ? GenericRideAuthority.clientSeatZOffset(vehicle.m_20148_())
                : RitualProfileService.seatZOffset(living);
        SeatAnchor anchor = vehicle.m_9236_().f_46443_
                ? GenericRideAuthority.clientSeatAnchor(vehicle.m_20148_())
                : RitualProfileService.seatAnchor(living);
        // The hostile animation is cleared before the seat is applied, on both sides.
        IceAndFireRideCompat.clearHostileAnimation(living);
        UnifiedSeatPositioner.position(vehicle, passenger, mode, anchor, x, y, z);
        // Cancelling keeps the cyclops' own placement code from running after the seat has been
        // set.
        ci.cancel();
    }
}
