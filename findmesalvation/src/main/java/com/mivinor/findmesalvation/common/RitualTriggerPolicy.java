/*
 * Holds an immutable rule set for when a ritual fires automatically: a combine logic, up to eight
 * conditions, a reset health threshold and a retry cooldown. Every construction path, including
 * the with-style copies and load, runs through the compact constructor, which clamps or replaces
 * bad values. save and load turn the policy and its nested conditions into a compound tag and
 * back, and enumValue turns unknown enum names into fallbacks.
 */
package com.mivinor.findmesalvation.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public record RitualTriggerPolicy(
        Mode mode,
        Logic logic,
        List<Condition> conditions,
        float resetHealthThreshold,
        int retryCooldownTicks) {
    public enum Mode {
        AUTOMATIC
    }

    public enum Logic {ALL, ANY}

    private static final int MAX_CONDITIONS = 8;

    /**
     * Mode is always forced to AUTOMATIC, whatever is passed. Null logic becomes ALL. Conditions
     * drop nulls and keep the first eight as an unmodifiable copy. The threshold is clamped to
     * 0.05..1, so 1.4 becomes 1 and 0.01 becomes 0.05, while NaN or infinity becomes 0.5. The
     * cooldown is clamped to 0..12000 ticks.
     */
    public RitualTriggerPolicy {
        mode = Mode.AUTOMATIC; // 仅支持自动触发
        logic = logic == null ? Logic.ALL : logic;
        conditions = conditions == null
                ? List.of()
                : List.copyOf(conditions.stream()
                .filter(Objects::nonNull)
                .limit(MAX_CONDITIONS)
                .toList());
        resetHealthThreshold = Float.isFinite(resetHealthThreshold)
                ? Math.max(0.05F, Math.min(1F, resetHealthThreshold))
                : 0.5F;
        retryCooldownTicks = Math.max(0, Math.min(12_000, retryCooldownTicks));
    }

    public static RitualTriggerPolicy defaults() {
        return new RitualTriggerPolicy(Mode.AUTOMATIC, Logic.ALL, List.of(), 0.5F, 200);
    }

    /**
     * The constructor overwrites the mode, so the copy still has AUTOMATIC.
     */
    public RitualTriggerPolicy withMode(Mode value) {
        return new RitualTriggerPolicy(value, logic, conditions, resetHealthThreshold, retryCooldownTicks);
    }

    public RitualTriggerPolicy withLogic(Logic value) {
        return new RitualTriggerPolicy(mode, value, conditions, resetHealthThreshold, retryCooldownTicks);
    }

    public RitualTriggerPolicy withConditions(List<Condition> value) {
        return new RitualTriggerPolicy(mode, logic, value, resetHealthThreshold, retryCooldownTicks);
    }

    public RitualTriggerPolicy withResetHealthThreshold(float value) {
        return new RitualTriggerPolicy(mode, logic, conditions, value, retryCooldownTicks);
    }

    public RitualTriggerPolicy withRetryCooldownTicks(int value) {
        return new RitualTriggerPolicy(mode, logic, conditions, resetHealthThreshold, value);
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128359_("mode", mode.name());
        tag.m_128359_("logic", logic.name());
        tag.m_128350_("resetHealthThreshold", resetHealthThreshold);
        tag.m_128405_("retryCooldownTicks", retryCooldownTicks);
        var list = new ListTag();
        conditions.forEach(condition -> list.add(condition.save()));
        tag.m_128365_("conditions", list);
        return tag;
    }

    public static RitualTriggerPolicy load(CompoundTag tag) {
        RitualTriggerPolicy fallback = defaults();
        List<Condition> loaded = new ArrayList<>();
        var list = tag.m_128437_("conditions", net.minecraft.nbt.Tag.TAG_COMPOUND);
        // The cap counts tag entries, not kept conditions. An entry with an unknown type still
        // uses up one of the eight slots, so valid entries past index seven are never read.
        for (int index = 0; index < list.size() && index < MAX_CONDITIONS; index++) {
            Condition condition = Condition.load(list.m_128728_(index));
            if (condition != null) {
                loaded.add(condition);
            }
        }
        // Where a key's check fails, the value from defaults() is used; values read from the tag
        // are then clamped by the constructor.
        return new RitualTriggerPolicy(
                enumValue(Mode.class, tag.m_128461_("mode"), fallback.mode),
                enumValue(Logic.class, tag.m_128461_("logic"), fallback.logic),
                loaded,
                tag.m_128441_("resetHealthThreshold") ? tag.m_128457_("resetHealthThreshold") : fallback.resetHealthThreshold,
                tag.m_128441_("retryCooldownTicks") ? tag.m_128451_("retryCooldownTicks") : fallback.retryCooldownTicks);
    }

    /**
     * Null or blank text gives the fallback. Otherwise the name is trimmed and upper-cased with
     * Locale.ROOT, so " any " loads as ANY. A name that still matches nothing also gives the
     * fallback.
     */
    private static <T extends Enum<T>> T enumValue(Class<T> type, String value, T fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public record Condition(Type type, String value) {
        public enum Type {HELD_ITEM, DIMENSION, DAMAGE_TYPE, LETHAL_DAMAGE}

        /**
         * A null type becomes HELD_ITEM and a null value becomes an empty string. The trimmed
         * value is cut to 4095 characters for HELD_ITEM lists and to 128 for other types.
         */
        public Condition {
            type = type == null ? Type.HELD_ITEM : type;
            value = value == null ? "" : value.trim();
            int maximumLength = type == Type.HELD_ITEM
                    ? 4095
                    : 128;
            if (value.length() > maximumLength) {
                value = value.substring(0, maximumLength);
            }
        }

        /**
         * Splits a HELD_ITEM value on commas, trims each entry, drops blanks and duplicates, and
         * keeps at most 32, so "a, b,,a" gives [a, b]. Other types return an empty list.
         */
        public List<String> itemValues() {
            if (type != Type.HELD_ITEM || value.isBlank()) {
                return List.of();
            }
            return Arrays.stream(value.split(","))
                    .map(String::trim)
                    .filter(entry -> !entry.isBlank())
                    .distinct()
                    .limit(32)
                    .toList();
        }

        public CompoundTag save() {
            var tag = new CompoundTag();
            tag.m_128359_("type", type.name());
            // A blank value writes no value key.
            if (!value.isBlank()) {
                tag.m_128359_("value", value);
            }
            return tag;
        }

        /**
         * The fallback here is null, so an unknown or blank type yields null, and
         * RitualTriggerPolicy.load skips it.
         */
        static Condition load(CompoundTag tag) {
            Type type = enumValue(Type.class, tag.m_128461_("type"), null);
            return type == null ? null : new Condition(type, tag.m_128461_("value"));
        }
    }
}
