// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer, not the real one.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

public class PlayerRenderer {
    private final PlayerModel<AbstractClientPlayer> model = new PlayerModel<>();

    // getModel
    public PlayerModel<AbstractClientPlayer> m_7200_() { return model; }
}
