/*
 * Tests whether a boss bar UUID is among a reported collection.
 */
package com.mivinor.findmesalvation.client;

import java.util.Collection;
import java.util.UUID;

public final class BossSuppressionPolicy {
    private BossSuppressionPolicy() {
    }

    public static boolean matches(UUID bossBarUuid, Collection<UUID> reportedBossBars) {
        // Returns false without checking when either argument is null.
        return bossBarUuid != null && reportedBossBars != null && reportedBossBars.contains(bossBarUuid);
    }
}
