// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonHoverPhase, not the real one.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public class DragonHoverPhase implements DragonPhaseInstance {
    private final EnderDragon dragon;
    private Vec3 targetLocation;

    public DragonHoverPhase(EnderDragon dragon) { this.dragon = dragon; }
    @Override public void m_7083_() { targetLocation = null; }
    /** Where the dragon hovers: fixed at its position once asked, cleared by begin(). */
    public Vec3 m_5535_() {
        if (targetLocation == null) targetLocation = dragon.m_20182_();
        return targetLocation;
    }
    @Override public EnderDragonPhase<DragonHoverPhase> m_7309_() { return EnderDragonPhase.f_31387_; }
}
