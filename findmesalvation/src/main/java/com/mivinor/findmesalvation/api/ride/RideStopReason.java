/*
 * Enumerates the reasons a ride can end, including an UNKNOWN fallback.
 */
package com.mivinor.findmesalvation.api.ride;

public enum RideStopReason {
    DISMOUNTED,
    DISCONNECTED,
    DIMENSION_CHANGE,
    ENTITY_REMOVED,
    POLICY_RELOADED,
    REPLACED,
    SERVER_STOPPING,
    REJECTED,
    UNKNOWN
}
