// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, not the real one.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;

    /** Host: a server-side player in that level (add it to the level/player list through the server). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    /** startRiding / stopRiding: the connection tells the client (passengers packet). */
    @Override public boolean m_7998_(Entity vehicle, boolean force) {
        boolean mounted = super.m_7998_(vehicle, force);
        if (mounted && f_8906_ != null) f_8906_.sendPassengers();
        return mounted;
    }
    @Override public void m_8127_() {
        boolean riding = m_20202_() != null;
        super.m_8127_();
        if (riding && f_8906_ != null) f_8906_.sendPassengers();
    }
    @Override public MinecraftServer m_20194_() { return f_8924_; }
}
