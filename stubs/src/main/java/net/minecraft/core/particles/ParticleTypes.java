// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes, not the real one.
package net.minecraft.core.particles;

/**
 * Gives a few particle types that only carry a name and are not registered, unlike Minecraft's.
 */
public class ParticleTypes {
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("minecraft:heart"),
        f_123762_ = new SimpleParticleType("minecraft:smoke"),
        f_123769_ = new SimpleParticleType("minecraft:splash"),
        f_123795_ = new SimpleParticleType("minecraft:bubble"),
        f_123796_ = new SimpleParticleType("minecraft:cloud"),
        f_123810_ = new SimpleParticleType("minecraft:end_rod"),
        f_175830_ = new SimpleParticleType("minecraft:electric_spark");
}
