// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n, not the real one.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

// Looks keys up in D's Language table (host adds entries with Language.getInstance().put).
public final class I18n {
    private I18n() {}

    public static String m_118938_(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static boolean m_118936_(String key) { return Language.getInstance().has(key); }
}
