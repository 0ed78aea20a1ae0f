/*
 * Lists player locomotion states, each tied to a movement type; transitional states share the type
 * of their medium, and surface counts as walking.
 */
package com.mivinor.findmesalvation.common;

/**
 * Player-facing locomotion state. It also describes transitions from one medium to another.
 */
public enum RideLocomotionState {
    GROUND(CompanionMoveType.WALK),
    TAKEOFF(CompanionMoveType.FLY),
    FLIGHT(CompanionMoveType.FLY),
    LANDING(CompanionMoveType.FLY),
    SWIMMING(CompanionMoveType.SWIM),
    BREACH(CompanionMoveType.SWIM),
    SURFACE(CompanionMoveType.WALK);

    private final CompanionMoveType movement;

    RideLocomotionState(CompanionMoveType movement) {
        this.movement = movement;
    }

    public CompanionMoveType movement() {
        return movement;
    }

    /**
     * True for exactly the three states that map to FLY.
     */
    public boolean airborne() {
        return this == TAKEOFF || this == FLIGHT || this == LANDING;
    }
}
