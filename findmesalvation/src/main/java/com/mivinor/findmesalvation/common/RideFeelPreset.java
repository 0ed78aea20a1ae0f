/*
 * AUTO is replaced by MEDIUM or a size-based choice before use.
 */
package com.mivinor.findmesalvation.common;

/**
 * Body-size presets.
 */
public enum RideFeelPreset {
    AUTO,
    LIGHT,
    MEDIUM,
    HEAVY
}
