// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag, not the real one.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Copies the array in and out, unlike Minecraft, whose tag keeps and returns the caller's array
 * itself.
 */
public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data.clone(); }

    /** getAsIntArray */
    public int[] m_128648_() { return data.clone(); }
    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public Tag m_6426_() { return new IntArrayTag(data); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}
