/*
 * Flight control style choices, kept per profile and compared by ProfileFieldPatch.
 */
package com.mivinor.findmesalvation.common;

public enum FlightControlStyle {
    AUTO,
    RESPONSIVE,
    FLAPPING,
    GLIDING,
    HOVER
}
