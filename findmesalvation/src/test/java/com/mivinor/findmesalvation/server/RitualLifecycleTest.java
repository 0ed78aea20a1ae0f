/*
 * Exercises the ritual lifecycle end to end through TestHost: each test reloads a wolves-only
 * policy with wolfPolicy, starts a ritual by hitting a wolf through hitWolf or startRitual, then
 * ends it with a networked choice, with ticks, with a posted Forge event or by unloading the wolf.
 * TestHost loads once for the class, and the world is reset after every test.
 * assertRestoredAndFree is the shared end check: the ritual is over, the wolf was not killed, none
 * of its three checked flags is set and it has no owner.
 */
package com.mivinor.findmesalvation.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.common.RitualChoice;
import com.mivinor.findmesalvation.network.RitualChoicePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mivinor.findmesalvation.policy.DatapackPolicyJobTest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3 rules: what hit starts a ritual, how each choice ends it and how the clean-ups undo the freeze. */
class RitualLifecycleTest {
    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @AfterEach
    void reset() {
        // Runs after each test because every test reloads a policy and spawns wolves.
        DatapackPolicyJobTest.resetWorld();
    }

    /**
     * The fragment lands inside the ritual object after health_threshold, so callers start it with
     * a comma: ", "sacrifice_allowed": true" gives {"enabled": true, "health_threshold": 0.5,
     * "sacrifice_allowed": true}.
     */
    private static void wolfPolicy(String ritual) {
        TestHost.reload(DatapackPolicyJobTest.pack("wolves", "{\"selector\": {\"entities\": [\"minecraft:wolf\"]},"
                + " \"ritual\": {\"enabled\": true, \"health_threshold\": 0.5" + ritual + "}}"));
    }

    private static Mob hitWolf(Mob wolf, LivingEntity attacker, float amount) {
        // A null wolf means a new wolf is spawned near the player, with 2 added to the third
        // coordinate; a wolf that is passed in is hit again, which the trigger test uses for a
        // second hit.
        if (wolf == null) {
            Vec3 at = TestHost.player.m_20182_();
            wolf = TestHost.spawn(TestHost.WOLF, at.f_82479_, at.f_82480_, at.f_82481_ + 2);
        }
        DamageSources sources = wolf.m_9236_().m_269111_();
        // A Player attacker goes through the first DamageSources call and any other attacker
        // through the second; the trigger test depends on these differing, since a zombie's
        // 15-point hit starts no ritual where a player's does.
        wolf.m_6469_(attacker instanceof Player player ? sources.m_269075_(player) : sources.m_269333_(attacker), amount);
        return wolf;
    }

    /**
     * The assertion fails the calling test at once if the 15-point player hit did not start a
     * ritual.
     */
    private static Mob startRitual(boolean sacrificeAllowed) {
        wolfPolicy(", \"sacrifice_allowed\": " + sacrificeAllowed);
        Mob wolf = hitWolf(null, TestHost.player, 15.0F);
        assertTrue(SalvationApi.rituals().isActive(wolf.m_20148_()));
        return wolf;
    }

    private static void choose(Mob target, RitualChoice choice) {
        // The payload carries the current policy revision, so the choice matches the live policy.
        SalvationNetwork.sendToServer(new RitualChoicePayload(target.m_20148_(), choice, SalvationApi.policy().revision()));
    }

    private static void assertRestoredAndFree(Mob wolf) {
        assertFalse(SalvationApi.rituals().isActive(wolf.m_20148_()));
        assertTrue(wolf.m_6084_());
        assertFalse(wolf.m_21525_() || wolf.m_20147_() || wolf.m_20068_());
        // A refused, canceled or expired ritual must leave the wolf owned by nobody.
        assertNull(TamingOwnershipService.ownerUuid(wolf));
    }

