/*
 * Unit-tests four companion rule classes using plain UUIDs and hand-stepped tick numbers, with no
 * world needed. A lease table hands each movement channel to the highest-priority source until its
 * lease lapses. A target-intent table lets only the holding source bind a target and authorises
 * only that target. The other two are the alliance check and the roam-return rule. Lease and
 * intent claims take a source id, a priority, the current tick and a duration.
 */
package com.mivinor.findmesalvation.domain.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.domain.companion.CompanionControlLeaseTable.Channel;
import com.mivinor.findmesalvation.domain.companion.CompanionControlLeaseTable.ClaimResult;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The lease, target-intent, alliance and roam rules that follow modes and companion combat rest on. */
class CompanionRulesTest {
    private final UUID pet = UUID.randomUUID();
    private final UUID foe = UUID.randomUUID();

    @Test
    void movementLeasesGoToTheHigherPriorityUntilTheyLapse() {
        CompanionControlLeaseTable leases = new CompanionControlLeaseTable();
        // Follow takes the free channel at tick 0 for 10 ticks with priority 300.
        assertEquals(ClaimResult.ACQUIRED, leases.claim(pet, Channel.MOVEMENT, "findme_salvation:follow", 300, 0, 10));
        // A different source at the same priority 300 does not displace the holder, so a tie goes
        // to the one already holding.
        assertEquals(ClaimResult.REJECTED, leases.claim(pet, Channel.MOVEMENT, "other:mod", 300, 1, 10));
        // 700 beats 300, so stay takes the channel from follow.
        assertEquals(ClaimResult.PREEMPTED, leases.claim(pet, Channel.MOVEMENT, "findme_salvation:stay", 700, 2, 10));
        // The source id is trimmed and lowercased, so this is the same stay source renewing, now
        // at priority 1.
        assertEquals(ClaimResult.RENEWED, leases.claim(pet, Channel.MOVEMENT, " FindMe_Salvation:Stay ", 1, 3, 10));
        // With stay down to priority 1, follow's 300 wins the channel back at tick 3.
        assertEquals(ClaimResult.PREEMPTED, leases.claim(pet, Channel.MOVEMENT, "findme_salvation:follow", 300, 3, 10),
                "a renewal carries its new priority");
        // Releasing stay by its own id leaves follow's lease from tick 3 in place.
        leases.release(pet, Channel.MOVEMENT, "findme_salvation:stay");
        // That lease, claimed at tick 3 for 10 ticks, still holds at tick 13 and has lapsed by
        // tick 14.
        assertTrue(leases.heldBy(pet, Channel.MOVEMENT, "findme_salvation:follow", 13));
        assertFalse(leases.heldBy(pet, Channel.MOVEMENT, "findme_salvation:follow", 14));
        // A free channel is acquired even with a negative priority and a zero duration.
        assertEquals(ClaimResult.ACQUIRED, leases.claim(pet, Channel.MOVEMENT, "other:mod", -5, 14, 0));
        // releaseSource drops the source's leases without naming a channel, leaving no winner.
        leases.releaseSource(pet, "other:mod");
        assertEquals(Optional.empty(), leases.winner(pet, Channel.MOVEMENT, 14));
        // A blank source id is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> leases.claim(pet, Channel.MOVEMENT, " ", 1, 0, 1));
    }

    @Test
    void onlyTheHoldingSourceBindsATargetAndOnlyThatTargetIsAuthorised() {
        CompanionTargetIntentTable intents = new CompanionTargetIntentTable();
        UUID other = UUID.randomUUID();
        // owner_assist at priority 700 holds the pet's intent, with foe bound as the target.
        intents.claim(pet, foe, "findme_salvation:owner_assist", 700, 0, 10);
        // hunt_hostiles at 500 is rejected and, holding nothing, cannot bind its own target
        // either.
        assertEquals(CompanionTargetIntentTable.ClaimResult.REJECTED,
                intents.claim(pet, other, "findme_salvation:hunt_hostiles", 500, 0, 10));
        assertFalse(intents.bindTarget(pet, "findme_salvation:hunt_hostiles", other, 0));
        assertTrue(intents.authorizes(pet, foe, 0));
        assertFalse(intents.authorizes(pet, other, 0));
        // Renewed at tick 5 for 10 ticks, the intent lasts to tick 15.
        intents.claim(pet, null, "findme_salvation:owner_assist", 700, 5, 10);
        assertTrue(intents.authorizes(pet, foe, 15), "a renewal without a target keeps the bound one");
        // The holder clears the target, but the intent stays held, as the PREEMPTED result below
        // shows.
        assertTrue(intents.clearTarget(pet, "findme_salvation:owner_assist", 15));
        assertFalse(intents.authorizes(pet, foe, 15));
        // owner_defense at 820 outranks 700 and binds other as its target.
        assertEquals(CompanionTargetIntentTable.ClaimResult.PREEMPTED,
                intents.claim(pet, other, "findme_salvation:owner_defense", 820, 15, 10));
        intents.releaseEntity(other);
        assertEquals(Optional.empty(), intents.winner(pet, 15), "an intent on a removed target goes with it");
    }

    @Test
    void alliesAreACompanionAndItsOwnerOrCompanionsOfOneOwner() {
        UUID owner = UUID.randomUUID();
        UUID packmate = UUID.randomUUID();
        // A Salvation companion's own owner is its ally.
        assertTrue(CompanionAlliancePolicy.areAllies(pet, owner, true, owner, null, false));
        // Two Salvation companions with the same owner are allies, but companions of different
        // owners are not.
        assertTrue(CompanionAlliancePolicy.areAllies(pet, owner, true, packmate, owner, true));
        assertFalse(CompanionAlliancePolicy.areAllies(pet, owner, true, packmate, UUID.randomUUID(), true));
        assertFalse(CompanionAlliancePolicy.areAllies(pet, owner, false, packmate, owner, false),
                "natively tamed pets are left to vanilla");
    }

    @Test
    void aRoamingCompanionReturnsBeyondEightBlocksUntilWithinThreeButNotWhileFighting() {
        // Distances are squared. 64 is exactly 8 blocks and causes no return, while 65 does. Once
        // the third flag is set, the return holds at 10, which is above 3², and ends at 9. With
        // the first flag set, there is no return even at 400, which is 20 blocks.
        assertFalse(CompanionRoamPolicy.shouldReturn(false, 64.0D, false));
        assertTrue(CompanionRoamPolicy.shouldReturn(false, 65.0D, false));
        assertTrue(CompanionRoamPolicy.shouldReturn(false, 10.0D, true));
        assertFalse(CompanionRoamPolicy.shouldReturn(false, 9.0D, true));
        assertFalse(CompanionRoamPolicy.shouldReturn(true, 400.0D, true));
    }
}
