/*
 * Keeps one observation per companion UUID, tied to a path fingerprint and an expiry tick.
 * recordOwned marks a path as owned. observe is then called with the current navigation state: it
 * refreshes the expiry while the fingerprint matches and otherwise records the path as external.
 * An owned path must therefore be recorded before it is observed, or it reads as external. When
 * navigation stops, the entry is cleared.
 */
package com.mivinor.findmesalvation.domain.companion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Tracks, per companion, whether the current navigation path (identified by its fingerprint) was recorded as
 * Salvation-owned or was observed as coming from elsewhere.
 */
public final class CompanionMovementObservationTable {
    public enum Result { IDLE, SALVATION_OWNED, EXTERNAL }

    /**
     * Kind mirrors Result without IDLE, because an idle state is never stored.
     */
    private enum Kind { SALVATION_OWNED, EXTERNAL }
    private record Observation(Kind kind, String source, long pathFingerprint, long expiresAt) {}

    private final Map<UUID, Observation> observations = new HashMap<>();

    public void recordOwned(UUID companionUuid, String source, long pathFingerprint, long now, long ttlTicks) {
        observations.put(
                Objects.requireNonNull(companionUuid, "companionUuid"),
                new Observation(
                        Kind.SALVATION_OWNED,
                        normalizeSource(source),
                        pathFingerprint,
                        now + Math.max(1L, ttlTicks)));
    }

    public Result observe(UUID companionUuid, boolean navigationInProgress, long pathFingerprint, long now, long ttlTicks) {
        Objects.requireNonNull(companionUuid, "companionUuid");
        // With no navigation there is no path to attribute, so the entry is dropped.
        if (!navigationInProgress) {
            observations.remove(companionUuid);
            return Result.IDLE;
        }
        Observation current = active(companionUuid, now);
        // A match keeps the stored kind and source and only extends the expiry; e.g. owned with
        // fingerprint 42, observing 42 gives SALVATION_OWNED, while observing 43 gives EXTERNAL.
        if (current != null && current.pathFingerprint == pathFingerprint) {
            observations.put(companionUuid, new Observation(
                    current.kind,
                    current.source,
                    pathFingerprint,
                    now + Math.max(1L, ttlTicks)));
            return current.kind == Kind.SALVATION_OWNED ? Result.SALVATION_OWNED : Result.EXTERNAL;
        }
        // An unknown, lapsed or changed path is recorded as external, overwriting any earlier
        // owned record.
        observations.put(companionUuid, new Observation(
                Kind.EXTERNAL,
                "external:observed",
                pathFingerprint,
                now + Math.max(1L, ttlTicks)));
        return Result.EXTERNAL;
    }

    public void clear(UUID companionUuid) {
        if (companionUuid != null) {
            observations.remove(companionUuid);
        }
    }

    public void expire(long now) {
        // An entry expiring exactly at now survives, as in active.
        observations.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
    }

    public void clear() { observations.clear(); }

    /**
     * A lapsed owned record is treated as absent, so the next observe records that path as
     * external.
     */
    private Observation active(UUID companionUuid, long now) {
        Observation observation = observations.get(companionUuid);
        if (observation != null && observation.expiresAt < now) {
            observations.remove(companionUuid);
            return null;
        }
        return observation;
    }

    private static String normalizeSource(String source) {
        String value = Objects.requireNonNullElse(source, "").trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) throw new IllegalArgumentException("source must not be blank");
        return value;
    }
}
