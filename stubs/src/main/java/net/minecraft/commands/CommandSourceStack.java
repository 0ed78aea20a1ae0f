// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack, not the real one.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;
    /** Host-readable: messages sent back to this source, in order. */
    public final List<Component> successes = new ArrayList<>(), failures = new ArrayList<>();

    /** Host: a source at a level, optionally an entity (player), with a permission level (0..4). */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel) {
        this.server = server; this.level = level; this.entity = entity; this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { successes.add(message.get()); }

    public void m_81352_(Component message) { failures.add(message); }




}
