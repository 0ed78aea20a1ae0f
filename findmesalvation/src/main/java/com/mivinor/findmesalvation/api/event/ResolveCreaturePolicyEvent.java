package com.mivinor.findmesalvation.api.event;

import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Lets listeners adjust the resolved policy of an entity through {@link CreaturePolicyPatch}.
 */
public final class ResolveCreaturePolicyEvent extends Event {
    private final LivingEntity entity;
    /**
     * Not final, because apply replaces it; resolved() returns the latest value.
     */
    private ResolvedCreaturePolicy resolved;

    public ResolveCreaturePolicyEvent(
            final LivingEntity entity,
            final ResolvedCreaturePolicy resolved) {
        this.entity = Objects.requireNonNull(entity, "entity");
        this.resolved = Objects.requireNonNull(resolved, "resolved");
    }

    public LivingEntity entity() { return entity; }
    public ResolvedCreaturePolicy resolved() { return resolved; }

    /**
     * Applies the patch to the current policy and keeps the result; a null patch is ignored.
     */
    public void apply(final CreaturePolicyPatch patch) {
        if (patch != null) {
            // Patches stack: each apply starts from the previous result, reusing its entity type
            // and revision, so listener order decides the final policy.
            this.resolved = patch.apply(
                    resolved,
                    resolved.entityType(),
                    resolved.revision());
        }
    }
}
