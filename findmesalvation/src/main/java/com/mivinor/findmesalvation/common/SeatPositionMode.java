/*
 * Seat position modes; UnifiedSeatPositioner adds caller offsets only for UNIFIED.
 */
package com.mivinor.findmesalvation.common;

public enum SeatPositionMode {
    NATIVE, ADAPTIVE, UNIFIED
}
