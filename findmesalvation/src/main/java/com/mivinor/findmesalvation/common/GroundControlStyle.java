/*
 * Ground control style choices, kept per profile and compared by ProfileFieldPatch.
 */
package com.mivinor.findmesalvation.common;

public enum GroundControlStyle {
    AUTO,
    RESPONSIVE,
    SMOOTH,
    MOMENTUM,
    HEAVY_STEP,
    SERPENTINE
}
