/*
 * Drives the judgment HUD that opens on the choosing player's client during a ritual, using a test
 * creature type and a pack that enables the ritual with sacrifice allowed. startRitual spawns the
 * creature on the server and adds a client copy with the same UUID and numeric id, then hits it so
 * the HUD opens. Tests then post mouse, GUI-render and level-render events and advance ticks.
 * Charge rises while exactly one button is held, holding both charges nothing, release decays it,
 * and a full charge sends the choice. cleanUp cancels server rituals, ticks, discards every
 * spawned mob and reloads an empty pack.
 */
package com.mivinor.findmesalvation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.common.RitualChoice;
import com.mivinor.findmesalvation.common.RitualVisualPhase;
import com.mivinor.findmesalvation.network.RitualStatePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mivinor.findmesalvation.policy.DatapackPolicyJobTest;
import com.mivinor.findmesalvation.server.TamingOwnershipService;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J13: the judgment HUD on the chooser's client, charged by held mouse buttons, and the world effect. */
class JudgmentHudJobTest {
    /**
     * Test creature type built on the profile editor test's Critter class; the packs in this test
     * select it by its id salvationtest:hud_stag.
     */
    static final EntityType<ProfileEditorJobTest.Critter> STAG = new EntityType<>(
            new ResourceLocation("salvationtest", "hud_stag"), MobCategory.CREATURE, 0.9F, 1.3F,
            ProfileEditorJobTest.Critter::new);
    /**
     * Holds both server mobs and their client copies so cleanUp can remove them; only those whose
     * level flag is false get their ritual cancelled.
     */
    private final List<Mob> spawned = new ArrayList<>();

    @BeforeAll
    static void load() {
        TestHost.load();
        TestHost.tick(1); // the client's first tick resets its session for the new level
    }

    @AfterEach
    void cleanUp() {
        spawned.stream().filter(mob -> !mob.m_9236_().f_46443_).forEach(mob -> SalvationApi.rituals().cancel(mob));
        // Cancelling and ticking come before discarding, so each cancel is processed while its mob
        // still exists.
        TestHost.tick(44);
        spawned.forEach(Mob::m_146870_);
        // Reloading the empty pack leaves no ritual policy for the next test.
        TestHost.reload(DatapackPolicyJobTest.pack());
    }

    @Test
    void heldLeftButtonChargesSalvationAndTamesTheCreature() {
        Mob stag = startRitual();
        List<String> hud = renderHud();
        assertTrue(hud.containsAll(List.of("Salvation", "Sacrifice", "Hold left mouse button", "Hold right mouse button")), hud.toString());
        renderWorld();
        // Posting the press returns true because the HUD cancels the event, so the game does not
        // also handle the click itself.
        assertTrue(mouse(0, GLFW.GLFW_PRESS));
        TestHost.tick(18);
        // After 18 held ticks the HUD shows 50%, so a full charge takes 36 ticks; the 19 further
        // ticks reach 37, past full, and the salvation choice makes the player the owner.
        assertTrue(renderHud().contains("Salvation 50%"));
        renderWorld();
        TestHost.tick(19);
        assertEquals(TestHost.player.m_20148_(), TamingOwnershipService.ownerUuid(stag));
        assertFalse(RitualJudgmentHud.isActive());
        assertTrue(mouse(0, GLFW.GLFW_RELEASE)); // the deciding press is swallowed until released
        assertFalse(mouse(0, GLFW.GLFW_PRESS));
        renderWorld();
    }

    @Test
    void oneHeldButtonChargesItsChoiceBothChargeNothingAndReleaseDecays() {
        Mob stag = startRitual();
        UUID id = stag.m_20148_();
        mouse(0, GLFW.GLFW_PRESS);
        mouse(1, GLFW.GLFW_PRESS);
        TestHost.tick(5);
        // With both buttons down the charge stays at 0. Releasing left leaves right held, and 10
        // ticks later the charge is 10/36 ≈ 0.278 toward sacrifice.
        assertEquals(0.0F, RitualJudgmentHud.chargeFor(id));
        mouse(0, GLFW.GLFW_RELEASE);
        TestHost.tick(10);
        assertEquals(10 / 36.0F, RitualJudgmentHud.chargeFor(id), 1e-4);
        assertEquals(RitualChoice.SACRIFICE, RitualJudgmentHud.chargingChoiceFor(id));
        mouse(1, GLFW.GLFW_RELEASE);
        TestHost.tick(1);
        // After release the charge falls by 0.18 per tick, from 0.278 to about 0.098. The next
        // tick ends at exactly 0 rather than a negative value.
        assertEquals(10 / 36.0F - 0.18F, RitualJudgmentHud.chargeFor(id), 1e-4);
        TestHost.tick(1);
        assertEquals(0.0F, RitualJudgmentHud.chargeFor(id));

        TestHost.minecraft.m_91152_(new SalvationConfigScreen(null));
        assertFalse(mouse(1, GLFW.GLFW_PRESS)); // a click on an open screen is the screen's
        TestHost.minecraft.m_91152_(null);
        // With the screen closed the same press belongs to the HUD again; 37 held ticks pass the
        // 36-tick charge, and the world effect switches to the sacrifice phase.
        assertTrue(mouse(1, GLFW.GLFW_PRESS));
        TestHost.tick(37);
        assertEquals(RitualVisualPhase.SACRIFICE, effect(id).phase);
        assertFalse(RitualJudgmentHud.isActive());
        mouse(1, GLFW.GLFW_RELEASE);
    }

