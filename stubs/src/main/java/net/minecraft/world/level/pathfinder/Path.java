// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path, not the real one.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** Plain: only the target block and whether it can be reached. */
public class Path {
    private final BlockPos target;
    private final boolean reached;

    public Path(BlockPos target, boolean reached) { this.target = target; this.reached = reached; }

    /** getTarget */
    public BlockPos m_77406_() { return target; }
    /** canReach */
}
