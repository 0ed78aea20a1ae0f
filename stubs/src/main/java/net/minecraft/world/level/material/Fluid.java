// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid, not the real one.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

/** Plain: a fluid kind with the fluid tags it belongs to. */
public class Fluid {
    private final String name;
    private final Set<TagKey<Fluid>> tags;

    @SafeVarargs
    public Fluid(String name, TagKey<Fluid>... tags) { this.name = name; this.tags = Set.of(tags); }

    /** is(tag) */
    public boolean m_205067_(TagKey<Fluid> tag) { return tags.contains(tag); }
    /** defaultFluidState: a full source block */
    public FluidState m_76145_() { return new FluidState(this, this == Fluids.f_76191_ ? 0 : 8); }
    @Override public String toString() { return name; }
}
