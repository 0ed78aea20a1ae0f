/*
 * Four HUD style constants with no behaviour of their own.
 */
package com.mivinor.findmesalvation.common;

public enum JudgmentHudStyle {
    BROKEN_COVENANT,
    BOUNDARY_ALTAR,
    FATE_IMPRINT,
    TWIN_CELESTIALS
}
