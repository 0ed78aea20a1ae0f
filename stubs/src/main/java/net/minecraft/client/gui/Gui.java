// Stand-in for Minecraft's net.minecraft.client.gui.Gui, not the real one.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component overlayMessage;

    // setOverlayMessage (action bar text)
    public void m_93063_(Component message, boolean animateColor) {
        this.overlayMessage = message;
    }

    public Component overlayMessage() { return overlayMessage; }
}
