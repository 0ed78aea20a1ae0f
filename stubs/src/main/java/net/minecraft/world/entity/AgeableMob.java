// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob, not the real one.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
    protected int f_146733_;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    /** Breeding: the child of this and the mate, or null. */
    public abstract AgeableMob m_142606_(ServerLevel level, AgeableMob mate);
    public int m_146764_() { return f_146733_; }
    public void m_146762_(int age) {
        boolean wasBaby = m_6162_();
        f_146733_ = age;
        // Crossing the baby boundary only refreshes the size here; the game also syncs its baby
        // flag and calls ageBoundaryReached.
        if (wasBaby != m_6162_()) m_6210_();
    }
    public boolean m_6162_() { return f_146733_ < 0; }
    @Override protected float dimensionScale() { return m_6162_() ? 0.5F : 1.0F; }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Age")) m_146762_(tag.m_128451_("Age"));
    }
    @Override public void m_8107_() {
        super.m_8107_();
        if (m_6084_() && f_146733_ != 0) m_146762_(f_146733_ < 0 ? f_146733_ + 1 : f_146733_ - 1);
    }
}
