/*
 * Holds a companion's combat behaviour as six independent flags and converts it to and from the
 * five-value CompanionCombatMode and a CompoundTag. fromLegacy maps each mode to a fixed flag set,
 * and legacyMode maps each of those five sets back to the mode it came from, but mixed sets lose
 * detail. normalized makes originalAi exclusive by clearing the four reaction flags and keeping
 * nativeFollow, and load applies it after reading. A null tag, or one for which m_128456_ reports
 * true, falls back to fromLegacy of the given mode.
 */
package com.mivinor.findmesalvation.common;

import net.minecraft.nbt.CompoundTag;

public record CombatPolicy(
        boolean originalAi,
        boolean retaliateSelf,
        boolean defendOwner,
        boolean assistOwner,
        boolean huntHostiles,
        boolean nativeFollow
) {
    public static CombatPolicy defaults() {
        return new CombatPolicy(false, true, true, true, false, true);
    }

    public static CombatPolicy fromLegacy(CompanionCombatMode mode) {
        if (mode == null) return defaults();
        return switch (mode) {
            case PASSIVE -> new CombatPolicy(false, false, false, false, false, true);
            case GUARD -> new CombatPolicy(false, true, true, false, false, true);
            case ASSIST -> defaults();
            case HUNT_HOSTILES -> new CombatPolicy(false, true, true, false, true, true);
            case ORIGINAL -> new CombatPolicy(true, false, false, false, false, true);
        };
    }

    /**
     * Checks in priority order ORIGINAL, HUNT_HOSTILES, ASSIST, GUARD, PASSIVE and ignores
     * nativeFollow, so a policy with both huntHostiles and assistOwner gives HUNT_HOSTILES, and
     * fromLegacy of that mode no longer has assistOwner.
     */
    public CompanionCombatMode legacyMode() {
        if (originalAi) return CompanionCombatMode.ORIGINAL;
        if (huntHostiles) return CompanionCombatMode.HUNT_HOSTILES;
        if (assistOwner) return CompanionCombatMode.ASSIST;
        if (retaliateSelf || defendOwner) return CompanionCombatMode.GUARD;
        return CompanionCombatMode.PASSIVE;
    }

    public CombatPolicy normalized() {
        return originalAi
                ? new CombatPolicy(true, false, false, false, false, nativeFollow)
                : this;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("originalAi", originalAi);
        tag.m_128379_("retaliateSelf", retaliateSelf);
        tag.m_128379_("defendOwner", defendOwner);
        tag.m_128379_("assistOwner", assistOwner);
        tag.m_128379_("huntHostiles", huntHostiles);
        tag.m_128379_("nativeFollow", nativeFollow);
        return tag;
    }

    public static CombatPolicy load(CompoundTag tag, CompanionCombatMode fallback) {
        if (tag == null || tag.m_128456_()) return fromLegacy(fallback);
        // nativeFollow is true whenever m_128441_ reports false for its key, so a tag without that
        // key loads as following; the other five keys are read through m_128471_ as stored.
        return new CombatPolicy(
                tag.m_128471_("originalAi"),
                tag.m_128471_("retaliateSelf"),
                tag.m_128471_("defendOwner"),
                tag.m_128471_("assistOwner"),
                tag.m_128471_("huntHostiles"),
                !tag.m_128441_("nativeFollow") || tag.m_128471_("nativeFollow")
        ).normalized();
    }
}
