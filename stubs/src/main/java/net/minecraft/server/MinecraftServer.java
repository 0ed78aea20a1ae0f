// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, not the real one.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** An in-process server: overworld, nether and end, the player list, the command dispatcher and a tick counter. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;

    /** Host-facing: a running server with its three levels; the creating thread is the server thread. */
    public MinecraftServer() {
        for (ResourceKey<Level> key : java.util.List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) levels.put(key, new ServerLevel(this, key));
    }

    /** getLevel(key) */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }
    /** getTickCount */
    public int m_129921_() { return tickCount; }
    /** getCommands */
    public Commands m_129892_() { return commands; }
    /** registryAccess */
    /** isSameThread: is the caller on the server thread */
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
    /** isRunning */

    /** Host-facing: make the current thread the server thread. */
    /** Host-facing: put a player into a level (addFreshEntity, so EntityJoinLevelEvent fires) and the player list. */
    public void addPlayer(ServerPlayer player, ServerLevel level) { playerList.add(player); level.m_7967_(player); }
    /** Host-facing: take a player out of its level and the player list. */
    public void removePlayer(ServerPlayer player) {
        playerList.remove(player);
        for (ServerLevel l : levels.values()) l.removeEntity(player);
    }
    /** Host-facing: one server tick: vehicle moves from the client, ServerTickEvent START, every level ticks (game time + entities), END, tick count + 1. */
    public void tickServer() {
        if (!running) throw new IllegalStateException("server stopped");
        for (ServerPlayer p : playerList.m_11314_()) p.f_8906_.handleMoveVehicle(); // packets the client sent since the last tick
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerLevel l : levels.values()) l.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
    /** Host-facing: stop ticking (the host posts the stopping events). */
    public void stop() { running = false; }
}
