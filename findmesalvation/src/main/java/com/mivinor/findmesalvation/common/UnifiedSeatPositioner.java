/*
 * Computes where a passenger sits on a vehicle and moves it there. The point starts from the
 * vehicle's collision box, or the Ender Dragon's body part, scaled by a SeatAnchor. It then adds
 * the passenger's own m_6049_ term and, in UNIFIED mode only, the caller's offsets. Finally it
 * turns the horizontal part by the vehicle's yaw.
 */
package com.mivinor.findmesalvation.common;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 求解乘客在坐骑上的世界坐标。
 */
public final class UnifiedSeatPositioner {
    private UnifiedSeatPositioner() {}

    public static void position(Entity vehicle, Entity passenger, float verticalOffset) {
        position(vehicle, passenger, 0, verticalOffset, 0);
    }

    public static void position(Entity vehicle, Entity passenger,
            float lateralOffset, float verticalOffset, float forwardOffset) {
        passenger.m_146884_(computePosition(vehicle, passenger,
                lateralOffset, verticalOffset, forwardOffset));
    }

    /**
     * Uses UNIFIED mode and the default anchor, so the given offsets always apply.
     */
    public static Vec3 computePosition(
            final Entity vehicle,
            final Entity passenger,
            float lateralOffset,
            float verticalOffset,
            float forwardOffset) {
        return computePosition(vehicle, passenger,
                SeatPositionMode.UNIFIED, SeatAnchor.defaults(),
                lateralOffset, verticalOffset, forwardOffset);
    }

    public static void position(Entity vehicle, Entity passenger,
            SeatPositionMode positionMode, SeatAnchor anchor,
            float lateralOffset, float verticalOffset, float forwardOffset) {
        passenger.m_146884_(computePosition(vehicle, passenger,
                positionMode, anchor,
                lateralOffset, verticalOffset, forwardOffset));
    }

    public static Vec3 computePosition(
            final Entity vehicle,
            final Entity passenger,
            SeatPositionMode positionMode,
            SeatAnchor anchor,
            float lateralOffset,
            float verticalOffset,
            float forwardOffset) {
        AABB bounds = seatBounds(vehicle);
        SeatAnchor safeAnchor = anchor == null
                ? SeatAnchor.defaults()
                : anchor;
        // 仅 UNIFIED 模式叠加自定义偏移
        boolean unified = positionMode == SeatPositionMode.UNIFIED;
        // Half the box extent times the ratio means a ratio of ±1 moves half the extent from the
        // reference point. NATIVE and ADAPTIVE give the same point here.
        double localX = bounds.m_82362_() * .5D
                * safeAnchor.lateralRatio()
                + (unified ? lateralOffset : 0.0F);
        double localZ = bounds.m_82385_() * .5D
                * safeAnchor.forwardRatio()
                + (unified ? forwardOffset : 0.0F);
        // Example: f_82289_ 64, m_82376_ 2 and vertical ratio 0.75 give 65.5 before the passenger
        // term and offset are added.
        double seatY = bounds.f_82289_
                + bounds.m_82376_()
                * safeAnchor.verticalRatio()
                + passenger.m_6049_()
                + (unified ? verticalOffset : 0.0F);
        // 按坐骑偏航角旋转局部偏移
        double yaw = vehicle.m_146908_() * Math.PI / 180.0D;
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // At yaw 90 degrees sin is 1 and cos is 0, so local (1, 0) becomes world (0, 1) and local
        // (0, 1) becomes (-1, 0).
        double worldX = localX * cos - localZ * sin;
        double worldZ = localX * sin + localZ * cos;
        return new Vec3(bounds.m_82399_().f_82479_ + worldX,
                seatY,
                bounds.m_82399_().f_82481_ + worldZ);
    }

    // 末影龙以身体部件的碰撞箱作为座位范围
    private static AABB seatBounds(Entity vehicle) {
        if (vehicle instanceof EnderDragon dragon) {
            // The first part named "body" wins; if none matches, the dragon's own box is used.
            for (EnderDragonPart part : dragon.m_31156_()) {
                if (part != null && "body".equals(part.f_31011_)) return part.m_20191_();
            }
        }
        return vehicle.m_20191_();
    }
}
