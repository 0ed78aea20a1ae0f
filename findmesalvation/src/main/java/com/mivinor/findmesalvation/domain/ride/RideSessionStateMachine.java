/*
 * Tracks one ride session through REQUESTED, ACTIVE, STOPPING and ENDED. Each transition returns
 * false rather than throwing when the current state forbids it. Inputs count only while ACTIVE and
 * must carry strictly rising sequence numbers. The first stop reason recorded, by beginStop or
 * end, is the one kept.
 */
package com.mivinor.findmesalvation.domain.ride;

import com.mivinor.findmesalvation.api.ride.RideStopReason;

import java.util.Objects;
import java.util.UUID;

/** Pure ride session state; rejects stale input sequences and repeated stops. */
public final class RideSessionStateMachine {
    public enum State { REQUESTED, ACTIVE, STOPPING, ENDED }

    private final UUID sessionId;
    private final long policyRevision;
    private State state = State.REQUESTED;
    /**
     * Starting at -1 lets sequence 0 be the first accepted input, and it makes every negative
     * sequence fail.
     */
    private long lastInputSequence = -1L;
    private RideStopReason stopReason;

    public RideSessionStateMachine(UUID sessionId, long policyRevision) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        // A negative revision is stored as 0.
        this.policyRevision = Math.max(0L, policyRevision);
    }

    public boolean activate() {
        if (state != State.REQUESTED) return false;
        state = State.ACTIVE;
        return true;
    }

    public boolean acceptInput(long sequence) {
        // For example, after 5 is accepted, a repeated 5 or a late 4 returns false and leaves 5
        // stored. Input before activate or after a stop is also refused.
        if (state != State.ACTIVE || sequence <= lastInputSequence) return false;
        lastInputSequence = sequence;
        return true;
    }

    /** Idempotent stop: returns false when already stopping or ended. */
    public boolean beginStop(RideStopReason reason) {
        if (state == State.ENDED || state == State.STOPPING) return false;
        state = State.STOPPING;
        stopReason = reason == null ? RideStopReason.UNKNOWN : reason;
        return true;
    }

    public boolean end(RideStopReason reason) {
        if (state == State.ENDED) return false;
        state = State.ENDED;
        // A reason already set by beginStop is kept, so end only fills one in when the session
        // skipped STOPPING.
        if (stopReason == null) stopReason = reason == null ? RideStopReason.UNKNOWN : reason;
        return true;
    }

    public UUID sessionId() { return sessionId; }
    public long policyRevision() { return policyRevision; }
    public State state() { return state; }
    public long lastInputSequence() { return lastInputSequence; }
    public RideStopReason stopReason() { return stopReason; }
}
