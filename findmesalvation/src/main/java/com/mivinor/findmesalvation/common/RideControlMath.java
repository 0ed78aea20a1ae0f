package com.mivinor.findmesalvation.common;

/**
 * Small pure helpers kept isolated from Minecraft.
 */
public final class RideControlMath {
    private RideControlMath() {
    }

    /**
     * Converts forward and strafe intent into a unit wish direction with a magnitude capped at 1.
     * The returned direction uses Minecraft's horizontal coordinates as X/Z.
     */
    public static WishVector flightWish(double forwardX, double forwardZ, double rightX, double rightZ,
                                        double forward, double strafe, double lateralScale) {
        // Strafe is scaled before normalising, so lateralScale bends the direction toward or away
        // from sideways.
        double wishX = forwardX * forward + rightX * strafe * lateralScale;
        double wishZ = forwardZ * forward + rightZ * strafe * lateralScale;
        double length = Math.sqrt(wishX * wishX + wishZ * wishZ);
        // A near-zero wish returns an all-zero vector, which avoids dividing by zero below.
        if (length < 0.000001D) {
            return new WishVector(0D, 0D, 0D);
        }
        // The direction stays a unit vector, while only the magnitude carries input strength. For
        // example, forward 1 plus strafe 1 on perpendicular unit axes gives length 1.414 and
        // magnitude 1; forward 0.5 alone gives magnitude 0.5.
        double magnitude = Math.min(1D, length);
        return new WishVector(wishX / length, wishZ / length, magnitude);
    }

    public record WishVector(double x, double z, double magnitude) {
    }
}
