package com.mivinor.findmesalvation.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen base that renders its own widgets.
 *
 * <p>Subclasses draw their background and content themselves and call one of the
 * {@code renderCrispWidgets} methods instead of the vanilla render, so a clipped region can
 * hold one part of the widgets and the rest is drawn outside it.</p>
 */
public abstract class CrispScreen extends Screen {
    protected CrispScreen(Component title) {
        super(title);
    }

    /** Renders every widget of this screen. */
    protected void renderCrispWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Children that are not renderable are skipped. Draw order follows the child list.
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof Renderable renderable) {
                renderable.m_88315_(graphics, mouseX, mouseY, partial);
            }
        }
    }

    /** Renders the widgets that overlap the given rectangle. */
    protected void renderCrispWidgetsInRegion(GuiGraphics graphics, int mouseX, int mouseY, float partial,
            int left, int top, int right, int bottom) {
        renderCrispWidgets(graphics, mouseX, mouseY, partial, left, top, right, bottom, true);
    }

    /** Renders the widgets that {@link #renderCrispWidgetsInRegion} leaves out. */
    protected void renderCrispWidgetsOutsideRegion(GuiGraphics graphics, int mouseX, int mouseY, float partial,
            int left, int top, int right, int bottom) {
        renderCrispWidgets(graphics, mouseX, mouseY, partial, left, top, right, bottom, false);
    }

    /**
     * The overlap test is strict, so a widget that only touches an edge counts as outside. A
     * renderable that is not an AbstractWidget has no bounds here and is drawn only by the outside
     * pass. Both passes with the same rectangle draw every renderable exactly once.
     */
    private void renderCrispWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partial,
            int left, int top, int right, int bottom, boolean inside) {
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof Renderable renderable
                    && inside == (child instanceof AbstractWidget widget
                            && widget.m_252754_() < right && widget.m_252754_() + widget.m_5711_() > left
                            && widget.m_252907_() < bottom && widget.m_252907_() + widget.m_93694_() > top)) {
                renderable.m_88315_(graphics, mouseX, mouseY, partial);
            }
        }
    }
}
