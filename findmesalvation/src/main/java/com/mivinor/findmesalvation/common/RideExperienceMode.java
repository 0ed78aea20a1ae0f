/*
 * Gathers the ride-feel switches: three are fixed constants, three read the config on every call,
 * and one filters hidden technique boosts by trick type.
 */
package com.mivinor.findmesalvation.common;

import com.mivinor.findmesalvation.config.SalvationConfig;

/**
 * Process-wide switches for the ride-feel features.
 */
public final class RideExperienceMode {
    public static final boolean KINETIC_PRESENTATION_ENABLED = true;

    public static final boolean PUBLIC_TECHNIQUE_EFFECTS_ENABLED = false;

    public static final boolean DASH_GESTURE_ENABLED = false;

    private RideExperienceMode() {
    }

    public static boolean speedFovEnabled() {
        return SalvationConfig.speedFovEnabled();
    }

    public static boolean sprintEnabled() {
        return SalvationConfig.sprintEnabled();
    }

    public static boolean hiddenTechniqueBoostsEnabled() {
        return SalvationConfig.hiddenTechniqueBoostsEnabled();
    }

    /**
     * True only for drift release, pull up, deep ascent and surface skim, and only while the
     * master switch is on; the switch has no default, so a new trick type must be added here to
     * compile.
     */
    public static boolean hiddenTechniqueBoostEnabled(RideTrickType type) {
        if (!hiddenTechniqueBoostsEnabled()) return false;
        return switch (type) {
            case DRIFT_RELEASE, PULL_UP, DEEP_ASCENT, SURFACE_SKIM -> true;
            case WATER_REENTRY, LANDING, AIR_ROLL, LOW_FLIGHT, BANK_REVERSAL -> false;
        };
    }
}
