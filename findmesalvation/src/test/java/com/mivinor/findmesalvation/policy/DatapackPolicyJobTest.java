/*
 * Runs datapack policy loading end to end on the TestHost server. pack writes policy JSON files
 * into a temporary datapack, and TestHost.reload loads it. The test then checks the revision, the
 * reload event, policies resolved for spawned creatures and the status command. resetWorld runs
 * after each test and is public, so other test classes use it to return to an empty pack and
 * remove leftover creatures.
 */
package com.mivinor.findmesalvation.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.event.CreaturePoliciesReloadedEvent;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1: a datapack's creature policies, loaded through the reload listener the mod adds. */
public class DatapackPolicyJobTest {
    @BeforeAll
    static void load() {
        // The host must be loaded before any reload, spawn or command in this class.
        TestHost.load();
    }

    @AfterEach
    void reset() {
        resetWorld();
    }

    /** Loads an empty pack and discards the creatures left in the overworld, so later tests start clean. */
    public static void resetWorld() {
        // pack() with no arguments writes the policy directory with no files, so this reload drops
        // every layer a test loaded.
        TestHost.reload(pack());
        // Players are filtered out, so the test player stays in the level.
        TestHost.server.m_129783_().getAllEntities().stream().filter(e -> !(e instanceof Player)).forEach(Entity::m_146870_);
    }

    /** Writes a pack with files {name, json, name, json, ...} under data/test/findme_salvation/creature_policies. */
    public static Path pack(String... files) {
        try {
            Path root = Files.createTempDirectory("salvation-pack");
            Path dir = Files.createDirectories(root.resolve("data/test/findme_salvation/creature_policies"));
            // Arguments are read in pairs: files[i] is the file name without ".json" and files[i +
            // 1] its text. An odd count reads past the array and throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i += 2) {
                Files.writeString(dir.resolve(files[i] + ".json"), files[i + 1]);
            }
            return root;
        } catch (IOException e) {
            // Rethrown unchecked, so callers in other test classes need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void datapackPolicyEnablesTheRitualAndStatusReportsIt() {
        List<CreaturePoliciesReloadedEvent> seen = new ArrayList<>();
        Consumer<CreaturePoliciesReloadedEvent> listener = seen::add;
        // Registered before the reload so the reload event is captured. The finally block
        // unregisters it so it cannot record events in later tests.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CreaturePoliciesReloadedEvent.class, listener);
        long before = SalvationApi.policy().revision();
        try {
            // "wolves" is valid. "broken" has an empty selector, which the codec refuses, yet the
            // reload still completes with one layer.
            TestHost.reload(pack("wolves", """
                    {"schema_version": 1, "selector": {"entities": ["minecraft:wolf"]},
                     "ritual": {"enabled": true, "health_threshold": 0.25}}""",
                    "broken", "{\"schema_version\": 1, \"selector\": {}}"));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        long revision = SalvationApi.policy().revision();
        // The reload raises the revision. Exactly one event is posted, carrying that revision and
        // loadedLayers 1, so the broken file was skipped and not counted.
        assertTrue(revision > before);
        assertEquals(1, seen.size());
        assertEquals(revision, seen.get(0).revision());
        assertEquals(1, seen.get(0).loadedLayers());

        ResolvedCreaturePolicy.Ritual ritual = SalvationApi.policy().resolve(TestHost.spawn(TestHost.WOLF, 0, 64, 0)).ritual();
        assertTrue(ritual.enabled());
        assertEquals(0.25D, ritual.healthThreshold());
        // The cow matches no selector, so its ritual stays disabled.
        assertFalse(SalvationApi.policy().resolve(TestHost.spawn(TestHost.COW, 0, 64, 0)).ritual().enabled());

        // Run at level 2, the command succeeds and reports the revision and layer count. At level
        // 0 it gives only a failure.
        CommandSourceStack op = TestHost.command("/salvation policies status", 2);
        assertEquals("Salvation creature policies: revision=" + revision + ", layers=1",
                op.successes.get(0).getString());
        CommandSourceStack player = TestHost.command("/salvation policies status", 0);
        assertTrue(player.successes.isEmpty());
        assertFalse(player.failures.isEmpty());
    }
}
