/*
 * Keeps one target intent per companion UUID: the claiming source, its clamped priority, an expiry
 * tick and an optional target. A source first claims the slot, and while it holds it, it may bind
 * or clear a target. authorizes checks a proposed target against the live intent, whichever source
 * holds it. Lapsed intents are dropped lazily through active or in bulk by expire. Removing an
 * entity clears its own intent and every intent aimed at it.
 */
package com.mivinor.findmesalvation.domain.companion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Server-side target negotiation for companion combat.
 *
 * <p>This table answers which source currently has authority to configure a target for a companion or to clear
 * it. A higher priority may claim ownership, but only the owning source may bind a concrete target UUID.</p>
 */
public final class CompanionTargetIntentTable {
    public enum ClaimResult { ACQUIRED, RENEWED, PREEMPTED, REJECTED }
    public record IntentView(Optional<UUID> targetUuid, String source, int priority, long expiresAt) {
        public IntentView {
            // A null Optional becomes empty, so callers can use targetUuid without a null check.
            targetUuid = targetUuid == null ? Optional.empty() : targetUuid;
        }
    }

    private record TargetIntent(UUID targetUuid, String source, int priority, long expiresAt) {}

    private final Map<UUID, TargetIntent> intents = new HashMap<>();

    public ClaimResult claim(
            UUID companionUuid,
            UUID targetUuid,
            String source,
            int priority,
            long now,
            long ttlTicks) {
        Objects.requireNonNull(companionUuid, "companionUuid");
        String normalizedSource = normalizeSource(source);
        int normalizedPriority = Math.max(-10_000, Math.min(10_000, priority));
        long expiresAt = now + Math.max(1L, ttlTicks);
        TargetIntent current = active(companionUuid, now);
        if (current != null && current.source.equals(normalizedSource)) {
            // A renewal with a null target keeps the previous target, so extending the expiry does
            // not drop the binding; clearTarget is the way to unset it.
            UUID renewedTarget = targetUuid == null ? current.targetUuid : targetUuid;
            intents.put(companionUuid, new TargetIntent(renewedTarget, normalizedSource, normalizedPriority, expiresAt));
            return ClaimResult.RENEWED;
        }
        // Equal priority loses to the incumbent; e.g. with 700 held, another source claiming 700
        // is REJECTED, while 780 gets PREEMPTED.
        if (current != null && current.priority >= normalizedPriority) {
            return ClaimResult.REJECTED;
        }
        // A preempting claim replaces the whole intent, so passing a null target drops the
        // previous holder's binding.
        intents.put(companionUuid, new TargetIntent(targetUuid, normalizedSource, normalizedPriority, expiresAt));
        return current == null ? ClaimResult.ACQUIRED : ClaimResult.PREEMPTED;
    }

    public boolean bindTarget(UUID companionUuid, String source, UUID targetUuid, long now) {
        // A null target throws before the holder check. Binding keeps the original priority and
        // expiry, so it does not extend the claim.
        Objects.requireNonNull(targetUuid, "targetUuid");
        TargetIntent current = active(companionUuid, now);
        if (current != null && current.source.equals(normalizeSource(source))) {
            intents.put(companionUuid, new TargetIntent(targetUuid, current.source, current.priority, current.expiresAt));
            return true;
        }
        return false;
    }

    /**
     * The intent and its authority stay, but the target is unset, so authorizes returns false
     * until a new bind.
     */
    public boolean clearTarget(UUID companionUuid, String source, long now) {
        TargetIntent current = active(companionUuid, now);
        if (current != null && current.source.equals(normalizeSource(source))) {
            intents.put(companionUuid, new TargetIntent(null, current.source, current.priority, current.expiresAt));
            return true;
        }
        return false;
    }

    public boolean heldBy(UUID companionUuid, String source, long now) {
        TargetIntent intent = active(companionUuid, now);
        return intent != null && intent.source.equals(normalizeSource(source));
    }

    public boolean authorizes(UUID companionUuid, UUID targetUuid, long now) {
        TargetIntent intent = active(companionUuid, now);
        // Any live intent counts, whatever its source; a null target or an intent with no bound
        // target gives false.
        return intent != null && targetUuid != null && targetUuid.equals(intent.targetUuid);
    }

    public Optional<IntentView> winner(UUID companionUuid, long now) {
        TargetIntent intent = active(companionUuid, now);
        return intent == null ? Optional.empty()
                : Optional.of(new IntentView(
                        Optional.ofNullable(intent.targetUuid),
                        intent.source,
                        intent.priority,
                        intent.expiresAt));
    }

    public void release(UUID companionUuid, String source) {
        // The map is read without the expiry check, so a lapsed intent of the same source is
        // removed as well.
        TargetIntent intent = intents.get(companionUuid);
        if (intent != null && intent.source.equals(normalizeSource(source))) {
            intents.remove(companionUuid);
        }
    }

    /** Removes authority attached to a specific companion, regardless of which source held it. */
    public void releaseCompanion(UUID companionUuid) {
        if (companionUuid != null) {
            intents.remove(companionUuid);
        }
    }

    public void releaseEntity(UUID entityUuid) {
        if (entityUuid == null) {
            return;
        }
        // The entity loses its own intent, and every intent targeting it is removed entirely, not
        // just unbound; e.g. when T goes away, companions A and B aimed at T lose their claims.
        intents.remove(entityUuid);
        intents.entrySet().removeIf(entry -> entityUuid.equals(entry.getValue().targetUuid));
    }

    public void expire(long now) {
        intents.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
    }

    public void clear() { intents.clear(); }

    private TargetIntent active(UUID companionUuid, long now) {
        // A null UUID throws here, so every lookup method rejects a null companion.
        Objects.requireNonNull(companionUuid, "companionUuid");
        TargetIntent intent = intents.get(companionUuid);
        if (intent != null && intent.expiresAt < now) {
            intents.remove(companionUuid);
            return null;
        }
        return intent;
    }

    private static String normalizeSource(String source) {
        String value = Objects.requireNonNullElse(source, "").trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) throw new IllegalArgumentException("source must not be blank");
        return value;
    }
}
