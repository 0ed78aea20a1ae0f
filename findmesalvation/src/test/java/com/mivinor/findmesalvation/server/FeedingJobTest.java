/*
 * Tests taming by feeding and the rules it rests on. The first tests load datapack policies or a
 * global profile, put an item in the shared player's hand and right-click through the network
 * handler or post a Forge interact event; recorders capture the taming and breeding events in
 * between. The later tests call the pure pieces directly: feed-tier resolution from tags and
 * legacy ids, the chance curve, and legacy rule matching. reset runs after every test, so each
 * datapack layer set here lasts only for its own test.
 */
package com.mivinor.findmesalvation.server;

import static com.mivinor.findmesalvation.server.JobFixtures.BEAST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.event.BreedAttemptEvent;
import com.mivinor.findmesalvation.api.event.TameAttemptEvent;
import com.mivinor.findmesalvation.api.policy.FeedTier;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.policy.TamingProbability;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.TamingCompatibility;
import com.mivinor.findmesalvation.common.TamingRule;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J4: taming by feeding, and the feed-tier, chance and legacy-rule rules it rests on. */
class FeedingJobTest {
    /**
     * The advanced tier gets a chance of 1.0 at full health and no wound bonus, so any advanced
     * feed tames on its first try whatever the health.
     */
    private static final String SURE_FEED = """
            {"selector": {"entities": ["salvation_jobs:beast"]},
             "taming": {"feed_chances": {"advanced": {"full_health_chance": 1.0, "wounded_bonus": 0.0}}}}""";

    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @AfterEach
    void reset() {
        JobFixtures.reset();
    }

    @Test
    void feedingAFeedTierItemTamesAndAWrongItemDoesNothing() {
        JobFixtures.policies(SURE_FEED);
        ServerPlayer player = TestHost.player;
        JobFixtures.Beast beast = TestHost.spawn(BEAST, 2, 0, 0);
        ItemStack wrong = new ItemStack(Items.f_42522_, 3);
        ItemStack feed = new ItemStack(JobFixtures.item("kubejs:premium_feed"), 2);
        // The recorders sit in try-with-resources so their listeners are unregistered and do not
        // keep collecting events in later tests.
        try (var pre = JobFixtures.record(TameAttemptEvent.Pre.class);
             var post = JobFixtures.record(TameAttemptEvent.Post.class);
             var breeding = JobFixtures.record(BreedAttemptEvent.Pre.class)) {
            player.m_21008_(InteractionHand.MAIN_HAND, wrong);
            // A non-feed item is not taken: PASS, the stack keeps all 3 items and no Pre event is
            // posted.
            assertEquals(InteractionResult.PASS, player.f_8906_.handleRightClick(beast));
            assertEquals(3, wrong.m_41613_());
            assertTrue(pre.events.isEmpty());
            assertNull(TamingOwnershipService.ownerUuid(beast));

            player.m_21008_(InteractionHand.MAIN_HAND, feed);
            assertEquals(InteractionResult.CONSUME, player.f_8906_.handleRightClick(beast));
            // One successful feeding uses exactly one item: 2 becomes 1.
            assertEquals(1, feed.m_41613_());
            assertEquals(FeedTier.ADVANCED, pre.events.get(0).feedTier());
            assertEquals(1.0D, pre.events.get(0).chance());
            assertEquals(1, post.events.size());
            assertEquals(TameAttemptEvent.Result.TAMED, post.events.get(0).result());
            // Feeding a tamable animal must not also count as a breeding attempt.
            assertTrue(breeding.events.isEmpty());
            assertFalse(beast.m_27593_());
        }
        // Ownership is checked after the recorders are closed, since it is stored on the beast and
        // does not depend on them.
        assertTrue(TamingOwnershipService.isSalvationTamed(beast));
        assertEquals(player.m_20148_(), TamingOwnershipService.ownerUuid(beast));
    }

    @Test
    void animalTameEventIsRefusedWhereThePolicyDisallowsNativeOwnership() {
        JobFixtures.Beast beast = TestHost.spawn(BEAST, 2, 0, 0);
        // The policy is loaded after the spawn, so the refusal depends on the policy in force when
        // the event is posted, not at spawn time.
        JobFixtures.policies("""
                {"selector": {"entities": ["salvation_jobs:beast"]}, "ownership": "salvation_only"}""");
        // post returns true when a listener cancelled the event, so native taming is refused under
        // salvation_only and allowed again once the defaults are back.
        assertTrue(MinecraftForge.EVENT_BUS.post(new AnimalTameEvent(beast, TestHost.player)));
        JobFixtures.policies();
        assertFalse(MinecraftForge.EVENT_BUS.post(new AnimalTameEvent(beast, TestHost.player)));
    }

