package com.mivinor.findmesalvation.mixin.client;

import com.mivinor.findmesalvation.client.ClientRideFeedback;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Scales the third-person camera distance by the ride's body profile before the camera is pulled in by walls. */
@Mixin(Camera.class)
public abstract class CameraRideDistanceMixin {
    /**
     * Rewrites the distance argument at method entry, so every later use inside getMaxZoom sees
     * the scaled value.
     */
    @ModifyVariable(method = "getMaxZoom", at = @At("HEAD"), argsOnly = true)
    private double findmeSalvation$rideCameraDistance(double distance) {
        return ClientRideFeedback.adjustDetachedCameraDistance(distance);
    }
}
