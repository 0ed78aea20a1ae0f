/*
 * Three movement kinds, which ProfileMovement maps to mask bits 1, 2 and 4.
 */
package com.mivinor.findmesalvation.common;

public enum CompanionMoveType {
    WALK,
    FLY,
    SWIM
}
