/*
 * Names trick families; four of them can receive hidden technique boosts.
 */
package com.mivinor.findmesalvation.common;

/** Ride trick families. */
public enum RideTrickType {
    LANDING,
    AIR_ROLL,
    DRIFT_RELEASE,
    PULL_UP,
    LOW_FLIGHT,
    BANK_REVERSAL,
    WATER_REENTRY,
    DEEP_ASCENT,
    SURFACE_SKIM
}
