// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents, not the real one.
package net.minecraft.network.chat;

public class CommonComponents {
    /** GUI_DONE */
    public static final Component f_130655_ = Component.m_237115_("gui.done");
}
