/*
 * Picks the taming rule that applies when an item is used on an entity with a profile. It returns
 * the first rule in profile order that lists the exact item id and whose health threshold is met.
 * For example, with max health 20 and threshold 0.3, health must be at most 6. Null or blank
 * input, or a compatibility that disallows salvation, returns empty.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.TamingRule;

import java.util.Optional;

public final class LegacyTamingRuleResolver {
    private LegacyTamingRuleResolver() {
    }

    public static Optional<TamingRule> resolve(RitualProfile profile, String itemId,
                                               float health, float maxHealth) {
        if (profile == null
                || itemId == null
                || itemId.isBlank()
                || !profile.tamingCompatibility().allowsSalvation()) {
            return Optional.empty();
        }
        return profile.tamingRules().stream()
                .filter(rule -> rule.items().contains(itemId))
                .filter(rule -> health <= maxHealth * rule.healthThreshold())
                .findFirst();
    }
}
