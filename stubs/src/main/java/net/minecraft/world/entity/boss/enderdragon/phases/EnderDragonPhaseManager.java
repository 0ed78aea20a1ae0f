// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager, not the real one.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private final Map<EnderDragonPhase<?>, DragonPhaseInstance> phases = new HashMap<>();
    private DragonPhaseInstance current;

    public EnderDragonPhaseManager(EnderDragon dragon) { this.dragon = dragon; }

    public void m_31416_(EnderDragonPhase<?> phase) {
        if (current != null && current.m_7309_() == phase) return;
        // Unlike Minecraft, the old phase is not ended and the new one is not synced to clients.
        current = m_31418_(phase);
        current.m_7083_();
    }
    @SuppressWarnings("unchecked")
    public <T extends DragonPhaseInstance> T m_31418_(EnderDragonPhase<T> phase) {
        return (T) phases.computeIfAbsent(phase, p -> p.m_31400_(dragon));
    }
}
