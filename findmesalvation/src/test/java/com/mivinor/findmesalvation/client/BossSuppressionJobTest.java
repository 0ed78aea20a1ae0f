/*
 * Checks on one test host that taming a boss through the salvation ritual hides its boss bar on
 * the client, and that the hiding is sent again when tracking restarts. A datapack policy enables
 * the ritual for the wither, and the boss is spawned beside the server player. Its bar is read by
 * reflection, and a hit plus a salvation choice make the player its owner. Client state is then
 * cleared through a logout event and rebuilt by a start-tracking event. After each test the world
 * is reset through the datapack policy test helper.
 */
package com.mivinor.findmesalvation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.common.RitualChoice;
import com.mivinor.findmesalvation.network.RitualChoicePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mivinor.findmesalvation.policy.DatapackPolicyJobTest;
import com.mivinor.findmesalvation.server.TamingOwnershipService;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J11 (server half): taming a boss sends its bar id to clients; StartTracking sends it again. */
class BossSuppressionJobTest {
    /**
     * Shared wither type, taken from the built-in registry when the id is present and otherwise
     * built here with WitherBoss's constructor, so the test can spawn it either way.
     */
    private static EntityType<?> wither;

    @BeforeAll
    static void load() {
        TestHost.load();
        ResourceLocation id = new ResourceLocation("minecraft", "wither");
        wither = BuiltInRegistries.f_256780_.m_7804_(id) ? BuiltInRegistries.f_256780_.m_7745_(id)
                : new EntityType<>(id, MobCategory.MONSTER, 0.9F, 3.5F, WitherBoss::new);
    }

    @AfterEach
    void reset() {
        // Resets after each test so the spawned boss and the reloaded pack do not carry into later
        // tests.
        DatapackPolicyJobTest.resetWorld();
    }

    @Test
    void tamedBossBarIsSuppressedOnTheClientAndResentOnTracking() throws Exception {
        // The pack selects only the wither and enables its ritual with a health threshold of 0.5.
        TestHost.reload(DatapackPolicyJobTest.pack("wither", """
                {"selector": {"entities": ["minecraft:wither"]}, "ritual": {"enabled": true, "health_threshold": 0.5}}"""));
        Vec3 at = TestHost.player.m_20182_();
        WitherBoss boss = (WitherBoss) TestHost.spawn(wither, at.f_82479_ - 2, at.f_82480_, at.f_82481_);
        // The bar field is not public, so it is read by reflection; the bar's UUID is the key that
        // ClientBossSuppressionState is queried with.
        Field field = WitherBoss.class.getDeclaredField("f_31430_");
        field.setAccessible(true);
        ServerBossEvent bar = (ServerBossEvent) field.get(boss);
        bar.m_6543_(TestHost.player);
        UUID barId = bar.m_18860_();
        // Nothing is suppressed before taming, so the later true result comes from taming alone.
        assertFalse(ClientBossSuppressionState.shouldSuppress(barId));

        // A 15-point hit from the player comes first, then the salvation choice is sent with the
        // current policy revision, which ties the choice to the pack loaded above.
        boss.m_6469_(boss.m_9236_().m_269111_().m_269075_(TestHost.player), 15.0F);
        SalvationNetwork.sendToServer(new RitualChoicePayload(boss.m_20148_(), RitualChoice.SALVATION,
                SalvationApi.policy().revision()));
        assertEquals(TestHost.player.m_20148_(), TamingOwnershipService.ownerUuid(boss));
        // Once the player owns the boss, the collection read from the bar is empty and the client
        // has the bar id marked for suppression.
        assertTrue(bar.m_8324_().isEmpty());
        assertTrue(ClientBossSuppressionState.shouldSuppress(barId));

        // The logout event clears client suppression. The true result after StartTracking
        // therefore shows that the id is sent again when the player starts tracking the tamed
        // boss.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestHost.minecraft.f_91074_));
        assertFalse(ClientBossSuppressionState.shouldSuppress(barId));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(TestHost.player, boss));
        assertTrue(ClientBossSuppressionState.shouldSuppress(barId));
    }
}
