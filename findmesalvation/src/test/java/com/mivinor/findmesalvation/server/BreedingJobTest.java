/*
 * Exercises companion breeding with the JobFixtures Beast and Drake creatures. Event recorders
 * opened with JobFixtures.record capture BreedAttemptEvent.Post and BreedOffspringEvent in
 * try-with-resources blocks. Feeding an owned Beast pair starts native breeding, and its offspring
 * is checked by posting BabyEntitySpawnEvent. An owned Drake pair gets its offspring straight from
 * the feeding. Further tests cover feed use, cooldowns, the distance limit, the offspring owner
 * chosen by policy and breeding disabled by policy. JobFixtures.reset runs after each test.
 */
package com.mivinor.findmesalvation.server;

import static com.mivinor.findmesalvation.server.JobFixtures.BEAST;
import static com.mivinor.findmesalvation.server.JobFixtures.DRAKE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.event.BreedAttemptEvent;
import com.mivinor.findmesalvation.api.event.BreedOffspringEvent;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5: companion breeding, and the offspring-owner rules it rests on. */
class BreedingJobTest {
    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @AfterEach
    void reset() {
        JobFixtures.reset();
    }

    @Test
    void ownedAnimalsFedByTheirOwnerFallInLoveAndTheirBabyIsTheBreeders() {
        JobFixtures.Beast mother = JobFixtures.owned(TestHost.spawn(BEAST, 2, 0, 0));
        JobFixtures.Beast father = JobFixtures.owned(TestHost.spawn(BEAST, 3, 0, 0));
        // Three feed: each accepted attempt takes one, so two parents leave 1.
        ItemStack feed = new ItemStack(JobFixtures.item("kubejs:common_feed"), 3);
        TestHost.player.m_21008_(InteractionHand.MAIN_HAND, feed);
        try (var attempts = JobFixtures.record(BreedAttemptEvent.Post.class);
             var offspring = JobFixtures.record(BreedOffspringEvent.class)) {
            // Each right click is one attempt, so events.get(1) is the second parent's result.
            TestHost.player.f_8906_.handleRightClick(mother);
            TestHost.player.f_8906_.handleRightClick(father);
            assertTrue(mother.m_27593_() && father.m_27593_());
            assertEquals(1, feed.m_41613_());
            assertEquals(BreedAttemptEvent.Result.NATIVE_BREEDING_STARTED, attempts.events.get(1).result());

            // vanilla breeding of the pair in love
            AgeableMob baby = BEAST.m_20615_(TestHost.server.m_129783_());
            // post returns false, meaning the spawn was not cancelled. The offspring event names
            // the feeding player as inherited owner, and the baby is owned by that player.
            assertFalse(MinecraftForge.EVENT_BUS.post(new BabyEntitySpawnEvent(mother, father, baby)));
            assertEquals(TestHost.player.m_20148_(), offspring.events.get(0).inheritedOwner());
            assertTrue(TamingOwnershipService.isOwnedBy(TestHost.player, baby));
            assertEquals(6000, mother.m_146764_());

            // One tick later, feeding the mother again is refused. The feed stays at 1, the
            // mother's love check is false, and no third attempt event is posted.
            TestHost.tick(1);
            TestHost.player.f_8906_.handleRightClick(mother);
            assertEquals(1, feed.m_41613_());
            assertFalse(mother.m_27593_());
            assertEquals(2, attempts.events.size());
        }
    }

