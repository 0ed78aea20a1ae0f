// Stand-in for Minecraft's net.minecraft.world.entity.MoverType, not the real one.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER }
