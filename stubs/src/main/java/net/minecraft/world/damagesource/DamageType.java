// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType, not the real one.
package net.minecraft.world.damagesource;

/** A damage type; msgId names it in death messages ("death.attack.<msgId>"). */
public record DamageType(String msgId) {}
