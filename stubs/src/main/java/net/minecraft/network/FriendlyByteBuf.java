// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf, not the real one.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/** Wraps a netty ByteBuf (delegation); NBT travels as SNBT text. */
public class FriendlyByteBuf {
    /**
     * Minecraft's class extends ByteBuf, while this one holds a ByteBuf, so only the methods
     * written here are available.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** Host-facing: the wrapped netty buffer. */
    public int readableBytes() { return source.readableBytes(); }
    public byte readByte() { return source.readByte(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) { source.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        source.writeByte(v);
        return this;
    }
    /** readVarInt */
    public int m_130242_() {
        int v = 0, shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            b = source.readByte();
            v |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return v;
    }
    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long v) {
        while ((v & ~0x7FL) != 0) { source.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        source.writeByte((int) v);
        return this;
    }
    /** readVarLong */
    public long m_130258_() {
        long v = 0;
        int shift = 0;
        byte b;
        do {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            b = source.readByte();
            v |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return v;
    }

    /** writeUtf(text, maxLength) */
    public FriendlyByteBuf m_130072_(String s, int max) {
        if (s.length() > max) throw new EncoderException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max * 3) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + max * 3 + ")");
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }
    /** writeUtf(text) */
    /** readUtf(maxLength) */
    public String m_130136_(int max) {
        int len = m_130242_();
        if (len > max * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + max * 3 + ")");
        if (len < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (len > source.readableBytes()) throw new DecoderException("Not enough bytes for a string of " + len + " bytes");
        byte[] bytes = new byte[len];
        source.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > max) throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }
    /** readUtf() */

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
    /** readUUID */
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    /** writeEnum (by ordinal) */
    public FriendlyByteBuf m_130068_(Enum<?> v) { return m_130130_(v.ordinal()); }
    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int i = m_130242_();
        T[] values = type.getEnumConstants();
        // Minecraft indexes the constants directly, so a bad ordinal gives an
        // ArrayIndexOutOfBoundsException there and a DecoderException here.
        if (i < 0 || i >= values.length) throw new DecoderException("Invalid ordinal " + i + " for " + type.getSimpleName());
        return values[i];
    }

    /** writeNbt (null allowed) */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        // Minecraft writes binary NBT, with a single end-tag byte for null, while this writes a
        // boolean and then a VarInt length and SNBT text, so neither side can read the other's
        // bytes.
        source.writeBoolean(tag != null);
        if (tag != null) { byte[] b = tag.toString().getBytes(StandardCharsets.UTF_8); m_130130_(b.length); source.writeBytes(b); }
        return this;
    }
    /** readNbt: null when null was written. */
    public CompoundTag m_130260_() {
        if (!source.readBoolean()) return null;
        byte[] b = new byte[m_130242_()];
        source.readBytes(b);
        try { return TagParser.m_129359_(new String(b, StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new DecoderException("Bad NBT: " + e.getMessage(), e); }
    }
}
