// Stand-in for Minecraft's net.minecraft.client.gui.components.LerpingBossEvent, not the real one.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
        // Progress is set at once, without lerping.
        m_142711_(progress);
    }
}
