/*
 * Three head injections steer rides that GenericRideAuthority marks active.
 * isControlledByLocalInstance is answered from the controlling player's m_7578_, and moveRelative
 * is cancelled while that player rides the vehicle. stopRiding is cancelled for a player whose
 * m_6144_ holds, unless an explicit dismount is recorded. The static logged set is shared by all
 * entities, so each vehicle's diagnostic prints once.
 */
package com.mivinor.findmesalvation.mixin;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.common.GenericRideAuthority;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes Salvation rides through vanilla's local-authority movement gate. */
@Mixin(Entity.class)
public abstract class EntityLocalControlMixin {
    /**
     * Holds the m_20148_ values of vehicles whose local-authority line was already logged. Entries
     * are never removed, so a vehicle logs at most once while the game runs. The concurrent set
     * lets callers on different threads add without extra locking.
     */
    private static final Set<UUID> findmeSalvation$loggedLocalAuthority = ConcurrentHashMap.newKeySet();

    @Inject(method = "isControlledByLocalInstance", at = @At("HEAD"), cancellable = true)
    private void findmeSalvation$useLocalGenericRideController(CallbackInfoReturnable<Boolean> callback) {
        Entity self = (Entity) (Object) this;
        if (!GenericRideAuthority.isActive(self)) { return; }
        Entity controller = self.m_146895_();
        // The controller must be a Player whose m_20202_ is this vehicle. Otherwise vanilla
        // decides authority.
        if (!(controller instanceof Player player) || player.m_20202_() != self) { return; }
        boolean local = player.m_7578_();
        // Set.add returns true only the first time a value is seen, which gates the log to one
        // line per vehicle.
        if (findmeSalvation$loggedLocalAuthority.add(self.m_20148_())) {
            FindMeSalvationMod.diagnostic(
                "[Salvation ride/local-authority] side={} vehicle={} passenger={} passengerClass={} "
                    + "isLocalPlayer={} active={}",
                self.m_9236_().f_46443_ ? "client" : "server",
                self.m_20148_(),
                player.m_20148_(),
                player.getClass().getName(),
                local,
                GenericRideAuthority.isActive(self)
            );
        }
        // Both true and false are forced here, so vanilla's own check never runs for a controlled
        // active ride.
        callback.setReturnValue(local);
    }

    /** Cancels native ride input while a player controls an active Salvation ride. */
    @Inject(method = "moveRelative", at = @At("HEAD"), cancellable = true)
    private void findmeSalvation$suppressNativeRideInput(float amount, Vec3 relative, CallbackInfo callback) {
        Entity self = (Entity) (Object) this;
        if (!GenericRideAuthority.isActive(self)) { return; }

        Entity controller = self.m_146895_();
        if (controller instanceof Player player && player.m_20202_() == self) {
            // Skipping moveRelative means the vehicle receives no relative movement from this call
            // while the player controls it.
            callback.cancel();
        }
    }

    @Inject(method = "stopRiding", at = @At("HEAD"), cancellable = true)
    private void findmeSalvation$keepShiftForRideControl(CallbackInfo callback) {
        // Runs for every Entity but acts only for players. A stopRiding without m_6144_, or one
        // flagged by isExplicitDismount, proceeds normally.
        if (!((Object) this instanceof Player player) || !player.m_6144_()
            || GenericRideAuthority.isExplicitDismount(player)) {
            return;
        }
        Entity vehicle = player.m_20202_();
        if (vehicle != null && GenericRideAuthority.isActive(vehicle)) {
            // Cancelling keeps the player seated only when the vehicle's ride is active. With no
            // vehicle, the dismount proceeds.
            callback.cancel();
        }
    }
}
