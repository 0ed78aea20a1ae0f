/*
 * Checks the creature policy JSON codec by parsing strings with Gson and decoding them through one
 * helper. One test feeds malformed documents and expects each to be refused with
 * JsonParseException. The other decodes one accepted document and checks how its tag, priority,
 * range and trigger values come out.
 */
package com.mivinor.findmesalvation.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.common.RitualTriggerPolicy;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The datapack policy format: what is refused and how accepted values are read. */
class CreaturePolicyJsonCodecTest {
    /**
     * Every test goes through this helper; the layer id "test:layer" is the same for each call.
     */
    private static CreaturePolicyJsonCodec.DecodedLayer decode(String json) {
        return CreaturePolicyJsonCodec.decode("test:layer", JsonParser.parseString(json));
    }

    @Test
    void malformedDocumentsAreRefused() {
        // Valid selector fragment; the later cases each add one bad field to it, so the refusal
        // comes from that field alone.
        String wolves = "\"selector\": {\"entities\": [\"minecraft:wolf\"]}";
        // Cases in order: array root, schema_version 2, selector as a string, empty entity list,
        // an id that is not a valid resource location, a number as id, fractional priority, string
        // enabled, string threshold, unknown ownership value, conditions as an object rather than
        // an array, and a condition with only a value field.
        for (String json : new String[] {
                "[]",
                "{\"schema_version\": 2, " + wolves + "}",
                "{\"selector\": \"minecraft:wolf\"}",
                "{\"selector\": {\"entities\": []}}",
                "{\"selector\": {\"entities\": [\"Not Valid!\"]}}",
                "{\"selector\": {\"entities\": [7]}}",
                "{" + wolves + ", \"priority\": 1.5}",
                "{" + wolves + ", \"ritual\": {\"enabled\": \"yes\"}}",
                "{" + wolves + ", \"ritual\": {\"health_threshold\": \"low\"}}",
                "{" + wolves + ", \"ownership\": \"everyone\"}",
                "{" + wolves + ", \"ritual\": {\"trigger\": {\"conditions\": {}}}}",
                "{" + wolves + ", \"ritual\": {\"trigger\": {\"conditions\": [{\"value\": \"x\"}]}}}"}) {
            // The JSON text is the failure message, so a failing assertion names its case.
            assertThrows(JsonParseException.class, () -> decode(json), json);
        }
    }

    @Test
    void acceptedValuesAreNormalisedAndClamped() {
        // Ten identical lethal_damage conditions; the decoded trigger keeps eight, so the list is
        // cut to eight.
        StringBuilder conditions = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            conditions.append(i == 0 ? "" : ",").append("{\"type\": \"lethal_damage\"}");
        }
        // "#Minecraft:Pets" comes back as "minecraft:pets", without the hash and lowercased.
        // Priority 99999 is clamped to 10000.
        CreaturePolicyJsonCodec.DecodedLayer layer = decode("{\"selector\": {\"tags\": [\"#Minecraft:Pets\"]},"
                + " \"priority\": 99999, \"ritual\": {\"range\": 4, \"trigger\": {\"logic\": \"any\",\"conditions\": ["
                + conditions + "]}}}");
        assertEquals(Set.of("minecraft:pets"), layer.entityTags());
        assertEquals(10_000, layer.priority());
        CreaturePolicyPatch.RitualPatch ritual = layer.patch().ritual();
        // Fields absent from the document stay null in the patch, as does the absent taming
        // section. The unset retry cooldown takes the trigger default.
        assertNull(ritual.enabled());
        assertEquals(4.0D, ritual.range());
        RitualTriggerPolicy trigger = ritual.triggerPolicy();
        assertEquals(RitualTriggerPolicy.Logic.ANY, trigger.logic());
        assertEquals(8, trigger.conditions().size());
        assertEquals(RitualTriggerPolicy.defaults().retryCooldownTicks(), trigger.retryCooldownTicks());
        assertNull(layer.patch().taming());
    }
}
