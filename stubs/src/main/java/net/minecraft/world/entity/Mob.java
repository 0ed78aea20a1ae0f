// Stand-in for Minecraft's net.minecraft.world.entity.Mob, not the real one.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    protected PathNavigation f_21344_ = new PathNavigation(this);
    private LivingEntity target;
    private boolean noAi, aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        target = event.getNewTarget();
    }
    public boolean m_21525_() { return noAi; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }
    public PathNavigation m_21573_() { return f_21344_; }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only NoAI is read, and only when the key is present; Minecraft's Mob reads it
        // unconditionally, so a missing key means false, and it also restores loot, persistence
        // and leash data.
        if (tag.m_128441_("NoAI")) noAi = tag.m_128471_("NoAI");
    }
    @Override public void m_8107_() {
        super.m_8107_();
        if (!noAi && m_6084_()) f_21344_.m_7638_();
    }
}
