// Stand-in for Forge's net.minecraftforge.client.event.CustomizeGuiOverlayEvent, not the real one.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class CustomizeGuiOverlayEvent extends Event {
    /** Canceled: this boss bar is not drawn. */
    @Cancelable
    public static class BossEventProgress extends CustomizeGuiOverlayEvent {
        private final LerpingBossEvent bossEvent;

        public BossEventProgress(LerpingBossEvent bossEvent) { this.bossEvent = bossEvent; }

        public LerpingBossEvent getBossEvent() { return bossEvent; }
    }
}
