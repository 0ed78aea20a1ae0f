// Stand-in for Minecraft's net.minecraft.world.item.ItemStack, not the real one.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;

/** An item, a count and an optional NBT tag. */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item == null ? Items.f_41852_ : item; this.count = count; }

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == Items.f_41852_ || count <= 0; }
    /** getItem: air when empty */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }
    /** setCount */
    public void m_41764_(int c) { if (this != f_41583_) count = c; }
    /** grow */
    /** shrink */
    public void m_41774_(int n) { m_41764_(count - n); }
    /** getTag (may be null) */
    /** setTag */
    /** copy */
    public ItemStack m_41777_() { return m_41619_() ? f_41583_ : m_255036_(count); }
    /** copyWithCount */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, n);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }
    /** getHoverName */
    public Component m_41786_() { return m_41720_().m_7626_(this); }
    /** is(item) */
    /** is(tag): the item's registry holder carries the tag */
    public boolean m_204117_(TagKey<Item> t) {
        return BuiltInRegistries.f_257033_.m_7854_(m_41720_()).flatMap(BuiltInRegistries.f_257033_::m_203636_).map(h -> h.m_203656_(t)).orElse(false);
    }
    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
