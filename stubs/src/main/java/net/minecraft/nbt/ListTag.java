// Stand-in for Minecraft's net.minecraft.nbt.ListTag, not the real one.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    private boolean accepts(Tag t) {
        if (t == null || t.m_7060_() == TAG_END) return false;
        if (type == TAG_END || list.isEmpty()) { type = t.m_7060_(); return true; }
        return type == t.m_7060_();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) {
        // With one element the list here takes the new element's type, while Minecraft throws for
        // any element whose type differs from the list's, so setting a string into a list of one
        // int throws there.
        if (t == null || t.m_7060_() == TAG_END || list.size() > 1 && t.m_7060_() != type) throw new UnsupportedOperationException("Trying to set tag of type " + (t == null ? -1 : t.m_7060_()) + " in list of " + type);
        type = t.m_7060_();
        return list.set(i, t);
    }
    @Override public void add(int i, Tag t) { if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + (t == null ? -1 : t.m_7060_()) + " to list of " + type); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }

    /** getElementType */
    public int m_7264_() { return type; }
    /** getCompound(index): empty compound when out of range or not a compound. */
    public CompoundTag m_128728_(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getString(index): "" when out of range; a non-string element gives its SNBT. */
    public String m_128778_(int i) { return i < 0 || i >= list.size() ? "" : list.get(i) instanceof StringTag s ? s.m_7916_() : list.get(i).toString(); }

    @Override public byte m_7060_() { return TAG_LIST; }
    @Override public ListTag m_6426_() { ListTag c = new ListTag(); for (Tag t : list) c.add(t.m_6426_()); return c; }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
