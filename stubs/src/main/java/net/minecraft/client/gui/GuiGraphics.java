// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, not the real one.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

// Accepts drawing calls and draws nothing; the pose stack is real and drawn strings are recorded.
public class GuiGraphics {
    /** Host-readable: every string drawn, in order. */
    public final List<String> drawnText = new ArrayList<>();
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    // Host: a graphics context for a gui-scaled screen of this size.
    public GuiGraphics(int guiWidth, int guiHeight) {
        this.width = guiWidth;
        this.height = guiHeight;
    }

    public int m_280182_() { return width; }
    public int m_280206_() { return height; }
    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return bufferSource; }
    public void m_280262_() {}
    public void m_280588_(int left, int top, int right, int bottom) {}
    public void m_280618_() {}
    public void m_280509_(int left, int top, int right, int bottom, int color) {}
    public void m_280637_(int x, int y, int width, int height, int color) {}
    public void m_280480_(ItemStack stack, int x, int y) {}
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {}

    // drawString variants return the x after the text, like the real ones
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored here, while Minecraft returns one more than this when shadow
        // is set.
        drawnText.add(text);
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawnText.add(text.getString());
        return x + font.m_92852_(text);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) { drawnText.add(text.getString()); }
}
