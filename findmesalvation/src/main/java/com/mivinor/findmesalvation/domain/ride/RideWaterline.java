package com.mivinor.findmesalvation.domain.ride;

/** Waterline calculations for riding in water. */
public final class RideWaterline {
    private RideWaterline() {}

    /** Target submersion depth relative to the local water top. */
    public static final double TARGET_DEPTH = 1.0;
    /** Tolerance added to the target depth when checking whether it is reached. */
    public static final double STATE_TOLERANCE = 0.08;

    public static boolean isNearTarget(double waterDepth) {
        // The limit is 1.08, so a depth of 1.05 is near the target and 1.1 is not; NaN and
        // infinite depths never are.
        return Double.isFinite(waterDepth) && waterDepth <= TARGET_DEPTH + STATE_TOLERANCE;
    }

    /**
     * Bounds upward velocity by current submersion so the body does not rise
     * past the target depth.
     */
    public static double clampUpwardVelocity(double waterDepth, double velocity) {
        if (!Double.isFinite(waterDepth) || !Double.isFinite(velocity) || velocity <= 0.0D) {
            // A finite velocity of zero or below passes unchanged, and a non-finite velocity
            // becomes 0.
            return Double.isFinite(velocity) ? velocity : 0.0D;
        }
        // With depth 1.3 and velocity 0.5 the result is 0.3; a depth of 1.0 or less gives 0.
        return Math.min(velocity, Math.max(0.0D, waterDepth - TARGET_DEPTH));
    }
}