    @Test
    void ownedNonAnimalPairWithinSixteenBlocksMakesAnOwnedBaby() {
        // Ten blocks apart, within range. The first feed waits for a mate, and the second creates
        // the baby at once.
        JobFixtures.Drake first = JobFixtures.owned(TestHost.spawn(DRAKE, 0, 0, 0));
        JobFixtures.Drake second = JobFixtures.owned(TestHost.spawn(DRAKE, 10, 0, 0));
        ItemStack feed = new ItemStack(JobFixtures.item("kubejs:common_feed"), 4);
        TestHost.player.m_21008_(InteractionHand.MAIN_HAND, feed);
        try (var attempts = JobFixtures.record(BreedAttemptEvent.Post.class);
             var offspring = JobFixtures.record(BreedOffspringEvent.class)) {
            TestHost.player.f_8906_.handleRightClick(first);
            assertEquals(BreedAttemptEvent.Result.WAITING_FOR_MATE, attempts.events.get(0).result());
            TestHost.player.f_8906_.handleRightClick(second);
            assertEquals(BreedAttemptEvent.Result.OFFSPRING_CREATED, attempts.events.get(1).result());
            AgeableMob baby = attempts.events.get(1).child();
            assertSame(baby, offspring.events.get(0).child());
            assertTrue(TestHost.server.m_129783_().getAllEntities().contains(baby));
            assertTrue(baby.m_6162_());
            // The baby is placed at x = 5.0, midway between parents at x 0 and 10. Of four feed,
            // two are taken.
            assertEquals(5.0D, baby.m_20185_(), 1e-9);
            assertTrue(TamingOwnershipService.isOwnedBy(TestHost.player, baby));
            assertEquals(2, attempts.events.size());
            assertEquals(2, feed.m_41613_());

            // both parents are on their cooldown: refused, the feed is kept
            TestHost.tick(1);
            // No attempt events are added and the feed stays at 2, so a refused attempt posts
            // nothing.
            TestHost.player.f_8906_.handleRightClick(first);
            TestHost.player.f_8906_.handleRightClick(second);
            assertEquals(2, attempts.events.size());
            assertEquals(2, feed.m_41613_());
        }
        // Twenty blocks apart, beyond sixteen, so the second feed still waits for a mate rather
        // than pairing. The fresh recorder makes get(1) the second of these attempts.
        JobFixtures.Drake far = JobFixtures.owned(TestHost.spawn(DRAKE, 40, 0, 0));
        JobFixtures.Drake farther = JobFixtures.owned(TestHost.spawn(DRAKE, 60, 0, 0));
        try (var attempts = JobFixtures.record(BreedAttemptEvent.Post.class)) {
            TestHost.player.f_8906_.handleRightClick(far);
            TestHost.player.f_8906_.handleRightClick(farther);
            assertEquals(BreedAttemptEvent.Result.WAITING_FOR_MATE, attempts.events.get(1).result());
        }
    }

    @Test
    void offspringOwnerFollowsThePolicy() {
        JobFixtures.Beast mother = TestHost.spawn(BEAST, 2, 0, 0);
        JobFixtures.Beast father = JobFixtures.owned(TestHost.spawn(BEAST, 3, 0, 0));
        // The mother's owner is a random UUID stored under OWNER_KEY, so the parents have
        // different owners and each rule gives a distinct answer.
        UUID motherOwner = UUID.randomUUID();
        mother.getPersistentData().m_128362_(TamingOwnershipService.OWNER_KEY, motherOwner);
        father.m_27595_(TestHost.player);

        // breeder gives the feeding player, mother_owner gives the stored UUID, and unowned gives
        // no owner. The same parents serve all three calls.
        assertEquals(TestHost.player.m_20148_(), babyOwner(mother, father, "breeder"));
        assertEquals(motherOwner, babyOwner(mother, father, "mother_owner"));
        assertNull(babyOwner(mother, father, "unowned"));
    }

    @Test
    void ownedParentsMakeNoBabyWhereBreedingIsDisabledWhileWildOnesAreLeftAlone() {
        // With breeding disabled for beasts, the owned pair's spawn event has its child cleared.
        // The wild pair's event keeps the same baby object and gives it no owner.
        JobFixtures.policies("""
                {"selector": {"entities": ["salvation_jobs:beast"]}, "breeding": {"enabled": false}}""");
        AgeableMob baby = BEAST.m_20615_(TestHost.server.m_129783_());
        BabyEntitySpawnEvent owned = new BabyEntitySpawnEvent(JobFixtures.owned(TestHost.spawn(BEAST, 0, 0, 0)),
                JobFixtures.owned(TestHost.spawn(BEAST, 1, 0, 0)), baby);
        MinecraftForge.EVENT_BUS.post(owned);
        assertNull(owned.getChild());
        BabyEntitySpawnEvent wild = new BabyEntitySpawnEvent(TestHost.spawn(BEAST, 0, 0, 0),
                TestHost.spawn(BEAST, 1, 0, 0), baby);
        MinecraftForge.EVENT_BUS.post(wild);
        assertSame(baby, wild.getChild());
        assertNull(TamingOwnershipService.ownerUuid(baby));
    }

    /**
     * Loads a policy with the given offspring_ownership rule and posts a spawn event with a fresh
     * baby. It returns that baby's owner, or null when it has none.
     */
    private static UUID babyOwner(JobFixtures.Beast mother, JobFixtures.Beast father, String rule) {
        JobFixtures.policies("""
                {"selector": {"entities": ["salvation_jobs:beast"]}, "breeding": {"offspring_ownership": "%s"}}"""
                .formatted(rule));
        AgeableMob baby = BEAST.m_20615_(TestHost.server.m_129783_());
        MinecraftForge.EVENT_BUS.post(new BabyEntitySpawnEvent(mother, father, baby));
        return TamingOwnershipService.ownerUuid(baby);
    }
}
