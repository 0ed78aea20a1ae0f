/*
 * Decides whether a companion with no combat target should head back, with hysteresis: returning
 * starts beyond distance 8 (64 squared) and continues until within 3 (9 squared).
 */
package com.mivinor.findmesalvation.domain.companion;

public final class CompanionRoamPolicy {
    public static final double RETURN_DISTANCE_SQR = 64.0D;
    public static final double STOP_DISTANCE_SQR = 9.0D;

    private CompanionRoamPolicy() {
    }

    public static boolean shouldReturn(boolean hasCombatTarget, double distanceSqr, boolean alreadyReturning) {
        // For example, at distanceSqr 25 this returns false unless the companion is already
        // returning, in which case it returns true.
        return !hasCombatTarget && (distanceSqr > RETURN_DISTANCE_SQR
                || alreadyReturning && distanceSqr > STOP_DISTANCE_SQR);
    }
}
