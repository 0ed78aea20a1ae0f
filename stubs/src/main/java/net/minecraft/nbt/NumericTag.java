// Stand-in for Minecraft's net.minecraft.nbt.NumericTag, not the real one.
package net.minecraft.nbt;

/** One class for byte/short/int/long/float/double tags (type id tells which). */
public final class NumericTag implements Tag {
    private final byte type;
    private final Number value;

    /**
     * One class keyed by a type id replaces Minecraft's separate ByteTag, ShortTag, IntTag,
     * LongTag, FloatTag and DoubleTag classes.
     */
    public NumericTag(int type, Number value) {
        this.type = (byte) type;
        this.value = switch (type) {
            case TAG_BYTE -> value.byteValue(); case TAG_SHORT -> value.shortValue(); case TAG_INT -> value.intValue();
            case TAG_LONG -> value.longValue(); case TAG_FLOAT -> value.floatValue(); case TAG_DOUBLE -> value.doubleValue();
            default -> throw new IllegalArgumentException("not numeric: " + type);
        };
    }

    public Number getAsNumber() { return value; }
    @Override public byte m_7060_() { return type; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return String.valueOf(value); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.type == type && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + type; }
    @Override public String toString() {
        return value + switch (type) { case TAG_BYTE -> "b"; case TAG_SHORT -> "s"; case TAG_LONG -> "L"; case TAG_FLOAT -> "f"; case TAG_DOUBLE -> "d"; default -> ""; };
    }
}
