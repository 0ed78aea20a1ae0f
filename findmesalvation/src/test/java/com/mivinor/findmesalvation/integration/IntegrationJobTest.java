/*
 * Tests Salvation's integrations with the find_me, hunting_quest, iceandfire, bookofdragons and
 * monsterexpansion mods and with three boss mods, using those mods' entity and API classes. A
 * static block marks the mods loaded before the host loads, and the entity types are then built by
 * hand. A datapack written to a temp directory gives wolves, cows and several modded creatures a
 * ritual. It also puts the fire dragon on Salvation's generic ride and sets the large monster's
 * companion flags. Each test spawns creatures beside the player, runs rituals, taming or a ride
 * through Salvation's API and network channel, and then reads the other mod's state. After each
 * test every non-player entity is removed.
 */
package com.mivinor.findmesalvation.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iafenvoy.iceandfire.entity.EntityCyclops;
import com.iafenvoy.iceandfire.entity.EntityDragonBase;
import com.iafenvoy.uranus.animation.Animation;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import com.github.L_Ender.cataclysm.entity.CataclysmBoss;
import com.min01.unleashed.entity.UnleashedBoss;
import com.mivinor.findme.api.FindMeApi;
import com.mivinor.findme.common.CompanionKind;
import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.event.RideStartEvent;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy.MovementCapability;
import com.mivinor.findmesalvation.api.service.SalvationTamingService.GrantReason;
import com.mivinor.findmesalvation.common.RitualChoice;
import com.mivinor.findmesalvation.network.RideInputPayload;
import com.mivinor.findmesalvation.network.RitualChoicePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;
import com.mivinor.huntingquest.quest.QuestManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.magister.bookofdragons.entity.base.dragon.DragonBase;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.saksolm.monsterexpansion.entity.custom.AbstractLargeMonster;
import net.unusual.block_factorys_bosses.entity.FactoryBoss;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J15 and the J0 Find Me part: the other mods are marked loaded before the host constructs the mod, so this class
 * runs in its own test JVM (see the "other-mods" surefire execution in the pom).
 */
class IntegrationJobTest {
    static {
        // A static initialiser runs in textual order, so the list is filled before the static
        // fields below and before any @BeforeAll.
        ModList.get().loaded.addAll(List.of("find_me", "hunting_quest", "iceandfire", "bookofdragons",
                "monsterexpansion", "cataclysm", "bossesunleashed", "block_factorys_bosses"));
        TestHost.load();
    }

    /**
     * The datapack selects these creatures by the same ids; ICE_DRAGON and CYCLOPS appear in none
     * of its files.
     */
    static final EntityType<EntityDragonBase> FIRE_DRAGON = type("iceandfire", "fire_dragon", EntityDragonBase::new);
    static final EntityType<EntityDragonBase> ICE_DRAGON = type("iceandfire", "ice_dragon", EntityDragonBase::new);
    static final EntityType<EntityCyclops> CYCLOPS = type("iceandfire", "cyclops", EntityCyclops::new);
    static final EntityType<DragonBase> NIGHT_FURY = type("bookofdragons", "night_fury", DragonBase::new);
    static final EntityType<AbstractLargeMonster> ARBORIX = type("monsterexpansion", "arborix", AbstractLargeMonster::new);
    static final EntityType<AbstractLargeMonster> LARGE_MONSTER =
            type("monsterexpansion", "large_monster", AbstractLargeMonster::new);
    static final EntityType<CataclysmBoss> IGNIS = type("cataclysm", "ignis", CataclysmBoss::new);
    static final EntityType<UnleashedBoss> UNLEASHED = type("bossesunleashed", "unleashed_boss", UnleashedBoss::new);
    static final EntityType<FactoryBoss> FACTORY = type("block_factorys_bosses", "factory_boss", FactoryBoss::new);

    /**
     * Every type gets MobCategory.CREATURE and a 1.0 by 1.0 size; only the namespace, path and
     * factory differ.
     */
    static <T extends Entity> EntityType<T> type(String ns, String path, EntityType.EntityFactory<T> factory) {
        return new EntityType<>(new ResourceLocation(ns, path), MobCategory.CREATURE, 1.0F, 1.0F, factory);
    }

