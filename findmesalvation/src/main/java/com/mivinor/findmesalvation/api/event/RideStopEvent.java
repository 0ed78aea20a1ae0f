/*
 * Immutable event for the end of a ride session. It holds the session id, the player and mount
 * UUIDs, the mount's resolved policy and the stop reason, every one required non-null. Holding
 * UUIDs instead of entity references means it can be built without live player or mount objects.
 */
package com.mivinor.findmesalvation.api.event;

import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.ride.RideStopReason;

import java.util.Objects;
import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * Fired when a ride session stops. Player and mount are identified by UUID only.
 */
public final class RideStopEvent extends Event {
    private final UUID sessionId;
    private final UUID playerUuid;
    private final UUID mountUuid;
    private final ResolvedCreaturePolicy policy;
    /**
     * Why the session ended, as a RideStopReason value that is never null.
     */
    private final RideStopReason reason;

    public RideStopEvent(
            final UUID sessionId,
            final UUID playerUuid,
            final UUID mountUuid,
            final ResolvedCreaturePolicy policy,
            final RideStopReason reason
    ) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
        this.mountUuid = Objects.requireNonNull(mountUuid, "mountUuid");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public UUID sessionId() {
        return sessionId;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    public UUID mountUuid() {
        return mountUuid;
    }

    public ResolvedCreaturePolicy policy() {
        return policy;
    }

    public RideStopReason reason() {
        return reason;
    }
}
