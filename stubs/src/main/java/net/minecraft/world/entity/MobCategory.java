// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory, not the real one.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, WATER_CREATURE, WATER_AMBIENT, MISC }
