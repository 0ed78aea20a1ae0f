// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent, not the real one.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

/** Literal text or a translation key with arguments, plus appended siblings. */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String literal, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    /** Host-facing: the translation key (null for literal text). */
    public String getKey() { return key; }
    /** Host-facing: the translation arguments. */
    /** getSiblings */

    /** append */
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    /** append(String) */

    @Override public String getString() {
        StringBuilder b = new StringBuilder(key == null ? literal : format(Language.getInstance().getOrDefault(key)));
        siblings.forEach(s -> b.append(s.getString()));
        return b.toString();
    }

    private String format(String pattern) {
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder b = new StringBuilder();
        int next = 0, last = 0;
        while (m.find()) {
            b.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { b.append('%'); continue; }
            if (!m.group(2).equals("s")) return pattern; // unsupported format: shown as is
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // A missing index or a null argument gives "" here, while Minecraft shows the whole
            // pattern for a missing index and the text null for a null argument.
            Object a = i >= 0 && i < args.length ? args[i] : null;
            b.append(a instanceof Component c ? c.getString() : a == null ? "" : String.valueOf(a));
        }
        return b.append(pattern.substring(last)).toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.literal, literal) && Objects.equals(c.key, key)
            && Arrays.equals(c.args, args) && c.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), siblings); }
    @Override public String toString() { return key == null ? "literal{" + literal + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