    @BeforeAll
    static void policies() throws IOException {
        // Each run gets a new temp directory, and the policy files go under
        // data/salvation_it/findme_salvation/creature_policies.
        Path pack = Files.createTempDirectory("salvation-it");
        Path dir = Files.createDirectories(pack.resolve("data/salvation_it/findme_salvation/creature_policies"));
        // health_threshold 0.25 with sacrifice_allowed true lets each listed creature's ritual end
        // in SACRIFICE as well as SALVATION.
        Files.writeString(dir.resolve("rituals.json"), """
                {"selector": {"entities": ["minecraft:wolf", "minecraft:cow", "bookofdragons:night_fury",
                  "monsterexpansion:arborix", "monsterexpansion:large_monster", "cataclysm:ignis",
                  "bossesunleashed:unleashed_boss", "block_factorys_bosses:factory_boss"]},
                 "ritual": {"enabled": true, "health_threshold": 0.25, "sacrifice_allowed": true}}""");
        // The generic riding mode is why the fire dragon rides through Salvation's own ride while
        // the ice dragon resolves NATIVE.
        Files.writeString(dir.resolve("fire_dragon.json"), """
                {"selector": {"entities": ["iceandfire:fire_dragon"]}, "riding": {"mode": "generic"}}""");
        // large_monster is listed in both files, so it gets the ritual and these companion flags.
        Files.writeString(dir.resolve("large_monster.json"), """
                {"selector": {"entities": ["monsterexpansion:large_monster"]},
                 "companion": {"native_follow": false, "hunt_hostiles": true}}""");
        TestHost.reload(pack);
        TestHost.tick(1); // the client's first tick starts its session
    }

    @BeforeEach
    void findMeStorageFull() {
        FindMeApi.storageOpen = false; // redeemed creatures stay in the world unless a test opens it
    }