    @Test
    void aProfileTamingRuleTamesWithItsItemOnlyBelowItsHealthThreshold() {
        // OURS_ONLY allows only the mod's own rules, and this rule tames for certain with a
        // compass, but only below half health.
        JobFixtures.globalProfiles("""
                {"profiles": {"salvation_jobs:beast": {"tamingCompatibility": "OURS_ONLY", "tamingRules": [
                  {"type": "LOW_HEALTH_FEED", "items": ["minecraft:compass"], "chance": 1.0, "healthThreshold": 0.5}]}}}""");
        try {
            JobFixtures.Beast beast = TestHost.spawn(BEAST, 2, 0, 0);
            ItemStack compass = new ItemStack(Items.f_42522_, 2);
            TestHost.player.m_21008_(InteractionHand.MAIN_HAND, compass);
            // At full health the rule does not match, so the event is not cancelled and no owner
            // is set.
            assertFalse(interactSpecific(beast));
            assertNull(TamingOwnershipService.ownerUuid(beast));

            // With the beast's 20 maximum health, 8 is a fraction of 0.4, below the 0.5 threshold,
            // so the same interaction now tames and uses one compass (2 becomes 1).
            beast.m_21153_(8.0F);
            assertTrue(interactSpecific(beast));
            assertEquals(1, compass.m_41613_());
            assertEquals(TestHost.player.m_20148_(), TamingOwnershipService.ownerUuid(beast));
        } finally {
            // The global profile is removed even if an assertion fails, because reset only
            // restores datapack policies.
            JobFixtures.globalProfiles(null);
        }
    }

