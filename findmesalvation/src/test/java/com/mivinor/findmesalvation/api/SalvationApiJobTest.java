/*
 * Calls each service reachable from SalvationApi as the host's op player, one test per service:
 * taming grants, breeding interactions, rituals, companion leases and riding checks. Policies are
 * switched with JSON that selects the fixture beast, and each listener added directly to the Forge
 * bus is removed in a finally block so a failed assertion cannot leave it attached.
 * JobFixtures.reset runs after every test.
 */
package com.mivinor.findmesalvation.api;

import static com.mivinor.findmesalvation.server.JobFixtures.BEAST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.event.BreedAttemptEvent;
import com.mivinor.findmesalvation.api.event.ResolveCreaturePolicyEvent;
import com.mivinor.findmesalvation.api.event.RitualStartEvent;
import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.service.SalvationBreedingService;
import com.mivinor.findmesalvation.api.service.SalvationCompanionService;
import com.mivinor.findmesalvation.api.service.SalvationCompanionService.Channel;
import com.mivinor.findmesalvation.api.service.SalvationRitualService;
import com.mivinor.findmesalvation.api.service.SalvationTamingService.GrantReason;
import com.mivinor.findmesalvation.api.service.SalvationTamingService.Status;
import com.mivinor.findmesalvation.server.JobFixtures;
import com.mivinor.findmesalvation.server.TamingOwnershipService;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J14: every SalvationApi service answers through its server implementation; API events reach listeners. */
class SalvationApiJobTest {
    private final ServerPlayer player = TestHost.player;

    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @AfterEach
    void reset() {
        JobFixtures.reset();
    }

    @Test
    void grantTamesOnTheServerThreadAndRefusesWhatThePolicyOrOwnershipForbids() {
        JobFixtures.Beast beast = TestHost.spawn(BEAST, 2, 0, 0);
        long revision = SalvationApi.policy().revision();
        // Run on another thread, the grant returns WRONG_THREAD; on the test thread the same calls
        // proceed, as the APPLIED case below shows.
        assertEquals(Status.WRONG_THREAD, offThread(() -> grant(beast, GrantReason.FEED, -1)));
        // revision + 1 is a revision the policy has not reached, giving STALE_POLICY; the -1
        // passed in the other calls gets past this check in every case below.
        assertEquals(Status.STALE_POLICY, grant(beast, GrantReason.INTEGRATION, revision + 1));
        // The patch sets only ownership, to NATIVE_ONLY, leaving the other fields null; under it a
        // command grant reports POLICY_DISABLED.
        Consumer<ResolveCreaturePolicyEvent> nativeOnly = event -> event.apply(new CreaturePolicyPatch(
                null, null, null, ResolvedCreaturePolicy.Ownership.NATIVE_ONLY, null, null, null, null));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ResolveCreaturePolicyEvent.class, nativeOnly);
        try {
            assertEquals(Status.POLICY_DISABLED, grant(beast, GrantReason.COMMAND, -1));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(nativeOnly);
        }
        // A boss policy refuses even a feed grant with BOSS_REQUIRES_RITUAL; calling policies with
        // no arguments then removes it again.
        JobFixtures.policies("""
                {"selector": {"entities": ["salvation_jobs:beast"]}, "boss": {"boss": true}}""");
        assertEquals(Status.BOSS_REQUIRES_RITUAL, grant(beast, GrantReason.FEED, -1));
        JobFixtures.policies();

