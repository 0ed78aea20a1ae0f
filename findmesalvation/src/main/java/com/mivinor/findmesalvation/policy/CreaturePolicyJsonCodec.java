/*
 * Turns one JSON policy document into a DecodedLayer. decode checks the root object and schema
 * version, reads a selector of entity ids, tags or a match-all flag, clamps the priority, and
 * builds a CreaturePolicyPatch from seven optional sections plus an ownership value. Each section
 * reader returns null when its object is absent, so an omitted section leaves that part of the
 * patch unset. Inside a section, keys go through typed readers that return null for a missing key
 * and throw JsonParseException for a wrong JSON type, so any malformed value aborts the whole
 * decode instead of yielding a partial layer.
 */
package com.mivinor.findmesalvation.policy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mivinor.findmesalvation.api.policy.CreaturePolicyPatch;
import com.mivinor.findmesalvation.api.policy.FeedTier;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.common.RitualTriggerPolicy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class CreaturePolicyJsonCodec {
    /**
     * The only schema version decode accepts; a document that omits schema_version is treated as
     * this version.
     */
    public static final int SCHEMA_VERSION = 1;

    private CreaturePolicyJsonCodec() {
    }

    public static DecodedLayer decode(String id, JsonElement element) {
        JsonObject root = object(element, id);
        // A missing schema_version falls back to SCHEMA_VERSION, so only an explicit different
        // number fails here; a non-integer value already throws inside optionalInteger.
        int schema = integer(root, "schema_version", SCHEMA_VERSION);
        if (schema != SCHEMA_VERSION) {
            throw new JsonParseException("Unsupported schema_version " + schema);
        }
        JsonObject selector = requiredObject(root, "selector");
        boolean all = bool(selector, "all", false);
        // Entity ids keep a leading '#', so "#ns:path" under entities is validated as written,
        // while the same text under tags is stripped to "ns:path" first.
        Set<String> types = resourceIds(selector, "entities", false);
        Set<String> tags = resourceIds(selector, "tags", true);
        // all=true with both lists empty is valid; otherwise at least one entry must survive
        // trimming and blank removal in strings.
        if (!all && types.isEmpty() && tags.isEmpty()) {
            throw new JsonParseException("selector must declare entities, tags, or all=true");
        }
        // The priority is clamped, not rejected: 25000 becomes 10000, -50000 becomes -10000, and a
        // missing priority becomes 100.
        int priority = Math.max(-10_000, Math.min(10_000, integer(root, "priority", 100)));
        // Arguments are evaluated left to right, so when several sections are malformed the error
        // reported comes from the earliest one in this list.
        CreaturePolicyPatch patch = new CreaturePolicyPatch(
            taming(root),
            breeding(root),
            ritual(root),
            enumValue(root, "ownership", ResolvedCreaturePolicy.Ownership.class),
            riding(root),
            companion(root),
            boss(root),
            presentation(root)
        );
        return new DecodedLayer(id, priority, types, tags, all, patch);
    }

    /**
     * feed_chances is read only under keys equal to a lower-cased FeedTier name; other keys are
     * ignored without error. feedChances stays null when feed_chances is absent, but an empty
     * feed_chances object yields an empty map.
     */
    private static CreaturePolicyPatch.TamingPatch taming(JsonObject root) {
        JsonObject section = optionalObject(root, "taming");
        if (section == null) {
            return null;
        }
        Map<FeedTier, CreaturePolicyPatch.FeedChancePatch> feedChances = null;
        JsonObject chances = optionalObject(section, "feed_chances");
        if (chances != null) {
            feedChances = new EnumMap<>(FeedTier.class);
            for (FeedTier tier : FeedTier.values()) {
                JsonObject value = optionalObject(chances, tier.name().toLowerCase(Locale.ROOT));
                if (value != null) {
                    feedChances.put(tier, new CreaturePolicyPatch.FeedChancePatch(
                        decimal(value, "full_health_chance"),
                        decimal(value, "wounded_bonus"),
                        optionalInteger(value, "cooldown_ticks"),
                        optionalBoolean(value, "consume_on_failure")
                    ));
                }
            }
        }
        return new CreaturePolicyPatch.TamingPatch(
            optionalBoolean(section, "enabled"),
            optionalBoolean(section, "boss"),
            decimal(section, "health_curve"),
            feedChances
        );
    }

    private static CreaturePolicyPatch.BreedingPatch breeding(JsonObject root) {
        JsonObject section = optionalObject(root, "breeding");
        if (section == null) {
            return null;
        }
        // items is passed as null when the key is absent, so an explicit empty array, which gives
        // an empty set, stays distinguishable from an unset value.
        return new CreaturePolicyPatch.BreedingPatch(
            optionalBoolean(section, "enabled"),
            section.has("items") ? resourceIds(section, "items", false) : null,
            optionalInteger(section, "cooldown_ticks"),
            enumValue(section, "offspring_ownership", ResolvedCreaturePolicy.OffspringOwnership.class)
        );
    }

    private static CreaturePolicyPatch.RitualPatch ritual(JsonObject root) {
        JsonObject section = optionalObject(root, "ritual");
        if (section == null) {
            return null;
        }
        return new CreaturePolicyPatch.RitualPatch(
            optionalBoolean(section, "enabled"),
            decimal(section, "health_threshold"),
            decimal(section, "range"),
            optionalBoolean(section, "sacrifice_allowed"),
            ritualTrigger(section)
        );
    }

    /**
     * Unlike the other sections, the trigger comes back filled: a missing mode, logic, reset
     * threshold or retry cooldown takes the value from RitualTriggerPolicy.defaults(). conditions
     * is not taken from the defaults; it is an empty list when the key is absent.
     */
    private static RitualTriggerPolicy ritualTrigger(JsonObject ritual) {
        JsonObject section = optionalObject(ritual, "trigger");
        if (section == null) {
            return null;
        }
        RitualTriggerPolicy.Mode mode = enumValue(section, "mode", RitualTriggerPolicy.Mode.class);
        RitualTriggerPolicy.Logic logic = enumValue(section, "logic", RitualTriggerPolicy.Logic.class);
        List<RitualTriggerPolicy.Condition> conditions = new ArrayList<>();
        // Each condition must have a type, but its value string is optional and may be null.
        if (section.has("conditions")) {
            if (!section.get("conditions").isJsonArray()) {
                throw new JsonParseException("ritual.trigger.conditions must be an array");
            }
            for (JsonElement entry : section.getAsJsonArray("conditions")) {
                if (!entry.isJsonObject()) {
                    throw new JsonParseException("ritual trigger condition must be an object");
                }
                JsonObject condition = entry.getAsJsonObject();
                RitualTriggerPolicy.Condition.Type type =
                    enumValue(condition, "type", RitualTriggerPolicy.Condition.Type.class);
                if (type == null) {
                    throw new JsonParseException("ritual trigger condition requires type");
                }
                conditions.add(new RitualTriggerPolicy.Condition(
                    type, optionalString(condition, "value")
                ));
                // Further conditions beyond the eighth are ignored
                if (conditions.size() >= 8) {
                    break;
                }
            }
        }
        RitualTriggerPolicy defaults = RitualTriggerPolicy.defaults();
        // reset_health_threshold is read as a double and narrowed to float below, while the
        // default value is used as is.
        Double reset = decimal(section, "reset_health_threshold");
        Integer cooldown = optionalInteger(section, "retry_cooldown_ticks");
        return new RitualTriggerPolicy(
            mode == null ? defaults.mode() : mode,
            logic == null ? defaults.logic() : logic,
            conditions,
            reset == null ? defaults.resetHealthThreshold() : reset.floatValue(),
            cooldown == null ? defaults.retryCooldownTicks() : cooldown
        );
    }

    private static CreaturePolicyPatch.RidingPatch riding(JsonObject root) {
        JsonObject section = optionalObject(root, "riding");
        if (section == null) {
            return null;
        }
        // movement stays null when the key is absent. Entries are already trimmed and lower-cased
        // by strings, so blank entries are dropped and entries differing only in case collapse
        // before parseEnum upper-cases them.
        Set<ResolvedCreaturePolicy.MovementCapability> movement = null;
        if (section.has("movement")) {
            movement = new LinkedHashSet<>();
            for (String value : strings(section, "movement", false)) {
                movement.add(parseEnum(
                    value, ResolvedCreaturePolicy.MovementCapability.class, "movement"
                ));
            }
        }
        return new CreaturePolicyPatch.RidingPatch(
            enumValue(section, "mode", ResolvedCreaturePolicy.RideMode.class),
            enumValue(section, "passenger_semantics", ResolvedCreaturePolicy.PassengerSemantics.class),
            movement,
            optionalBoolean(section, "rider_water_breathing")
        );
    }

    private static CreaturePolicyPatch.CompanionPatch companion(JsonObject root) {
        JsonObject section = optionalObject(root, "companion");
        if (section == null) {
            return null;
        }
        return new CreaturePolicyPatch.CompanionPatch(
            optionalBoolean(section, "original_ai"),
            optionalBoolean(section, "retaliate_self"),
            optionalBoolean(section, "defend_owner"),
            optionalBoolean(section, "assist_owner"),
            optionalBoolean(section, "hunt_hostiles"),
            optionalBoolean(section, "teleport_to_owner"),
            optionalBoolean(section, "native_follow")
        );
    }

    private static CreaturePolicyPatch.BossPatch boss(JsonObject root) {
        JsonObject section = optionalObject(root, "boss");
        if (section == null) {
            return null;
        }
        return new CreaturePolicyPatch.BossPatch(
            optionalBoolean(section, "boss"),
            optionalBoolean(section, "suppress_native_boss_bar"),
            optionalBoolean(section, "clear_native_threat")
        );
    }

    /**
     * riding_visual_mode is kept as a raw string and is not checked against any enum here.
     */
    private static CreaturePolicyPatch.PresentationPatch presentation(JsonObject root) {
        JsonObject section = optionalObject(root, "presentation");
        if (section == null) {
            return null;
        }
        return new CreaturePolicyPatch.PresentationPatch(
            decimal(section, "ritual_scale"),
            optionalString(section, "riding_visual_mode")
        );
    }

    /**
     * context is the layer id passed by decode, so the error message names the document that was
     * not an object.
     */
    private static JsonObject object(JsonElement element, String context) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(context + " must be an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * A missing key and a non-object value produce the same message.
     */
    private static JsonObject requiredObject(JsonObject parent, String key) {
        JsonObject value = optionalObject(parent, key);
        if (value == null) {
            throw new JsonParseException(key + " must be an object");
        }
        return value;
    }

    /**
     * Returns null only when the key is absent. A key mapped to JSON null counts as present in
     * Gson and throws, because JsonNull is not an object.
     */
    private static JsonObject optionalObject(JsonObject parent, String key) {
        if (!parent.has(key)) {
            return null;
        }
        JsonElement element = parent.get(key);
        if (!element.isJsonObject()) {
            throw new JsonParseException(key + " must be an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Each entry is trimmed and lower-cased before the tag marker is stripped, so "  #Ns:Path "
     * becomes "ns:path". Entries that end up blank, including a lone "#", are dropped and
     * duplicates collapse. The result is immutable, and Set.copyOf does not keep the insertion
     * order of the LinkedHashSet.
     */
    private static Set<String> strings(JsonObject parent, String key, boolean stripTagMarker) {
        if (!parent.has(key)) {
            return Set.of();
        }
        JsonElement element = parent.get(key);
        if (!element.isJsonArray()) {
            throw new JsonParseException(key + " must be an array");
        }
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement item : parent.getAsJsonArray(key)) {
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                throw new JsonParseException(key + " entries must be strings");
            }
            String text = item.getAsString().trim().toLowerCase(Locale.ROOT);
            if (stripTagMarker && text.startsWith("#")) {
                text = text.substring(1);
            }
            if (!text.isBlank()) {
                out.add(text);
            }
        }
        return Set.copyOf(out);
    }

    /**
     * Validation sees the normalized strings, so it checks the lower-cased, tag-stripped form; any
     * value for which ResourceLocation.m_135820_ returns null aborts the decode.
     */
    private static Set<String> resourceIds(JsonObject parent, String key, boolean stripTagMarker) {
        Set<String> values = strings(parent, key, stripTagMarker);
        for (String value : values) {
            if (ResourceLocation.m_135820_(value) == null) {
                throw new JsonParseException("Invalid resource location in " + key + ": " + value);
            }
        }
        return values;
    }

    private static boolean bool(JsonObject parent, String key, boolean fallback) {
        Boolean value = optionalBoolean(parent, key);
        return value == null ? fallback : value;
    }

    private static Boolean optionalBoolean(JsonObject parent, String key) {
        if (!parent.has(key)) {
            return null;
        }
        JsonElement element = parent.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new JsonParseException(key + " must be a boolean");
        }
        return element.getAsBoolean();
    }

    private static int integer(JsonObject parent, String key, int fallback) {
        Integer value = optionalInteger(parent, key);
        return value == null ? fallback : value;
    }

    /**
     * Accepts any JSON number with no fractional part that fits in an int. For example, 5.0 gives
     * 5, while 5.5, 1e10 and 2147483648 all throw. The int range converts exactly to double, so
     * the range comparison is exact.
     */
    private static Integer optionalInteger(JsonObject parent, String key) {
        if (!parent.has(key)) {
            return null;
        }
        JsonElement element = parent.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonParseException(key + " must be an integer");
        }
        double value = element.getAsDouble();
        if (!Double.isFinite(value) || value != Math.rint(value)
            || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new JsonParseException(key + " must be an integer");
        }
        return (int) value;
    }

    /**
     * No range check is made here, so negative values or values above 1 pass through to the patch.
     * A literal too large for a double, such as 1e400, parses to infinity and is rejected as not
     * finite.
     */
    private static Double decimal(JsonObject parent, String key) {
        if (!parent.has(key)) {
            return null;
        }
        JsonElement element = parent.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonParseException(key + " must be a number");
        }
        double value = element.getAsDouble();
        if (!Double.isFinite(value)) {
            throw new JsonParseException(key + " must be finite");
        }
        return value;
    }

    /**
     * The text is returned untrimmed; enum parsing trims later, but condition values and
     * riding_visual_mode keep any surrounding spaces.
     */
    private static String optionalString(JsonObject parent, String key) {
        if (!parent.has(key)) {
            return null;
        }
        JsonElement element = parent.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(key + " must be a string");
        }
        return element.getAsString();
    }

    private static <T extends Enum<T>> T enumValue(JsonObject parent, String key, Class<T> type) {
        String value = optionalString(parent, key);
        return value == null ? null : parseEnum(value, type, key);
    }

    /**
     * Matching trims the text and ignores case, so " some_value " finds a constant named
     * SOME_VALUE. The error message shows the original, untrimmed text.
     */
    private static <T extends Enum<T>> T parseEnum(String value, Class<T> type, String key) {
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new JsonParseException("Unknown " + key + " value: " + value, exception);
        }
    }

    public record DecodedLayer(
        String id,
        int priority,
        Set<String> entityTypes,
        Set<String> entityTags,
        boolean matchAll,
        CreaturePolicyPatch patch
    ) {
        /**
         * The sets are made into immutable copies and a null patch becomes
         * CreaturePolicyPatch.empty(), so consumers never receive null sets or a null patch.
         */
        public DecodedLayer {
            entityTypes = entityTypes == null ? Set.of() : Set.copyOf(entityTypes);
            entityTags = entityTags == null ? Set.of() : Set.copyOf(entityTags);
            patch = patch == null ? CreaturePolicyPatch.empty() : patch;
        }
    }
}
