// Stand-in for Minecraft's net.minecraft.client.KeyMapping, not the real one.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = keyCode == -1 ? InputConstants.f_84822_ : type.m_84895_(keyCode);
        synchronized (ALL) { ALL.add(this); }
    }

    public String m_90860_() { return name; }

    public boolean m_90857_() { return isDown; }

    public void m_7249_(boolean down) { this.isDown = down; }

    // consumeClick: one press recorded by click() is taken per call
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component m_90863_() { return Component.m_237115_(key.m_84874_()); }

    // setKey (host rebinding, e.g. an unbound mapping)
    public void m_90848_(InputConstants.Key key) { this.key = key; }

    // Host: a key/button went down (KeyboardHandler/MouseHandler do set + click on press).
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : all()) if (m.key == key && key != InputConstants.f_84822_) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : all()) if (m.key == key && key != InputConstants.f_84822_) m.m_7249_(down);
    }

    /**
     * Only the held state is cleared here, so pending clicks stay queued; Minecraft's releaseAll
     * also resets every mapping's click count to zero.
     */
    public static void releaseAll() {
        for (KeyMapping m : all()) m.isDown = false;
    }

    public static KeyMapping byName(String name) {
        for (KeyMapping m : all()) if (m.name.equals(name)) return m;
        return null;
    }

    private static List<KeyMapping> all() {
        synchronized (ALL) { return new ArrayList<>(ALL); }
    }
}
