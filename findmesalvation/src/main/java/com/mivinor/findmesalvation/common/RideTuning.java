/*
 * Bundles three tuning levels and a lean limit, normalises them on construction and round-trips
 * them through an NBT tag as enum names and a float.
 */
package com.mivinor.findmesalvation.common;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/** Movement tuning levels and the maximum lean angle, stored as NBT. */
public record RideTuning(RideTuningLevel speed,
                         RideTuningLevel acceleration,
                         RideTuningLevel steering,
                         float maxLeanDegrees) {
    /**
     * Null levels become STANDARD and a non-finite lean becomes 60. The lean is then clamped to
     * 0–85, so 120 becomes 85 and -5 becomes 0.
     */
    public RideTuning {
        if (speed == null) speed = RideTuningLevel.STANDARD;
        if (acceleration == null) acceleration = RideTuningLevel.STANDARD;
        if (steering == null) steering = RideTuningLevel.STANDARD;
        if (!Float.isFinite(maxLeanDegrees)) maxLeanDegrees = 60F;
        maxLeanDegrees = Math.max(0F, Math.min(85F, maxLeanDegrees));
    }

    public static RideTuning defaults() {
        return new RideTuning(RideTuningLevel.STANDARD, RideTuningLevel.STANDARD, RideTuningLevel.STANDARD, 60F);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("speed", speed.name());
        tag.m_128359_("acceleration", acceleration.name());
        tag.m_128359_("steering", steering.name());
        tag.m_128350_("maxLeanDegrees", maxLeanDegrees);
        return tag;
    }

    public static RideTuning load(CompoundTag tag) {
        // A null tag yields the defaults without reading anything. Otherwise each field falls back
        // on its own, and a lean read from the tag still passes through the constructor's clamp.
        if (tag == null || tag.m_128456_()) return defaults();
        RideTuning fallback = defaults();
        return new RideTuning(
                enumValue(tag.m_128461_("speed"), fallback.speed),
                enumValue(tag.m_128461_("acceleration"), fallback.acceleration),
                enumValue(tag.m_128461_("steering"), fallback.steering),
                tag.m_128441_("maxLeanDegrees") ? tag.m_128457_("maxLeanDegrees") : fallback.maxLeanDegrees
        );
    }

    /**
     * Matches names case-insensitively after trimming, so " fast " reads as FAST; blank or unknown
     * names return the fallback instead of throwing.
     */
    private static RideTuningLevel enumValue(String name, RideTuningLevel fallback) {
        if (name == null || name.isBlank()) return fallback;
        try {
            return RideTuningLevel.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
            return fallback;
        }
    }
}
