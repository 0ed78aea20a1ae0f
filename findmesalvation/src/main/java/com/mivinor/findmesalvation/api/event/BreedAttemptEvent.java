/*
 * Events posted around a player's attempt to breed an ageable mob by feeding it. Pre is cancelable
 * and lets listeners decide whether the feed is consumed. Post reports which Result the attempt
 * reached, together with a child that may be null. Both share the player, parent, offered item and
 * resolved policy held by the base class, whose constructor rejects a null for any of them.
 */
package com.mivinor.findmesalvation.api.event;

import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Common base for breeding attempt events.
 */
public abstract class BreedAttemptEvent extends Event {
    private final ServerPlayer player;
    private final AgeableMob parent;
    private final ItemStack feed;
    private final ResolvedCreaturePolicy policy;

    protected BreedAttemptEvent(
            final ServerPlayer player,
            final AgeableMob parent,
            final ItemStack feed,
            final ResolvedCreaturePolicy policy) {
        this.player = Objects.requireNonNull(player, "player");
        this.parent = Objects.requireNonNull(parent, "parent");
        // Stores the m_41777_ result of the offered stack instead of the caller's reference.
        // feed() applies m_41777_ again on every read, so listeners are handed a fresh value each
        // time.
        this.feed = Objects.requireNonNull(feed, "feed").m_41777_();
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    /** @return acting player; never null */
    public ServerPlayer player() { return player; }

    /** @return parent considered for feeding; never null */
    public AgeableMob parent() { return parent; }

    /** @return defensive copy of the offered item */
    public ItemStack feed() { return feed.m_41777_(); }

    /** @return policy for the selected parent */
    public ResolvedCreaturePolicy policy() { return policy; }

    @Cancelable
    public static final class Pre extends BreedAttemptEvent {
        /**
         * Starts true, so the feed is consumed unless a listener calls setConsumeFeed(false).
         * Because this is a plain field, the last listener to set it wins.
         */
        private boolean consumeFeed = true;

        public Pre(
                final ServerPlayer player,
                final AgeableMob parent,
                final ItemStack feed,
                final ResolvedCreaturePolicy policy) {
            super(player, parent, feed, policy);
        }

        /** Whether the feed is consumed; defaults to true. */
        public boolean consumeFeed() { return consumeFeed; }
        /** @param value true consumes the feed */
        public void setConsumeFeed(final boolean value) { this.consumeFeed = value; }
    }

    public static final class Post extends BreedAttemptEvent {
        private final Result result;
        private final AgeableMob child;

        public Post(
                final ServerPlayer player,
                final AgeableMob parent,
                final ItemStack feed,
                final ResolvedCreaturePolicy policy,
                final Result result,
                final AgeableMob child) {
            super(player, parent, feed, policy);
            this.result = Objects.requireNonNull(result, "result");
            // The child is the only field not null-checked, and it may be null.
            this.child = child;
        }

        public Result result() { return result; }
        /** @return created child; may be null */
        public AgeableMob child() { return child; }
    }

    /**
     * Outcomes reported through Post.result(), which the Post constructor requires to be non-null.
     */
    public enum Result {
        NATIVE_BREEDING_STARTED,
        WAITING_FOR_MATE,
        OFFSPRING_CREATED,
        OFFSPRING_CREATION_FAILED
    }
}
