/*
 * Keeps per-entity-type ritual profile overrides in a JSON file under the Forge config directory,
 * loaded lazily into a static map the first time any synchronized accessor calls ensureLoaded.
 * Each entry pairs a full RitualProfile with a bit mask of the fields it owns. effectiveProfile
 * overlays only the owned fields onto the defaults. applyProfiles edits the map and persists it
 * through save, which writes a temporary file and moves it into place. If the save fails, the map
 * is restored. reload drops the map and reads the file again. Every public method except path
 * holds the class lock, so ensureLoaded and save always run under it.
 */
package com.mivinor.findmesalvation.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.common.CombatPolicy;
import com.mivinor.findmesalvation.common.CompanionCombatMode;
import com.mivinor.findmesalvation.common.FlightControlStyle;
import com.mivinor.findmesalvation.common.GroundControlStyle;
import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.ProfileMovement;
import com.mivinor.findmesalvation.common.RideFeelPreset;
import com.mivinor.findmesalvation.common.RideTuning;
import com.mivinor.findmesalvation.common.RideTuningLevel;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.RitualTriggerPolicy;
import com.mivinor.findmesalvation.common.SeatAnchor;
import com.mivinor.findmesalvation.common.SeatPoseMode;
import com.mivinor.findmesalvation.common.SeatPositionMode;
import com.mivinor.findmesalvation.common.SwimControlStyle;
import com.mivinor.findmesalvation.common.TamingCompatibility;
import com.mivinor.findmesalvation.common.TamingRule;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

public final class GlobalProfileData {
    /**
     * Written as the root "version" property on every save; the loader does not read it back.
     */
    private static final int FORMAT_VERSION = 7;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by entity type id string, exactly as it appears in the file or in applyProfiles; only
     * touched while holding the class lock.
     */
    private static final Map<String, ProfileOverride> PROFILES = new HashMap<>();
    /**
     * Lazy-load flag: set at the start of ensureLoaded and cleared only by reload, so a failed
     * read is not retried on each call.
     */
    private static boolean loaded;
    // Set when the file could not be read: saving then would overwrite the profiles it still holds.
    private static boolean loadFailed;

    private GlobalProfileData() {
    }

    /**
     * Returns the stored profile whole, ignoring the owned-field mask; an unknown type gets fresh
     * defaults.
     */
    public static synchronized RitualProfile profile(String entityType) {
        ensureLoaded();
        ProfileOverride override = PROFILES.get(entityType);
        return override == null ? RitualProfile.defaults() : override.profile();
    }

    public static synchronized ProfileOverride override(String entityType) {
        ensureLoaded();
        return PROFILES.get(entityType);
    }

    /**
     * Unlike profile, copies only the fields in the override's mask onto the defaults, so unowned
     * fields keep their default values.
     */
    public static synchronized RitualProfile effectiveProfile(String entityType) {
        ProfileOverride override = override(entityType);
        return override == null
                ? RitualProfile.defaults()
                : override.applyTo(RitualProfile.defaults());
    }

    public static synchronized boolean hasProfile(String entityType) {
        ensureLoaded();
        return PROFILES.containsKey(entityType);
    }

    /**
     * Returns false without touching the map when the last load failed, or when the changed map
     * cannot be saved; true means the map on disk matches memory.
     */
    public static synchronized boolean applyProfiles(Map<String, ProfileOverride> replacements, Set<String> removals) {
        ensureLoaded();
        if (loadFailed) {
            return false;
        }
        // Snapshot used both to detect a no-op and to roll back if save fails.
        Map<String, ProfileOverride> before = new HashMap<>(PROFILES);
        if (removals != null) {
            // Removals run before replacements, so a type listed in both ends up replaced rather
            // than removed.
            removals.forEach(PROFILES::remove);
        }
        if (replacements != null) {
            replacements.forEach((entityType, profile) -> {
                // Entries whose key ResourceLocation.m_135820_ rejects (returns null) or whose
                // override is null are dropped silently and do not make the call fail.
                if (ResourceLocation.m_135820_(entityType) != null && profile != null) {
                    PROFILES.put(entityType, profile);
                }
            });
        }
        // Map equality compares ProfileOverride records component by component; an unchanged map
        // skips the disk write and still reports success.
        if (PROFILES.equals(before)) {
            return true;
        }
        if (save()) {
            return true;
        }
        // Save failed: restore the snapshot so memory does not drift from the file.
        PROFILES.clear();
        PROFILES.putAll(before);
        return false;
    }

