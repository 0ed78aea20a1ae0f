// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl, not the real one.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** A player's connection; no network here, so it acts on the player directly. */
public class ServerGamePacketListenerImpl {
    /** player */
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.f_9743_ = player; }

    /** teleport(x, y, z, yRot, xRot) */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) { f_9743_.m_7678_(x, y, z, yRot, xRot); }
}
