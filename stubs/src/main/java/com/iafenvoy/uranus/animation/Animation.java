// Stand-in for the Uranus library's (Ice and Fire) com.iafenvoy.uranus.animation.Animation, not the real one.
package com.iafenvoy.uranus.animation;

/** An entity animation of a given length in ticks. */
public final class Animation {
    private final int duration;

    private Animation(int duration) { this.duration = duration; }

    public static Animation create(int duration) { return new Animation(duration); }
}
