/*
 * Turns a stored ritual profile and a bit mask of requested fields into a CreaturePolicyPatch,
 * which the policy runtime applies on top of datapack layers. The mask is first reduced to
 * per-section ownership flags. One sub-patch is built for each owned section and the others stay
 * null, and inside a sub-patch every value from a section that is not owned is also null. Feed
 * chances come from the profile's taming rules through legacyFeed, and compatibility values go
 * through ownership.
 */
package com.mivinor.findmesalvation.policy;

import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.FeedTier;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.TamingCompatibility;
import com.mivinor.findmesalvation.common.TamingRule;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Converts profiles and their field masks into policy patches. */
public final class LegacyProfilePolicyMapper {
    /**
     * Map.of has no defined iteration order, but the results go into an EnumMap, so the order in
     * which feeds are filled in does not matter.
     */
    private static final Map<FeedTier, String> LEGACY_FEEDS = Map.of(
            FeedTier.BASIC, "kubejs:common_feed",
            FeedTier.IMPROVED, "kubejs:quality_feed",
            FeedTier.ADVANCED, "kubejs:premium_feed");

    private LegacyProfilePolicyMapper() {
    }

    /** Maps every field of the profile. */
    public static CreaturePolicyPatch patch(RitualProfile profile) {
        return patch(profile, ProfileFieldPatch.ALL);
    }

    /**
     * Returns an empty patch for a null profile, and bits outside ProfileFieldPatch.ALL are
     * ignored, so a mask of 0 gives a patch whose every section is null.
     */
    public static CreaturePolicyPatch patch(RitualProfile profile, long requestedFields) {
        if (profile == null) {
            return CreaturePolicyPatch.empty();
        }
        // Each section is owned when either its shared bit or its own bit is requested.
        long fields = requestedFields & ProfileFieldPatch.ALL;
        // The low bits are shared: 0x1 owns both ritual core and trigger, 0x2 owns both taming
        // sections, and 0x80 owns both follow and combat. For example, a mask of just 0x800 owns
        // only the trigger.
        boolean ownsRitualCore = (fields & 0x401L) != 0L;
        boolean ownsRitualTrigger = (fields & 0x801L) != 0L;
        boolean ownsTamingCompatibility = (fields & 0x1002L) != 0L;
        boolean ownsTamingRules = (fields & 0x2002L) != 0L;
        boolean ownsFollow = (fields & 0x4080L) != 0L;
        boolean ownsCombat = (fields & 0x8080L) != 0L;
        EnumMap<FeedTier, CreaturePolicyPatch.FeedChancePatch> feeds = new EnumMap<>(FeedTier.class);
        // Only tiers whose item appears in some taming rule get an entry. If none match, the map
        // stays empty but is still passed on while taming rules are owned.
        if (ownsTamingRules) {
            LEGACY_FEEDS.forEach((tier, item) -> legacyFeed(profile.tamingRules(), item)
                    .ifPresent(value -> feeds.put(tier, value)));
        }
        // Collects capabilities in CompanionMoveType order, and move types other than WALK, FLY
        // and SWIM add nothing. An empty set later becomes null, so the riding patch leaves
        // movement unset.
        Set<ResolvedCreaturePolicy.MovementCapability> movement = new LinkedHashSet<>();
        for (CompanionMoveType type : CompanionMoveType.values()) {
            if (profile.movement().supports(type)) {
                switch (type) {
                    case WALK -> movement.add(ResolvedCreaturePolicy.MovementCapability.LAND);
                    case FLY -> movement.add(ResolvedCreaturePolicy.MovementCapability.AIR);
                    case SWIM -> movement.add(ResolvedCreaturePolicy.MovementCapability.LIQUID);
                    default -> {
                    }
                }
            }
        }
        ResolvedCreaturePolicy.RideMode rideMode = profile.genericControl()
                ? ResolvedCreaturePolicy.RideMode.GENERIC
                : ResolvedCreaturePolicy.RideMode.NATIVE;
        // The taming section appears when compatibility, rules or ritual core is owned, so a
        // core-only mask yields a taming patch whose fields are all null. The riding patch's last
        // field is TRUE only when SWIM support produced LIQUID.
        return new CreaturePolicyPatch(
                !ownsTamingCompatibility && !ownsTamingRules && !ownsRitualCore ? null
                        : new CreaturePolicyPatch.TamingPatch(
                                ownsTamingCompatibility ? profile.tamingCompatibility().allowsSalvation() : null, null, ownsTamingRules ? 1.25D : null, ownsTamingRules ? feeds : null),
                null,
                !ownsRitualCore && !ownsRitualTrigger ? null
                        : new CreaturePolicyPatch.RitualPatch(
                                ownsRitualCore ? profile.ritualEnabled() : null,
                                ownsRitualCore ? (double) profile.ritualHealthThreshold() : null,
                                ownsRitualCore ? (double) profile.ritualRange() : null,
                                ownsRitualCore ? profile.ritualEnabled() : null,
                                ownsRitualTrigger ? profile.ritualTriggerPolicy() : null),
                ownsTamingCompatibility ? ownership(profile.tamingCompatibility()) : null,
                (fields & ProfileFieldPatch.RIDING) != 0L
                        ? new CreaturePolicyPatch.RidingPatch(rideMode, null, movement.isEmpty() ? null : movement,
                        movement.contains(ResolvedCreaturePolicy.MovementCapability.LIQUID) ? Boolean.TRUE : null)
                        : null,
                !ownsFollow && !ownsCombat ? null : new CreaturePolicyPatch.CompanionPatch(
                        ownsCombat ? profile.combatPolicy().originalAi() : null, ownsCombat ? profile.combatPolicy().retaliateSelf() : null,
                        ownsCombat ? profile.combatPolicy().defendOwner() : null, ownsCombat ? profile.combatPolicy().assistOwner() : null,
                        ownsCombat ? profile.combatPolicy().huntHostiles() : null, null,
                        ownsFollow ? profile.combatPolicy().nativeFollow() : null),
                null,
                (fields & ProfileFieldPatch.PRESENTATION) != 0L
                        ? new CreaturePolicyPatch.PresentationPatch((double) profile.ritualVisualScale(), null)
                        : null);
    }

