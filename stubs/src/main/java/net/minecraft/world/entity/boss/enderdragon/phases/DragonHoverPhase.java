// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonHoverPhase, not the real one.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class DragonHoverPhase implements DragonPhaseInstance {
    private final EnderDragon dragon;

    public DragonHoverPhase(EnderDragon dragon) { this.dragon = dragon; }
    /**
     * Empty here; the game's begin clears the hover target.
     */
    @Override public void m_7083_() {}
    @Override public EnderDragonPhase<DragonHoverPhase> m_7309_() { return EnderDragonPhase.f_31387_; }
}
