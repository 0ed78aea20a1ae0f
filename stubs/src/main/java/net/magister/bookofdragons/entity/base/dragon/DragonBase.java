// Stand-in for the Book of Dragons mod's net.magister.bookofdragons.entity.base.dragon.DragonBase, not the real one.
package net.magister.bookofdragons.entity.base.dragon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** A Book of Dragons dragon: its own taming ritual, command, caution, per-player affection and hostility. */
public class DragonBase extends TamableAnimal {
    public boolean tamingRitualCompleted;
    public boolean awaitingTamingRitual;
    public int tamingRitualTimer;
    public int command;
    public boolean cautious;
    private final Map<UUID, Integer> affection = new HashMap<>();
    private final HostilitySystem hostility = new HostilitySystem();

    public DragonBase(EntityType<? extends DragonBase> type, Level level) { super(type, level); }

    public void setTamingRitualCompleted(boolean completed) { tamingRitualCompleted = completed; }
    public void setAwaitingTamingRitual(boolean awaiting) { awaitingTamingRitual = awaiting; }
    public void setTamingRitualTimer(int ticks) { tamingRitualTimer = ticks; }
    public void setCommand(int command) { this.command = command; }
    public void setCautious(boolean cautious) { this.cautious = cautious; }
    public int getAffection(UUID player) { return affection.getOrDefault(player, 0); }
    public void setAffection(UUID player, int value) { affection.put(player, value); }
    public HostilitySystem getHostilitySystem() { return hostility; }

    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) { return null; }

    /** The players this dragon is hostile to. */
    public static final class HostilitySystem {
        public final Set<UUID> hostilePlayers = new HashSet<>();

        public void clearHostilityForPlayers() { hostilePlayers.clear(); }
    }
}