    @Test
    void onlyTheChooserGetsTheHudAndLatePhasesMustFollowTheCurrentOne() {
        Vec3 at = TestHost.minecraft.f_91074_.m_20182_();
        Mob stag = TestHost.spawn(STAG, at.f_82479_ + 1, at.f_82480_, at.f_82481_); // in reach, but not on the client
        spawned.add(stag);
        // A state whose chooser flag is false starts the world effect but not the HUD; only a
        // payload naming this player as chooser opens it.
        SalvationNetwork.sendToPlayer(TestHost.player, state(stag, RitualVisualPhase.START, false));
        assertEquals(RitualVisualPhase.START, effect(stag.m_20148_()).phase);
        assertFalse(RitualJudgmentHud.isActive());
        SalvationNetwork.sendToPlayer(TestHost.player, state(stag, RitualVisualPhase.START, true));
        assertTrue(RitualJudgmentHud.isActive());
        TestHost.tick(1); // the client has no such entity: the judgment closes
        assertFalse(RitualJudgmentHud.isActive());

        // Once CANCEL is the current phase, the later SALVATION state leaves it unchanged, and
        // within 30 ticks the cancelled effect is gone from ClientRitualState.
        SalvationNetwork.sendToPlayer(TestHost.player, state(stag, RitualVisualPhase.CANCEL, false));
        SalvationNetwork.sendToPlayer(TestHost.player, state(stag, RitualVisualPhase.SALVATION, false));
        assertEquals(RitualVisualPhase.CANCEL, effect(stag.m_20148_()).phase);
        renderWorld();
        TestHost.tick(30);
        assertNull(ClientRitualState.effects().stream().filter(e -> e.targetUuid.equals(stag.m_20148_()))
                .findFirst().orElse(null));
    }

    /** Spawns a stag by the player (and its client copy) and starts its ritual with the player's hit. */
    private Mob startRitual() {
        TestHost.reload(DatapackPolicyJobTest.pack("stag", """
                {"selector": {"entities": ["salvationtest:hud_stag"]},
                 "ritual": {"enabled": true, "health_threshold": 0.5, "sacrifice_allowed": true}}"""));
        TestHost.minecraft.m_91152_(null);
        Vec3 at = TestHost.player.m_20182_();
        // Puts the client player at the server player's position so that the client copy, two
        // blocks along x, sits where the server mob does relative to the player.
        TestHost.minecraft.f_91074_.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        Mob stag = TestHost.spawn(STAG, at.f_82479_ + 2, at.f_82480_, at.f_82481_);
        // The client copy takes the server mob's UUID and numeric id, so payloads that name either
        // value find it.
        Mob seen = STAG.m_20615_(TestHost.minecraft.f_91073_);
        seen.m_20084_(stag.m_20148_());
        seen.m_20234_(stag.m_19879_());
        seen.m_6034_(at.f_82479_ + 2, at.f_82480_, at.f_82481_);
        TestHost.minecraft.f_91073_.m_7967_(seen);
        spawned.add(stag);
        spawned.add(seen);
        // A 15-point hit from the player under the 0.5 threshold must open the HUD, which the
        // assertion confirms.
        stag.m_6469_(stag.m_9236_().m_269111_().m_269075_(TestHost.player), 15.0F);
        assertTrue(RitualJudgmentHud.isActive());
        return stag;
    }

    /**
     * Builds a state payload at the target's position. The chooser argument sets both the chooser
     * UUID (null when false) and the trailing chooser flag. The current policy revision is
     * attached, and the remaining numbers are fixed test values.
     */
    private static RitualStatePayload state(Mob target, RitualVisualPhase phase, boolean chooser) {
        Vec3 at = target.m_20182_();
        return new RitualStatePayload(target.m_20148_(), chooser ? TestHost.player.m_20148_() : null,
                target.m_19879_(), "Stag", at.f_82479_, at.f_82480_, at.f_82481_, at.f_82480_, 3.0F, 1.0F,
                false, false, 6.0F, 0, 20, phase, chooser, SalvationApi.policy().revision());
    }

    private static ClientRitualState.Effect effect(UUID target) {
        // orElseThrow makes a missing effect fail the test instead of yielding null.
        return ClientRitualState.effects().stream().filter(e -> e.targetUuid.equals(target)).findFirst().orElseThrow();
    }

    private static boolean mouse(int button, int action) {
        // Returns whether the posted event was cancelled, that is, whether the HUD claimed the
        // click.
        return MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, 0));
    }

    private static List<String> renderHud() {
        // Draws into a fixed 854x480 canvas and returns drawnText, the list of strings drawn
        // during the GUI render event.
        GuiGraphics graphics = new GuiGraphics(854, 480);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, 0.5F));
        return graphics.drawnText;
    }

    private static void renderWorld() {
        Camera camera = new Camera();
        // The camera sits 1.6 blocks above the client player, and the AFTER_PARTICLES stage is
        // posted so that the world effect's render handler runs.
        camera.setPosition(TestHost.minecraft.f_91074_.m_20182_().m_82549_(new Vec3(0, 1.6, 0)));
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                new PoseStack(), camera, 0.5F));
    }
}
