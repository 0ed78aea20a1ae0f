package com.mivinor.findmesalvation.domain.ritual;

/** Pure range policy clamping the aggression scan radius between fixed bounds. */
public final class RitualAggressionScanPolicy {
    private RitualAggressionScanPolicy() {
    }

    private static final double MINIMUM_RADIUS = 16.0D;
    private static final double MAXIMUM_RADIUS = 32.0D;

    public static double radius(double interactionRange) {
        if (!Double.isFinite(interactionRange)) return MINIMUM_RADIUS;
        // An input of 8 gives 16, 40 gives 32 and 20 stays 20; NaN and infinite inputs fall back
        // to 16.
        return Math.max(MINIMUM_RADIUS, Math.min(MAXIMUM_RADIUS, interactionRange));
    }
}