    @Test
    void onlyAHitMatchingTheTriggerThatCrossesTheThresholdStarts() {
        // Both conditions are set, so only a player attack in the overworld matches the trigger.
        wolfPolicy(", \"trigger\": {\"conditions\": [{\"type\": \"damage_type\", \"value\": \"minecraft:player_attack\"},"
                + " {\"type\": \"dimension\", \"value\": \"minecraft:overworld\"}]}");
        Mob zombie = TestHost.spawn(TestHost.ZOMBIE, 0, 64, 0);
        Mob wolf = hitWolf(null, zombie, 15.0F);
        assertEquals(5.0F, wolf.m_21223_());
        // This hit matches the trigger, but the wolf is already at 5.0 before it, so it crosses no
        // threshold: health drops to 4.0 and no ritual starts.
        hitWolf(wolf, TestHost.player, 1.0F);
        assertFalse(SalvationApi.rituals().isActive(wolf.m_20148_()));
        assertEquals(4.0F, wolf.m_21223_());
        Mob fresh = hitWolf(null, TestHost.player, 15.0F);
        assertTrue(SalvationApi.rituals().isActive(fresh.m_20148_()));
    }

    @Test
    void sacrificeKillsOnlyWherePolicyAllowsAndCancelRestores() {
        // With sacrifice forbidden, a SACRIFICE choice must end the ritual exactly as CANCEL does
        // and not kill the wolf.
        Mob refused = startRitual(false);
        choose(refused, RitualChoice.SACRIFICE);
        assertRestoredAndFree(refused);

        Mob canceled = startRitual(false);
        choose(canceled, RitualChoice.CANCEL);
        assertRestoredAndFree(canceled);

        Mob sacrificed = startRitual(true);
        choose(sacrificed, RitualChoice.SACRIFICE);
        // Only with sacrifice_allowed true does the same choice kill the wolf.
        assertFalse(sacrificed.m_6084_());
    }

    @Test
    void ritualTimesOutAfter600Ticks() {
        Mob wolf = startRitual(false);
        // The ritual is still active after 599 ticks and is over after the 600th, which pins the
        // timeout to exactly 600 ticks.
        TestHost.tick(599);
        assertTrue(SalvationApi.rituals().isActive(wolf.m_20148_()));
        TestHost.tick(1);
        assertRestoredAndFree(wolf);
    }

    @Test
    void chooserChangingDimensionLosesTheChoiceAndServerStopRestores() {
        Mob wolf = startRitual(false);
        // After the chooser changes dimension, the SALVATION choice below gives no owner and the
        // ritual keeps running.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(TestHost.player, Level.f_46428_, Level.f_46429_));
        choose(wolf, RitualChoice.SALVATION);
        assertNull(TamingOwnershipService.ownerUuid(wolf));
        assertTrue(SalvationApi.rituals().isActive(wolf.m_20148_()));
        // Stopping the server must restore even a ritual that nobody can finish any more.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(TestHost.server));
        assertRestoredAndFree(wolf);
    }

    @Test
    void creatureUnloadedWhileFrozenIsRestoredAndRecoveredWhenItJoinsAgain() {
        Mob wolf = startRitual(false);
        // Records the frozen wolf as a saved entity tag, including its ForgeData, before it is
        // unloaded.
        CompoundTag saved = new CompoundTag();
        saved.m_128362_("UUID", wolf.m_20148_());
        saved.m_128379_("NoAI", wolf.m_21525_());
        saved.m_128379_("NoGravity", wolf.m_20068_());
        saved.m_128379_("Invulnerable", wolf.m_20147_());
        saved.m_128365_("ForgeData", wolf.getPersistentData().m_6426_());
        // Unloading ends the ritual and clears the freeze on the live object right away.
        wolf.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        assertFalse(SalvationApi.rituals().isActive(wolf.m_20148_()));
        assertFalse(wolf.m_21525_() || wolf.m_20147_());

        // Reading the saved tag into a new wolf brings the frozen flags back, so the wolf joining
        // the world must find and undo them.
        Mob reloaded = TestHost.WOLF.m_20615_(TestHost.server.m_129783_());
        reloaded.m_20258_(saved);
        assertTrue(reloaded.m_21525_() && reloaded.m_20147_());
        TestHost.server.m_129783_().m_7967_(reloaded);
        assertRestoredAndFree(reloaded);
    }
}
