// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance, not the real one.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this.effect = effect; this.duration = duration; this.amplifier = amplifier; }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffect m_19544_() { return effect; }
    public int m_19564_() { return amplifier; }
    /** One tick: counts the duration down; false once it has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onExpire) {
        if (duration == -1) return true; // infinite
        if (duration > 0) duration--;
        if (duration <= 0) { onExpire.run(); return false; }
        return true;
    }
}
