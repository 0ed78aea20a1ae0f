// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids, not the real one.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public class Fluids {
    /** EMPTY, WATER, LAVA */
    public static final Fluid f_76191_ = new Fluid("minecraft:empty"),
        f_76193_ = new Fluid("minecraft:water", FluidTags.f_13131_),
        f_76195_ = new Fluid("minecraft:lava", FluidTags.f_13132_);
}
