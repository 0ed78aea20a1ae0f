// Stand-in for Minecraft's net.minecraft.client.GameNarrator, not the real one.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    private Component lastSaid;
    // sayNow: remembered so the host can read what was narrated
    public void m_168785_(Component message) { this.lastSaid = message; }
    public Component lastSaid() { return lastSaid; }
}