        // The current revision is passed here, so the first successful grant makes the player
        // owner and marks the beast as tamed by this mod.
        assertEquals(Status.APPLIED, grant(beast, GrantReason.INTEGRATION, SalvationApi.policy().revision()));
        assertEquals(Optional.of(player.m_20148_()), SalvationApi.taming().ownerUuid(beast));
        assertTrue(SalvationApi.taming().isSalvationTamed(beast));
        assertEquals(Status.ALREADY_OWNED_BY_PLAYER, grant(beast, GrantReason.FEED, -1));
        JobFixtures.Beast foreign = TestHost.spawn(BEAST, 2, 0, 0);
        // Writing a random UUID under the owner key by hand makes this beast another player's
        // without any grant.
        foreign.getPersistentData().m_128362_(TamingOwnershipService.OWNER_KEY, UUID.randomUUID());
        assertEquals(Status.OWNED_BY_ANOTHER_PLAYER, grant(foreign, GrantReason.FEED, -1));
    }

    @Test
    void breedingInteractAnswersForTheOwnersFeedAndHonoursACancelingListener() {
        JobFixtures.Beast wild = TestHost.spawn(BEAST, 2, 0, 0);
        JobFixtures.Beast pet = JobFixtures.owned(TestHost.spawn(BEAST, 3, 0, 0));
        JobFixtures.Beast other = JobFixtures.owned(TestHost.spawn(BEAST, 4, 0, 0));
        ItemStack feed = new ItemStack(JobFixtures.item("kubejs:common_feed"), 5);
        // The wild beast has no owner, so breeding does not apply; the owned pet starts native
        // breeding once and then hits its parent cooldown.
        assertEquals(SalvationBreedingService.Status.NOT_APPLICABLE, breed(wild, feed));
        assertEquals(SalvationBreedingService.Status.NATIVE_BREEDING_STARTED, breed(pet, feed));
        assertEquals(SalvationBreedingService.Status.PARENT_COOLDOWN, breed(pet, feed));
        Consumer<BreedAttemptEvent.Pre> veto = event -> event.setCanceled(true);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BreedAttemptEvent.Pre.class, veto);
        try {
            assertEquals(SalvationBreedingService.Status.CANCELED, breed(other, feed));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(veto);
        }
        // The stack started at five and ends at four: only the successful start took an item,
        // while the cooldown and canceled attempts consumed none.
        assertEquals(4, feed.m_41613_());
        assertFalse(other.m_27593_());
    }

    @Test
    void ritualsStartOnlyWherePolicyAllowsAndCanBeCanceled() {
        JobFixtures.Beast beast = TestHost.spawn(BEAST, 2, 0, 0);
        SalvationRitualService rituals = SalvationApi.rituals();
        // With no ritual policy loaded the start is refused; the policy that follows enables
        // rituals for the beast.
        assertEquals(SalvationRitualService.Status.POLICY_DISABLED, rituals.tryStart(beast).status());
        JobFixtures.policies("""
                {"selector": {"entities": ["salvation_jobs:beast"]}, "ritual": {"enabled": true, "health_threshold": 1.0}}""");
        try (var started = JobFixtures.record(RitualStartEvent.class)) {
            assertEquals(SalvationRitualService.Status.STARTED, rituals.tryStart(beast).status());
            assertSame(beast, started.events.get(0).target());
        }
        assertTrue(rituals.isActive(beast.m_20148_()));
        // A second start on an active ritual reports ALREADY_ACTIVE; cancel returns true only
        // while a ritual is running, so the repeat returns false.
        assertEquals(SalvationRitualService.Status.ALREADY_ACTIVE, rituals.tryStart(beast).status());
        assertTrue(rituals.cancel(beast));
        assertFalse(rituals.isActive(beast.m_20148_()));
        assertFalse(rituals.cancel(beast));
    }

    @Test
    void companionLeasesLetAnotherModSteerTargetsAndRefuseReservedOrWeakerClaims() {
        JobFixtures.Beast pet = JobFixtures.owned(TestHost.spawn(BEAST, 2, 0, 0));
        JobFixtures.Beast prey = TestHost.spawn(BEAST, 4, 0, 0);
        SalvationCompanionService companions = SalvationApi.companions();
        // Without a lease, setting a target on the owned pet has no effect.
        pet.m_6710_(prey);
        assertNull(pet.m_5448_());

        var brain = companions.acquire(pet, Channel.TARGET, new ResourceLocation("othermod", "brain"), 5000, 40);
        assertTrue(brain.acquired());
        // The 5000 requested comes back as 850 on the lease; a later claim at 800 on the same
        // channel is lower and REJECTED, and once the lease holds, the pet accepts the target.
        assertEquals(850, brain.lease().get().priority());
        pet.m_6710_(prey);
        assertSame(prey, pet.m_5448_());
        assertEquals(SalvationCompanionService.Status.REJECTED,
                companions.acquire(pet, Channel.TARGET, new ResourceLocation("othermod", "other"), 800, 40).status());
        // A source in this mod's own namespace is refused as RESERVED_SOURCE even on another
        // channel at priority 1.
        assertEquals(SalvationCompanionService.Status.RESERVED_SOURCE,
                companions.acquire(pet, Channel.MOVEMENT, new ResourceLocation("findme_salvation", "x"), 1, 40).status());
        // Closing the lease deactivates it and frees the target channel, so the 800 claim that was
        // rejected now succeeds.
        brain.lease().get().close();
        assertFalse(brain.lease().get().active());
        assertTrue(companions.acquire(pet, Channel.TARGET, new ResourceLocation("othermod", "other"), 800, 40).acquired());
        prey.m_146870_();
        assertEquals(SalvationCompanionService.Status.INVALID_TARGET,
                companions.acquire(prey, Channel.MOVEMENT, new ResourceLocation("othermod", "brain"), 1, 40).status());
    }

    @Test
    void ridingSupportsAndCanMountOnlyOwnCompanionsUnderAGenericRidePolicy() {
        JobFixtures.Beast pet = JobFixtures.owned(TestHost.spawn(BEAST, 2, 0, 0));
        JobFixtures.Beast wild = TestHost.spawn(BEAST, 3, 0, 0);
        // Ownership alone is not enough: supports is false until a policy with generic riding mode
        // is loaded, and even then the wild beast is neither supported nor mountable.
        assertFalse(SalvationApi.riding().supports(pet));
        JobFixtures.policies("""
                {"selector": {"entities": ["salvation_jobs:beast"]}, "riding": {"mode": "generic"}}""");
        assertTrue(SalvationApi.riding().supports(pet));
        assertTrue(SalvationApi.riding().canMount(player, pet));
        assertFalse(SalvationApi.riding().supports(wild));
        assertFalse(SalvationApi.riding().canMount(player, wild));
    }

    private Status grant(JobFixtures.Beast target, GrantReason reason, long revision) {
        return SalvationApi.taming().grant(player, target, reason, revision).status();
    }

    private SalvationBreedingService.Status breed(JobFixtures.Beast parent, ItemStack feed) {
        return SalvationApi.breeding().interact(player, parent, feed).status();
    }

    /**
     * supplyAsync runs the call on another thread, the common pool by default; join waits and
     * rethrows any failure wrapped in CompletionException.
     */
    private static <T> T offThread(Supplier<T> call) {
        return CompletableFuture.supplyAsync(call).join();
    }
}