    @AfterEach
    void clearWorld() {
        // The list is copied before the loop, so removing entities does not change the collection
        // being looped over; one tick then runs.
        for (Entity entity : List.copyOf(TestHost.server.m_129783_().getAllEntities())) {
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
        TestHost.tick(1);
    }

    static <T extends Entity> T near(EntityType<T> type) {
        // Spawns 2 blocks along +X from the player, at the player's height.
        var at = TestHost.player.m_20182_();
        return TestHost.spawn(type, at.f_82479_ + 2, at.f_82480_, at.f_82481_);
    }

    /** The player wounds the creature below its ritual threshold, then picks the choice on the judgment HUD. */
    static void ritual(LivingEntity creature, RitualChoice choice) {
        ServerPlayer player = TestHost.player;
        // The damage asked for is current health minus 2, which would leave 2; the ritual must
        // then be active, as asserted next.
        creature.m_6469_(player.m_9236_().m_269111_().m_269075_(player), creature.m_21223_() - 2.0F);
        assertTrue(SalvationApi.rituals().isActive(creature.m_20148_()));
        SalvationNetwork.sendToServer(new RitualChoicePayload(creature.m_20148_(), choice, SalvationApi.policy().revision()));
        // 45 ticks is one more than RitualJobTest waits for a ritual to become inactive after the
        // choice.
        TestHost.tick(45);
    }

    static boolean tame(LivingEntity creature) {
        // A COMMAND grant gives ownership with no ritual, and applied() reports whether it took
        // effect.
        return SalvationApi.taming().grant(TestHost.player, creature, GrantReason.COMMAND).applied();
    }

    @Test
    void findMeLoadedRegistersOwnershipProviderAnsweringFromSalvationData() {
        // Exactly one ownership provider is registered once find_me is marked loaded.
        assertEquals(1, FindMeApi.PROVIDERS.size());
        TestHost.Wolf wolf = near(TestHost.WOLF);
        // The provider reports no owner before taming and the test player after it.
        assertEquals(Optional.empty(), FindMeApi.registeredOwnerUuid(TestHost.server, wolf));
        assertTrue(tame(wolf));
        assertEquals(Optional.of(TestHost.player.m_20148_()), FindMeApi.registeredOwnerUuid(TestHost.server, wolf));
    }

    @Test
    void findMeStoresRedeemedCreaturesAndSteersItsCompanions() {
        FindMeApi.storageOpen = true;
        TestHost.Wolf stored = near(TestHost.WOLF);
        ritual(stored, RitualChoice.SALVATION);
        // With storage open, the redeemed wolf is stored under its UUID as a COMPANION.
        assertEquals(CompanionKind.COMPANION, FindMeApi.STORED.get(stored.m_20148_()));
        assertTrue(stored.m_213877_());

        FindMeApi.storageOpen = false; // rejected: the redeemed wolf stays with the player
        TestHost.Wolf pet = near(TestHost.WOLF);
        ritual(pet, RitualChoice.SALVATION);
        assertFalse(pet.m_213877_() || FindMeApi.STORED.containsKey(pet.m_20148_()));
        assertTrue(SalvationApi.taming().isSalvationTamed(pet));

        TestHost.Zombie ordered = near(TestHost.ZOMBIE);
        TestHost.Zombie other = near(TestHost.ZOMBIE);
        // The CONTROLLED entry names ordered as the only target, so m_6710_ with other leaves
        // m_5448_() null while ordered is kept.
        FindMeApi.CONTROLLED.put(pet.m_20148_(), new FindMeApi.Control(false, ordered.m_20148_()));
        pet.m_6710_(other);
        assertNull(pet.m_5448_());
        pet.m_6710_(ordered);
        assertSame(ordered, pet.m_5448_());
        // FindMeApi's maps are static, so this entry is cleared before it can reach later tests.
        FindMeApi.CONTROLLED.clear();

        TestHost.Cow registered = near(TestHost.COW); // Find Me's registration makes it owned: no ritual on it
        FindMeApi.OWNERS.put(registered.m_20148_(), UUID.randomUUID());
        // 18 damage from the player is enough to start a ritual on an unregistered cow, but none
        // starts on this registered one.
        registered.m_6469_(registered.m_9236_().m_269111_().m_269075_(TestHost.player), 18.0F);
        assertFalse(SalvationApi.rituals().isActive(registered.m_20148_()));
    }

    @Test
    void huntingQuestHearsOfSalvationAndSacrifice() {
        // RITUAL_SUCCESSES is static, so it is cleared first and must then hold exactly these two
        // entries, in ritual order.
        QuestManager.RITUAL_SUCCESSES.clear();
        TestHost.Cow saved = near(TestHost.COW);
        TestHost.Cow sacrificed = near(TestHost.COW);
        ritual(saved, RitualChoice.SALVATION);
        ritual(sacrificed, RitualChoice.SACRIFICE);
        assertEquals(List.of(new QuestManager.RitualSuccess(TestHost.player, saved, "salvation"),
                new QuestManager.RitualSuccess(TestHost.player, sacrificed, "sacrifice")), QuestManager.RITUAL_SUCCESSES);
    }

    @Test
    void iceAndFireDragonsRideNativelyAndFollowTheRidesFlight() {
        // Although it is in no policy file, the ice dragon resolves to a NATIVE ride with LAND and
        // AIR movement.
        ResolvedCreaturePolicy.Riding native_ = SalvationApi.policy().resolve(near(ICE_DRAGON)).riding();
        assertEquals(ResolvedCreaturePolicy.RideMode.NATIVE, native_.mode());
        assertEquals(Set.of(MovementCapability.LAND, MovementCapability.AIR), native_.movement());

        EntityDragonBase dragon = near(FIRE_DRAGON); // the datapack gives this one Salvation's own ride
        assertTrue(tame(dragon));
        // A one-element array lets the lambda keep the session id from RideStartEvent.Post; the
        // listener is removed right after mounting.
        UUID[] session = new UUID[1];
        Consumer<RideStartEvent.Post> started = event -> session[0] = event.sessionId();
        MinecraftForge.EVENT_BUS.addListener(started);
        assertTrue(SalvationApi.riding().tryMount(TestHost.player, dragon));
        MinecraftForge.EVENT_BUS.unregister(started);
        boolean hovered = false;
        for (long sequence = 1; sequence <= 12; sequence++) { // jump held: take-off, then flight
            // Each payload carries the session id, the policy revision and a rising sequence from
            // 1 to 12, because the session accepts only rising sequences.
            SalvationNetwork.sendToServer(new RideInputPayload(session[0], SalvationApi.policy().revision(), sequence,
                    0F, 0F, true, false, false));
            TestHost.tick(1);
            hovered |= dragon.isHovering();
        }
        // The dragon must have hovered at some tick and be flying, no longer hovering, after 12
        // ticks.
        assertTrue(hovered && dragon.isFlying() && !dragon.isHovering());
        TestHost.player.m_8127_();
        TestHost.tick(1);
        // One tick after m_8127_, the dragon neither flies nor hovers.
        assertFalse(dragon.isFlying() || dragon.isHovering());

        EntityCyclops cyclops = near(CYCLOPS);
        // The cyclops is put at tick 7 of a 20-tick animation, so the reset to NO_ANIMATION at
        // tick 0 shows that taming cleared it.
        cyclops.setAnimation(Animation.create(20));
        cyclops.setAnimationTick(7);
        assertTrue(tame(cyclops));
        assertSame(IAnimatedEntity.NO_ANIMATION, cyclops.getAnimation());
        assertEquals(0, cyclops.getAnimationTick());
    }

    @Test
    void bookOfDragonsTamingCompletesTheDragonsOwnRitual() {
        DragonBase dragon = near(NIGHT_FURY);
        // The night fury starts cautious, waiting on its own taming ritual with 300 on its timer
        // and the player marked hostile; the Salvation ritual must finish all of that.
        dragon.awaitingTamingRitual = dragon.cautious = true;
        dragon.tamingRitualTimer = 300;
        dragon.getHostilitySystem().hostilePlayers.add(TestHost.player.m_20148_());
        ritual(dragon, RitualChoice.SALVATION);
        assertTrue(dragon.tamingRitualCompleted && !dragon.awaitingTamingRitual && !dragon.cautious);
        // Timer, command and affection for the player are compared together as 0, 2 and 210.
        assertEquals(List.of(0, 2, 210), List.of(dragon.tamingRitualTimer, dragon.command,
                dragon.getAffection(TestHost.player.m_20148_())));
        assertTrue(dragon.getHostilitySystem().hostilePlayers.isEmpty());
        assertTrue(dragon.m_21824_() && TestHost.player.m_20148_().equals(dragon.m_21805_()));
    }

    @Test
    void monsterExpansionThreatAndTamedBehaviourFollowSalvation() {
        AbstractLargeMonster arborix = near(ARBORIX);
        // arborix is only in rituals.json, so it keeps a NATIVE ride and its original companion
        // AI.
        ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(arborix);
        assertEquals(ResolvedCreaturePolicy.RideMode.NATIVE, policy.riding().mode());
        assertTrue(policy.companion().originalAi());
        // Both the lasting and the temporary threat on the player must be gone after the ritual.
        arborix.getThreatMap().put(TestHost.player.m_20148_(), 40F);
        arborix.getTemporaryThreats().put(TestHost.player.m_20148_(), 5F);
        ritual(arborix, RitualChoice.SALVATION);
        assertTrue(arborix.getThreatMap().isEmpty() && arborix.getTemporaryThreats().isEmpty());
        assertEquals(AbstractLargeMonster.TamedBehavior.NEUTRAL, arborix.tamedBehavior);

        AbstractLargeMonster monster = near(LARGE_MONSTER);
        ritual(monster, RitualChoice.SALVATION);
        // With native_follow false and hunt_hostiles true, the tamed monster ends AGGRESSIVE and
        // FOLLOWING.
        assertEquals(AbstractLargeMonster.TamedBehavior.AGGRESSIVE, monster.tamedBehavior);
        assertEquals(AbstractLargeMonster.TamedStance.FOLLOWING, monster.tamedStance);
        TestHost.Zombie zombie = near(TestHost.ZOMBIE); // it hits the owner: the monster's threat goes to it
        // The zombie is added to threatExclusions first and still gets threat 1,000,000,000 once
        // the player is hurt by a source built from it.
        monster.threatExclusions.add(zombie.m_20148_());
        TestHost.player.m_6469_(zombie.m_9236_().m_269111_().m_269333_(zombie), 1.0F);
        assertEquals(1_000_000_000.0F, monster.getThreatMap().get(zombie.m_20148_()));
        zombie.m_6469_(zombie.m_9236_().m_269111_().m_269425_(), 100.0F); // killed: the threat on it is dropped
        // Five ticks pass before the dropped threat is checked.
        TestHost.tick(5);
        assertFalse(monster.getThreatMap().containsKey(zombie.m_20148_()));
    }

    @Test
    void tamedBossModBossesLoseTheirBarOnServerAndClient() {
        for (Mob boss : List.<Mob>of(near(IGNIS), near(UNLEASHED), near(FACTORY))) {
            // Each boss mod keeps its ServerBossEvent on its own class, hence the instanceof
            // chain.
            ServerBossEvent bar = boss instanceof CataclysmBoss c ? c.bossEvent
                    : boss instanceof UnleashedBoss u ? u.bossEvent : ((FactoryBoss) boss).bossEvent;
            // The player is put on the bar with m_6543_ first, so an empty m_8324_() after the
            // ritual shows the ritual removed them.
            bar.m_6543_(TestHost.player);
            ritual(boss, RitualChoice.SALVATION);
            assertTrue(bar.m_8324_().isEmpty());
            // The client overlay event built from the bar's id and values must be cancelled, so
            // the client stops drawing the bar too.
            assertTrue(MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(new LerpingBossEvent(
                    bar.m_18860_(), bar.m_18861_(), 1F, bar.m_18862_(), bar.m_18863_()))));
        }
    }
}
