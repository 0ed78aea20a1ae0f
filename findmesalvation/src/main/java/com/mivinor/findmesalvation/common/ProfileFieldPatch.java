/*
 * Describes which parts of a RitualProfile differ or should be copied, as a 16-bit mask, and
 * merges those parts from one profile into another. changedFields compares a baseline with a draft
 * and never sets the coarse RITUAL, TAMING or COMPANION bits. apply accepts those coarse bits as
 * shorthands for their sub-fields. names and fromNames convert a mask to lowercase names and back,
 * so a mask can travel as a list of strings. A null profile is treated as RitualProfile.defaults()
 * in both comparison and merge.
 */
package com.mivinor.findmesalvation.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ProfileFieldPatch {
    /**
     * One bit per group. apply reads RITUAL as covering RITUAL_CORE and RITUAL_TRIGGER, TAMING as
     * covering TAMING_COMPATIBILITY and TAMING_RULES, and COMPANION as covering COMBAT and FOLLOW.
     */
    public static final long RITUAL = 1L << 0;
    public static final long TAMING = 1L << 1;
    public static final long RIDING = 1L << 2;
    public static final long CONTROL_STYLES = 1L << 3;
    public static final long SEAT = 1L << 4;
    public static final long PRESENTATION = 1L << 5;
    public static final long OWNER_DAMAGE = 1L << 6;
    public static final long COMPANION = 1L << 7;
    public static final long HANDLING = 1L << 8;
    public static final long PREVIEW = 1L << 9;
    public static final long RITUAL_CORE = 1L << 10;
    public static final long RITUAL_TRIGGER = 1L << 11;
    public static final long TAMING_COMPATIBILITY = 1L << 12;
    public static final long TAMING_RULES = 1L << 13;
    public static final long FOLLOW = 1L << 14;
    public static final long COMBAT = 1L << 15;
    /**
     * 0xFFFF sets exactly bits 0 to 15, the sixteen constants above, so masking with it drops any
     * higher bit a caller passes.
     */
    public static final long ALL = 0xFFFFL;

    private ProfileFieldPatch() {}

    /**
     * Output follows bit order, not request order, and bits above 15 are dropped. Example:
     * RIDING|RITUAL (5) gives [ritual, riding], and 0 gives an empty list. List.copyOf returns an
     * unmodifiable list.
     */
    public static List<String> names(final long requestedFields) {
        final long fields = requestedFields & ALL;
        final List<String> names = new ArrayList<>();
        if ((fields & RITUAL) != 0L) {
            names.add("ritual");
        }
        if ((fields & TAMING) != 0L) {
            names.add("taming");
        }
        if ((fields & RIDING) != 0L) {
            names.add("riding");
        }
        if ((fields & CONTROL_STYLES) != 0L) {
            names.add("control_styles");
        }
        if ((fields & SEAT) != 0L) {
            names.add("seat");
        }
        if ((fields & PRESENTATION) != 0L) {
            names.add("presentation");
        }
        if ((fields & OWNER_DAMAGE) != 0L) {
            names.add("owner_damage");
        }
        if ((fields & COMPANION) != 0L) {
            names.add("companion");
        }
        if ((fields & HANDLING) != 0L) {
            names.add("handling");
        }
        if ((fields & PREVIEW) != 0L) {
            names.add("preview");
        }
        if ((fields & RITUAL_CORE) != 0L) {
            names.add("ritual_core");
        }
        if ((fields & RITUAL_TRIGGER) != 0L) {
            names.add("ritual_trigger");
        }
        if ((fields & TAMING_COMPATIBILITY) != 0L) {
            names.add("taming_compatibility");
        }
        if ((fields & TAMING_RULES) != 0L) {
            names.add("taming_rules");
        }
        if ((fields & FOLLOW) != 0L) {
            names.add("follow");
        }
        if ((fields & COMBAT) != 0L) {
            names.add("combat");
        }
        return List.copyOf(names);
    }

    /**
     * Each name is trimmed and lowercased with Locale.ROOT, so " Seat " matches seat whatever the
     * default locale's case rules are. A null list gives 0, null or unknown names add nothing, and
     * a repeated name just ORs the same bit again. Example: ["Ritual", "combat", "bogus"] gives 1
     * | 32768 = 32769.
     */
    public static long fromNames(final Iterable<String> names) {
        if (names == null) {
            return 0L;
        }
        long fields = 0L;
        for (final String name : names) {
            if (name == null) {
                continue;
            }
            fields |= switch (name.trim().toLowerCase(Locale.ROOT)) {
                case "ritual" -> RITUAL;
                case "taming" -> TAMING;
                case "riding" -> RIDING;
                case "control_styles" -> CONTROL_STYLES;
                case "seat" -> SEAT;
                case "presentation" -> PRESENTATION;
                case "owner_damage" -> OWNER_DAMAGE;
                case "companion" -> COMPANION;
                case "handling" -> HANDLING;
                case "preview" -> PREVIEW;
                case "ritual_core" -> RITUAL_CORE;
                case "ritual_trigger" -> RITUAL_TRIGGER;
                case "taming_compatibility" -> TAMING_COMPATIBILITY;
                case "taming_rules" -> TAMING_RULES;
                case "follow" -> FOLLOW;
                case "combat" -> COMBAT;
                default -> 0L;
            };
        }
        return fields;
    }

    /**
     * Each group checks the same fields that apply copies under that bit, so passing the result to
     * apply copies exactly the groups that differ. Floats are compared with Float.compare, so NaN
     * equals NaN while 0.0 and -0.0 count as different, unlike ==.
     */
    public static long changedFields(final RitualProfile baseline, final RitualProfile draft) {
        final RitualProfile before = baseline == null ? RitualProfile.defaults() : baseline;
        final RitualProfile after = draft == null ? RitualProfile.defaults() : draft;
        long fields = 0L;
        if (before.ritualEnabled() != after.ritualEnabled()
                || Float.compare(before.ritualHealthThreshold(), after.ritualHealthThreshold()) != 0
                || Float.compare(before.ritualRange(), after.ritualRange()) != 0) {
            fields |= RITUAL_CORE;
        }
        if (!before.ritualTriggerPolicy().equals(after.ritualTriggerPolicy())) {
            fields |= RITUAL_TRIGGER;
        }
        if (before.tamingCompatibility() != after.tamingCompatibility()) {
            fields |= TAMING_COMPATIBILITY;
        }
        if (!before.tamingRules().equals(after.tamingRules())) {
            fields |= TAMING_RULES;
        }
        if (before.movement() != after.movement()
                || before.genericControl() != after.genericControl()
                || before.rideFeel() != after.rideFeel()) {
            fields |= RIDING;
        }
        if (before.groundControlStyle() != after.groundControlStyle()
                || before.flightControlStyle() != after.flightControlStyle()
                || before.swimControlStyle() != after.swimControlStyle()) {
            fields |= CONTROL_STYLES;
        }
        if (Float.compare(before.seatXOffset(), after.seatXOffset()) != 0
                || Float.compare(before.seatYOffset(), after.seatYOffset()) != 0
                || Float.compare(before.seatZOffset(), after.seatZOffset()) != 0
                || before.seatPositionMode() != after.seatPositionMode()
                || before.seatPoseMode() != after.seatPoseMode()
                || !before.seatAnchor().equals(after.seatAnchor())) {
            fields |= SEAT;
        }
        if (Float.compare(before.ritualVisualScale(), after.ritualVisualScale()) != 0) {
            fields |= PRESENTATION;
        }
        if (before.ownerDamageAllowed() != after.ownerDamageAllowed()) {
            fields |= OWNER_DAMAGE;
        }
        // FOLLOW and COMBAT split the single combatPolicy record so that applying a follow change
        // does not overwrite the combat flags, and the reverse.
        if (before.combatPolicy().nativeFollow() != after.combatPolicy().nativeFollow()) {
            fields |= FOLLOW;
        }
        if (before.combatPolicy().originalAi() != after.combatPolicy().originalAi()
                || before.combatPolicy().retaliateSelf() != after.combatPolicy().retaliateSelf()
                || before.combatPolicy().defendOwner() != after.combatPolicy().defendOwner()
                || before.combatPolicy().assistOwner() != after.combatPolicy().assistOwner()
                || before.combatPolicy().huntHostiles() != after.combatPolicy().huntHostiles()) {
            fields |= COMBAT;
        }
        if (!before.rideTuning().equals(after.rideTuning())) {
            fields |= HANDLING;
        }
        if (!before.previewNbt().equals(after.previewNbt())) {
            fields |= PREVIEW;
        }
        return fields;
    }

    /**
     * Starts from authoritative and, for each requested bit, replaces that group with the value
     * from values, so groups whose bits are absent keep authoritative's data. Each step builds on
     * the result of the one before it through successive with* calls.
     */
    public static RitualProfile apply(
            final RitualProfile authoritative,
            final RitualProfile values,
            final long requestedFields
    ) {
        RitualProfile result = authoritative == null ? RitualProfile.defaults() : authoritative;
        final RitualProfile patch = values == null ? RitualProfile.defaults() : values;
        final long fields = requestedFields & ALL;
        // The coarse RITUAL/TAMING/COMPANION bits cover their finer-grained sub-fields.
        if ((fields & (RITUAL | RITUAL_CORE)) != 0L) {
            result = result.withRitual(patch.ritualEnabled(), patch.ritualHealthThreshold(), patch.ritualRange());
        }
        if ((fields & (RITUAL | RITUAL_TRIGGER)) != 0L) {
            result = result.withRitualTriggerPolicy(patch.ritualTriggerPolicy());
        }
        // TAMING copies both parts together. Otherwise each fine bit copies only its own half and
        // reads the other half from result, so with both bits set the second call keeps the
        // compatibility the first one copied.
        if ((fields & TAMING) != 0L) {
            result = result.withTaming(patch.tamingCompatibility(), patch.tamingRules());
        } else {
            if ((fields & TAMING_COMPATIBILITY) != 0L) {
                result = result.withTaming(patch.tamingCompatibility(), result.tamingRules());
            }
            if ((fields & TAMING_RULES) != 0L) {
                result = result.withTaming(result.tamingCompatibility(), patch.tamingRules());
            }
        }
        if ((fields & RIDING) != 0L) {
            result = result.withRiding(patch.genericControl(), patch.movement(), patch.rideFeel());
        }
        if ((fields & CONTROL_STYLES) != 0L) {
            result = result.withControlStyles(
                    patch.groundControlStyle(),
                    patch.flightControlStyle(),
                    patch.swimControlStyle()
            );
        }
        if ((fields & SEAT) != 0L) {
            result = result.withSeatOffsets(patch.seatXOffset(), patch.seatYOffset(), patch.seatZOffset())
                    .withSeatPositionMode(patch.seatPositionMode())
                    .withSeatPoseMode(patch.seatPoseMode())
                    .withSeatAnchor(patch.seatAnchor());
        }
        if ((fields & PRESENTATION) != 0L) {
            result = result.withRitualVisualScale(patch.ritualVisualScale());
        }
        if ((fields & OWNER_DAMAGE) != 0L) {
            result = result.withOwnerDamageAllowed(patch.ownerDamageAllowed());
        }
        // COMPANION copies the whole incoming policy. Otherwise the policy is rebuilt field by
        // field: COMBAT moves all five combat flags together and only nativeFollow can come from
        // the other side, so two normalized inputs give a normalized result. Example: FOLLOW alone
        // with current (false,true,true,true,false,true) and incoming nativeFollow false gives
        // (false,true,true,true,false,false).
        if ((fields & COMPANION) != 0L) {
            result = result.withCombatPolicy(patch.combatPolicy());
        } else if ((fields & (COMBAT | FOLLOW)) != 0L) {
            final CombatPolicy current = result.combatPolicy();
            final CombatPolicy incoming = patch.combatPolicy();
            final boolean combat = (fields & COMBAT) != 0L;
            final boolean follow = (fields & FOLLOW) != 0L;
            result = result.withCombatPolicy(new CombatPolicy(
                    combat ? incoming.originalAi() : current.originalAi(),
                    combat ? incoming.retaliateSelf() : current.retaliateSelf(),
                    combat ? incoming.defendOwner() : current.defendOwner(),
                    combat ? incoming.assistOwner() : current.assistOwner(),
                    combat ? incoming.huntHostiles() : current.huntHostiles(),
                    follow ? incoming.nativeFollow() : current.nativeFollow()
            ));
        }
        if ((fields & HANDLING) != 0L) {
            result = result.withRideTuning(patch.rideTuning());
        }
        if ((fields & PREVIEW) != 0L) {
            result = result.withPreviewNbt(patch.previewNbt());
        }
        return result;
    }
}
