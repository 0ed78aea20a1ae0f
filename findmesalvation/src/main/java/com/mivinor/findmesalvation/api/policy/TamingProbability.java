/*
 * Computes a feeding taming chance as the full-health chance plus the wounded bonus scaled by
 * missing health raised to healthCurve. Disabled or boss taming gives 0.
 */
package com.mivinor.findmesalvation.api.policy;

public final class TamingProbability {
    private TamingProbability() {
    }

    public static double chance(ResolvedCreaturePolicy.Taming policy, FeedTier tier, double healthRatio) {
        if (policy == null || tier == null || !policy.enabled() || policy.boss()) return 0.0D;
        ResolvedCreaturePolicy.FeedChance feed = policy.feedChances().get(tier);
        if (feed == null) return 0.0D;
        double health = Double.isFinite(healthRatio) ? Math.max(0.0D, Math.min(1.0D, healthRatio)) : 1.0D;
        // With BASIC defaults and a curve of 1.25 at half health, the chance is 0.5 + 0.25 ×
        // 0.5^1.25 ≈ 0.605.
        double woundedFactor = Math.pow(1.0D - health, policy.healthCurve());
        return Math.max(0.0D, Math.min(1.0D, feed.fullHealthChance() + feed.woundedBonus() * woundedFactor));
    }
}
