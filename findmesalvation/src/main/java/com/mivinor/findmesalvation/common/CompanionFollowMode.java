/*
 * Three follow modes: toggled() cycles FOLLOW, ROAM, STAY and back to FOLLOW, and each of the
 * other two predicates holds for exactly one mode.
 */
package com.mivinor.findmesalvation.common;

public enum CompanionFollowMode {
    FOLLOW,
    ROAM,
    STAY;

    public CompanionFollowMode toggled() {
        return switch (this) {
            case FOLLOW -> ROAM;
            case ROAM -> STAY;
            case STAY -> FOLLOW;
        };
    }

    public boolean anchorsAroundCurrentPosition() {
        return this == ROAM;
    }

    public boolean usesOrderedSit() {
        return this == STAY;
    }
}
