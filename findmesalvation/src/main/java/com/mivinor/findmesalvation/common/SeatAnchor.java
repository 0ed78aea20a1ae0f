/*
 * Stores a seat point as ratios of a vehicle's collision box. It clamps every axis on construction
 * and converts to and from a compound tag.
 */
package com.mivinor.findmesalvation.common;

import net.minecraft.nbt.CompoundTag;

public record SeatAnchor(
        float lateralRatio,
        float verticalRatio,
        float forwardRatio) {

    /**
     * Shared instance returned by defaults(): zero lateral and forward ratios, vertical ratio
     * 0.75.
     */
    private static final SeatAnchor DEFAULT
            = new SeatAnchor(0.0F, 0.75F, 0.0F);

    /**
     * Lateral and forward ratios are clamped to -1..1 and vertical to 0..2. A NaN or infinite axis
     * takes its own default, so vertical NaN becomes 0.75 and vertical 3 becomes 2.
     */
    public SeatAnchor {
        lateralRatio  = finite(lateralRatio,  -1.0F, 1.0F, 0.0F);
        verticalRatio = finite(verticalRatio,  0.0F, 2.0F, 0.75F);
        forwardRatio  = finite(forwardRatio,  -1.0F, 1.0F, 0.0F);
    }

    public static SeatAnchor defaults() {
        return DEFAULT;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("lateralRatio", lateralRatio);
        tag.m_128350_("verticalRatio", verticalRatio);
        tag.m_128350_("forwardRatio", forwardRatio);
        return tag;
    }

    public static SeatAnchor load(final CompoundTag tag) {
        SeatAnchor fallback = defaults();
        // A null tag returns the shared default without reading anything.
        if (tag == null || tag.m_128456_()) return fallback;
        return new SeatAnchor(
                tag.m_128441_("lateralRatio")
                        ? tag.m_128457_("lateralRatio")
                        : fallback.lateralRatio,
                tag.m_128441_("verticalRatio")
                        ? tag.m_128457_("verticalRatio")
                        : fallback.verticalRatio,
                tag.m_128441_("forwardRatio")
                        ? tag.m_128457_("forwardRatio")
                        : fallback.forwardRatio);
    }

    private static float finite(float value, float min, float max, float fallback) {
        return Float.isFinite(value)
                ? Math.max(min, Math.min(max, value))
                : fallback;
    }
}
