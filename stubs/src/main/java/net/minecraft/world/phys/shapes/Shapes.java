// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes, not the real one.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(null), BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    /** empty */
    public static VoxelShape m_83040_() { return EMPTY; }
    /** block: the full cube */
    public static VoxelShape m_83144_() { return BLOCK; }
    /** box(minX, minY, minZ, maxX, maxY, maxZ) in block-local coordinates */
}
