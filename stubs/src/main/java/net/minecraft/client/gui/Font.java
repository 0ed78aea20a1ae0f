// Stand-in for Minecraft's net.minecraft.client.gui.Font, not the real one.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

// Plain metrics: every character is 6 px wide, lines are 9 px high.
public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int f_92714_ = 9; // line height as the mod reads it

    public int m_92895_(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }

    public int m_92852_(Component text) { return text == null ? 0 : m_92895_(text.getString()); }

    // plainSubstrByWidth: the longest prefix that fits in maxWidth
    public String m_92834_(String text, int maxWidth) {
        if (text == null) return "";
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
