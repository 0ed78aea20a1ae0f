// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect, not the real one.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    /** Host: defines an effect. */
    public MobEffect(MobEffectCategory category, int color) { this.category = category; }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
}
