// Stand-in for the Uranus library's (Ice and Fire) com.iafenvoy.uranus.animation.IAnimatedEntity, not the real one.
package com.iafenvoy.uranus.animation;

public interface IAnimatedEntity {
    Animation NO_ANIMATION = Animation.create(0);

    Animation getAnimation();

    void setAnimation(Animation animation);

    int getAnimationTick();

    void setAnimationTick(int tick);
}
