// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions, not the real one.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
