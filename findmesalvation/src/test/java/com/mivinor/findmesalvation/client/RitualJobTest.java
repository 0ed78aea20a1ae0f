/*
 * Runs one ritual from start to finish inside the test host. A datapack makes wolves eligible, and
 * the test player's hit starts the ritual. The client-side effect and the judgment HUD then show
 * it. A SALVATION choice sent over the network channel tames the wolf for that player. A listener
 * registered only around the send records the resolve events to check their order and result, and
 * further ticks check that the ritual winds down. The host is loaded once for the class, and the
 * world is reset after each test.
 */
package com.mivinor.findmesalvation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.event.RitualResolveEvent;
import com.mivinor.findmesalvation.common.RitualChoice;
import com.mivinor.findmesalvation.common.RitualVisualPhase;
import com.mivinor.findmesalvation.network.RitualChoicePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mivinor.findmesalvation.policy.DatapackPolicyJobTest;
import com.mivinor.findmesalvation.server.TamingOwnershipService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3: a player's hit starts the ritual, the chooser's client gets it and answers SALVATION over the channel. */
class RitualJobTest {
    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @AfterEach
    void reset() {
        // Resetting after each test keeps a spawned wolf or a reloaded pack from carrying into the
        // next test.
        DatapackPolicyJobTest.resetWorld();
    }

    @Test
    void hitBelowThresholdStartsRitualAndSalvationTamesForTheChooser() {
        // The pack enables the ritual for wolves only, with health_threshold 0.5.
        TestHost.reload(DatapackPolicyJobTest.pack("wolves", """
                {"selector": {"entities": ["minecraft:wolf"]}, "ritual": {"enabled": true, "health_threshold": 0.5}}"""));
        Vec3 at = TestHost.player.m_20182_();
        Mob wolf = TestHost.spawn(TestHost.WOLF, at.f_82479_ + 2, at.f_82480_, at.f_82481_);

        // The damage source is built from the test player, so the ritual has a player whose client
        // gets the choice.
        wolf.m_6469_(wolf.m_9236_().m_269111_().m_269075_(TestHost.player), 15.0F);
        assertEquals(10.0F, wolf.m_21223_());
        assertTrue(wolf.m_21525_() && wolf.m_20147_());
        assertTrue(SalvationApi.rituals().isActive(wolf.m_20148_()));
        // The client effect is looked up by the wolf's UUID; orElseThrow fails the test if the
        // client never received the start.
        ClientRitualState.Effect effect = ClientRitualState.effects().stream()
                .filter(e -> e.targetUuid.equals(wolf.m_20148_())).findFirst().orElseThrow();
        assertEquals(RitualVisualPhase.START, effect.phase);
        assertTrue(RitualJudgmentHud.isActive());

        List<RitualResolveEvent> resolves = new ArrayList<>();
        Consumer<RitualResolveEvent> listener = resolves::add;
        // The listener is added only around the send, so the list holds just the events caused by
        // this one choice; the finally block removes it even if the send throws.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RitualResolveEvent.class, listener);
        try {
            // The payload carries the current policy revision, as a client that has seen this pack
            // would send it.
            SalvationNetwork.sendToServer(new RitualChoicePayload(wolf.m_20148_(), RitualChoice.SALVATION,
                    SalvationApi.policy().revision()));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        assertEquals(TestHost.player.m_20148_(), TamingOwnershipService.ownerUuid(wolf));
        // Two events show the choice resolved once; the cast on the second fails with
        // ClassCastException if the Post does not come last.
        assertEquals(2, resolves.size());
        assertTrue(resolves.get(0) instanceof RitualResolveEvent.Pre);
        assertEquals(RitualResolveEvent.Result.SALVATION_APPLIED, ((RitualResolveEvent.Post) resolves.get(1)).result());
        // This is the same effect object read earlier, so the client must change its phase in
        // place for this check to pass.
        assertEquals(RitualVisualPhase.SALVATION, effect.phase);
        assertFalse(RitualJudgmentHud.isActive());

        // After 44 more ticks the ritual must be gone and both flags checked after the hit must be
        // off again.
        TestHost.tick(44);
        assertFalse(SalvationApi.rituals().isActive(wolf.m_20148_()));
        assertFalse(wolf.m_21525_() || wolf.m_20147_());
    }
}
