/*
 * Five legacy combat modes that CombatPolicy converts to and from its flags.
 */
package com.mivinor.findmesalvation.common;

public enum CompanionCombatMode {
    PASSIVE,
    GUARD,
    ASSIST,
    HUNT_HOSTILES,
    ORIGINAL
}
