// Stand-in for Minecraft's net.minecraft.world.BossEvent, not the real one.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A boss bar: id, name, progress, colour and overlay. */
public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) { this.id = id; this.name = name; this.color = color; this.overlay = overlay; }

    /** getId */
    public UUID m_18860_() { return id; }
    /** getName */
    public Component m_18861_() { return name; }
    /** setName */
    /** getProgress */
    /** setProgress */
    public void m_142711_(float p) { progress = p; }
    /** getColor */
    public BossBarColor m_18862_() { return color; }
    /** getOverlay */
    public BossBarOverlay m_18863_() { return overlay; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
