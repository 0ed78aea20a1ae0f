/*
 * Events around the resolution of a ritual, where a player's RitualChoice is applied to a target
 * creature. Pre is cancelable, so listeners may veto it, while Post reports which Result followed.
 * The base constructor requires player, target, choice and policy to be non-null, and Post
 * additionally requires its result.
 */
package com.mivinor.findmesalvation.api.event;

import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.common.RitualChoice;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Common base for ritual decisions and their outcomes.
 */
public abstract class RitualResolveEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity target;
    /**
     * The option the player picked for this ritual.
     */
    private final RitualChoice choice;
    private final ResolvedCreaturePolicy policy;

    protected RitualResolveEvent(
            final ServerPlayer player,
            final LivingEntity target,
            final RitualChoice choice,
            final ResolvedCreaturePolicy policy) {
        this.player = Objects.requireNonNull(player, "player");
        this.target = Objects.requireNonNull(target, "target");
        this.choice = Objects.requireNonNull(choice, "choice");
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    public ServerPlayer player() { return player; }
    public LivingEntity target() { return target; }
    public RitualChoice choice() { return choice; }
    public ResolvedCreaturePolicy policy() { return policy; }

    /**
     * Cancelable on the Forge bus, unlike Post, which shares the same fields plus a result.
     */
    @Cancelable
    public static final class Pre extends RitualResolveEvent {
        public Pre(
                final ServerPlayer player,
                final LivingEntity target,
                final RitualChoice choice,
                final ResolvedCreaturePolicy policy) {
            super(player, target, choice, policy);
        }
    }

    public static final class Post extends RitualResolveEvent {
        private final Result result;

        public Post(
                final ServerPlayer player,
                final LivingEntity target,
                final RitualChoice choice,
                final ResolvedCreaturePolicy policy,
                final Result result) {
            super(player, target, choice, policy);
            this.result = Objects.requireNonNull(result, "result");
        }

        public Result result() { return result; }
    }

    /**
     * Outcomes of a resolved ritual as reported by Post. OWNERSHIP_REJECTED here is a separate
     * constant from the one in TameAttemptEvent.Result.
     */
    public enum Result {
        SALVATION_APPLIED,
        SACRIFICE_APPLIED,
        OWNERSHIP_REJECTED
    }
}
