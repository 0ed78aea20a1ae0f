/*
 * Events posted around a player's attempt to tame a creature with an offered item. The base class
 * holds the player, the target, the feed tier, the m_41777_ result of the offered stack and the
 * resolved policy, all required non-null. Pre is cancelable and lets listeners tune the success
 * chance, whether a failed attempt still consumes the feed, and a cooldown in ticks, each clamped
 * on write. Post reports the chance used and the Result.
 */
package com.mivinor.findmesalvation.api.event;

import com.mivinor.findmesalvation.api.policy.FeedTier;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Common base for tame attempt events.
 */
public abstract class TameAttemptEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity target;
    private final FeedTier feedTier;
    private final ItemStack feed;
    private final ResolvedCreaturePolicy policy;

    protected TameAttemptEvent(
            final ServerPlayer player,
            final LivingEntity target,
            final FeedTier feedTier,
            final ItemStack feed,
            final ResolvedCreaturePolicy policy) {
        this.player = Objects.requireNonNull(player, "player");
        this.target = Objects.requireNonNull(target, "target");
        this.feedTier = Objects.requireNonNull(feedTier, "feedTier");
        // Like BreedAttemptEvent, stores the m_41777_ result of the offered stack, and feed()
        // applies m_41777_ again on each read.
        this.feed = Objects.requireNonNull(feed, "feed").m_41777_();
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    public ServerPlayer player() { return player; }
    public LivingEntity target() { return target; }
    public FeedTier feedTier() { return feedTier; }
    /** @return defensive copy of the offered item */
    public ItemStack feed() { return feed.m_41777_(); }
    public ResolvedCreaturePolicy policy() { return policy; }

    @Cancelable
    public static final class Pre extends TameAttemptEvent {
        /**
         * Always within [0,1], because both the constructor and setChance clamp it and NaN or
         * infinities become 0. For example, 1.5 becomes 1.0, -0.2 becomes 0.0 and NaN becomes 0.0.
         */
        private double chance;
        private boolean consumeOnFailure;
        /**
         * Clamped to [0, 1200] on construction and in the setter. For example, -5 becomes 0 and
         * 5000 becomes 1200.
         */
        private int cooldownTicks;

        public Pre(
                final ServerPlayer player,
                final LivingEntity target,
                final FeedTier feedTier,
                final ItemStack feed,
                final ResolvedCreaturePolicy policy,
                final double chance,
                final boolean consumeOnFailure,
                final int cooldownTicks) {
            super(player, target, feedTier, feed, policy);
            // The isFinite check must come first because Math.max and Math.min return NaN when
            // given NaN, which would slip past the clamp.
            this.chance = Double.isFinite(chance) ? Math.max(0.0D, Math.min(1.0D, chance)) : 0.0D;
            this.consumeOnFailure = consumeOnFailure;
            this.cooldownTicks = Math.max(0, Math.min(1200, cooldownTicks));
        }

        /** @return clamped finite probability in [0,1] */
        public double chance() { return chance; }
        /** Non-finite values become 0. */
        public void setChance(final double value) {
            this.chance = Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
        }
        public boolean consumeOnFailure() { return consumeOnFailure; }
        /**
         * Carries no constraint, and listeners may set it either way.
         */
        public void setConsumeOnFailure(final boolean consumeOnFailure) { this.consumeOnFailure = consumeOnFailure; }
        /** Clamped to [0, 1200] ticks. */
        public int cooldownTicks() { return cooldownTicks; }
        /**
         * Applies the same clamp as the constructor, so a listener cannot push the cooldown
         * outside [0, 1200].
         */
        public void setCooldownTicks(final int cooldownTicks) { this.cooldownTicks = Math.max(0, Math.min(1200, cooldownTicks)); }
    }

    public static final class Post extends TameAttemptEvent {
        /**
         * Unlike Pre, this chance is stored unclamped, exactly as the poster passed it.
         */
        private final double chance;
        private final Result result;

        public Post(
                final ServerPlayer player,
                final LivingEntity target,
                final FeedTier feedTier,
                final ItemStack feed,
                final ResolvedCreaturePolicy policy,
                final double chance,
                final Result result) {
            super(player, target, feedTier, feed, policy);
            this.chance = chance;
            this.result = Objects.requireNonNull(result, "result");
        }

        public double chance() { return chance; }
        public Result result() { return result; }
    }

    /**
     * Outcomes reported by Post, whose constructor requires a non-null result.
     */
    public enum Result {
        TAMED,
        FAILED_ROLL,
        OWNERSHIP_REJECTED
    }
}