    /**
     * Discards all in-memory entries, including ones never saved, and reads the file again; a
     * missing file leaves the map empty and returns 0.
     */
    public static synchronized int reload() {
        PROFILES.clear();
        loaded = false;
        ensureLoaded();
        return PROFILES.size();
    }

    public static Path path() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("findme_salvation")
                .resolve("global_profiles.json");
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Marked loaded before any I/O, so a missing or broken file is not read again until
        // reload; loadFailed is reset here and set only by the outer catch.
        loaded = true;
        loadFailed = false;
        Path path = path();
        // A missing file is the normal first-run case, not a failure, so later saves are allowed.
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A root that is not an object leaves the map empty without setting loadFailed.
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonObject root = parsed.getAsJsonObject();
            // A missing or non-object "profiles" member is treated as an empty set of profiles.
            JsonObject profiles = root.has("profiles") && root.get("profiles").isJsonObject()
                    ? root.getAsJsonObject("profiles")
                    : new JsonObject();
            for (Map.Entry<String, JsonElement> entry : profiles.entrySet()) {
                // Keys that ResourceLocation.m_135820_ rejects (returns null) are skipped without
                // a warning.
                if (ResourceLocation.m_135820_(entry.getKey()) == null) {
                    continue;
                }
                try {
                    RitualProfile profile = readProfile(entry.getValue());
                    if (profile != null) {
                        // readProfile returns non-null only for JSON objects, so this cast cannot
                        // fail here.
                        JsonObject object = entry.getValue().getAsJsonObject();
                        long fields = readOwnedFields(object);
                        PROFILES.put(entry.getKey(), new ProfileOverride(profile, fields));
                    }
                } catch (RuntimeException exception) {
                    FindMeSalvationMod.LOGGER.warn("Ignoring invalid global profile for {}", entry.getKey(), exception);
                }
            }
        } catch (IOException | RuntimeException exception) {
            loadFailed = true;
            FindMeSalvationMod.LOGGER.error("Failed to load global Salvation profiles from {}", path, exception);
        }
    }

    private static boolean save() {
        Path path = path();
        // Writes go to a sibling ".tmp" file first, so a crash mid-write leaves the previous file
        // intact.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        JsonObject root = new JsonObject();
        root.addProperty("version", FORMAT_VERSION);
        JsonObject profiles = new JsonObject();
        // Copying into a TreeMap writes types in sorted key order, so unchanged data produces the
        // same file text.
        new TreeMap<>(PROFILES).forEach((type, override) -> {
            JsonObject profile = GSON.toJsonTree(override.profile()).getAsJsonObject();
            JsonArray fields = new JsonArray();
            // The mask is stored as a list of field names rather than a number; readOwnedFields
            // turns the names back into a mask.
            ProfileFieldPatch.names(override.fields()).forEach(fields::add);
            profile.add("ownedFields", fields);
            profiles.add(type, profile);
        });
        root.add("profiles", profiles);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            try {
                // An atomic replace means readers see either the old or the new file, never a
                // partial one.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replace on file systems that cannot move atomically.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            FindMeSalvationMod.LOGGER.error("Failed to save global Salvation profiles to {}", path, exception);
            // Best effort removal of the temporary file; a failure here is ignored so the original
            // error is the one logged.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * Builds the profile on top of the defaults, one group at a time. Each with* call passes the
     * current value as the fallback, so any key that is absent or malformed keeps its default.
     */
    private static RitualProfile readProfile(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        RitualProfile fallback = RitualProfile.defaults();
        // Older key names act as fallbacks: {"enabled": false} with no "ritualEnabled" yields
        // ritualEnabled false. The same holds for "healthThreshold" and "ritualHealthThreshold".
        RitualProfile profile = fallback.withRitual(
                booleanValue(object, "ritualEnabled", booleanValue(object, "enabled", fallback.ritualEnabled())),
                floatValue(object, "ritualHealthThreshold",
                        floatValue(object, "healthThreshold", fallback.ritualHealthThreshold())),
                floatValue(object, "ritualRange", fallback.ritualRange()));
        // The trigger policy is replaced only when an object is present. Its own missing members
        // fall back to RitualTriggerPolicy.defaults().
        if (object.has("ritualTriggerPolicy") && object.get("ritualTriggerPolicy").isJsonObject()) {
            profile = profile.withRitualTriggerPolicy(readRitualTriggerPolicy(
                    object.getAsJsonObject("ritualTriggerPolicy")));
        }
        TamingCompatibility compatibility = enumValue(TamingCompatibility.class, stringValue(object,
                "tamingCompatibility", null), profile.tamingCompatibility());
        profile = profile.withTaming(
                compatibility,
                readTamingRules(object, profile.tamingRules()));
        profile = profile.withRiding(
                booleanValue(object, "genericControl", profile.genericControl()),
                enumValue(ProfileMovement.class, stringValue(object, "movement", null), profile.movement()),
                enumValue(RideFeelPreset.class, stringValue(object, "rideFeel", null), profile.rideFeel()));
        profile = profile.withControlStyles(
                enumValue(GroundControlStyle.class, stringValue(object, "groundControlStyle", null), profile.groundControlStyle()),
                enumValue(FlightControlStyle.class, stringValue(object, "flightControlStyle", null), profile.flightControlStyle()),
                enumValue(SwimControlStyle.class, stringValue(object, "swimControlStyle", null), profile.swimControlStyle()));
        profile = profile.withSeatOffsets(
                floatValue(object, "seatXOffset", profile.seatXOffset()),
                floatValue(object, "seatYOffset", profile.seatYOffset()),
                floatValue(object, "seatZOffset", profile.seatZOffset()));
        profile = profile.withSeatPositionMode(
                enumValue(SeatPositionMode.class, stringValue(object, "seatPositionMode", null), profile.seatPositionMode()));
        profile = profile.withSeatPoseMode(
                enumValue(SeatPoseMode.class, stringValue(object, "seatPoseMode", null), profile.seatPoseMode()));
        if (object.has("seatAnchor") && object.get("seatAnchor").isJsonObject()) {
            JsonObject anchor = object.getAsJsonObject("seatAnchor");
            profile = profile.withSeatAnchor(new SeatAnchor(
                    floatValue(anchor, "lateralRatio", profile.seatAnchor().lateralRatio()),
                    floatValue(anchor, "verticalRatio", profile.seatAnchor().verticalRatio()),
                    floatValue(anchor, "forwardRatio", profile.seatAnchor().forwardRatio())));
        }
        profile = profile.withRitualVisualScale(floatValue(object, "ritualVisualScale", profile.ritualVisualScale()));
        profile = profile.withOwnerDamageAllowed(booleanValue(object, "ownerDamageAllowed", profile.ownerDamageAllowed()));
        CompanionCombatMode combatMode = enumValue(CompanionCombatMode.class,
                stringValue(object, "combatMode", null), profile.combatMode());
        // Inside a combatPolicy object, missing retaliate/defend/assist/hunt flags come from the
        // legacy combatMode mapping. originalAi defaults to false and nativeFollow to true.
        if (object.has("combatPolicy") && object.get("combatPolicy").isJsonObject()) {
            JsonObject policy = object.getAsJsonObject("combatPolicy");
            profile = profile.withCombatPolicy(new CombatPolicy(
                    booleanValue(policy, "originalAi", false),
                    booleanValue(policy, "retaliateSelf", CombatPolicy.fromLegacy(combatMode).retaliateSelf()),
                    booleanValue(policy, "defendOwner", CombatPolicy.fromLegacy(combatMode).defendOwner()),
                    booleanValue(policy, "assistOwner", CombatPolicy.fromLegacy(combatMode).assistOwner()),
                    booleanValue(policy, "huntHostiles", CombatPolicy.fromLegacy(combatMode).huntHostiles()),
                    booleanValue(policy, "nativeFollow", true)));
        } else {
            // Without a combatPolicy object, only the legacy combatMode value is applied.
            profile = profile.withCombatMode(combatMode);
        }
        if (object.has("rideTuning") && object.get("rideTuning").isJsonObject()) {
            JsonObject tuning = object.getAsJsonObject("rideTuning");
            profile = profile.withRideTuning(new RideTuning(
                    enumValue(RideTuningLevel.class, stringValue(tuning, "speed", null), profile.rideTuning().speed()),
                    enumValue(RideTuningLevel.class, stringValue(tuning, "acceleration", null),
                            profile.rideTuning().acceleration()),
                    enumValue(RideTuningLevel.class, stringValue(tuning, "steering", null),
                            profile.rideTuning().steering()),
                    floatValue(tuning, "maxLeanDegrees", profile.rideTuning().maxLeanDegrees())));
        }
        // previewNbt is kept as a raw string; it is not parsed here.
        return profile.withPreviewNbt(stringValue(object, "previewNbt", profile.previewNbt()));
    }

    private static List<TamingRule> readTamingRules(JsonObject object, List<TamingRule> fallback) {
        // An absent or non-array member keeps the fallback rules. An empty array instead yields an
        // empty rule list.
        if (!object.has("tamingRules") || !object.get("tamingRules").isJsonArray()) {
            return fallback;
        }
        List<TamingRule> rules = new ArrayList<>();
        object.getAsJsonArray("tamingRules").forEach(element -> {
            // Non-object elements are skipped without counting, and at most 32 rules are kept.
            if (!element.isJsonObject() || rules.size() >= 32) {
                return;
            }
            JsonObject rule = element.getAsJsonObject();
            TamingRule.Type type = enumValue(TamingRule.Type.class,
                    stringValue(rule, "type", null), TamingRule.Type.FEED);
            List<String> items = new ArrayList<>();
            if (rule.has("items") && rule.get("items").isJsonArray()) {
                rule.getAsJsonArray("items").forEach(item -> {
                    String id = item.isJsonPrimitive() ? item.getAsString() : "";
                    // Item ids are kept only when ResourceLocation.m_135820_ accepts them.
                    // Duplicates are dropped and the list is capped at TamingRule.MAX_ITEMS,
                    // keeping the first ones seen.
                    if (ResourceLocation.m_135820_(id) != null && !items.contains(id) && items.size() < TamingRule.MAX_ITEMS) {
                        items.add(id);
                    }
                });
            }
            // Defaults per rule: chance 1.0, healthThreshold 1.0 for FEED and 0.3 for any other
            // type, consumeOnFailure true, cooldown 20 ticks. A missing or unknown type becomes
            // FEED.
            rules.add(new TamingRule(type, items,
                    floatValue(rule, "chance", 1.0F),
                    floatValue(rule, "healthThreshold",
                            type == TamingRule.Type.FEED ? 1.0F : 0.3F),
                    booleanValue(rule, "consumeOnFailure", true),
                    intValue(rule, "cooldownTicks", 20)));
        });
        // The returned list cannot be modified.
        return List.copyOf(rules);
    }

    /**
     * A missing key, a JSON null, an array or object, or any conversion exception all yield the
     * fallback. The same pattern applies to the float, int, long and string readers.
     */
    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsBoolean()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float floatValue(JsonObject object, String key, float fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsFloat()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsInt()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Conditions with a missing or unrecognised type are dropped. Each kept condition's value
     * defaults to an empty string.
     */
    private static RitualTriggerPolicy readRitualTriggerPolicy(JsonObject object) {
        RitualTriggerPolicy fallback = RitualTriggerPolicy.defaults();
        List<RitualTriggerPolicy.Condition> conditions = new ArrayList<>();
        if (object.has("conditions") && object.get("conditions").isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray("conditions")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject condition = element.getAsJsonObject();
                RitualTriggerPolicy.Condition.Type type = enumValue(RitualTriggerPolicy.Condition.Type.class,
                        stringValue(condition, "type", null), null);
                if (type != null) {
                    conditions.add(new RitualTriggerPolicy.Condition(type,
                            stringValue(condition, "value", "")));
                }
                // The size check runs after each object element, so at most 8 conditions are kept.
                if (conditions.size() >= 8) {
                    break;
                }
            }
        }
        // Missing members fall back to RitualTriggerPolicy.defaults(), not to the profile's
        // previous policy. An absent conditions array gives an empty list.
        return new RitualTriggerPolicy(
                enumValue(RitualTriggerPolicy.Mode.class, stringValue(object, "mode", null), fallback.mode()),
                enumValue(RitualTriggerPolicy.Logic.class, stringValue(object, "logic", null), fallback.logic()),
                conditions,
                floatValue(object, "resetHealthThreshold", fallback.resetHealthThreshold()),
                intValue(object, "retryCooldownTicks", fallback.retryCooldownTicks()));
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsLong()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * An "ownedFields" name list takes precedence over the numeric "fields" mask.
     */
    private static long readOwnedFields(JsonObject object) {
        if (object.has("ownedFields") && object.get("ownedFields").isJsonArray()) {
            List<String> names = new ArrayList<>();
            object.getAsJsonArray("ownedFields").forEach(element -> {
                if (element.isJsonPrimitive()) {
                    names.add(element.getAsString());
                }
            });
            return ProfileFieldPatch.fromNames(names);
        }
        // Without an ownedFields list, the numeric mask is used, or every field is owned.
        return object.has("fields") ? longValue(object, "fields", ProfileFieldPatch.ALL) : ProfileFieldPatch.ALL;
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsString()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Trims and upper-cases with Locale.ROOT before lookup, so " feed " resolves to
     * TamingRule.Type.FEED. Blank, null or unknown names return the fallback, which may itself be
     * null.
     */
    private static <T extends Enum<T>> T enumValue(Class<T> type, String value, T fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
