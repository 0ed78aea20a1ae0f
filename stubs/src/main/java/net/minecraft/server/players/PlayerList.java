// Stand-in for Minecraft's net.minecraft.server.players.PlayerList, not the real one.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The online players of a server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** getServer */
    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }
    /** getPlayer(uuid) */
    public ServerPlayer m_11259_(UUID id) { for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p; return null; }
    /** getPlayerCount */
    /** Host-facing (MinecraftServer.addPlayer/removePlayer use them). */
    public void add(ServerPlayer p) { if (!players.contains(p)) players.add(p); }
    public void remove(ServerPlayer p) { players.remove(p); }
    /** Host-facing: a snapshot. */
    public List<ServerPlayer> snapshot() { return new ArrayList<>(players); }
}
