// Stand-in for the Ice and Fire mod's com.iafenvoy.iceandfire.entity.EntityDragonBase, not the real one.
package com.iafenvoy.iceandfire.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/** An Ice and Fire dragon with its own flying and hovering flags. */
public class EntityDragonBase extends TamableAnimal {
    private boolean flying;
    private boolean hovering;

    public EntityDragonBase(EntityType<? extends EntityDragonBase> type, Level level) { super(type, level); }

    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean isHovering() { return hovering; }
    public void setHovering(boolean hovering) { this.hovering = hovering; }

    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) { return null; }
}
