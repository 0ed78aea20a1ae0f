// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FollowOwnerGoal, not the real one.
package net.minecraft.world.entity.ai.goal;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;

/** Follows the owner (found among the level's entities) when farther than startDistance. */
public class FollowOwnerGoal extends Goal {
    private final TamableAnimal f_25283_;
    private final double speedModifier;
    private final float startDistance, stopDistance;

    public FollowOwnerGoal(TamableAnimal tamable, double speed, float startDistance, float stopDistance, boolean canFly) {
        this.f_25283_ = tamable; this.speedModifier = speed; this.startDistance = startDistance; this.stopDistance = stopDistance;
    }

    private Entity owner() {
        UUID id = f_25283_.m_21805_();
        return id == null || f_25283_.m_9236_() == null ? null : f_25283_.m_9236_().m_6907_().stream().filter(p -> id.equals(p.m_20148_())).findFirst().orElse(null);
    }
    @Override public boolean m_8036_() {
        Entity owner = owner();
        return owner != null && !f_25283_.m_21827_() && f_25283_.m_20280_(owner) >= startDistance * startDistance;
    }
    @Override public boolean m_8045_() {
        Entity owner = owner();
        return owner != null && !f_25283_.m_21827_() && f_25283_.m_20280_(owner) > stopDistance * stopDistance;
    }
    /**
     * The path is re-aimed at the owner on every tick. Minecraft's goal repaths every 10 ticks,
     * looks at the owner, and teleports to them once they are 12 or more blocks away.
     */
    @Override public void m_8037_() { Entity owner = owner(); if (owner != null) f_25283_.m_21573_().m_5624_(owner, speedModifier); }
    @Override public void m_8041_() { f_25283_.m_21573_().m_26573_(); }
}
