/*
 * Maps an item stack to a feed tier by checking the mod's item tags from the highest tier down,
 * then falling back to three fixed registry ids for untagged items.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.api.policy.FeedTier;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class FeedTierResolver {
    /**
     * Tags resolve to findme_salvation:feeds/<tier> through tag().
     */
    public static final TagKey<Item> BASIC = tag("basic");
    public static final TagKey<Item> IMPROVED = tag("improved");
    public static final TagKey<Item> ADVANCED = tag("advanced");

    private FeedTierResolver() {
    }

    public static Optional<FeedTier> resolve(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return Optional.empty();
        }
        // Tags are tested from highest to lowest, so an item tagged both basic and advanced yields
        // ADVANCED.
        if (stack.m_204117_(ADVANCED)) {
            return Optional.of(FeedTier.ADVANCED);
        }
        if (stack.m_204117_(IMPROVED)) {
            return Optional.of(FeedTier.IMPROVED);
        }
        if (stack.m_204117_(BASIC)) {
            return Optional.of(FeedTier.BASIC);
        }
        // Fallback for untagged feed items by registry id
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        // Only these exact ids match; any other untagged item yields empty, and matchesFeed then
        // rejects it when a policy lists no items.
        return switch (id) {
            case "kubejs:common_feed" -> Optional.of(FeedTier.BASIC);
            case "kubejs:quality_feed" -> Optional.of(FeedTier.IMPROVED);
            case "kubejs:premium_feed" -> Optional.of(FeedTier.ADVANCED);
            default -> Optional.empty();
        };
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.m_203882_(
                Registries.f_256913_,
                new ResourceLocation("findme_salvation", "feeds/" + path)
        );
    }
}
