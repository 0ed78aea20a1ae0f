// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance, not the real one.
package net.minecraft.world.entity.boss.enderdragon.phases;

public interface DragonPhaseInstance {
    /** begin: called when the phase becomes active. */
    void m_7083_();
    EnderDragonPhase<? extends DragonPhaseInstance> m_7309_();
}
