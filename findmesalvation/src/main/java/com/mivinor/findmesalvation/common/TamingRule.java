/*
 * Describes one taming rule: the accepted item ids, a chance, a health threshold, consumption on
 * failure and a cooldown. The constructor clamps and filters every field, and the with-style
 * methods copy through it. save and load convert the rule to and from a compound tag. matches
 * checks only the held item and health; chance, cooldown and consumption are left to callers.
 */
package com.mivinor.findmesalvation.common;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record TamingRule(Type type, List<String> items, float chance,
        float healthThreshold, boolean consumeOnFailure, int cooldownTicks) {
    public enum Type {FEED, LOW_HEALTH_FEED}
    public static final int MAX_ITEMS = 32;
    /**
     * Items keep only ids the ResourceLocation check accepts, without duplicates, up to 32. Chance
     * is clamped to 0..1, the threshold to 0.01..1 and the cooldown to 0..1200 ticks.
     */
    public TamingRule {
        type = type == null ? Type.FEED : type;
        items = items == null ? List.of() : items.stream()
                .filter(id -> ResourceLocation.m_135820_(id) != null)
                .distinct().limit(MAX_ITEMS).toList();
        chance = Math.max(0, Math.min(1, chance));
        healthThreshold = Math.max(.01F, Math.min(1, healthThreshold));
        cooldownTicks = Math.max(0, Math.min(1200, cooldownTicks));
    }

    /**
     * A threshold of 1 lets any health up to the maximum pass.
     */
    public static TamingRule feed() {return new TamingRule(Type.FEED, List.of(), 1, 1, true, 20);}

    public static TamingRule lowHealthFeed() {
        return new TamingRule(Type.LOW_HEALTH_FEED, List.of(), 1, .3F, true, 20);
    }

    /**
     * The rule type is not consulted here. The id the item registry gives for the held item must
     * appear in items as a string.
     */
    public boolean matches(LivingContext context) {
        if (context.stack().m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(context.stack().m_41720_());
        if (!items.contains(id.toString())) return false;
        // With max health 20 and threshold 0.3 the limit is 6, so health 6 passes and 6.5 fails.
        return context.health() <= context.maxHealth() * healthThreshold;
    }

    public TamingRule withItems(List<String> value) {return new TamingRule(type, value, chance, healthThreshold, consumeOnFailure, cooldownTicks);}
    public TamingRule withType(Type value) {return new TamingRule(value, items, chance, healthThreshold, consumeOnFailure, cooldownTicks);}
    public TamingRule withChance(float value) {return new TamingRule(type, items, value, healthThreshold, consumeOnFailure, cooldownTicks);}
    public TamingRule withHealthThreshold(float value) {return new TamingRule(type, items, chance, value, consumeOnFailure, cooldownTicks);}
    public TamingRule withConsumeOnFailure(boolean value) {return new TamingRule(type, items, chance, healthThreshold, value, cooldownTicks);}
    public TamingRule withCooldownTicks(int value) {return new TamingRule(type, items, chance, healthThreshold, consumeOnFailure, value);}

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.m_128359_("type", type.name());
        var list = new ListTag();
        items.forEach(id -> list.add(StringTag.m_129297_(id)));
        tag.m_128365_("items", list);
        tag.m_128350_("chance", chance);
        tag.m_128350_("healthThreshold", healthThreshold);
        tag.m_128379_("consumeOnFailure", consumeOnFailure);
        tag.m_128405_("cooldownTicks", cooldownTicks);
        return tag;
    }

    public static TamingRule load(CompoundTag tag) {
        Type loadedType;
        // The stored name must match exactly; an unknown name falls back to FEED.
        try {loadedType = Type.valueOf(tag.m_128461_("type"));} catch (IllegalArgumentException ignored) {loadedType = Type.FEED;}
        var list = tag.m_128437_("items", net.minecraft.nbt.Tag.TAG_STRING);
        var loaded = new ArrayList<String>();
        // Reads at most 32 entries; the constructor then drops invalid ids and duplicates.
        for (int index = 0; index < list.size() && index < MAX_ITEMS; index++) loaded.add(list.m_128778_(index));
        // Where a key's check fails, the defaults are chance 1, threshold 1 for FEED or 0.3
        // otherwise, consumption on, and a 20-tick cooldown, matching feed() and lowHealthFeed().
        return new TamingRule(loadedType, loaded, tag.m_128441_("chance") ? tag.m_128457_("chance") : 1,
                tag.m_128441_("healthThreshold") ? tag.m_128457_("healthThreshold") : loadedType == Type.FEED ? 1 : .3F,
                !tag.m_128441_("consumeOnFailure") || tag.m_128471_("consumeOnFailure"),
                tag.m_128441_("cooldownTicks") ? tag.m_128451_("cooldownTicks") : 20);
    }
    public record LivingContext(ItemStack stack, float health, float maxHealth) {}
}
