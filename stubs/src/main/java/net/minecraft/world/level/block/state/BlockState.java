// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState, not the real one.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Plain block state: a name, a collision shape and the fluid it holds. */
public class BlockState {
    /** Host-facing: air, a full solid block, a water source. */
    public static final BlockState AIR = new BlockState("minecraft:air", Shapes.m_83040_(), Fluids.f_76191_.m_76145_()),
        STONE = new BlockState("minecraft:stone", Shapes.m_83144_(), Fluids.f_76191_.m_76145_()),
        WATER = new BlockState("minecraft:water", Shapes.m_83040_(), Fluids.f_76193_.m_76145_());
    private final String name;
    private final VoxelShape collision;
    private final FluidState fluid;

    public BlockState(String name, VoxelShape collision, FluidState fluid) { this.name = name; this.collision = collision; this.fluid = fluid; }

    /** getCollisionShape(level, pos) */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return collision; }
    /** getFluidState */
    public FluidState m_60819_() { return fluid; }
    /** isAir */
    @Override public String toString() { return "Block{" + name + "}"; }
}