    @Test
    void failedRollsKeepTheFeedWhenAskedAndRespectTheCooldownAndOtherOwners() {
        // The basic tier can never succeed here, has a 40-tick cooldown and keeps the item on a
        // failed roll.
        JobFixtures.policies("""
                {"selector": {"entities": ["salvation_jobs:beast"]}, "taming": {"feed_chances": {"basic":
                  {"full_health_chance": 0.0, "wounded_bonus": 0.0, "cooldown_ticks": 40, "consume_on_failure": false}}}}""");
        JobFixtures.Beast beast = TestHost.spawn(BEAST, 2, 0, 0);
        ItemStack feed = new ItemStack(JobFixtures.item("kubejs:common_feed"), 4);
        TestHost.player.m_21008_(InteractionHand.MAIN_HAND, feed);
        try (var post = JobFixtures.record(TameAttemptEvent.Post.class)) {
            TestHost.player.f_8906_.handleRightClick(beast);
            TestHost.tick(1);
            // This second click comes one tick later, inside the 40-tick cooldown, so it produces
            // no second Post event.
            TestHost.player.f_8906_.handleRightClick(beast);
            assertEquals(1, post.events.size());
            assertEquals(TameAttemptEvent.Result.FAILED_ROLL, post.events.get(0).result());
        }
        // Neither attempt used an item, because consume_on_failure is false.
        assertEquals(4, feed.m_41613_());
        assertNull(TamingOwnershipService.ownerUuid(beast));

        JobFixtures.policies(SURE_FEED);
        JobFixtures.Beast foreign = TestHost.spawn(BEAST, 2, 0, 0);
        // Writing a random owner into the persistent data makes the beast someone else's. Even the
        // sure feed then passes without taking it.
        foreign.getPersistentData().m_128362_(TamingOwnershipService.OWNER_KEY, UUID.randomUUID());
        TestHost.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JobFixtures.item("kubejs:premium_feed")));
        assertEquals(InteractionResult.PASS, TestHost.player.f_8906_.handleRightClick(foreign));
        assertFalse(TamingOwnershipService.isOwnedBy(TestHost.player, foreign));
    }

    @Test
    void feedTierComesFromTheStrongestTagThenFromTheLegacyItemIds() {
        Item both = JobFixtures.item("salvation_jobs:mixed_feed");
        BuiltInRegistries.f_257033_.bindTag(FeedTierResolver.BASIC, both);
        BuiltInRegistries.f_257033_.bindTag(FeedTierResolver.ADVANCED, both);
        // An item bound to both the basic and advanced tags resolves to the stronger tier.
        assertEquals(Optional.of(FeedTier.ADVANCED), FeedTierResolver.resolve(new ItemStack(both)));
        // quality_feed has no tag binding in this test, so its improved tier can only come from
        // the legacy item id list. A compass and the empty stack resolve to nothing.
        assertEquals(Optional.of(FeedTier.IMPROVED),
                FeedTierResolver.resolve(new ItemStack(JobFixtures.item("kubejs:quality_feed"))));
        assertEquals(Optional.empty(), FeedTierResolver.resolve(new ItemStack(Items.f_42522_)));
        assertEquals(Optional.empty(), FeedTierResolver.resolve(ItemStack.f_41583_));
    }

    @Test
    void tamingChanceGrowsWithWoundsAlongTheCurveAndIsZeroForBossesOrDisabledTaming() {
        // The arguments follow the JSON fields: a full-health chance of 0.5, a wound bonus of 0.4,
        // a 20-tick cooldown, and consumption on failure.
        var feed = Map.of(FeedTier.BASIC, new ResolvedCreaturePolicy.FeedChance(0.5D, 0.4D, 20, true));
        var taming = new ResolvedCreaturePolicy.Taming(true, false, 2.0D, feed);
        // The values asserted here fit base + bonus × (1 − health)^2 with the 2.0 curve: health
        // 0.5 gives 0.5 + 0.4 × 0.25 = 0.6, health −3 is clamped to 0 for 0.9, and NaN is treated
        // as full health for 0.5.
        assertEquals(0.5D, TamingProbability.chance(taming, FeedTier.BASIC, 1.0D), 1e-9);
        assertEquals(0.6D, TamingProbability.chance(taming, FeedTier.BASIC, 0.5D), 1e-9);
        assertEquals(0.9D, TamingProbability.chance(taming, FeedTier.BASIC, -3.0D), 1e-9);
        assertEquals(0.5D, TamingProbability.chance(taming, FeedTier.BASIC, Double.NaN), 1e-9);
        // Setting the second flag (a boss) or clearing the first (taming enabled) makes the chance
        // 0 even at zero health.
        assertEquals(0.0D, TamingProbability.chance(
                new ResolvedCreaturePolicy.Taming(true, true, 2.0D, feed), FeedTier.BASIC, 0.0D));
        assertEquals(0.0D, TamingProbability.chance(
                new ResolvedCreaturePolicy.Taming(false, false, 2.0D, feed), FeedTier.BASIC, 0.0D));
    }

    @Test
    void legacyRulesNeedSalvationCompatibilityAndTheFirstMatchingRuleWins() {
        // In these constructors the health threshold follows the chance: loose allows up to full
        // health and strict only up to 0.3.
        TamingRule loose = new TamingRule(TamingRule.Type.FEED, List.of("minecraft:compass"), 0.3F, 1.0F, true, 20);
        TamingRule strict = new TamingRule(TamingRule.Type.LOW_HEALTH_FEED, List.of("minecraft:compass"), 1.0F, 0.3F, true, 20);
        RitualProfile profile = RitualProfile.defaults().withTaming(TamingCompatibility.BOTH, List.of(strict, loose));
        // At 5 of 20 health (0.25) the first rule listed, strict, matches. At 15 of 20 (0.75)
        // strict fails and loose, the next rule, matches.
        assertEquals(Optional.of(strict), LegacyTamingRuleResolver.resolve(profile, "minecraft:compass", 5, 20));
        assertEquals(Optional.of(loose), LegacyTamingRuleResolver.resolve(profile, "minecraft:compass", 15, 20));
        assertEquals(Optional.empty(), LegacyTamingRuleResolver.resolve(profile, "minecraft:stick", 5, 20));
        // ORIGINAL_ONLY turns off legacy rules completely, even when a rule would match.
        assertEquals(Optional.empty(), LegacyTamingRuleResolver.resolve(
                profile.withTaming(TamingCompatibility.ORIGINAL_ONLY, List.of(strict)), "minecraft:compass", 5, 20));
    }

    /**
     * This returns whether the event was cancelled, which is how a handled taming interaction
     * shows up.
     */
    private static boolean interactSpecific(JobFixtures.Beast beast) {
        return MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(
                TestHost.player, InteractionHand.MAIN_HAND, beast, Vec3.f_82478_));
    }
}
