// Stand-in for Minecraft's net.minecraft.nbt.TagParser, not the real one.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** SNBT reader: compounds, lists, [I;..] arrays, quoted/unquoted strings, numbers with b/s/l/f/d suffixes, true/false. */
public class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE),
        SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE),
        INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)"),
        LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE),
        FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE),
        DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE),
        DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    /** parseTag: the text must be one compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos < p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String msg) {
        // Built with create(), so the exception carries no input or cursor, while Minecraft's
        // parser builds it from its reader and the exception carries both.
        return new SimpleCommandExceptionType(new LiteralMessage(msg + " at position " + pos + ": " + s.substring(0, Math.min(pos, s.length())) + "<--[HERE]")).create();
    }
    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }
    private boolean peek(char c) { skip(); return pos < s.length() && s.charAt(pos) == c; }
    private void expect(char c) throws CommandSyntaxException { if (!peek(c)) throw error("Expected '" + c + "'"); pos++; }
    private static boolean unquotedChar(char c) { return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+'; }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            String key = peek('"') || peek('\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.m_129297_(quoted());
        String t = unquoted();
        if (t.isEmpty()) throw error("Expected value");
        return typed(t);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        // Only [I; arrays are read here, so [B; and [L; arrays, which Minecraft parses, fail here
        // at the ';'.
        if (s.startsWith("I;", pos)) {
            pos += 2;
            List<Integer> ints = new ArrayList<>();
            while (!peek(']')) {
                if (!(value() instanceof NumericTag n) || n.m_7060_() != Tag.TAG_INT) throw error("Invalid array element");
                ints.add(n.getAsNumber().intValue());
                if (!peek(',')) break;
                pos++;
            }
            expect(']');
            return new IntArrayTag(ints.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            int at = pos;
            Tag v = value();
            if (!list.isEmpty() && v.m_7060_() != list.m_7264_()) { pos = at; throw error("Can't insert " + v.m_7060_() + " into list of " + list.m_7264_()); }
            list.add(v);
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }

    private String unquoted() { skip(); int start = pos; while (pos < s.length() && unquotedChar(s.charAt(pos))) pos++; return s.substring(start, pos); }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == q) return b.toString();
            if (c == '\\') {
                if (pos >= s.length()) break;
                char e = s.charAt(pos++);
                if (e != q && e != '\\') { pos--; throw error("Invalid escape sequence '" + e + "' in quoted string"); }
                c = e;
            }
            b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private static Tag typed(String t) {
        try {
            String n = t.substring(0, t.length() - 1);
            if (FLOAT.matcher(t).matches()) return new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(n));
            if (BYTE.matcher(t).matches()) return new NumericTag(Tag.TAG_BYTE, Byte.parseByte(n));
            if (LONG.matcher(t).matches()) return new NumericTag(Tag.TAG_LONG, Long.parseLong(n));
            if (SHORT.matcher(t).matches()) return new NumericTag(Tag.TAG_SHORT, Short.parseShort(n));
            if (INT.matcher(t).matches()) return new NumericTag(Tag.TAG_INT, Integer.parseInt(t));
            if (DOUBLE.matcher(t).matches()) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(n));
            if (DOUBLE_PLAIN.matcher(t).matches()) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string, like Minecraft does
        }
        if (t.equalsIgnoreCase("true")) return new NumericTag(Tag.TAG_BYTE, 1);
        if (t.equalsIgnoreCase("false")) return new NumericTag(Tag.TAG_BYTE, 0);
        return StringTag.m_129297_(t);
    }
}
