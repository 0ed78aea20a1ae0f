/*
 * A head injection shared by FollowOwnerGoal.canUse and canContinueToUse forces false for a
 * Salvation-tamed animal whose follow mode is anything but FOLLOW. The goal therefore neither
 * starts nor keeps running. Animals not tamed through Salvation, and FOLLOW mode, fall through to
 * vanilla.
 */
package com.mivinor.findmesalvation.mixin;

import com.mivinor.findmesalvation.common.CompanionFollowMode;
import com.mivinor.findmesalvation.server.TamingOwnershipService;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stops Salvation companions that are not in FOLLOW mode from following their owner. */
@Mixin(FollowOwnerGoal.class)
public abstract class FollowOwnerGoalMixin {
    /**
     * The goal's tamable animal, shadowed so the injection can query its Salvation taming and
     * follow mode.
     */
    @Shadow @Final
    private TamableAnimal f_25283_;

    /**
     * Covering both methods matters: hooking canUse alone would let a follow already running
     * continue after the mode changes.
     */
    @Inject(method = { "canUse", "canContinueToUse" }, at = @At("HEAD"), cancellable = true)
    private void findmeSalvation$respectFollowMode(CallbackInfoReturnable<Boolean> callback) {
        if (TamingOwnershipService.isSalvationTamed(f_25283_)
            && TamingOwnershipService.followMode(f_25283_) != CompanionFollowMode.FOLLOW) {
            callback.setReturnValue(false);
        }
    }
}
