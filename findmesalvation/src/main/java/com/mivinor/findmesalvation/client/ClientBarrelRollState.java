/*
 * Computes a client-side bank angle for the living mount the local player rides. tick runs a
 * damped spring each tick toward a target bank derived from ClientGenericRideController's carve
 * signal and speed, and keeps the previous and current roll in static state. rollRadiansFor blends
 * the two by partial tick and adds the trick roll from ClientRideTrickState. applyCamera turns the
 * same roll into small roll, yaw and pitch offsets. A change of mount, or a missing mount or
 * control profile, resets everything to zero.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.network.RideInputPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.ViewportEvent;

public final class ClientBarrelRollState {
    private static final float BANK_FORCE = 1.45F;
    private static final float SAFETY_LIMIT_RADIANS = 1.4835298F;
    private static final float FIRST_PERSON_CAMERA_SCALE = 0.10F;
    private static final float THIRD_PERSON_CAMERA_SCALE = 0.07F;
    private static final float FIRST_PERSON_YAW_LEAD_SCALE = 0.018F;
    private static final float THIRD_PERSON_YAW_LEAD_SCALE = 0.028F;
    /**
     * Mount the stored roll belongs to; null after reset, which makes rollingMountFor return null.
     */
    private static UUID mountUuid;
    /**
     * Roll at the end of the previous tick, kept so callers can blend toward smoothedRoll by
     * partial tick.
     */
    private static float previousSmoothedRoll;
    private static float smoothedRoll;
    private static float rollVelocity;

    private ClientBarrelRollState() {
    }

    static void tick(Minecraft minecraft, RideInputPayload input) {
        if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)) {
            // With no player or no living mount, the roll is cleared so a later ride starts level.
            reset();
            return;
        }
        ClientRideFeedback.ControlProfile profile = ClientRideFeedback.controlFor(mount.m_20148_());
        // Only mounts with a control profile from ClientRideFeedback are banked.
        if (profile == null) {
            reset();
            return;
        }
        // A new mount starts from zero instead of inheriting the previous mount's spring state.
        if (!mount.m_20148_().equals(mountUuid)) {
            reset();
            mountUuid = mount.m_20148_();
        }
        // FLY and SWIM mounts use their own carve signals; every other movement type uses the walk
        // signal.
        float carve = profile.movement() == CompanionMoveType.FLY
                ? ClientGenericRideController.flightCarveSignal(mount.m_20148_())
                : profile.movement() == CompanionMoveType.SWIM
                ? ClientGenericRideController.swimCarveSignal(mount.m_20148_())
                : ClientGenericRideController.walkCarveSignal(mount.m_20148_());
        float speed = ClientGenericRideController.normalizedSpeed(mount.m_20148_());
        // Speed is squared, so banking grows quickly with speed, and atan keeps the magnitude
        // below π/2. For example, carve 0.5 and speed 1 give atan(0.725) ≈ 0.627 rad.
        float kinematicBank = (float) Math.atan(carve * speed * speed * BANK_FORCE);
        // The profile's lean limit is converted from degrees to radians and capped by
        // SAFETY_LIMIT_RADIANS; 30 degrees gives about 0.524 rad.
        float maxBank = Math.min(SAFETY_LIMIT_RADIANS, profile.rideTuning().maxLeanDegrees() * 0.017453292F);
        float targetRoll = Mth.m_14036_(kinematicBank, -maxBank, maxBank);
        previousSmoothedRoll = smoothedRoll;
        // Damped spring toward the target bank angle
        float spring = 0.17F;
        // Less damping (0.76 kept per tick) applies when returning to level, and more (0.66) while
        // banking. From rest toward 0.5 rad, velocity becomes 0.085×0.66 ≈ 0.056 and then about
        // 0.087, so the roll reaches 0.056 and then 0.143.
        float damping = Math.abs(targetRoll) > 0.01F ? 0.66F : 0.76F;
        rollVelocity += (targetRoll - smoothedRoll) * spring;
        rollVelocity *= damping;
        smoothedRoll = Mth.m_14036_(smoothedRoll + rollVelocity, -maxBank, maxBank);
        // Snaps to exactly zero once target, roll and velocity are all negligible, so the spring
        // stops emitting tiny nonzero angles.
        if (Math.abs(targetRoll) < 0.001F && Math.abs(smoothedRoll) < 0.002F && Math.abs(rollVelocity) < 0.001F) {
            previousSmoothedRoll = 0.0F;
            smoothedRoll = 0.0F;
            rollVelocity = 0.0F;
        }
    }

    public static float rollRadiansFor(Entity entity, float partialTick) {
        // Only the tracked mount, or an entity riding it, gets a roll.
        return rollingMountFor(entity) == null ? 0.0F
                : Mth.m_14179_(partialTick, previousSmoothedRoll, smoothedRoll)
                + ClientRideTrickState.visualRollRadians(partialTick);
    }

    public static LivingEntity rollingMountFor(Entity rider) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The cached UUID must still match the player's current m_20202_, so state left from an
        // earlier ride yields null.
        if (mountUuid == null || minecraft.f_91074_ == null
                || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)
                || !mountUuid.equals(mount.m_20148_())) {
            return null;
        }
        // Walks the m_20202_ chain up from the given entity, so an entity stacked above the mount
        // also matches.
        for (Entity vehicle = rider; vehicle != null; vehicle = vehicle.m_20202_()) {
            if (vehicle == mount) {
                return mount;
            }
        }
        return null;
    }

    static void applyCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        // Unlike rollRadiansFor, this leaves out the trick roll; ClientRideTrickState.applyCamera
        // adjusts the camera itself at the end.
        float rollRadians = rollingMountFor(minecraft.f_91074_) == null ? 0.0F
                : Mth.m_14179_((float) event.getPartialTick(), previousSmoothedRoll, smoothedRoll);
        boolean thirdPerson = event.getCamera().m_90594_();
        // A near-zero roll leaves the angles untouched, but the trick camera still runs below.
        if (Math.abs(rollRadians) > 0.00001F) {
            float rollDegrees = rollRadians * 57.295776F;
            float cameraMotionScale = mountUuid == null ? 1.0F : ClientGenericRideController.cameraMotionScale(mountUuid);
            // For example, 0.5 rad is about 28.65 degrees; in first person with motion scale 1,
            // the camera roll shifts by about 2.87 degrees and the yaw by about -0.52.
            float rollRatio = (thirdPerson ? THIRD_PERSON_CAMERA_SCALE : FIRST_PERSON_CAMERA_SCALE) * cameraMotionScale;
            float yawRatio = (thirdPerson ? THIRD_PERSON_YAW_LEAD_SCALE : FIRST_PERSON_YAW_LEAD_SCALE) * cameraMotionScale;
            event.setRoll(event.getRoll() - rollDegrees * rollRatio);
            event.setYaw(event.getYaw() + yawLeadDegrees(rollDegrees, yawRatio));
            if (thirdPerson) {
                // Third person also adds pitch of 0.008 per degree of roll through Mth.m_14036_
                // with bounds 0 and 0.75, giving about 0.23 for 28.65 degrees.
                event.setPitch(event.getPitch() + Mth.m_14036_(Math.abs(rollDegrees) * 0.008F, 0.0F, 0.75F));
            }
        }
        ClientRideTrickState.applyCamera(event);
    }

    static float yawLeadDegrees(float rollDegrees, float yawRatio) {
        // The yaw lead takes the opposite sign of the roll and passes through Mth.m_14036_ with
        // bounds -2 and 2 degrees.
        return -Mth.m_14036_(rollDegrees * yawRatio, -2.0F, 2.0F);
    }

    static void resetSession() {
        reset();
    }

    private static void reset() {
        mountUuid = null;
        previousSmoothedRoll = 0.0F;
        smoothedRoll = 0.0F;
        rollVelocity = 0.0F;
    }
}
