/*
 * Checks that the op reload command reads the global profiles file in the config folder into the
 * resolved creature policy. The test writes one valid and one invalid profile, spawns a cow, runs
 * the reload at permission level 2, and then asserts on the reply text and on the policy's ritual
 * and riding values. A finally block deletes the file and reloads again, and the last assertion
 * shows the cow falling back to its default ritual setting.
 */
package com.mivinor.findmesalvation.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J2: the global profiles file under the config folder, re-read by /salvation profiles reload. */
class GlobalProfilesJobTest {
    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @Test
    void reloadCommandReadsTheFileIntoTheResolvedPolicy() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("findme_salvation/global_profiles.json");
        Files.createDirectories(file.getParent());
        // The key that is not a valid id is skipped, so the reply counts 1 profile out of the 2
        // entries.
        Files.writeString(file, """
                {"version": 7, "profiles": {
                  "minecraft:cow": {"ritualEnabled": true, "ritualHealthThreshold": 0.4, "ritualRange": 9,
                                    "movement": "FLY", "ownedFields": ["ritual_core"]},
                  "not a valid id": {"ritualEnabled": true}}}""");
        LivingEntity cow = TestHost.spawn(TestHost.COW, 4, 64, 4);
        try {
            // Permission level 2 is passed so the op command is allowed to run.
            var source = TestHost.command("/salvation profiles reload", 2);
            assertEquals("Reloaded 1 global Salvation profiles from " + file, source.successes.get(0).getString());
            ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(cow);
            assertTrue(policy.ritual().enabled());
            assertEquals(0.4D, policy.ritual().healthThreshold(), 1e-6);
            assertEquals(9.0D, policy.ritual().range(), 1e-6);
            // Only the owned fields reach the policy: the movement stays the default.
            assertEquals(ResolvedCreaturePolicy.Riding.defaults().movement(), policy.riding().movement());
        } finally {
            // The file is deleted and profiles reloaded even when an assertion fails, so later
            // tests do not inherit the cow profile.
            Files.delete(file);
            TestHost.command("/salvation profiles reload", 2);
        }
        // After the reload without the file, the ritual setting falls back to its default of
        // disabled.
        assertFalse(SalvationApi.policy().resolve(cow).ritual().enabled());
        cow.m_146870_();
    }
}
