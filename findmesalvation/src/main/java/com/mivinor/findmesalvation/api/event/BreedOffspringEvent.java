/*
 * Immutable event describing a breeding that produced offspring. It holds both parent mobs, the
 * new ageable child, the resolved policy and an inherited owner UUID. Every value except the owner
 * is checked non-null at construction, and there is no @Cancelable annotation, so listeners can
 * only observe it.
 */
package com.mivinor.findmesalvation.api.event;

import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.Event;

/**
 * Carries the parents, child, policy and inherited owner of a breeding that produced offspring.
 * The inherited owner may be null.
 */
public final class BreedOffspringEvent extends Event {
    private final Mob parentA;
    private final Mob parentB;
    private final AgeableMob child;
    private final ResolvedCreaturePolicy policy;
    /**
     * The only unchecked field; null means no owner was passed for the child.
     */
    private final UUID inheritedOwner;

    public BreedOffspringEvent(
            final Mob parentA,
            final Mob parentB,
            final AgeableMob child,
            final ResolvedCreaturePolicy policy,
            final UUID inheritedOwner) {
        this.parentA = Objects.requireNonNull(parentA, "parentA");
        this.parentB = Objects.requireNonNull(parentB, "parentB");
        this.child = Objects.requireNonNull(child, "child");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.inheritedOwner = inheritedOwner;
    }

    public Mob parentA() { return parentA; }
    public Mob parentB() { return parentB; }
    public AgeableMob child() { return child; }
    public ResolvedCreaturePolicy policy() { return policy; }
    public UUID inheritedOwner() { return inheritedOwner; }
}
