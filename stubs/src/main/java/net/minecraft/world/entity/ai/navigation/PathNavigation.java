// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation, not the real one.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Straight-line navigation: holds the move target; each tick steps the mob toward it. */
public class PathNavigation {
    protected final Mob f_26494_;
    private Path path;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) { this.f_26494_ = mob; }

    /**
     * This always succeeds and heads in a straight line. Minecraft's moveTo builds a path around
     * blocks, returns false when none exists, and steers through the move control instead of
     * setting positions.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        path = new Path(BlockPos.m_274561_(x, y, z), true);
        speedModifier = speed;
        return true;
    }
    public boolean m_5624_(Entity entity, double speed) { return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed); }
    public Path m_26570_() { return path; }
    public boolean m_26572_() { return path != null; }
    public void m_26573_() { path = null; target = null; }
    /** Host: the current move target (null when idle). */

    public void m_7638_() {
        if (path == null) return;
        Vec3 to = target.m_82546_(f_26494_.m_20182_());
        double dist = to.m_82553_();
        double step = speedModifier * f_26494_.m_21133_(Attributes.f_22279_);
        if (dist <= Math.max(step, 0.5D)) {
            f_26494_.m_146884_(target);
            m_26573_();
            return;
        }
        f_26494_.m_146884_(f_26494_.m_20182_().m_82549_(to.m_82490_(step / dist)));
        f_26494_.m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
    }
}
