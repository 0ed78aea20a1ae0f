// Stand-in for the Ice and Fire mod's com.iafenvoy.iceandfire.entity.EntityCyclops, not the real one.
package com.iafenvoy.iceandfire.entity;

import com.iafenvoy.uranus.animation.Animation;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** The cyclops, playing one animation at a time. */
public class EntityCyclops extends Mob implements IAnimatedEntity {
    private Animation animation = NO_ANIMATION;
    private int animationTick;

    public EntityCyclops(EntityType<? extends EntityCyclops> type, Level level) { super(type, level); }

    @Override public Animation getAnimation() { return animation; }
    @Override public void setAnimation(Animation animation) { this.animation = animation; }
    @Override public int getAnimationTick() { return animationTick; }
    @Override public void setAnimationTick(int tick) { animationTick = tick; }
}
