/*
 * Tests how RitualTriggerEvaluator matches a hit against a trigger policy, and how
 * RitualTriggerPolicy clamps its values and survives a round trip through NBT. One fixed Context
 * describes the hit. A helper builds a default policy with the chosen logic and conditions and
 * matches it against that hit.
 */
package com.mivinor.findmesalvation.domain.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.common.RitualTriggerPolicy;
import com.mivinor.findmesalvation.common.RitualTriggerPolicy.Condition;
import com.mivinor.findmesalvation.common.RitualTriggerPolicy.Condition.Type;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Ritual trigger conditions: ALL/ANY logic, each condition type, and the stored policy form. */
class RitualTriggerEvaluatorTest {
    /**
     * The held item has a leading space and mixed case, so a HELD_ITEM match must trim and
     * lowercase it; the final false makes the hit non-lethal.
     */
    private static final RitualTriggerEvaluator.Context HIT = new RitualTriggerEvaluator.Context(
            Set.of(" Minecraft:Golden_Apple"), "minecraft:overworld", "player", "minecraft:player_attack", false);

    private static boolean matches(RitualTriggerPolicy.Logic logic, Condition... conditions) {
        return RitualTriggerEvaluator.matches(RitualTriggerPolicy.defaults().withLogic(logic)
                .withConditions(List.of(conditions)), HIT);
    }

    @Test
    void conditionsCombineByLogicAndMatchTheirOwnPartOfTheHit() {
        // ALL with no conditions at all still matches.
        assertTrue(matches(RitualTriggerPolicy.Logic.ALL));
        // One HELD_ITEM value can list several comma-separated ids in any case; golden_apple is
        // the one that matches here.
        Condition item = new Condition(Type.HELD_ITEM, "minecraft:carrot, MINECRAFT:golden_apple");
        // DAMAGE_TYPE matches either the hit's message id or its registry id.
        Condition byMessage = new Condition(Type.DAMAGE_TYPE, "player");
        Condition byRegistryId = new Condition(Type.DAMAGE_TYPE, "minecraft:player_attack");
        Condition nether = new Condition(Type.DIMENSION, "minecraft:the_nether");
        Condition lethal = new Condition(Type.LETHAL_DAMAGE, "");
        assertTrue(matches(RitualTriggerPolicy.Logic.ALL, item, byMessage, byRegistryId,
                new Condition(Type.DIMENSION, "minecraft:overworld")));
        // The nether condition fails, so ALL fails even though the item matches.
        assertFalse(matches(RitualTriggerPolicy.Logic.ALL, item, nether));
        assertTrue(matches(RitualTriggerPolicy.Logic.ANY, nether, item));
        // Under ANY none of these match: the wrong dimension, a non-lethal hit, and blank values,
        // which match nothing.
        assertFalse(matches(RitualTriggerPolicy.Logic.ANY, nether, lethal,
                new Condition(Type.DIMENSION, " "), new Condition(Type.HELD_ITEM, "")));
    }

    @Test
    void policyIsClampedAndSurvivesItsNbtForm() {
        // The constructor clamps its inputs. A null mode becomes AUTOMATIC, nine conditions are
        // cut to 8, a threshold of 0 is raised to 0.05, and 20000 cooldown ticks are lowered to
        // 12000.
        RitualTriggerPolicy policy = new RitualTriggerPolicy(null, RitualTriggerPolicy.Logic.ANY,
                Collections.nCopies(9, new Condition(Type.LETHAL_DAMAGE, null)), 0.0F, 20_000);
        assertEquals(RitualTriggerPolicy.Mode.AUTOMATIC, policy.mode());
        assertEquals(8, policy.conditions().size());
        assertEquals(0.05F, policy.resetHealthThreshold());
        assertEquals(12_000, policy.retryCooldownTicks());
        // Saving the clamped policy and loading it back gives an equal policy.
        assertEquals(policy, RitualTriggerPolicy.load(policy.save()));

        CompoundTag stored = policy.save();
        // An unknown logic name in stored NBT loads as ALL instead of failing.
        stored.m_128359_("logic", "SOMETIMES");
        assertEquals(RitualTriggerPolicy.Logic.ALL, RitualTriggerPolicy.load(stored).logic());
    }
}
