// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities, not the real one.
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild: creative mode building (no item consumption). */
    public boolean f_35937_;
}
