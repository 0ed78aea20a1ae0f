// Stand-in for Forge's net.minecraftforge.client.event.RenderPlayerEvent, not the real one.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class RenderPlayerEvent extends PlayerEvent {
    private final PlayerRenderer renderer;

    protected RenderPlayerEvent(Player player, PlayerRenderer renderer) { super(player); this.renderer = renderer; }

    public PlayerRenderer getRenderer() { return renderer; }

    // Posted after the renderer set the model from the player (crouching, ...), before it is drawn.
    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player, PlayerRenderer renderer) { super(player, renderer); }
    }
}
