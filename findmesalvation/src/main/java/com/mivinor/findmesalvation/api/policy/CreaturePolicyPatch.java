/*
 * Describes a partial override of a resolved creature policy. Each section, and each field within
 * a section, is either null, meaning keep the base value, or a value that replaces it. apply walks
 * the eight sections and lets each nested patch overlay its matching ResolvedCreaturePolicy
 * record. It then builds a new resolved policy whose constructors clamp and default the merged
 * values. A patch holds no link to any base, so one patch can be applied to many policies.
 */
package com.mivinor.findmesalvation.api.policy;

import com.mivinor.findmesalvation.common.RitualTriggerPolicy;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public record CreaturePolicyPatch(
        TamingPatch taming,
        BreedingPatch breeding,
        RitualPatch ritual,
        ResolvedCreaturePolicy.Ownership ownership,
        RidingPatch riding,
        CompanionPatch companion,
        BossPatch boss,
        PresentationPatch presentation
) {
    /**
     * With every section null, apply returns the base sections unchanged, and only the entity type
     * and revision come from the arguments.
     */
    public static CreaturePolicyPatch empty() {
        return new CreaturePolicyPatch(null, null, null, null, null, null, null, null);
    }

    /**
     * A null base starts from the defaults for the given type. The entity type and revision passed
     * in always replace those of the base, so a caller reapplying a patch must pass the identity
     * it wants kept. Ownership is a plain enum with no nested patch, so a non-null value replaces
     * the base outright.
     */
    public ResolvedCreaturePolicy apply(ResolvedCreaturePolicy base, String entityType, long revision) {
        ResolvedCreaturePolicy source = base == null ? ResolvedCreaturePolicy.defaults(entityType, revision) : base;
        return new ResolvedCreaturePolicy(
                entityType,
                revision,
                taming == null ? source.taming() : taming.apply(source.taming()),
                breeding == null ? source.breeding() : breeding.apply(source.breeding()),
                ritual == null ? source.ritual() : ritual.apply(source.ritual()),
                ownership == null ? source.ownership() : ownership,
                riding == null ? source.riding() : riding.apply(source.riding()),
                companion == null ? source.companion() : companion.apply(source.companion()),
                boss == null ? source.boss() : boss.apply(source.boss()),
                presentation == null ? source.presentation() : presentation.apply(source.presentation())
        );
    }

    public record TamingPatch(
            Boolean enabled,
            Boolean boss,
            Double healthCurve,
            Map<FeedTier, FeedChancePatch> feedChances
    ) {
        /**
         * Map.copyOf makes the map immutable and throws on null keys or values, so the patch
         * cannot be changed through the caller's map after it is built.
         */
        public TamingPatch {
            feedChances = feedChances == null ? null : Map.copyOf(feedChances);
        }

        ResolvedCreaturePolicy.Taming apply(ResolvedCreaturePolicy.Taming base) {
            // An EnumMap seeded with every base tier, so tiers the patch leaves out keep their
            // base chances.
            EnumMap<FeedTier, ResolvedCreaturePolicy.FeedChance> merged = new EnumMap<>(FeedTier.class);
            merged.putAll(base.feedChances());
            if (feedChances != null) {
                feedChances.forEach((tier, patch) -> {
                    if (tier != null && patch != null) {
                        // The base Taming constructor fills all three tiers, so merged.get(tier)
                        // supplies the fallback fields. For example, a BASIC patch of (0.6, null,
                        // null, null) over the default (0.5, 0.25, 20, true) yields (0.6, 0.25,
                        // 20, true).
                        merged.put(tier, patch.apply(merged.get(tier)));
                    }
                });
            }
            // The Taming constructor then clamps healthCurve and copies the merged map into an
            // immutable one.
            return new ResolvedCreaturePolicy.Taming(
                    enabled == null ? base.enabled() : enabled,
                    boss == null ? base.boss() : boss,
                    healthCurve == null ? base.healthCurve() : healthCurve,
                    merged
            );
        }
    }

    public record FeedChancePatch(
            Double fullHealthChance,
            Double woundedBonus,
            Integer cooldownTicks,
            Boolean consumeOnFailure
    ) {
        /**
         * Out-of-range values pass through here and are clamped by the FeedChance constructor, so
         * a fullHealthChance of 1.5 ends up as 1.0 and a cooldown of 5000 as 1200.
         */
        ResolvedCreaturePolicy.FeedChance apply(ResolvedCreaturePolicy.FeedChance base) {
            return new ResolvedCreaturePolicy.FeedChance(
                    fullHealthChance == null ? base.fullHealthChance() : fullHealthChance,
                    woundedBonus == null ? base.woundedBonus() : woundedBonus,
                    cooldownTicks == null ? base.cooldownTicks() : cooldownTicks,
                    consumeOnFailure == null ? base.consumeOnFailure() : consumeOnFailure
            );
        }
    }

    public record BreedingPatch(
            Boolean enabled,
            Set<String> items,
            Integer cooldownTicks,
            ResolvedCreaturePolicy.OffspringOwnership offspringOwnership
    ) {
        public BreedingPatch {
            items = items == null ? null : Set.copyOf(items);
        }

        ResolvedCreaturePolicy.Breeding apply(ResolvedCreaturePolicy.Breeding base) {
            // A non-null item set replaces the base set outright rather than adding to it, so an
            // empty set clears the base items.
            return new ResolvedCreaturePolicy.Breeding(
                    enabled == null ? base.enabled() : enabled,
                    items == null ? base.items() : items,
                    cooldownTicks == null ? base.cooldownTicks() : cooldownTicks,
                    offspringOwnership == null ? base.offspringOwnership() : offspringOwnership
            );
        }
    }

    public record RitualPatch(
            Boolean enabled,
            Double healthThreshold,
            Double range,
            Boolean sacrificeAllowed,
            RitualTriggerPolicy triggerPolicy
    ) {
        /**
         * Leaves the trigger policy null, so apply keeps the base trigger policy.
         */
        public RitualPatch(Boolean enabled, Double healthThreshold, Double range, Boolean sacrificeAllowed) {
            this(enabled, healthThreshold, range, sacrificeAllowed, null);
        }

        ResolvedCreaturePolicy.Ritual apply(ResolvedCreaturePolicy.Ritual base) {
            return new ResolvedCreaturePolicy.Ritual(
                    enabled == null ? base.enabled() : enabled,
                    healthThreshold == null ? base.healthThreshold() : healthThreshold,
                    range == null ? base.range() : range,
                    sacrificeAllowed == null ? base.sacrificeAllowed() : sacrificeAllowed,
                    triggerPolicy == null ? base.triggerPolicy() : triggerPolicy
            );
        }
    }

    public record RidingPatch(
            ResolvedCreaturePolicy.RideMode mode,
            ResolvedCreaturePolicy.PassengerSemantics passengerSemantics,
            Set<ResolvedCreaturePolicy.MovementCapability> movement,
            Boolean riderWaterBreathing
    ) {
        public RidingPatch {
            // Copied into an immutable set, as the other collection fields are.
            movement = movement == null ? null : Set.copyOf(movement);
        }

        ResolvedCreaturePolicy.Riding apply(ResolvedCreaturePolicy.Riding base) {
            // As with breeding items, a non-null movement set replaces the base set rather than
            // merging with it.
            return new ResolvedCreaturePolicy.Riding(
                    mode == null ? base.mode() : mode,
                    passengerSemantics == null ? base.passengerSemantics() : passengerSemantics,
                    movement == null ? base.movement() : movement,
                    riderWaterBreathing == null ? base.riderWaterBreathing() : riderWaterBreathing
            );
        }
    }

    public record CompanionPatch(
            Boolean originalAi,
            Boolean retaliateSelf,
            Boolean defendOwner,
            Boolean assistOwner,
            Boolean huntHostiles,
            Boolean teleportToOwner,
            Boolean nativeFollow
    ) {
        /**
         * Each flag is overlaid on its own, so a patch can turn one behaviour off while leaving
         * the rest as the base has them.
         */
        ResolvedCreaturePolicy.Companion apply(ResolvedCreaturePolicy.Companion base) {
            return new ResolvedCreaturePolicy.Companion(
                    originalAi == null ? base.originalAi() : originalAi,
                    retaliateSelf == null ? base.retaliateSelf() : retaliateSelf,
                    defendOwner == null ? base.defendOwner() : defendOwner,
                    assistOwner == null ? base.assistOwner() : assistOwner,
                    huntHostiles == null ? base.huntHostiles() : huntHostiles,
                    teleportToOwner == null ? base.teleportToOwner() : teleportToOwner,
                    nativeFollow == null ? base.nativeFollow() : nativeFollow
            );
        }
    }

    public record BossPatch(
            Boolean boss,
            Boolean suppressNativeBossBar,
            Boolean clearNativeThreat
    ) {
        ResolvedCreaturePolicy.Boss apply(ResolvedCreaturePolicy.Boss base) {
            return new ResolvedCreaturePolicy.Boss(
                    boss == null ? base.boss() : boss,
                    suppressNativeBossBar == null ? base.suppressNativeBossBar() : suppressNativeBossBar,
                    clearNativeThreat == null ? base.clearNativeThreat() : clearNativeThreat
            );
        }
    }

    public record PresentationPatch(
            Double ritualScale,
            String ridingVisualMode
    ) {
        ResolvedCreaturePolicy.Presentation apply(ResolvedCreaturePolicy.Presentation base) {
            // A blank ridingVisualMode is not null, so it overrides the base here. The
            // Presentation constructor then turns it into CONTRACT_SEAT instead of keeping the
            // base value.
            return new ResolvedCreaturePolicy.Presentation(
                    ritualScale == null ? base.ritualScale() : ritualScale,
                    ridingVisualMode == null ? base.ridingVisualMode() : ridingVisualMode
            );
        }
    }
}
