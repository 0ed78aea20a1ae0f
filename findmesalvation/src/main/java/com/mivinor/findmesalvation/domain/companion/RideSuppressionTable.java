/*
 * Stores one deadline tick per player-target pair. isSuppressed returns true through the deadline
 * and deletes the entry on the first later check. Removing a player or a target clears every pair
 * that involves it.
 */
package com.mivinor.findmesalvation.domain.companion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-rider, per-target suppression windows that lapse after a tick deadline. */
public final class RideSuppressionTable {
    private final Map<Key, Long> suppressedUntil = new HashMap<>();

    public void suppress(UUID playerUuid, UUID targetUuid, long now, long durationTicks) {
        // Null players or targets are ignored, so they are never suppressed.
        if (playerUuid == null || targetUuid == null) return;
        // A negative duration becomes 0; e.g. now=100 with duration 20 suppresses through tick 120
        // inclusive.
        suppressedUntil.put(new Key(playerUuid, targetUuid), now + Math.max(0L, durationTicks));
    }

    public boolean isSuppressed(UUID playerUuid, UUID targetUuid, long now) {
        Key key = new Key(playerUuid, targetUuid);
        Long until = suppressedUntil.get(key);
        if (until == null) return false;
        // The end is inclusive, so now == until still counts as suppressed; later ticks remove the
        // entry.
        if (now <= until) return true;
        suppressedUntil.remove(key);
        return false;
    }

    public void removePlayer(UUID playerUuid) {
        suppressedUntil.keySet().removeIf(key -> key.playerUuid.equals(playerUuid));
    }

    public void removeEntity(UUID targetUuid) {
        suppressedUntil.keySet().removeIf(key -> key.targetUuid.equals(targetUuid));
    }

    public void clear() { suppressedUntil.clear(); }

    private record Key(UUID playerUuid, UUID targetUuid) {}
}
