/*
 * Events bracketing the start of a ride session. Pre is cancelable and Post is not. Both carry the
 * session UUID, the riding player, the mount and the mount's resolved policy, all checked non-null
 * in the shared constructor. RideStopEvent also carries a session UUID.
 */
package com.mivinor.findmesalvation.api.event;

import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Common base for ride start events. {@link Pre} is cancelable.
 */
public abstract class RideStartEvent extends Event {
    /**
     * Identifies one ride session and is required non-null.
     */
    private final UUID sessionId;
    private final ServerPlayer player;
    private final LivingEntity mount;
    private final ResolvedCreaturePolicy policy;

    protected RideStartEvent(
            final UUID sessionId,
            final ServerPlayer player,
            final LivingEntity mount,
            final ResolvedCreaturePolicy policy
    ) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.player = Objects.requireNonNull(player, "player");
        this.mount = Objects.requireNonNull(mount, "mount");
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    public UUID sessionId() {
        return sessionId;
    }

    public ServerPlayer player() {
        return player;
    }

    public LivingEntity mount() {
        return mount;
    }

    public ResolvedCreaturePolicy policy() {
        return policy;
    }

    @Cancelable
    public static final class Pre extends RideStartEvent {
        public Pre(
                final UUID sessionId,
                final ServerPlayer player,
                final LivingEntity mount,
                final ResolvedCreaturePolicy policy
        ) {
            super(sessionId, player, mount, policy);
        }
    }

    public static final class Post extends RideStartEvent {
        public Post(
                final UUID sessionId,
                final ServerPlayer player,
                final LivingEntity mount,
                final ResolvedCreaturePolicy policy
        ) {
            super(sessionId, player, mount, policy);
        }
    }
}
