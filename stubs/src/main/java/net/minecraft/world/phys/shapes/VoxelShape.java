// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape, not the real one.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Plain: one box in block-local coordinates, or none (empty). */
public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) { this.box = box; }

    /** isEmpty */
    public boolean m_83281_() { return box == null; }
    /** max(axis): 0 for an empty shape */
    public double m_83297_(Direction.Axis axis) { return box == null ? 0 : axis.m_6150_(box.f_82291_, box.f_82292_, box.f_82293_); }
    /** min(axis) */
    /** bounds */
    public AABB m_83215_() { if (box == null) throw new UnsupportedOperationException("No bounds for empty shape."); return box; }
}
