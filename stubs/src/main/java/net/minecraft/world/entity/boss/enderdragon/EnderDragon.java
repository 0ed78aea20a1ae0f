// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon, not the real one.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob {
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);
    private final EnderDragonPart[] subEntities;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        subEntities = new EnderDragonPart[] {
            new EnderDragonPart(this, "head", 1.0F, 1.0F), new EnderDragonPart(this, "neck", 3.0F, 3.0F),
            new EnderDragonPart(this, "body", 5.0F, 3.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F),
            new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F),
            new EnderDragonPart(this, "wing", 4.0F, 2.0F), new EnderDragonPart(this, "wing", 4.0F, 2.0F)};
        phaseManager.m_31416_(EnderDragonPhase.f_31387_);
        placeParts();
    }

    public EnderDragonPhaseManager m_31157_() { return phaseManager; }
    public EnderDragonPart[] m_31156_() { return subEntities; }
    @Override public boolean isMultipartEntity() { return true; }

    @Override public void m_6034_(double x, double y, double z) {
        super.m_6034_(x, y, z);
        // Parts are placed only from here and the constructor. Minecraft's dragon repositions them
        // every tick in aiStep, with offsets that bend with its motion rather than this fixed
        // layout.
        if (subEntities != null) placeParts();
    }
    /** Lays the parts out along the dragon's facing: head/neck ahead, tail behind, wings to the sides. */
    private void placeParts() {
        double yaw = Math.toRadians(m_146908_()), fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double[][] offsets = {{6.5, 0, 1}, {5.5, 0, 0}, {0, 0, 0}, {-4, 0, 0}, {-6, 0, 0}, {-8, 0, 0}, {0, 4.5, 2}, {0, -4.5, 2}};
        for (int i = 0; i < subEntities.length; i++) {
            double ahead = offsets[i][0], side = offsets[i][1];
            EnderDragonPart part = subEntities[i];
            part.f_19854_ = part.m_20185_(); part.f_19855_ = part.m_20186_(); part.f_19856_ = part.m_20189_();
            part.m_6034_(m_20185_() + fx * ahead + fz * side, m_20186_() + offsets[i][2], m_20189_() + fz * ahead - fx * side);
        }
    }
}