    /**
     * Among rules listing the item, the one with the highest health threshold becomes the base,
     * and the top chance of any matching rule becomes a bonus over it. Example: rules (threshold
     * 1.0, chance 0.2) and (0.5, 0.6) give base 0.2 and bonus 0.4, with cooldown and
     * consume-on-failure taken from the 1.0 rule. If the base rule already has the top chance, the
     * bonus is 0.
     */
    private static Optional<CreaturePolicyPatch.FeedChancePatch> legacyFeed(
            List<TamingRule> rules,
            String item) {
        var matching = rules.stream().filter(rule -> rule.items().contains(item)).toList();
        if (matching.isEmpty()) {
            return Optional.empty();
        }
        // matching is non-empty here, so neither orElseThrow nor the orElse fallback below ever
        // takes effect.
        var fullHealth = matching.stream().max(Comparator.comparingDouble(
                TamingRule::healthThreshold)).orElseThrow();
        double maximum = matching.stream().mapToDouble(TamingRule::chance)
                .max().orElse(fullHealth.chance());
        double base = fullHealth.chance();
        double bonus = Math.max(0.0D, maximum - base);
        return Optional.of(new CreaturePolicyPatch.FeedChancePatch(base, bonus,
                fullHealth.cooldownTicks(), fullHealth.consumeOnFailure()));
    }

    /**
     * The switch has no default, so a new TamingCompatibility constant fails to compile until it
     * is mapped here.
     */
    private static ResolvedCreaturePolicy.Ownership ownership(TamingCompatibility compatibility) {
        return switch (compatibility) {
            case OURS_ONLY -> ResolvedCreaturePolicy.Ownership.SALVATION_ONLY;
            case ORIGINAL_ONLY -> ResolvedCreaturePolicy.Ownership.NATIVE_ONLY;
            case BOTH -> ResolvedCreaturePolicy.Ownership.BOTH;
            case DISABLED -> ResolvedCreaturePolicy.Ownership.DISABLED;
        };
    }
}
