/*
 * Checks ProfileFieldPatch, which copies the parts of an edited RitualProfile chosen by a bit mask
 * onto a base profile and converts masks to field names and back. BASE is the default profile.
 * EDIT changes the ritual settings, the trigger logic, taming compatibility and rules, and the
 * combat policy, so each mask can be shown to take exactly its own part and no more.
 */
package com.mivinor.findmesalvation.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Profile field masks: which parts of a profile an edit or an override owns. */
class ProfileFieldPatchTest {
    private static final RitualProfile BASE = RitualProfile.defaults();
    private static final RitualProfile EDIT = BASE.withRitual(true, 0.5F, 9.0F)
            .withRitualTriggerPolicy(RitualTriggerPolicy.defaults().withLogic(RitualTriggerPolicy.Logic.ANY))
            .withTaming(TamingCompatibility.OURS_ONLY, List.of(TamingRule.feed().withItems(List.of("minecraft:bone"))))
            .withCombatPolicy(new CombatPolicy(false, false, false, false, true, false));

    @Test
    void fineBitsTakeOnlyTheirPartWhileCoarseBitsTakeTheWholeSection() {
        // RITUAL_TRIGGER takes only the trigger policy; the enabled flag set by withRitual stays
        // at its base value.
        RitualProfile trigger = ProfileFieldPatch.apply(BASE, EDIT, ProfileFieldPatch.RITUAL_TRIGGER);
        assertEquals(EDIT.ritualTriggerPolicy(), trigger.ritualTriggerPolicy());
        assertEquals(BASE.ritualEnabled(), trigger.ritualEnabled());
        // The coarse RITUAL bit takes both the withRitual values and the trigger policy.
        assertEquals(BASE.withRitual(true, 0.5F, 9.0F).withRitualTriggerPolicy(EDIT.ritualTriggerPolicy()),
                ProfileFieldPatch.apply(BASE, EDIT, ProfileFieldPatch.RITUAL));

        RitualProfile rules = ProfileFieldPatch.apply(BASE, EDIT, ProfileFieldPatch.TAMING_RULES);
        assertEquals(EDIT.tamingRules(), rules.tamingRules());
        assertEquals(BASE.tamingCompatibility(), rules.tamingCompatibility());

        // COMBAT and FOLLOW each take only some of CombatPolicy's six flags and leave the rest at
        // base values, while COMPANION takes EDIT's whole policy.
        CombatPolicy combat = ProfileFieldPatch.apply(BASE, EDIT, ProfileFieldPatch.COMBAT).combatPolicy();
        assertEquals(new CombatPolicy(false, false, false, false, true, true), combat);
        CombatPolicy follow = ProfileFieldPatch.apply(BASE, EDIT, ProfileFieldPatch.FOLLOW).combatPolicy();
        assertEquals(new CombatPolicy(false, true, true, true, false, false), follow);
        assertEquals(EDIT.combatPolicy(), ProfileFieldPatch.apply(BASE, EDIT, ProfileFieldPatch.COMPANION).combatPolicy());
    }

    @Test
    void changedFieldsAndTheirNamesRoundTrip() {
        // names lists the bits in a fixed order, not the order the edits were applied.
        long changed = ProfileFieldPatch.changedFields(BASE, EDIT);
        assertEquals(List.of("ritual_core", "ritual_trigger", "taming_compatibility", "taming_rules", "follow", "combat"),
                ProfileFieldPatch.names(changed));
        // fromNames accepts any order, trims spaces and ignores case, as "Combat " shows, and
        // skips names it does not know such as "unknown".
        assertEquals(changed, ProfileFieldPatch.fromNames(List.of("Combat ", "follow", "taming_rules",
                "taming_compatibility", "ritual_trigger", "ritual_core", "unknown")));
        // -1L sets every bit, and the round trip through names returns exactly ALL.
        assertEquals(ProfileFieldPatch.ALL, ProfileFieldPatch.fromNames(ProfileFieldPatch.names(-1L)));
    }
}
