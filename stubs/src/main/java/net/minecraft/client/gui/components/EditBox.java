// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox, not the real one.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

// Real single-line text editing with a cursor; typing needs the box visible, focused and editable.
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, value.length());
            changed();
        }
    }

    public void m_94186_(boolean editable) { this.editable = editable; }

    public void m_257771_(Component hint) { this.hint = hint; }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Modifiers are ignored: there is no selection, word jump or Ctrl+A/C/V/X clipboard
        // handling, all of which Minecraft's EditBox supports.
        switch (keyCode) {
            case 259 -> delete(-1);                                  // backspace
            case 261 -> delete(1);                                   // delete
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // right
            case 263 -> cursor = Math.max(0, cursor - 1);            // left
            case 268 -> cursor = 0;                                  // home
            case 269 -> cursor = value.length();                     // end
            default -> { return false; }
        }
        return true;
    }

    // A click puts the cursor under the mouse
    @Override
    protected void m_5716_(double mouseX, double mouseY) {
        cursor = Math.max(0, Math.min(value.length(), ((int) mouseX - m_252754_() - 4) / Math.max(1, font.m_92895_("x"))));
    }

    private boolean canConsumeInput() { return f_93624_ && m_93696_() && editable; }

    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        String added = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + added + value.substring(cursor);
        cursor += added.length();
        changed();
    }

    private void delete(int direction) {
        int from = direction < 0 ? cursor - 1 : cursor;
        if (from < 0 || from >= value.length()) return;
        value = value.substring(0, from) + value.substring(from + 1);
        cursor = from;
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }
}
