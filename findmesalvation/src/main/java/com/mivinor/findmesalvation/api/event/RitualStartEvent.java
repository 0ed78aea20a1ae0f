/*
 * Cancelable event for a ritual starting on a target entity. It carries the target, the damage
 * source if any, the target's resolved policy and a projected health value. Only target and policy
 * are null-checked; a null damage source is stored as it is and surfaced as an empty Optional.
 */
package com.mivinor.findmesalvation.api.event;

import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Cancelable event fired when a ritual starts for a target. The damage source may be absent.
 */
@Cancelable
public final class RitualStartEvent extends Event {
    private final LivingEntity target;
    private final DamageSource damageSource;
    private final ResolvedCreaturePolicy policy;
    /**
     * Stored as passed, with no clamping or finiteness check.
     */
    private final float projectedHealth;

    public RitualStartEvent(
            final LivingEntity target,
            final DamageSource damageSource,
            final ResolvedCreaturePolicy policy,
            final float projectedHealth) {
        this.target = Objects.requireNonNull(target, "target");
        this.damageSource = damageSource;
        this.policy = Objects.requireNonNull(policy, "policy");
        this.projectedHealth = projectedHealth;
    }

    public LivingEntity target() { return target; }
    /**
     * Wraps the field on every call, so callers never receive null. A ritual started without a
     * damage source yields Optional.empty().
     */
    public Optional<DamageSource> damageSource() { return Optional.ofNullable(damageSource); }
    public ResolvedCreaturePolicy policy() { return policy; }
    public float projectedHealth() { return projectedHealth; }
}
