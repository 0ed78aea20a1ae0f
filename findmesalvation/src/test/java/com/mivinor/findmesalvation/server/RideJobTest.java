/*
 * Checks ride sessions from mounting to stopping: a right-click mounts an owned creature, held
 * client keys steer it on the ground, in the air and in water, and the mod's key, logout,
 * dimension change, removal or server stop ends the session. RideFixture sets up and tears down
 * the world around each test; rideEvents collects the ride events posted while its action runs, so
 * each assertion sees only those events. Server and client each hold their own copy of the mount,
 * and the assertions check both copies.
 */
package com.mivinor.findmesalvation.server;

import static com.mivinor.findmesalvation.RideFixture.SHIFT;
import static com.mivinor.findmesalvation.RideFixture.SPACE;
import static com.mivinor.findmesalvation.RideFixture.W;
import static com.mivinor.findmesalvation.RideFixture.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.RideFixture;
import com.mivinor.findmesalvation.RideFixture.Beast;
import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.event.RideStartEvent;
import com.mivinor.findmesalvation.api.event.RideStopEvent;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.ride.RideStopReason;
import com.mivinor.findmesalvation.network.RideInputPayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J8: mount by right-click, steer from the client's keys, fly and land, dismount with the mod's key. */
public class RideJobTest {
    @BeforeEach
    void setUp() {
        RideFixture.setUp();
    }

    @AfterEach
    void tearDown() {
        RideFixture.tearDown();
    }

    @Test
    void ownerMountsSteersTakesOffLandsAndDismounts() {
        Beast beast = RideFixture.ownedBeast(TestHost.player.m_20148_());
        // Mounting posts a Pre event and then a Post event, in that order.
        List<Event> started = RideFixture.rideEvents(() -> RideFixture.interact(beast));
        assertInstanceOf(RideStartEvent.Pre.class, started.get(0));
        assertInstanceOf(RideStartEvent.Post.class, started.get(1));
        assertSame(beast, TestHost.player.m_20202_());
        // The client player's mount is a separate entity with the same UUID, and its level flag
        // marks it as the client-side copy.
        Entity clientMount = TestHost.minecraft.f_91074_.m_20202_();
        assertEquals(beast.m_20148_(), clientMount.m_20148_());
        assertTrue(clientMount.m_9236_().f_46443_);

        hold(W, true);
        TestHost.tick(10);
        assertTrue(clientMount.m_20189_() > RideFixture.Z + 2.0, "the client moved its mount forward");
        assertTrue(beast.m_20189_() > RideFixture.Z + 2.0, "the server mount followed");
        // Ten ticks of forward input move both copies more than 2 blocks along Z while the height
        // stays at the floor level of 64.
        assertEquals(64.0, beast.m_20186_(), 1.0E-3);

        hold(W, false);
        hold(SPACE, true);
        TestHost.tick(14);
        // Fourteen ticks of held jump lift the mount above 66 and switch it into flight.
        assertTrue(beast.m_20186_() > 66.0);
        assertTrue(beast.m_20068_(), "held jump took off into flight (no gravity)");
        assertTrue(beast.m_21525_(), "the mount's own AI rests while ridden");

        hold(SPACE, false);
        hold(SHIFT, true);
        TestHost.tick(60);
        assertEquals(64.0, beast.m_20186_(), 1.0E-3, "descended onto the floor");
        assertFalse(beast.m_20068_(), "landing ended in ground locomotion");
        // The step value of 1.1 is the same one the water test uses for walking.
        assertEquals(1.1F, beast.m_274421_(), 1.0E-6);

        hold(SHIFT, false);
        KeyMapping.click(RideFixture.X_KEY);
        // The key click is acted on during the next tick, so the stop event is collected around
        // that tick.
        List<Event> stopped = RideFixture.rideEvents(() -> TestHost.tick(1));
        assertEquals(RideStopReason.DISMOUNTED, ((RideStopEvent) stopped.get(0)).reason());
        assertNull(TestHost.player.m_20202_());
        assertNull(TestHost.minecraft.f_91074_.m_20202_());
        assertFalse(beast.m_21525_(), "the mount's AI is given back");
    }

    @Test
    void strangersCreatureNonGenericCreatureAndOccupiedMountAreRefused() {
        UUID me = TestHost.player.m_20148_();
        Beast stranger = RideFixture.ownedBeast(UUID.randomUUID());
        Beast nonGeneric = RideFixture.owned(RideFixture.PLAIN, me, RideFixture.Y);
        Beast occupied = RideFixture.ownedBeast(me);
        // A second player's riding call takes the mount, so the shared player's interaction finds
        // it occupied.
        new ServerPlayer(TestHost.server, TestHost.server.m_129783_(), new GameProfile(UUID.randomUUID(), "Other"))
                .m_7998_(occupied, true);
        List<Event> events = RideFixture.rideEvents(() -> {
            RideFixture.interact(stranger);
            RideFixture.interact(nonGeneric);
            RideFixture.interact(occupied);
        });
        // None of the three refusals posts even a Pre event, and the player stays unmounted.
        assertTrue(events.isEmpty());
        assertNull(TestHost.player.m_20202_());
    }

