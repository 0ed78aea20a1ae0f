package com.mivinor.findmesalvation.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Drives the open screen like a user: finds widgets by their shown text, clicks, types, renders. */
final class ScreenDriver {
    private ScreenDriver() {
    }

    static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** The visible widget showing the text (a leading "[x] " mark ignored; "text: value" for cycle buttons). */
    static AbstractWidget widget(String text) {
        // Only visible widgets count, and the first match wins when two show the same text.
        return screen().m_6702_().stream()
                .filter(child -> child instanceof AbstractWidget widget && widget.f_93624_
                        && shows(widget.m_6035_().getString().replaceFirst("^\\[x\\] ", ""), text))
                .map(AbstractWidget.class::cast).findFirst()
                .orElseThrow(() -> new AssertionError("no widget showing '" + text + "' on " + screen()));
    }

    private static boolean shows(String message, String text) {
        // The ": " prefix match finds a cycle button by its label whatever value it shows.
        return message.equals(text) || message.startsWith(text + ": ");
    }

    static void click(String text) {
        AbstractWidget widget = widget(text);
        // Clicking an inactive widget fails the test instead of silently doing nothing.
        assertTrue(widget.f_93623_, "widget '" + text + "' is inactive");
        click(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0);
    }

    static void click(double x, double y) {
        Screen screen = screen();
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
    }

    /** Clicks the text box, selects all its text away and types the new text. */
    static void type(AbstractWidget box, String text) {
        // Clicks 2 pixels inside the box's top-left corner to focus it.
        click(box.m_252754_() + 2.0, box.m_252907_() + 2.0);
        screen().m_7933_(269, 0, 0); // end
        // Clears at most 64 characters; longer existing text would leave a remainder.
        for (int i = 0; i < 64; i++) screen().m_7933_(259, 0, 0); // backspace
        // Each character is sent separately, without modifiers.
        text.chars().forEach(c -> screen().m_5534_((char) c, 0));
    }

    /** Renders the open screen and returns the strings it drew. */
    static List<String> render() {
        Screen screen = screen();
        GuiGraphics graphics = new GuiGraphics(screen.f_96543_, screen.f_96544_);
        // The mouse is placed at the screen centre, with partial tick 0.5.
        screen.m_88315_(graphics, screen.f_96543_ / 2, screen.f_96544_ / 2, 0.5F);
        return graphics.drawnText;
    }
}
