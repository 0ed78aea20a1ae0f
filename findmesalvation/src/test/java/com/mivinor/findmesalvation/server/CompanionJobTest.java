/*
 * Checks how owned companions follow, roam and stay, and how they pick or refuse combat targets,
 * using right-clicks, damage calls and server ticks on the shared test host. Each test spawns
 * beasts, gives them to the shared player through JobFixtures.owned, acts through the player or
 * the level's damage sources, and then asserts on targets, positions or action-bar messages. After
 * every test, reset removes beasts, drakes and darts, reloads the default policies and puts the
 * player back, so one test's pets and policies do not reach the next. Zombies are not covered by
 * reset, so each test removes its own.
 */
package com.mivinor.findmesalvation.server;

import static com.mivinor.findmesalvation.server.JobFixtures.BEAST;
import static com.mivinor.findmesalvation.server.JobFixtures.DART;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.common.CompanionFollowMode;

import java.util.List;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J6 follow modes and J7 companion combat, driven by interactions, damage and server ticks. */
class CompanionJobTest {
    /**
     * These instance fields are read when JUnit builds the test instance, which happens after the
     * static load has run under the default per-method lifecycle, so TestHost is already
     * populated.
     */
    private final ServerPlayer player = TestHost.player;
    private final ServerLevel level = TestHost.server.m_129783_();
    /**
     * Damage sources credited to the player, a mob or a wolf are built from this factory for every
     * hit in these tests.
     */
    private final DamageSources damage = level.m_269111_();

    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @AfterEach
    void reset() {
        JobFixtures.reset();
    }

    @Test
    void sneakingWithAnEmptyHandCyclesFollowRoamStayAndTheCompanionActsOnIt() {
        JobFixtures.Beast pet = JobFixtures.owned(TestHost.spawn(BEAST, 2, 0, 0));
        // JobFixtures.resetPlayer clears this flag and empties the hand, so a sneaking right-click
        // with an empty hand here is the mode toggle.
        player.m_20260_(true);

        // The three toggles below show the cycle order: from the default, one click gives ROAM,
        // then STAY, then FOLLOW again.
        toggle(pet, CompanionFollowMode.ROAM, "message.findme_salvation.follow_roam");
        pet.m_6034_(20, 0, 0);
        TestHost.tick(30);
        // The pet is moved 18 blocks away from the spot where roam was set, and 30 ticks later it
        // must be within 3 blocks of that spot (squared distance at most 9).
        assertTrue(pet.m_20182_().m_82557_(new Vec3(2, 0, 0)) <= 9.0D, "roams back to its anchor");

        toggle(pet, CompanionFollowMode.STAY, "message.findme_salvation.follow_disabled");
        player.m_6034_(0, 0, 30);
        TestHost.tick(30);
        // Exact equality means any movement during the 30 ticks fails, even though the owner is
        // now 30 blocks away.
        assertEquals(new Vec3(2, 0, 0), pet.m_20182_());

        toggle(pet, CompanionFollowMode.FOLLOW, "message.findme_salvation.follow_enabled");
        TestHost.tick(40);
        // The owner is still at (0, 0, 30), so the pet must have walked there within 40 ticks.
        assertTrue(pet.m_20270_(player) <= 3.5F, "follows its owner");
    }

    @Test
    void ownerAndAlliesAreSparedPetsDefendTheOwnerAndUnauthorisedTargetsAndShotsAreVetoed() {
        // This global profile forbids owner damage to beasts. It is removed in the finally block
        // so it cannot reach later tests.
        JobFixtures.globalProfiles("""
                {"profiles": {"salvation_jobs:beast": {"ownerDamageAllowed": false}}}""");
        // The zombie is spawned outside the try so the finally block can always remove it.
        Mob raider = TestHost.spawn(TestHost.ZOMBIE, 5, 0, 0);
        try {
            JobFixtures.Beast pet = JobFixtures.owned(TestHost.spawn(BEAST, 2, 0, 0));
            JobFixtures.Beast packmate = JobFixtures.owned(TestHost.spawn(BEAST, 3, 0, 0));
            JobFixtures.Beast wild = TestHost.spawn(BEAST, 4, 0, 0);
            TestHost.Wolf nativePet = TestHost.spawn(TestHost.WOLF, 6, 0, 0);
            nativePet.m_21828_(player);

            assertFalse(pet.m_6469_(damage.m_269075_(player), 4.0F));
            assertFalse(pet.m_6469_(damage.m_269333_(nativePet), 4.0F), "an ally of the same owner is spared");
            // Both refused hits leave the pet at its full 20 health.
            assertEquals(20.0F, pet.m_21223_());
            nativePet.m_146870_();

            pet.m_6710_(wild);
            // A target that is neither an attacker of the owner nor otherwise authorised is
            // dropped at once, so the wild beast never becomes the target.
            assertNull(pet.m_5448_());
            assertFalse(shoot(pet), "a shot without an authorised target is dropped");

            // A single hit on the owner is enough here: both owned beasts take the attacker as
            // their target, unlike the second-hit rule for the owner's own attacks.
            player.m_6469_(damage.m_269333_(raider), 1.0F);
            assertSame(raider, pet.m_5448_());
            assertSame(raider, packmate.m_5448_());
            assertTrue(shoot(pet));
            assertTrue(raider.m_6469_(damage.m_269333_(pet), 4.0F));
            // The pet's hit goes through: 20 − 4 = 16.
            assertEquals(16.0F, raider.m_21223_());
        } finally {
            raider.m_146870_();
            JobFixtures.globalProfiles(null);
        }
    }

