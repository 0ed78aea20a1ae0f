/*
 * Computes where and how large to draw a ritual circle around an entity. It uses a bounding box,
 * found ground and fluid state, and passes the result to RitualBounds.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.common.RitualBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RitualBoundsResolver {
    private RitualBoundsResolver() {
    }

    public static RitualBounds resolve(LivingEntity target, float visualScale) {
        return finish(target, target.m_20191_(), visualScale);
    }

    /**
     * Radius is the half-extent diagonal plus 0.22, times the scale clamped to [0.5, 10]. Halves
     * 0.3, 0.9, 0.3 give sqrt(0.99)≈0.995, plus 0.22 is 1.215; scale 20 clamps to 10, giving
     * 12.15.
     */
    private static RitualBounds finish(LivingEntity target, AABB bounds, float scale) {
        Vec3 center = bounds.m_82399_();
        double halfX = bounds.m_82362_() * 0.5D;
        double halfY = bounds.m_82376_() * 0.5D;
        double halfZ = bounds.m_82385_() * 0.5D;
        float radius = (float) ((Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ) + 0.22D)
                * Math.max(0.5F, Math.min(10F, scale)));
        // The cap of 48 applies before the 0.45 floor on the returned radius.
        radius = Math.min(radius, 48F);
        boolean inFluid = target.m_20072_() || target.m_20077_();
        Double groundY = findGroundY(target, bounds, center);
        boolean suspended = groundY == null;
        // When no ground is found, the circle sits 0.92 radii below center.f_82480_, using the
        // radius before the 0.45 floor.
        double circleY = suspended ? center.f_82480_ - radius * 0.92D : groundY;
        return new RitualBounds(center, circleY, Math.max(0.45F, radius), inFluid, suspended);
    }

    private static Double findGroundY(LivingEntity target, AABB bounds, Vec3 center) {
        // Starts just below bounds.f_82289_, offset 0.01 so a position exactly on a block boundary
        // selects the block underneath.
        BlockPos start = BlockPos.m_274561_(center.f_82479_, bounds.f_82289_ - 0.01D, center.f_82481_);
        // Checks eleven positions (depth 0 through 10), using start.m_6625_(depth).
        for (int depth = 0; depth <= 10; depth++) {
            BlockPos pos = start.m_6625_(depth);
            BlockState state = target.m_9236_().m_8055_(pos);
            VoxelShape shape = state.m_60812_(target.m_9236_(), pos);
            // Positions whose shape.m_83281_() is true are skipped.
            if (shape.m_83281_()) {
                continue;
            }
            double surfaceY = pos.m_123342_()
                    + shape.m_83297_(Direction.Axis.Y);
            double drop = bounds.f_82289_ - surfaceY;
            // A surface is accepted if it lies at most 0.25 above bounds.f_82289_ and at most 10
            // below. With f_82289_ = 64.0, a surface at 64.0 gives drop 0 and is accepted, while
            // 64.5 gives -0.5 and the search continues.
            if (drop >= -0.25D && drop <= 10D) {
                return surfaceY;
            }
        }
        return null;
    }
}
