/*
 * Arbitrates which named source holds a time-limited control lease for each entity and channel.
 * claim renews the holder's own lease, lets a strictly higher priority displace a different
 * holder, and rejects equal or lower priorities. Lookups go through active, which drops a lapsed
 * lease when it is read, while expire sweeps all lapsed leases at once. Sources are trimmed and
 * lower-cased, so "Owner" and " owner " are the same holder. Times are ticks the caller supplies,
 * and the table is a plain HashMap with no locking.
 */
package com.mivinor.findmesalvation.domain.companion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class CompanionControlLeaseTable {

    /**
     * With a single channel, each entity holds at most one lease.
     */
    public enum Channel { MOVEMENT }

    public enum ClaimResult { ACQUIRED, RENEWED, PREEMPTED, REJECTED }

    public record LeaseView(String source, int priority, long expiresAt) {
    }

    private final Map<Key, Lease> leases = new HashMap<>();

    public ClaimResult claim(
            UUID entityUuid,
            Channel channel,
            String source,
            int priority,
            long now,
            long ttlTicks
    ) {
        Key key = new Key(entityUuid, channel);
        String normalizedSource = normalizeSource(source);
        // Priority is clamped to [-10000, 10000]; e.g. 50000 is stored as 10000.
        int normalizedPriority = Math.max(-10_000, Math.min(10_000, priority));
        // A TTL below 1 becomes 1; e.g. now=100 with ttl=0 gives expiresAt 101.
        long expiresAt = now + Math.max(1L, ttlTicks);
        Lease current = active(key, now);
        // The same source always renews, even at a lower priority, and its priority and expiry are
        // both replaced.
        if (current != null && current.source.equals(normalizedSource)) {
            leases.put(key, new Lease(normalizedSource, normalizedPriority, expiresAt));
            return ClaimResult.RENEWED;
        }
        // Ties go to the incumbent, so a different source needs a strictly higher priority: 800
        // cannot displace 800, but 820 can.
        if (current != null && (current.priority > normalizedPriority || current.priority == normalizedPriority)) {
            return ClaimResult.REJECTED;
        }
        leases.put(key, new Lease(normalizedSource, normalizedPriority, expiresAt));
        return current == null ? ClaimResult.ACQUIRED : ClaimResult.PREEMPTED;
    }

    public boolean heldBy(UUID entityUuid, Channel channel, String source, long now) {
        Lease lease = active(new Key(entityUuid, channel), now);
        return lease != null && lease.source.equals(normalizeSource(source));
    }

    public Optional<LeaseView> winner(UUID entityUuid, Channel channel, long now) {
        Lease lease = active(new Key(entityUuid, channel), now);
        return lease == null
                ? Optional.empty()
                : Optional.of(new LeaseView(lease.source, lease.priority, lease.expiresAt));
    }

    /**
     * The map is read directly without the expiry check, so a lapsed lease of the same source is
     * also removed; another source's lease is left in place.
     */
    public void release(UUID entityUuid, Channel channel, String source) {
        Key key = new Key(entityUuid, channel);
        Lease lease = leases.get(key);
        if (lease != null && lease.source.equals(normalizeSource(source))) {
            leases.remove(key);
        }
    }

    /**
     * Removes this source's leases on every channel of the entity.
     */
    public void releaseSource(UUID entityUuid, String source) {
        String normalized = normalizeSource(source);
        leases.entrySet().removeIf(entry -> entry.getKey().entityUuid.equals(entityUuid)
                && entry.getValue().source.equals(normalized));
    }

    public void releaseEntity(UUID entityUuid) {
        // A null UUID is ignored here, while the methods that build a Key throw
        // NullPointerException for it.
        if (entityUuid == null) {
            return;
        }
        leases.keySet().removeIf(key -> key.entityUuid.equals(entityUuid));
    }

    public void expire(long now) {
        // Only expiresAt < now is removed, so a lease ending exactly at now stays live, matching
        // active.
        leases.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
    }

    public void clear() {
        leases.clear();
    }

    /**
     * Lazy expiry: a lapsed lease is deleted on lookup, and callers see an empty slot.
     */
    private Lease active(Key key, long now) {
        Lease lease = leases.get(key);
        if (lease != null && lease.expiresAt < now) {
            leases.remove(key);
            return null;
        }
        return lease;
    }

    private static String normalizeSource(String source) {
        // A null or blank source throws IllegalArgumentException, so every public method that
        // takes a source rejects it.
        String value = Objects.requireNonNullElse(source, "").trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("source must not be blank");
        }
        return value;
    }

    private record Key(UUID entityUuid, Channel channel) {
        private Key {
            Objects.requireNonNull(entityUuid, "entityUuid");
            Objects.requireNonNull(channel, "channel");
        }
    }

    private record Lease(String source, int priority, long expiresAt) {
    }
}
