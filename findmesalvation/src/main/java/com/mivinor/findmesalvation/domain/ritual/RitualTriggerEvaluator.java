/*
 * Decides whether a ritual trigger policy applies to a situation described by a Context. Context
 * trims and lowercases every string when it is built, and condition values are normalized the same
 * way, so comparisons ignore case and surrounding spaces. A policy joins its conditions either
 * with ANY, which is true on the first match, or otherwise as ALL, which is false on the first
 * miss.
 */
package com.mivinor.findmesalvation.domain.ritual;

import com.mivinor.findmesalvation.common.RitualTriggerPolicy;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Evaluates ritual trigger policies against a normalized context. */
public final class RitualTriggerEvaluator {
    private RitualTriggerEvaluator() {
    }

    public record Context(
            Set<String> heldItems,
            String dimension,
            String damageType,
            String damageTypeRegistryId,
            boolean lethalDamage
    ) {
        /** Uses the damage type as its registry id. */
        public Context(Set<String> heldItems, String dimension, String damageType, boolean lethalDamage) {
            this(heldItems, dimension, damageType, damageType, lethalDamage);
        }

        public Context {
            // Names are normalized before blanks are dropped, so " Wood " and "wood" count once. A
            // null set becomes empty.
            heldItems = heldItems == null ? Set.of() : heldItems.stream()
                    .map(RitualTriggerEvaluator::normalize)
                    .filter(value -> !value.isBlank())
                    .collect(Collectors.toUnmodifiableSet());
            dimension = normalize(dimension);
            damageType = normalize(damageType);
            damageTypeRegistryId = normalize(damageTypeRegistryId);
        }
    }

    public static boolean matches(RitualTriggerPolicy policy, Context context) {
        // A null policy or a policy with no conditions always matches.
        if (policy == null || policy.conditions().isEmpty()) return true;
        boolean any = policy.logic() == RitualTriggerPolicy.Logic.ANY;
        for (RitualTriggerPolicy.Condition condition : policy.conditions()) {
            boolean matched = matches(condition, context);
            if (any && matched) return true;
            if (!any && !matched) return false;
        }
        // This is reached only when no condition decided early, so ALL holds (true) and ANY found
        // no match (false).
        return !any;
    }

    private static boolean matches(RitualTriggerPolicy.Condition condition, Context context) {
        String value = normalize(condition.value());
        return switch (condition.type()) {
            // HELD_ITEM ignores value and matches when any listed item is held.
            case HELD_ITEM -> condition.itemValues().stream().map(RitualTriggerEvaluator::normalize)
                    .anyMatch(context.heldItems()::contains);
            // A blank configured value never matches, even against a blank context dimension.
            case DIMENSION -> !value.isBlank() && value.equals(context.dimension());
            case DAMAGE_TYPE -> !value.isBlank() && (value.equals(context.damageType())
                    || value.equals(context.damageTypeRegistryId()));
            case LETHAL_DAMAGE -> context.lethalDamage();
        };
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