    @Test
    void inputOfAnotherSessionOrRevisionOrAnOldSequenceIsIgnored() {
        // At height 80 there is no ground, so a held jump alone is enough to take off.
        Beast beast = RideFixture.owned(RideFixture.BEAST, TestHost.player.m_20148_(), 80.0); // in the air: held jump alone takes off
        List<Event> started = RideFixture.rideEvents(() -> RideFixture.interact(beast));
        UUID session = ((RideStartEvent.Post) started.get(1)).sessionId();
        long revision = SalvationApi.policy().revision();
        for (int i = 0; i < 12; i++) {
            TestHost.tick(1);
            // Each tick sends three payloads that must all be ignored: a random session id, the
            // previous policy revision, and the right session and revision with sequence 0, which
            // counts as an old sequence here.
            SalvationNetwork.sendToServer(new RideInputPayload(UUID.randomUUID(), revision, 1000 + i, 0, 0, true, false, false));
            SalvationNetwork.sendToServer(new RideInputPayload(session, revision - 1, 1000 + i, 0, 0, true, false, false));
            SalvationNetwork.sendToServer(new RideInputPayload(session, revision, 0, 0, 0, true, false, false));
        }
        // Twelve ticks of rejected jump input leave the mount with gravity on.
        assertFalse(beast.m_20068_(), "no held jump was taken");
        for (int i = 0; i < 12; i++) {
            TestHost.tick(1);
            SalvationNetwork.sendToServer(new RideInputPayload(session, revision, 1000 + i, 0, 0, true, false, false));
        }
        // The same jump input carrying the session's id, the current revision and sequence numbers
        // from 1000 upward is accepted and takes off within 12 ticks.
        assertTrue(beast.m_20068_(), "the session's own rising input takes off");
    }

    @Test
    void waterTurnsGroundIntoSwimmingThenSurface() {
        Beast beast = RideFixture.ownedBeast(TestHost.player.m_20148_());
        RideFixture.interact(beast);
        TestHost.tick(2);
        assertEquals(1.1F, beast.m_274421_(), 1.0E-6, "walking steps up a block");
        for (Entity mount : List.of(beast, TestHost.minecraft.f_91074_.m_20202_())) {
            // Water is set on both the server and client copies so both sides see the mount
            // submerged.
            mount.setFluidHeight(FluidTags.f_13131_, 0.9); // submerged, near the ride waterline
        }
        TestHost.tick(3);
        // A step value of 0.6 marks swimming, against 1.1 for walking.
        assertEquals(0.6F, beast.m_274421_(), 1.0E-6, "swimming");
        hold(W, true);
        hold(SHIFT, true);
        TestHost.tick(8);
        assertEquals(0.6F, beast.m_274421_(), 1.0E-6, "holding descend keeps it swimming under");
        assertTrue(beast.m_20189_() > RideFixture.Z + 1.0, "it swims forward");
        KeyMapping.releaseAll();
        TestHost.tick(4);
        // Once the keys are released the mount comes back to the surface and walks again, even
        // though it is still in water.
        assertEquals(1.1F, beast.m_274421_(), 1.0E-6, "at the surface it walks again while still in water");
        assertFalse(beast.m_20068_());
    }

    @Test
    void logoutDimensionChangeEntityLeaveAndServerStopEndTheSession() {
        // A LinkedHashMap runs the causes in insertion order. Each cause gets a fresh beast that
        // is mounted and ticked once before the cause fires.
        Map<RideStopReason, Consumer<Beast>> causes = new LinkedHashMap<>();
        causes.put(RideStopReason.DISCONNECTED, b -> post(new PlayerEvent.PlayerLoggedOutEvent(TestHost.player)));
        causes.put(RideStopReason.DIMENSION_CHANGE,
                b -> post(new PlayerEvent.PlayerChangedDimensionEvent(TestHost.player, Level.f_46428_, Level.f_46429_)));
        causes.put(RideStopReason.ENTITY_REMOVED, Beast::m_146870_);
        // Only the stopping event is posted, so the server keeps running for the remaining tests.
        causes.put(RideStopReason.SERVER_STOPPING, b -> post(new ServerStoppingEvent(TestHost.server)));
        causes.forEach((reason, cause) -> {
            Beast beast = RideFixture.ownedBeast(TestHost.player.m_20148_());
            RideFixture.interact(beast);
            TestHost.tick(1);
            List<Event> stopped = RideFixture.rideEvents(() -> cause.accept(beast));
            assertEquals(reason, ((RideStopEvent) stopped.get(0)).reason());
            // A removed mount passes this check on its own, and any other mount must have its AI
            // back.
            assertTrue(beast.m_213877_() || !beast.m_21525_(), reason + " gave the mount its AI back");
            // The player is taken off the mount here so the next cause starts unmounted.
            TestHost.player.m_8127_();
        });
    }

    @Test
    void fallDamageSparesMountAndRiderOnlyWhileRiding() {
        Beast beast = RideFixture.ownedBeast(TestHost.player.m_20148_());
        RideFixture.interact(beast);
        float riderHealth = TestHost.player.m_21223_();
        beast.m_6469_(fall(), 4.0F);
        TestHost.player.m_6469_(fall(), 4.0F);
        // While riding, a 4-point fall hit leaves the mount at maximum health and leaves the
        // rider's health unchanged.
        assertEquals(beast.m_21233_(), beast.m_21223_());
        assertEquals(riderHealth, TestHost.player.m_21223_());
        TestHost.player.m_8127_();
        TestHost.tick(1);
        beast.m_6469_(fall(), 4.0F);
        // After the ride ends and a tick passes, the same hit takes the full 4 points.
        assertEquals(beast.m_21233_() - 4.0F, beast.m_21223_());
    }

    private static DamageSource fall() {
        return TestHost.server.m_129783_().m_269111_().m_269079_(DamageTypes.f_268671_);
    }

    private static void post(Event event) {
        // The cancellation result is ignored, because only the ride stop event matters to the
        // callers.
        MinecraftForge.EVENT_BUS.post(event);
    }
}
