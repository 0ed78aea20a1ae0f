/*
 * Decides whether two entities are allies from their UUIDs, their owner UUIDs and whether each
 * side is managed.
 */
package com.mivinor.findmesalvation.domain.companion;

import java.util.UUID;

public final class CompanionAlliancePolicy {
    private CompanionAlliancePolicy() {
    }

    public static boolean areAllies(
            UUID firstEntity,
            UUID firstOwner,
            boolean firstManaged,
            UUID secondEntity,
            UUID secondOwner,
            boolean secondManaged
    ) {
        // At least one side must be managed; two unmanaged entities are never allies, whatever
        // their owners.
        if (!firstManaged && !secondManaged) {
            return false;
        }
        // Allies when either owner is the other entity or both share an owner; e.g. a companion
        // owned by player P matches P through firstOwner.equals(secondEntity). A null owner never
        // matches.
        return firstOwner != null && (firstOwner.equals(secondEntity) || firstOwner.equals(secondOwner))
                || secondOwner != null && (secondOwner.equals(firstEntity) || secondOwner.equals(firstOwner));
    }
}
