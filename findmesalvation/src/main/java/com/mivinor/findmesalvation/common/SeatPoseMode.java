/*
 * Enumerates the two seat poses: standing and sitting.
 */
package com.mivinor.findmesalvation.common;

public enum SeatPoseMode {STANDING, SITTING}
