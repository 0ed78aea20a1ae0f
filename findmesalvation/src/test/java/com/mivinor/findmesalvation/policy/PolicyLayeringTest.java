/*
 * Tests policy layering twice: on a bare LayeredPolicyRepository and through the full runtime
 * stack. The first two tests check that layers apply by priority and then id where their selectors
 * match, with ids and tags normalised. They also check that replacing layers or invalidating
 * raises the revision and refreshes cached results. The third stacks a datapack layer, a global
 * profile, a world profile and a ResolveCreaturePolicyEvent listener on one spawned cow. It checks
 * each stage's share, then undoes every stage in the finally block.
 */
package com.mivinor.findmesalvation.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.event.ResolveCreaturePolicyEvent;
import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.TamingCompatibility;
import com.mivinor.findmesalvation.policy.LayeredPolicyRepository.Layer;
import com.mivinor.findmesalvation.policy.LayeredPolicyRepository.Selector;
import com.mivinor.findmesalvation.server.GlobalProfileData;
import com.mivinor.findmesalvation.server.ProfileOverride;
import com.mivinor.findmesalvation.server.SalvationSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** Policy layering: datapack layers by priority, then global and world profiles, then the resolve event. */
class PolicyLayeringTest {
    /**
     * Builds a layer whose patch touches only ritual fields; a null argument leaves that field
     * unset.
     */
    private static Layer ritual(String id, int priority, Selector selector, Boolean enabled, Double threshold, Double range) {
        return new Layer(id, priority, selector, new CreaturePolicyPatch(null, null,
                new CreaturePolicyPatch.RitualPatch(enabled, threshold, range, null), null, null, null, null, null));
    }

    @Test
    void layersApplyByPriorityThenIdWhereTheirSelectorMatches() {
        LayeredPolicyRepository repository = new LayeredPolicyRepository();
        // Given out of order. For the wolf, "low" (priority 0) applies first: enabled true,
        // threshold 0.1. The priority-50 tie goes by id: "a" (third argument true matches
        // anything) sets 0.2 and range 9, then "b" (matching " Minecraft:Wolf" after trimming and
        // lowercasing) sets 0.3. The result is true, 0.3, 9.
        repository.replaceLayers(List.of(
                ritual("b", 50, Selector.anyOf(Set.of(" Minecraft:Wolf"), Set.of(), false), null, 0.3D, null),
                ritual("low", 0, Selector.anyOf(Set.of(), Set.of("minecraft:pets"), false), true, 0.1D, null),
                ritual("a", 50, Selector.anyOf(Set.of(), Set.of(), true), null, 0.2D, 9.0D)));

        ResolvedCreaturePolicy.Ritual wolf = repository.resolve("minecraft:wolf", Set.of("minecraft:pets")).ritual();
        assertTrue(wolf.enabled());
        assertEquals(0.3D, wolf.healthThreshold());
        assertEquals(9.0D, wolf.range());
        // The cat matches "low" through the tag "MINECRAFT:PETS ", normalised, and then "a",
        // giving enabled true and threshold 0.2. The tagless cow matches only "a", which leaves
        // enabled unset, so it stays false.
        ResolvedCreaturePolicy.Ritual cat = repository.resolve("minecraft:cat", Set.of("MINECRAFT:PETS ")).ritual();
        assertTrue(cat.enabled());
        assertEquals(0.2D, cat.healthThreshold());
        assertFalse(repository.resolve("minecraft:cow", Set.of()).ritual().enabled());
    }

    @Test
    void newLayersBumpTheRevisionAndReplaceCachedResults() {
        LayeredPolicyRepository repository = new LayeredPolicyRepository();
        // replaceLayers returns the new revision. Replacing with an empty list makes it first + 1,
        // and the wolf's earlier enabled result is not served again.
        long first = repository.replaceLayers(List.of(ritual("x", 0, Selector.all(), true, null, null)));
        assertTrue(repository.resolve("minecraft:wolf", Set.of()).ritual().enabled());
        long second = repository.replaceLayers(List.of());
        assertEquals(first + 1, second);
        ResolvedCreaturePolicy wolf = repository.resolve("minecraft:wolf", Set.of());
        assertFalse(wolf.ritual().enabled());
        assertEquals(second, wolf.revision());
        // invalidate alone also bumps the revision, to second + 1, and returns it; resolves
        // afterwards carry that revision.
        assertEquals(second + 1, repository.invalidate());
        assertEquals(second + 1, repository.resolve("minecraft:wolf", Set.of()).revision());
    }

    @Test
    void runtimeStacksDatapackGlobalWorldProfilesThenTheResolveEvent() {
        TestHost.load();
        // Bottom layer: the cow with ownership "both", ritual enabled and threshold 0.3.
        TestHost.reload(DatapackPolicyJobTest.pack("cows", """
                {"selector": {"entities": ["minecraft:cow"]}, "ownership": "both",
                 "ritual": {"enabled": true, "health_threshold": 0.3}}"""));
        RitualProfile defaults = RitualProfile.defaults();
        // Global profile: ORIGINAL_ONLY compatibility plus ritual threshold 0.4 and range 7, with
        // both flags set.
        GlobalProfileData.applyProfiles(Map.of("minecraft:cow", new ProfileOverride(
                defaults.withTaming(TamingCompatibility.ORIGINAL_ONLY, List.of()).withRitual(true, 0.4F, 7.0F),
                ProfileFieldPatch.TAMING_COMPATIBILITY | ProfileFieldPatch.RITUAL_CORE)), Set.of());
        SalvationSavedData world = SalvationSavedData.get(TestHost.server);
        // World profile: only RITUAL_CORE, with threshold 0.45 and range 8, so the global
        // ownership is left alone.
        world.applyProfiles(Map.of("minecraft:cow", new ProfileOverride(
                defaults.withRitual(true, 0.45F, 8.0F), ProfileFieldPatch.RITUAL_CORE)), Set.of());
        List<ResolvedCreaturePolicy> seen = new ArrayList<>();
        // The listener records the policy before applying its own patch, so seen holds the state
        // after every profile layer. Its patch then sets only the threshold, to 0.5.
        Consumer<ResolveCreaturePolicyEvent> listener = event -> {
            seen.add(event.resolved());
            event.apply(new CreaturePolicyPatch(null, null,
                    new CreaturePolicyPatch.RitualPatch(null, 0.5D, null, null), null, null, null, null, null));
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ResolveCreaturePolicyEvent.class, listener);
        try {
            LivingEntity cow = TestHost.spawn(TestHost.COW, 8, 64, 8);
            ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(cow);
            // "both" from the datapack is overridden by the global ORIGINAL_ONLY, giving
            // NATIVE_ONLY. The threshold goes 0.3, 0.4, then 0.45 before the event, and 0.5 after
            // it. Range 8 comes from the world profile, since the event patch leaves range null.
            assertEquals(ResolvedCreaturePolicy.Ownership.NATIVE_ONLY, seen.get(0).ownership());
            assertEquals(0.45D, seen.get(0).ritual().healthThreshold(), 1e-6);
            assertEquals(0.5D, policy.ritual().healthThreshold());
            assertEquals(8.0D, policy.ritual().range(), 1e-6);
        } finally {
            // Stages are removed in reverse order. The second applyProfiles argument lists the ids
            // to remove, and resetWorld reloads an empty pack.
            MinecraftForge.EVENT_BUS.unregister(listener);
            world.applyProfiles(Map.of(), Set.of("minecraft:cow"));
            GlobalProfileData.applyProfiles(Map.of(), Set.of("minecraft:cow"));
            DatapackPolicyJobTest.resetWorld();
        }
    }
}
