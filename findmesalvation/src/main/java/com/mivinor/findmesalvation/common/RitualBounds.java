package com.mivinor.findmesalvation.common;

import net.minecraft.world.phys.Vec3;

/** Position, height and radius of a ritual circle. */
public record RitualBounds(Vec3 center, double circleY, float radius, boolean inFluid, boolean suspended) {
}
