/*
 * Checks that LegacyProfilePolicyMapper.patch turns a RitualProfile and a ProfileFieldPatch
 * bitmask into a CreaturePolicyPatch. Only the sections whose flags are set are filled. One shared
 * profile sets ritual values, an ANY trigger, three taming rules and riding. The first test checks
 * which sections stay null and what the patched ones resolve to over the defaults. The second
 * checks how legacy feed rules fold into feed-tier chances.
 */
package com.mivinor.findmesalvation.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.FeedTier;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.ProfileMovement;
import com.mivinor.findmesalvation.common.RideFeelPreset;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.RitualTriggerPolicy;
import com.mivinor.findmesalvation.common.TamingCompatibility;
import com.mivinor.findmesalvation.common.TamingRule;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Profiles as policy patches: the owned fields decide which policy sections a profile overrides. */
class LegacyProfilePolicyMapperTest {
    /**
     * Threshold 0.4 and range 8 come from withRitual. The two common_feed rules (FEED at 0.4 with
     * cooldown 40 and false, LOW_HEALTH_FEED at 0.9) feed the BASIC tier checks below. FLY_SWIM is
     * the movement checked after resolving.
     */
    private static final RitualProfile PROFILE = RitualProfile.defaults().withRitual(true, 0.4F, 8.0F)
            .withRitualTriggerPolicy(RitualTriggerPolicy.defaults().withLogic(RitualTriggerPolicy.Logic.ANY))
            .withTaming(TamingCompatibility.OURS_ONLY, List.of(
                    new TamingRule(TamingRule.Type.FEED, List.of("kubejs:common_feed"), 0.4F, 1.0F, false, 40),
                    new TamingRule(TamingRule.Type.LOW_HEALTH_FEED, List.of("kubejs:common_feed"), 0.9F, 0.3F, true, 5),
                    new TamingRule(TamingRule.Type.FEED, List.of("minecraft:bone"), 1.0F, 1.0F, true, 20)))
            .withRiding(true, ProfileMovement.FLY_SWIM, RideFeelPreset.AUTO);

    @Test
    void ownedFieldsDecideWhichSectionsArePatched() {
        // With only RITUAL_TRIGGER, the trigger policy is copied as is. Enabled, threshold and
        // every other section stay null.
        CreaturePolicyPatch trigger = LegacyProfilePolicyMapper.patch(PROFILE, ProfileFieldPatch.RITUAL_TRIGGER);
        assertNull(trigger.ritual().enabled());
        assertNull(trigger.ritual().healthThreshold());
        assertEquals(PROFILE.ritualTriggerPolicy(), trigger.ritual().triggerPolicy());
        assertNull(trigger.taming());
        assertNull(trigger.ownership());
        assertNull(trigger.riding());
        assertNull(trigger.companion());

        // RITUAL_CORE without RITUAL_TRIGGER applies threshold 0.4 and range 8 but leaves the
        // logic at the default ALL, though the profile has ANY. TAMING_COMPATIBILITY without
        // TAMING_RULES maps OURS_ONLY to SALVATION_ONLY and keeps the default feed chances.
        ResolvedCreaturePolicy policy = LegacyProfilePolicyMapper.patch(PROFILE,
                        ProfileFieldPatch.RITUAL_CORE | ProfileFieldPatch.TAMING_COMPATIBILITY | ProfileFieldPatch.RIDING)
                .apply(ResolvedCreaturePolicy.defaults("minecraft:wolf", 3), "minecraft:wolf", 3);
        assertEquals(0.4D, policy.ritual().healthThreshold(), 1e-6);
        assertEquals(8.0D, policy.ritual().range(), 1e-6);
        assertEquals(RitualTriggerPolicy.Logic.ALL, policy.ritual().triggerPolicy().logic());
        assertEquals(ResolvedCreaturePolicy.Ownership.SALVATION_ONLY, policy.ownership());
        assertEquals(ResolvedCreaturePolicy.Taming.defaults().feedChances(), policy.taming().feedChances());
        // The AUTO ride preset resolves to GENERIC, and FLY_SWIM becomes the AIR and LIQUID
        // capabilities.
        assertEquals(ResolvedCreaturePolicy.RideMode.GENERIC, policy.riding().mode());
        assertEquals(Set.of(ResolvedCreaturePolicy.MovementCapability.AIR, ResolvedCreaturePolicy.MovementCapability.LIQUID),
                policy.riding().movement());
    }

    @Test
    void legacyFeedRulesBecomeFeedTierChances() {
        // Applied over a null base, the result still has a full taming section, with untouched
        // tiers such as IMPROVED equal to the defaults.
        ResolvedCreaturePolicy.Taming taming = LegacyProfilePolicyMapper.patch(PROFILE, ProfileFieldPatch.TAMING_RULES)
                .apply(null, "minecraft:wolf", 1).taming();
        ResolvedCreaturePolicy.FeedChance basic = taming.feedChances().get(FeedTier.BASIC);
        // BASIC takes 0.4, cooldown 40 and false from the FEED common_feed rule. The wounded bonus
        // 0.5 is the LOW_HEALTH_FEED chance 0.9 less that 0.4.
        assertEquals(0.4D, basic.fullHealthChance(), 1e-6);
        assertEquals(0.5D, basic.woundedBonus(), 1e-6);
        assertEquals(40, basic.cooldownTicks());
        assertFalse(basic.consumeOnFailure());
        assertEquals(ResolvedCreaturePolicy.Taming.defaults().feedChances().get(FeedTier.IMPROVED),
                taming.feedChances().get(FeedTier.IMPROVED));
    }
}
