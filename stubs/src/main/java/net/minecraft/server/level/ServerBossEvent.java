// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent, not the real one.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A server boss bar: the players who see it and whether it is visible. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(UUID.randomUUID(), name, color, overlay); }

    /** addPlayer */
    public void m_6543_(ServerPlayer p) { players.add(p); }
    /** removePlayer */
    /** removeAllPlayers */
    public void m_7706_() { players.clear(); }
    /** getPlayers */
    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableCollection(new LinkedHashSet<>(players)); }
    /** isVisible */
    /** setVisible */
}
