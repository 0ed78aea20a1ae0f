/*
 * Lists companion combat reasons, each with a namespaced source string and an integer priority,
 * from owner defense (820) down to hunting hostiles (500).
 */
package com.mivinor.findmesalvation.domain.companion;

public enum CompanionCombatIntent {
    /**
     * When used as claim priorities in the target or lease tables, a strictly higher value wins;
     * OWNER_DEFENSE (820) can displace OWNER_ASSIST (700), but not the reverse.
     */
    OWNER_DEFENSE("findme_salvation:owner_defense", 820),
    PACK_DEFENSE("findme_salvation:pack_defense", 800),
    SELF_RETALIATION("findme_salvation:self_retaliation", 780),
    OWNER_ASSIST("findme_salvation:owner_assist", 700),
    HUNT_HOSTILES("findme_salvation:hunt_hostiles", 500);

    private final String source;
    private final int priority;

    CompanionCombatIntent(String source, int priority) {
        this.source = source;
        this.priority = priority;
    }

    public String source() {
        return source;
    }

    public int priority() {
        return priority;
    }
}
