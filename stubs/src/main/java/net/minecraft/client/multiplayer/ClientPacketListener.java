// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener, not the real one.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();

    // levels: the dimensions the server announced (the host adds them)
    public Set<ResourceKey<Level>> m_105151_() { return levels; }
}
