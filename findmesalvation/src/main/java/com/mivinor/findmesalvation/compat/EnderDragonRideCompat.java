/*
 * Adjusts yaw values and the ticking of a ridden entity, with special handling only when the
 * entity is a vanilla ender dragon. For any other entity, the yaw helpers add no offset, and every
 * tick hook returns without acting. For a dragon, modelYaw and travelYaw both add the same half
 * turn, so applying one after the other adds a full turn before the Mth call. The server hooks
 * force the dragon's phase manager into one fixed phase around each tick. The client hooks
 * overwrite position history so the body and its parts line up with their present transform.
 */
package com.mivinor.findmesalvation.compat;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.phys.Vec3;

/** Keeps the dragon model orientation separate from its rider/flight axis. */
public final class EnderDragonRideCompat {
    private EnderDragonRideCompat() {}

    /**
     * True only for ender dragons.
     */
    public static boolean requiresLiveAi(LivingEntity entity) {
        return entity instanceof EnderDragon;
    }

    public static float modelYaw(LivingEntity entity, float travelYaw) {
        return yawForDirection(travelYaw, entity instanceof EnderDragon);
    }

    public static float travelYaw(LivingEntity entity, float modelYaw) {
        return yawForDirection(modelYaw, entity instanceof EnderDragon);
    }

    public static float riderBodyYaw(LivingEntity entity, float modelBodyYaw) {
        return travelYaw(entity, modelBodyYaw);
    }

    public static float rollAxisYaw(LivingEntity entity, float modelBodyYaw) {
        return rollAxisYaw(modelBodyYaw, entity instanceof EnderDragon);
    }

    /**
     * Adds 180 when reversed and passes the sum through Mth.m_14177_. For example, a dragon with
     * travel yaw 170 goes in as 350; a non-dragon with 170 goes in unchanged.
     */
    static float yawForDirection(float yaw, boolean reversed) {
        return Mth.m_14177_(yaw + (reversed ? 180.0F : 0.0F));
    }

    /**
     * Yaw of the roll axis: the dragon renderer uses the negated body yaw, other renderers add a
     * half turn to it.
     */
    static float rollAxisYaw(float modelBodyYaw, boolean dragonRenderer) {
        // Worked example with body yaw 30: a dragon renderer gives 0 - 30 = -30, any other
        // renderer gives 180 - 30 = 150, and both are then passed through Mth.m_14177_.
        return Mth.m_14177_((dragonRenderer ? 0.0F : 180.0F) - modelBodyYaw);
    }

    /** Holds a dragon with active AI in its hover phase and stops its motion. */
    public static void prepareServerTick(LivingEntity entity) {
        // Non-dragons, and dragons for which m_21525_ is true, are left untouched. The phase is
        // re-anchored before the motion vector is replaced.
        if (!(entity instanceof EnderDragon dragon) || dragon.m_21525_()) {
            return;
        }
        reanchorHover(dragon);
        dragon.m_20256_(Vec3.f_82478_);
    }

    /**
     * Repeats the phase reset from prepareServerTick after the tick but leaves motion alone; it is
     * also skipped when m_213877_ is true.
     */
    public static void finishServerTick(LivingEntity entity) {
        if (!(entity instanceof EnderDragon dragon) || dragon.m_21525_()
                || dragon.m_213877_()) {
            return;
        }
        reanchorHover(dragon);
    }

    /** Snaps the client-side dragon to its current position, dropping pending interpolation. */
    public static void discardClientInterpolation(LivingEntity entity) {
        if (!(entity instanceof EnderDragon dragon)
                || !dragon.m_9236_().f_46443_ || dragon.m_213877_()) {
            return;
        }
        Vec3 position = dragon.m_20182_();
        // The current position and rotation are passed back in with 0 and false, and the same
        // coordinates go to m_217006_ next, so both calls are given the present values.
        dragon.m_6453_(position.f_82479_, position.f_82480_, position.f_82481_,
                dragon.m_146908_(), dragon.m_146909_(), 0, false);
        dragon.m_217006_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    /**
     * On the client, snaps the dragon and its multipart parts to their current transform so none
     * of them render from earlier positions.
     */
    public static boolean stabilizeClientRelease(LivingEntity entity) {
        // Returns true only when the snapping actually ran. Interpolation is dropped first, then
        // the history fields of the body and of each part from m_31156_ are overwritten.
        if (!(entity instanceof EnderDragon dragon)
                || !dragon.m_9236_().f_46443_ || dragon.m_213877_()) {
            return false;
        }
        discardClientInterpolation(dragon);
        alignInterpolationHistory(dragon);
        for (Entity part : dragon.m_31156_()) {
            alignInterpolationHistory(part);
        }
        return true;
    }

    /**
     * When restoredNoAi is true the dragon is left as it is. Otherwise its motion is set to
     * Vec3.f_82478_ and the phase is re-anchored one last time.
     */
    public static void release(LivingEntity entity, boolean restoredNoAi) {
        if (!(entity instanceof EnderDragon dragon) || dragon.m_213877_() || restoredNoAi) {
            return;
        }
        dragon.m_20256_(Vec3.f_82478_);
        reanchorHover(dragon);
    }

    /**
     * Sets the phase, then fetches the instance for that same phase and calls m_7083_ on it; the
     * second step runs even if the phase was already set.
     */
    private static void reanchorHover(EnderDragon dragon) {
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        dragon.m_31157_().m_31418_(EnderDragonPhase.f_31387_).m_7083_();
    }

    /**
     * Copies the current coordinates into two sets of fields and the two rotation values into two
     * more, so each of them equals the live value.
     */
    private static void alignInterpolationHistory(Entity entity) {
        entity.f_19854_ = entity.m_20185_();
        entity.f_19855_ = entity.m_20186_();
        entity.f_19856_ = entity.m_20189_();
        entity.f_19790_ = entity.m_20185_();
        entity.f_19791_ = entity.m_20186_();
        entity.f_19792_ = entity.m_20189_();
        entity.f_19859_ = entity.m_146908_();
        entity.f_19860_ = entity.m_146909_();
    }
}
