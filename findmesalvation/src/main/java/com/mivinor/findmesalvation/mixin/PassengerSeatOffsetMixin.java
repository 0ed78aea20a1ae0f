/*
 * Redirects the positionRider call inside Entity.rideTick. Non-living vehicles, non-player
 * passengers, inactive rides and rides in NATIVE seat mode go to vanilla's m_7332_. Otherwise the
 * mode, X/Y/Z offsets and anchor come from GenericRideAuthority keyed by the vehicle's m_20148_
 * when f_46443_ holds, and from RitualProfileService otherwise. UnifiedSeatPositioner then places
 * the passenger.
 */
package com.mivinor.findmesalvation.mixin;

import com.mivinor.findmesalvation.common.GenericRideAuthority;
import com.mivinor.findmesalvation.common.SeatAnchor;
import com.mivinor.findmesalvation.common.SeatPositionMode;
import com.mivinor.findmesalvation.common.UnifiedSeatPositioner;
import com.mivinor.findmesalvation.server.RitualProfileService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Preserves vanilla seating, applying configured seat offsets only for players on Salvation rides. */
@Mixin(Entity.class)
public abstract class PassengerSeatOffsetMixin {
    /**
     * Receives the vehicle the call was made on and its passenger. Every path must place the
     * passenger itself, since the redirected call no longer runs.
     */
    @Redirect(method = "rideTick", at = @At(value = "INVOKE", target =
        "Lnet/minecraft/world/entity/Entity;positionRider(Lnet/minecraft/world/entity/Entity;)V"))
    private void findmeSalvation$positionAuthorizedRider(Entity vehicle, Entity passenger) {
        if (!(vehicle instanceof LivingEntity living)
            || !(passenger instanceof Player) || !GenericRideAuthority.isActive(vehicle)) {
            vehicle.m_7332_(passenger);
            return;
        }

        // f_46443_ picks the source for all five seat values. When true (the flag logged as the
        // client side elsewhere), it reads per-vehicle values from GenericRideAuthority. When
        // false, it reads the living vehicle's profile through RitualProfileService.
        SeatPositionMode mode = vehicle.m_9236_().f_46443_ ? GenericRideAuthority.clientSeatMode(vehicle.m_20148_())
            : RitualProfileService.seatPositionMode(living);
        // NATIVE falls back to vanilla placement, so a ride can stay active without custom
        // offsets.
        if (mode == SeatPositionMode.NATIVE) {
            vehicle.m_7332_(passenger);
            return;
        }
        float y = vehicle.m_9236_().f_46443_
            ? GenericRideAuthority.clientSeatYOffset(vehicle.m_20148_())
            : RitualProfileService.seatYOffset(living);
        float x = vehicle.m_9236_().f_46443_
            ? GenericRideAuthority.clientSeatXOffset(vehicle.m_20148_())
            : RitualProfileService.seatXOffset(living);
        float z = vehicle.m_9236_().f_46443_
            ? GenericRideAuthority.clientSeatZOffset(vehicle.m_20148_())
            : RitualProfileService.seatZOffset(living);
        SeatAnchor anchor = vehicle.m_9236_().f_46443_
            ? GenericRideAuthority.clientSeatAnchor(vehicle.m_20148_())
            : RitualProfileService.seatAnchor(living);
        UnifiedSeatPositioner.position(vehicle, passenger, mode, anchor, x, y, z);
    }
}