    @Test
    void petsAssistTheOwnerOnlyOnASecondHitOnTheSameTarget() {
        JobFixtures.Beast pet = JobFixtures.owned(TestHost.spawn(BEAST, 2, 0, 0));
        Mob foe = TestHost.spawn(TestHost.ZOMBIE, 4, 0, 0);
        // The owner's first hit on a mob does not yet draw the pet in. Only the second hit on that
        // same mob does.
        foe.m_6469_(damage.m_269075_(player), 1.0F);
        assertNull(pet.m_5448_());
        foe.m_6469_(damage.m_269075_(player), 1.0F);
        assertSame(foe, pet.m_5448_());
        foe.m_146870_();
    }

    @Test
    void petsHuntHostilesOnlyWhereThePolicySaysSo() {
        player.m_6034_(500, 0, 0);
        JobFixtures.Beast pet = JobFixtures.owned(TestHost.spawn(BEAST, 501, 0, 0));
        Mob hostile = TestHost.spawn(TestHost.ZOMBIE, 512, 0, 0);
        // The zombie is 11 blocks from the pet, yet under the default policies 10 ticks give no
        // target.
        TestHost.tick(10);
        assertNull(pet.m_5448_());

        // Only this datapack layer turns on hunting for beasts. Ten more ticks then make the same
        // zombie the target.
        JobFixtures.policies("""
                {"selector": {"entities": ["salvation_jobs:beast"]}, "companion": {"hunt_hostiles": true}}""");
        TestHost.tick(10);
        assertSame(hostile, pet.m_5448_());
        hostile.m_146870_();
    }

    @Test
    void tamingPacifiesTheCreatureAndCallsOffCompanionsAttackingIt() {
        JobFixtures.Beast pet = JobFixtures.owned(TestHost.spawn(BEAST, 2, 0, 0));
        JobFixtures.Beast rival = TestHost.spawn(BEAST, 4, 0, 0);
        rival.m_6710_(player);
        player.m_6469_(damage.m_269333_(rival), 1.0F);
        // The rival attacked the owner, so the pet defends by targeting it.
        assertSame(rival, pet.m_5448_());

        // Taming the rival clears its own target and calls off the pet that was attacking it.
        JobFixtures.owned(rival);
        assertNull(rival.m_5448_());
        assertNull(pet.m_5448_());
        pet.m_6710_(rival);
        // Once both beasts have the same owner, targeting the rival is refused outright.
        assertNull(pet.m_5448_());
    }

    /**
     * Takes the last message because earlier toggles stay in the player's list until reset clears
     * it.
     */
    private void toggle(JobFixtures.Beast pet, CompanionFollowMode expected, String messageKey) {
        player.f_8906_.handleRightClick(pet);
        assertEquals(expected, TamingOwnershipService.followMode(pet));
        List<Player.Message> shown = player.displayedMessages();
        Player.Message last = shown.get(shown.size() - 1);
        assertTrue(last.actionBar());
        assertEquals(messageKey, ((MutableComponent) last.text()).getKey());
    }

    private boolean shoot(Mob shooter) {
        JobFixtures.Dart dart = DART.m_20615_(level);
        dart.m_5602_(shooter);
        // The level's spawn result is returned, so a vetoed dart shows up as false.
        return level.m_7967_(dart);
    }
}
