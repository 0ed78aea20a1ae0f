// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState, not the real one.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** A fluid and its amount (0..8; 8 = full block). */
public class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) { this.type = type; this.amount = amount; }

    /** getType */
    /** isEmpty */
    public boolean m_76178_() { return type == Fluids.f_76191_ || amount <= 0; }
    /** is(tag) */
    /** getAmount */
    /** getOwnHeight: amount / 9 */
}
