/*
 * Steers a ridden LivingEntity on the client from a RideInputPayload. Each tick, prepare resolves
 * the mount's ride profile, turns the input into a velocity for ground, surface, flight or swim
 * movement, and writes it onto the mount. Later, finish compares the mount's position with the one
 * recorded in prepare, moves the mount directly if it stalled, and writes the controller's
 * velocity back. A single static ControlState holds velocities, boost timers and animation signals
 * for the current mount only. The public getters return that mount's signals, or neutral defaults
 * for any other UUID.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.common.GenericRideAuthority;
import com.mivinor.findmesalvation.common.ResolvedRideProfile;
import com.mivinor.findmesalvation.common.RideControlMath;
import com.mivinor.findmesalvation.common.RideExperienceMode;
import com.mivinor.findmesalvation.common.RideLocomotionState;
import com.mivinor.findmesalvation.common.RideProfileResolver;
import com.mivinor.findmesalvation.common.RideTrickType;
import com.mivinor.findmesalvation.compat.EnderDragonRideCompat;
import com.mivinor.findmesalvation.domain.ride.RideWaterline;
import com.mivinor.findmesalvation.network.RideInputPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; all control state lives in the single ControlState below, so only one mount
 * is steered at a time.
 */
final class ClientGenericRideController {
    /**
     * Sprint multipliers apply only when RideExperienceMode.sprintEnabled() and the sprint input
     * are both true. They also set modeTopSpeed, so speed ratios are measured against sprint
     * speed: walking at full speed gives about 1/1.45 ≈ 0.69.
     */
    private static final double WALK_SPRINT_SCALE = 1.45D;
    private static final double FLIGHT_SPRINT_SCALE = 1.55D;
    private static final double SWIM_SPRINT_SCALE = 1.45D;
    /**
     * Bounds of the ground jump speed, weighted by how fast the mount is moving horizontally,
     * before jumpScale.
     */
    private static final double WALK_JUMP_MIN = 0.42D;
    private static final double WALK_JUMP_MAX = 0.86D;
    /**
     * Null when nothing is being steered. A new mount replaces it only after releaseState has
     * restored the previous mount.
     */
    private static ControlState state;

    private ClientGenericRideController() {
    }

    /**
     * Must run before finish in the same tick. It records the start position and input that finish
     * uses to detect a stall. If f_91074_ is null, or its m_20202_ result is not a LivingEntity,
     * or ClientRideFeedback has no ControlProfile for the mount, any existing state is released.
     */
    static void prepare(Minecraft minecraft, RideInputPayload input) {
        if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)) {
            releaseState();
            return;
        }
        ClientRideFeedback.ControlProfile control = ClientRideFeedback.controlFor(mount.m_20148_());
        if (control == null) {
            releaseState();
            return;
        }
        // Resolved every tick rather than cached, so profile changes from ClientRideFeedback take
        // effect immediately, even on the same mount.
        ResolvedRideProfile profile = RideProfileResolver.resolve(
                control.rideFeel(),
                control.groundControlStyle(),
                control.flightControlStyle(),
                control.swimControlStyle(),
                control.rideTuning()
        );
        // When the mount's UUID changes, the old state is released first so the old mount gets its
        // original step height back before the new state captures the new one.
        if (state == null || !state.mountUuid.equals(mount.m_20148_())) {
            releaseState();
            state = new ControlState(mount, profile);
        }
        // Called before the velocity is computed, so the compat layer's interpolation does not
        // pull against the motion set below.
        EnderDragonRideCompat.discardClientInterpolation(mount);
        state.profile = profile;
        // Order matters: beginLocomotion re-seeds velocities on a mode change before
        // beginPhysicsSample records the start position and applyInput builds on those velocities.
        state.beginLocomotion(mount, control.locomotionState());
        state.beginPhysicsSample(mount, input);
        applyInput(minecraft, mount, input, control, state);
    }

    /**
     * Releases instead of finishing when the player now rides a different entity, or none, so a
     * stale state never writes motion onto the wrong mount.
     */
    static void finish(Minecraft minecraft) {
        if (state == null || minecraft.f_91074_ == null || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)
                || !state.mountUuid.equals(mount.m_20148_())) {
            releaseState();
            return;
        }
        // afterPhysics adopts collision-corrected velocity first, ensurePhysicsApplied may then
        // move a stalled mount, and preserveControlledMotion writes the final velocity back for
        // the next tick.
        state.afterPhysics(mount, ClientRideFeedback.controlFor(mount.m_20148_()));
        state.ensurePhysicsApplied(mount);
        state.preserveControlledMotion(mount);
    }

    static void resetSession() {
        releaseState();
    }

    /**
     * When the released UUID is the steered mount, the full releaseState path runs. Otherwise the
     * client level's entities are searched for a LivingEntity with that UUID, and only its compat
     * release is stabilized.
     */
    static void releaseVehicle(UUID vehicleUuid) {
        if (vehicleUuid == null) {
            return;
        }
        if (state != null && state.mountUuid.equals(vehicleUuid)) {
            releaseState();
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof LivingEntity living && entity.m_20148_().equals(vehicleUuid)) {
                EnderDragonRideCompat.stabilizeClientRelease(living);
                return;
            }
        }
    }

    /**
     * Logging schedule: ticks 1, 2, 5, 10, 20 and 40, then every multiple of 200 (200, 400, ...).
     * Zero and negative ticks never match.
     */
    static boolean shouldSampleDiagnostics(int tick) {
        return tick == 1
                || tick == 2
                || tick == 5
                || tick == 10
                || tick == 20
                || tick == 40
                || (tick > 0 && tick % 200 == 0);
    }

    /**
     * A no-op when nothing is steered. The diagnostic is logged only when the compat release
     * reports that it acted.
     */
    private static void releaseState() {
        if (state == null) {
            return;
        }
        if (EnderDragonRideCompat.stabilizeClientRelease(state.mount)) {
            FindMeSalvationMod.diagnostic(
                    "[Salvation ride/client-release] vehicle={} position={} interpolation=current",
                    state.mountUuid,
                    state.mount.m_20182_()
            );
        }
        // The step height is restored before state is cleared, because only the state holds
        // originalMaxUpStep.
        state.restoreMountProperties();
        state = null;
    }

    /**
     * Runs once per prepare, after locomotion and sampling are set up. It advances age, which
     * drives the sine weaves and pulses in the mode handlers.
     */
    private static void applyInput(Minecraft minecraft,
                                   LivingEntity mount,
                                   RideInputPayload input,
                                   ClientRideFeedback.ControlProfile control,
                                   ControlState state) {
        state.age++;
        // While riderWaterBreathing is set, the player's m_6062_ value is copied into m_20301_
        // each tick.
        if (control.riderWaterBreathing() && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_20301_(minecraft.f_91074_.m_6062_());
        }
        // Boost timers advance before any mode handler runs, so all modes see this tick's boost.
        double boost = advanceBoost(input, state);
        // SURFACE is checked before the movement switch, so it wins over whatever movement() it
        // maps to. Any movement other than FLY or SWIM falls back to ground handling.
        if (control.locomotionState() == RideLocomotionState.SURFACE) {
            applySurface(minecraft, mount, input, state, boost);
        } else switch (control.locomotionState().movement()) {
            case FLY -> applyFlight(minecraft, mount, input, state, boost);
            case SWIM -> applySwim(minecraft, mount, input, state, boost);
            default -> applyGround(minecraft, mount, input, state, boost);
        }
        // f_19789_ is zeroed on both mount and player every tick, whichever mode ran.
        mount.f_19789_ = 0.0F;
        minecraft.f_91074_.f_19789_ = 0.0F;
        mount.f_19812_ = true;
        // Stored last, so on the next tick applyGround sees whether jump was already down. Holding
        // jump therefore fires only one ground jump.
        state.jumpHeld = input.jump();
    }

    /**
     * Ground steering: the body turns toward the player's yaw at a speed-dependent rate, and the
     * wish direction is built from that body yaw. Velocity approaches the target, with corner
     * slowdown and water drag. Jumps are edge-triggered.
     */
    private static void applyGround(Minecraft minecraft, LivingEntity mount, RideInputPayload input, ControlState state, double boost) {
        // landWaterborne is hysteresis. It turns on at the first wet tick and off only on the
        // fourth dry tick in a row (landDryTicks reaching 4). Brief splashes therefore do not
        // toggle the water slowdown every tick.
        boolean touchingWater = mount.m_20072_();
        if (touchingWater) {
            state.landWaterborne = true;
            state.landDryTicks = 0;
        } else if (state.landWaterborne && ++state.landDryTicks > 3) {
            state.landWaterborne = false;
        }
        double waterDepth = touchingWater ? mount.m_204036_(FluidTags.f_13131_) : 0.0D;
        // Deep water means the depth reaches 0.45 of m_20206_, with that threshold bounded between
        // 0.55 and 1.25. For a height of 2 the threshold is 0.9.
        boolean deepWater = state.landWaterborne
                && waterDepth >= Mth.m_14008_(mount.m_20206_() * 0.45D, 0.55D, 1.25D);
        // Outside deep water the step height is raised to at least 1.1. restoreMountProperties
        // later puts back the captured original.
        mount.m_274367_(deepWater ? state.originalMaxUpStep : Math.max(1.1F, state.originalMaxUpStep));
        ResolvedRideProfile.Ground handling = state.profile.ground();
        // Ground speed is the mount's f_22279_ attribute scaled and bounded by baseGroundSpeed,
        // times the profile's groundSpeedScale, then sprint and boost.
        double baseTop = baseGroundSpeed(mount) * state.profile.body().groundSpeedScale();
        double topSpeed = baseTop * (RideExperienceMode.sprintEnabled() && input.sprint() ? WALK_SPRINT_SCALE : 1.0D);
        topSpeed = boostedTopSpeed(topSpeed, boost, state);
        // Water drag on top speed: 0.40 in deep water and 0.65 in shallow water, so a 0.5 top
        // speed becomes 0.2 or 0.325.
        if (state.landWaterborne) {
            topSpeed *= deepWater ? 0.40D : 0.65D;
        }
        state.modeTopSpeed = baseTop * WALK_SPRINT_SCALE;
        // speed01 is current speed over sprint speed. It picks the turn rate and lateral scale
        // between their low-speed and high-speed values.
        double speed01 = normalized(state.horizontalVelocity.m_165924_(), state.modeTopSpeed);
        float turnRate = (float) Mth.m_14139_(
                speed01,
                handling.lowSpeedTurn(),
                handling.highSpeedTurn()
        );
        float yaw = Mth.m_14148_(
                EnderDragonRideCompat.travelYaw(mount, mount.m_146908_()),
                minecraft.f_91074_.m_146908_(),
                turnRate
        );
        // With serpentineYaw set and forward held, the yaw weaves by sin(age*0.22). The weave
        // fades in between speed01 0.18 and 0.82: at speed01 0.5 smoothStep gives 0.5, so half the
        // amplitude.
        if (handling.serpentineYaw() > 0.0D && input.forward() > 0.1F) {
            yaw += (float) (Math.sin(state.age * 0.22D)
                    * handling.serpentineYaw()
                    * smoothStep(0.18D, 0.82D, speed01));
        }
        setBodyYaw(mount, EnderDragonRideCompat.modelYaw(mount, yaw), EnderDragonRideCompat.modelYaw(mount, yaw));
        Vec3 forward = horizontalForward(yaw);
        // Right-hand vector is (z, 0, -x) of forward. For yaw 0, forward is (0,0,1) and right is
        // (1,0,0).
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        double lateral = Mth.m_14139_(
                speed01,
                handling.lowSpeedLateral(),
                handling.highSpeedLateral()
        );
        // The wish is capped to unit length, so a diagonal input of forward 1 and strafe 1 does
        // not exceed top speed.
        Vec3 wish = forward.m_82490_(input.forward()).m_82549_(right.m_82490_(input.strafe() * lateral));
        if (wish.m_82556_() > 1.0D) {
            wish = wish.m_82541_();
        }
        // Without input, the target is the current velocity times coastRetention, so the mount
        // glides down instead of stopping dead.
        boolean driving = wish.m_82556_() > 1.0E-5D;
        Vec3 desired = driving
                ? wish.m_82490_(topSpeed)
                : state.horizontalVelocity.m_82490_(handling.coastRetention());
        // Corner slowdown: the target shrinks by turnDemand*speed01*(1-cornerRetention). A 90°
        // turn gives turnDemand 0.5; at speed01 1 with cornerRetention 0.6 the target is scaled by
        // 1-0.5*0.4 = 0.8.
        double turnDemand = directionDifference(state.horizontalVelocity, desired);
        desired = desired.m_82490_(1.0D - turnDemand * speed01 * (1.0D - handling.cornerRetention()));
        // Acceleration ticks are used while driving and braking ticks while coasting. Each is an
        // exponential time constant in approachHorizontal.
        state.horizontalVelocity = approachHorizontal(
                state.horizontalVelocity,
                desired,
                driving ? handling.accelerationTicks() : handling.brakingTicks()
        );
        // Extra per-tick water drag after the approach step: 0.86 in deep water, 0.94 in shallow
        // water.
        if (state.landWaterborne) {
            state.horizontalVelocity = state.horizontalVelocity.m_82490_(deepWater ? 0.86D : 0.94D);
        }
        // m_6853_(true) is only set out of water and when not moving upward, so it never cancels a
        // jump already under way.
        boolean grounded = isGrounded(mount);
        if (grounded && !state.landWaterborne && mount.m_20184_().f_82480_ <= 0.0D) {
            mount.m_6853_(true);
        }
        double vertical = mount.m_20184_().f_82480_;
        // In water, jump eases toward a rise of 0.035 when depth is under 0.28, 0.085 when shallow
        // and 0.150 when deep, times jumpScale. Otherwise it sinks slowly: -0.035 deep, 0
        // grounded, -0.045 afloat.
        if (state.landWaterborne) {
            double surfaceLimitedRise = waterDepth < 0.28D
                    ? 0.035D
                    : deepWater ? 0.150D : 0.085D;
            double targetVertical = input.jump()
                    ? surfaceLimitedRise * state.profile.body().jumpScale()
                    : deepWater ? -0.035D : (grounded ? 0.0D : -0.045D);
            vertical = approachScalar(vertical, targetVertical, input.jump() ? 3.0D : 5.0D);
        } else if (grounded && input.jump() && !state.jumpHeld) {
            double jumpSpeed = Mth.m_14139_(
                    smoothStep(0.14D, state.modeTopSpeed, state.horizontalVelocity.m_165924_()),
                    WALK_JUMP_MIN,
                    WALK_JUMP_MAX
            );
            vertical = jumpSpeed * state.profile.body().jumpScale();
        } else if (grounded && vertical < 0.0D) {
            vertical = 0.0D;
        }
        // Kept in state so afterPhysics, ensurePhysicsApplied and preserveControlledMotion all use
        // this tick's vertical speed.
        state.verticalVelocity = vertical;
        mount.m_20242_(false);
        mount.m_20334_(state.horizontalVelocity.f_82479_, vertical, state.horizontalVelocity.f_82481_);
        state.walkSpeedRatio = normalized(state.horizontalVelocity.m_165924_(), state.modeTopSpeed);
        // Sideways velocity as a fraction of sprint speed; the divisor is floored at 0.01 to avoid
        // dividing by zero.
        double lateralVelocity = state.horizontalVelocity.m_82526_(right) / Math.max(0.01D, state.modeTopSpeed);
        state.walkCarveSignal = Mth.m_14008_(
                input.strafe() * state.walkSpeedRatio * 0.72D + lateralVelocity * 0.55D,
                -1.0D,
                1.0D
        );
        // Ratios of inactive modes decay by 0.82 per tick, so their animations fade out: 1.0 drops
        // to about 0.14 after ten ticks.
        state.flightSpeedRatio *= 0.82D;
        state.swimSpeedRatio *= 0.82D;
    }

    /**
     * Water-surface riding: the wish direction follows the player's view yaw, not the body.
     * Vertical speed is held near the RideWaterline target depth unless descending or pushing
     * against a shore.
     */
    private static void applySurface(Minecraft minecraft,
                                     LivingEntity mount,
                                     RideInputPayload input,
                                     ControlState state,
                                     double boost) {
        boolean touchingWater = mount.m_20072_();
        mount.m_20242_(false);
        // The step height is raised to at least 1.1 in this mode, whatever the water depth.
        mount.m_274367_(Math.max(1.1F, state.originalMaxUpStep));
        mount.f_19789_ = 0.0F;
        // Out of water in SURFACE mode, the mount only coasts with ground braking and keeps its
        // own vertical motion.
        if (!touchingWater) {
            ResolvedRideProfile.Ground ground = state.profile.ground();
            state.horizontalVelocity = approachHorizontal(
                    state.horizontalVelocity,
                    state.horizontalVelocity.m_82490_(ground.coastRetention()),
                    ground.brakingTicks()
            );
            state.verticalVelocity = mount.m_20184_().f_82480_;
            mount.m_20334_(state.horizontalVelocity.f_82479_, state.verticalVelocity, state.horizontalVelocity.f_82481_);
            state.swimSpeedRatio = normalized(mount.m_20184_().m_82553_(), state.modeTopSpeed);
            return;
        }
        ResolvedRideProfile.Swim handling = state.profile.swim();
        // Surface speed takes the larger of 1.12 times swim speed and 0.90 times ground speed, so
        // surface riding is never much slower than walking.
        double baseTop = Math.max(baseSwimSpeed(mount) * 1.12D, baseGroundSpeed(mount) * 0.90D)
                * state.profile.body().swimSpeedScale();
        double topSpeed = baseTop * (RideExperienceMode.sprintEnabled() && input.sprint() ? SWIM_SPRINT_SCALE : 1.0D);
        topSpeed = boostedTopSpeed(topSpeed, boost, state);
        state.modeTopSpeed = baseTop * SWIM_SPRINT_SCALE;
        float viewYaw = minecraft.f_91074_.m_146908_();
        Vec3 forward = horizontalForward(viewYaw);
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        Vec3 wish = forward.m_82490_(input.forward())
                .m_82549_(right.m_82490_(input.strafe() * 0.48D * handling.lateralScale()));
        if (wish.m_82556_() > 1.0D) {
            wish = wish.m_82541_();
        }
        boolean driving = wish.m_82556_() > 1.0E-5D;
        Vec3 desiredHorizontal = driving
                ? wish.m_82490_(topSpeed)
                : state.horizontalVelocity.m_82490_(handling.coastRetention());
        // Approach time is shortened to 0.68 of acceleration ticks (at least 3) and 0.72 of
        // braking ticks (at least 4), so the surface responds faster than full swimming.
        state.horizontalVelocity = approachHorizontal(
                state.horizontalVelocity,
                desiredHorizontal,
                driving ? Math.max(3.0D, handling.accelerationTicks() * 0.68D) : Math.max(4.0D, handling.brakingTicks() * 0.72D)
        );
        double waterDepth = mount.m_204036_(FluidTags.f_13131_);
        boolean atRideWaterline = isNearWaterSurface(mount);
        boolean belowRideWaterline = waterDepth > RideWaterline.TARGET_DEPTH;
        // Shore pressure: at the waterline, with f_19862_ set and forward held, the mount climbs
        // at 0.110 so it can get over the bank.
        boolean shorePressure = atRideWaterline && mount.f_19862_ && input.forward() > 0.1F;
        // Priority: descend (-0.115), then shore pressure (+0.110), then jump while below the
        // target depth (+0.105); otherwise it eases toward 0.
        double targetVertical = input.descend()
                ? -0.115D
                : shorePressure
                ? 0.110D
                : input.jump() && belowRideWaterline ? 0.105D : 0.0D;
        double vertical = approachScalar(
                mount.m_20184_().f_82480_,
                targetVertical,
                (input.descend() || shorePressure || input.jump()) ? 3.0D : 6.0D
        );
        // The upward limit from RideWaterline is skipped while descending or climbing a shore, so
        // those commands are not capped.
        if (!input.descend() && !shorePressure) {
            vertical = RideWaterline.clampUpwardVelocity(waterDepth, vertical);
        }
        state.verticalVelocity = vertical;
        Vec3 motion = state.horizontalVelocity.m_82520_(0.0D, state.verticalVelocity, 0.0D);
        mount.m_20256_(motion);
        state.swimSpeedRatio = normalized(motion.m_82553_(), state.modeTopSpeed);
        // The carve signal mixes the signed angle between velocity and view, strafe scaled by
        // speed, and the sideways velocity share, with bounds -1 and 1.
        double signedTurn = signedDirectionDifference(state.horizontalVelocity, forward);
        double lateralVelocity = state.horizontalVelocity.m_82526_(right) / Math.max(0.01D, state.modeTopSpeed);
        state.swimCarveSignal = Mth.m_14008_(
                signedTurn * 1.0D + input.strafe() * state.swimSpeedRatio * 0.38D + lateralVelocity * 0.34D,
                -1.0D,
                1.0D
        );
        // An almost still mount faces the view direction instead of a near-zero velocity vector.
        Vec3 facing = state.horizontalVelocity.m_165925_() > 1.0E-5D ? state.horizontalVelocity : forward;
        // Turns the facing vector back into yaw degrees, the inverse of horizontalForward.
        // 57.2957763671875 is the degrees-per-radian factor.
        float velocityYaw = (float) (Mth.m_14136_(-facing.f_82479_, facing.f_82481_) * 57.2957763671875D);
        // Body turn rate shrinks with speed: 14 at rest down to 7 at full ratio, times
        // turnResponse. The head turns 1.15 times faster toward the view.
        float bodyTurn = (float) (Mth.m_14139_(state.swimSpeedRatio, 14.0D, 7.0D) * handling.turnResponse());
        setBodyYaw(
                mount,
                Mth.m_14148_(mount.m_146908_(), EnderDragonRideCompat.modelYaw(mount, velocityYaw), bodyTurn),
                Mth.m_14148_(mount.f_20885_, EnderDragonRideCompat.modelYaw(mount, viewYaw), bodyTurn * 1.15F)
        );
        state.walkSpeedRatio *= 0.82D;
        state.flightSpeedRatio *= 0.82D;
    }

    /**
     * Flight: the view pitch tilts the forward vector. A separate throttle scalar smooths speed,
     * while horizontal velocity chases throttle times the wish direction. Vertical speed comes
     * from jump or descend, the pitch component of forward input, or idle hover or sink.
     */
    private static void applyFlight(Minecraft minecraft, LivingEntity mount, RideInputPayload input, ControlState state, double boost) {
        ResolvedRideProfile.Flight handling = state.profile.flight();
        double baseTop = baseFlightSpeed(mount) * state.profile.body().flightSpeedScale();
        double topSpeed = baseTop * (RideExperienceMode.sprintEnabled() && input.sprint() ? FLIGHT_SPRINT_SCALE : 1.0D);
        topSpeed = boostedTopSpeed(topSpeed, boost, state);
        // The flight sprint scale sets modeTopSpeed, so flightSpeedRatio is 1 only at sprint
        // speed.
        state.modeTopSpeed = baseTop * FLIGHT_SPRINT_SCALE;
        float viewYaw = minecraft.f_91074_.m_146908_();
        // Pitch is limited to -65..70 degrees. flightForward's y is -sin(pitch), so looking down
        // (positive pitch) gives a negative climb.
        double pitchDegrees = Mth.m_14036_(minecraft.f_91074_.m_146909_(), -65.0F, 70.0F);
        double pitch = Math.toRadians(pitchDegrees);
        Vec3 viewForward = horizontalForward(viewYaw);
        Vec3 viewRight = new Vec3(viewForward.f_82481_, 0.0D, -viewForward.f_82479_);
        Vec3 flightForward = new Vec3(
                viewForward.f_82479_ * Math.cos(pitch),
                -Math.sin(pitch),
                viewForward.f_82481_ * Math.cos(pitch)
        );
        double forwardInput = input.forward();
        RideControlMath.WishVector wish = RideControlMath.flightWish(
                viewForward.f_82479_,
                viewForward.f_82481_,
                viewRight.f_82479_,
                viewRight.f_82481_,
                forwardInput,
                input.strafe(),
                0.68D * handling.lateralScale()
        );
        // The throttle target is the wish length times top speed. Without input it becomes the
        // current throttle times glideRetention.
        double targetThrottle = wish.magnitude() * topSpeed;
        if (wish.magnitude() <= 0.01D) {
            targetThrottle = state.flightThrottle * handling.glideRetention();
        }
        // While boosting with any input, the throttle target is at least top speed, so a boost
        // also lifts partial stick input to full speed.
        if (boost > 0.0D && wish.magnitude() > 0.01D) {
            targetThrottle = Math.max(targetThrottle, topSpeed);
        }
        // Throttle rises with accelerationTicks and falls with brakingTicks.
        state.flightThrottle = approachScalar(
                state.flightThrottle,
                targetThrottle,
                targetThrottle > state.flightThrottle ? handling.accelerationTicks() : handling.brakingTicks()
        );
        Vec3 desiredHorizontal = wish.magnitude() > 0.01D
                ? new Vec3(wish.x(), 0.0D, wish.z()).m_82490_(state.flightThrottle)
                : state.horizontalVelocity.m_82490_(handling.glideRetention());
        // Higher turnResponse shortens the time to reach the new direction, never below 2 ticks.
        state.horizontalVelocity = approachHorizontal(
                state.horizontalVelocity,
                desiredHorizontal,
                Math.max(2.0D, handling.accelerationTicks() / handling.turnResponse())
        );
        double verticalLimit = 0.36D * state.profile.body().flightSpeedScale();
        // Vertical priority: jump climbs at verticalLimit, descend falls at it, forward input
        // follows the pitch, bounded to ±verticalLimit. Idle either hovers (hoverIdle) or sinks by
        // -0.010-(1-ratio)*0.014: -0.024 when still, -0.010 at full ratio.
        double desiredVertical = input.jump()
                ? verticalLimit
                : (input.descend()
                ? -verticalLimit
                : (Math.abs(forwardInput) > 0.01D
                ? Mth.m_14008_(flightForward.f_82480_ * forwardInput * topSpeed, -verticalLimit, verticalLimit)
                : (handling.hoverIdle() ? 0.0D : -0.010D - (1.0D - state.flightSpeedRatio) * 0.014D)));
        // With poweredLiftPulse set and forward held, a sin(age*0.48) bob is added. It fades to
        // nothing as flightSpeedRatio reaches 1.
        if (handling.poweredLiftPulse() > 0.0D && forwardInput > 0.1D) {
            desiredVertical += Math.sin(state.age * 0.48D)
                    * handling.poweredLiftPulse()
                    * (1.0D - Mth.m_14008_(state.flightSpeedRatio, 0.0D, 1.0D));
        }
        state.verticalVelocity = approachScalar(
                state.verticalVelocity,
                desiredVertical,
                Math.max(2.0D, 6.0D / handling.verticalResponse())
        );
        Vec3 motion = state.horizontalVelocity.m_82520_(0.0D, state.verticalVelocity, 0.0D);
        // m_20242_ is set true only in flight and false in the other modes.
        // preserveControlledMotion repeats this by movement type.
        mount.m_20242_(true);
        mount.f_19789_ = 0.0F;
        mount.m_20256_(motion);
        state.flightSpeedRatio = normalized(motion.m_82553_(), state.modeTopSpeed);
        double signedTurn = signedDirectionDifference(state.horizontalVelocity, viewForward);
        double lateralVelocity = state.horizontalVelocity.m_82526_(viewRight) / Math.max(0.01D, state.modeTopSpeed);
        // Flight weights the signed turn angle more heavily (2.10) than swimming does, so banking
        // reacts more to steering.
        state.flightCarveSignal = Mth.m_14008_(
                signedTurn * 2.10D + input.strafe() * state.flightSpeedRatio * 0.48D + lateralVelocity * 0.58D,
                -1.0D,
                1.0D
        );
        Vec3 facing = state.horizontalVelocity.m_165925_() > 1.0E-5D ? state.horizontalVelocity : viewForward;
        float velocityYaw = (float) (Mth.m_14136_(-facing.f_82479_, facing.f_82481_) * 57.2957763671875D);
        // Body turn goes from 9 at rest to 4.2 at full speed; the head follows the view 1.3 times
        // faster.
        float bodyTurn = (float) (Mth.m_14139_(state.flightSpeedRatio, 9.0D, 4.2D) * handling.turnResponse());
        setBodyYaw(
                mount,
                Mth.m_14148_(mount.m_146908_(), EnderDragonRideCompat.modelYaw(mount, velocityYaw), bodyTurn),
                Mth.m_14148_(mount.f_20885_, EnderDragonRideCompat.modelYaw(mount, viewYaw), bodyTurn * 1.3F)
        );
        state.walkSpeedRatio *= 0.82D;
        state.swimSpeedRatio *= 0.82D;
    }

    /**
     * Full swimming: forward input follows the view pitch in three dimensions. Vertical speed is
     * kept under the surface target by the air-above check, the waterline caps and RideWaterline's
     * upward limit.
     */
    private static void applySwim(Minecraft minecraft, LivingEntity mount, RideInputPayload input, ControlState state, double boost) {
        ResolvedRideProfile.Swim handling = state.profile.swim();
        double baseTop = baseSwimSpeed(mount) * state.profile.body().swimSpeedScale();
        double topSpeed = baseTop * (RideExperienceMode.sprintEnabled() && input.sprint() ? SWIM_SPRINT_SCALE : 1.0D);
        topSpeed = boostedTopSpeed(topSpeed, boost, state);
        state.modeTopSpeed = baseTop * SWIM_SPRINT_SCALE;
        mount.m_20242_(false);
        mount.f_19789_ = 0.0F;
        // Out of water the mount only coasts with swim braking and keeps its current vertical
        // motion, so it drops naturally.
        if (!mount.m_20072_()) {
            state.horizontalVelocity = approachHorizontal(
                    state.horizontalVelocity,
                    state.horizontalVelocity.m_82490_(handling.coastRetention()),
                    handling.brakingTicks()
            );
            state.verticalVelocity = mount.m_20184_().f_82480_;
            mount.m_20334_(state.horizontalVelocity.f_82479_, state.verticalVelocity, state.horizontalVelocity.f_82481_);
            state.swimSpeedRatio = normalized(mount.m_20184_().m_82553_(), state.modeTopSpeed);
            return;
        }
        float viewYaw = minecraft.f_91074_.m_146908_();
        // Swim pitch is limited to ±55 degrees, narrower than flight.
        double pitch = Math.toRadians(Mth.m_14036_(minecraft.f_91074_.m_146909_(), -55.0F, 55.0F));
        Vec3 viewForward = horizontalForward(viewYaw);
        Vec3 viewRight = new Vec3(viewForward.f_82481_, 0.0D, -viewForward.f_82479_);
        Vec3 swimForward = new Vec3(
                viewForward.f_82479_ * Math.cos(pitch),
                -Math.sin(pitch),
                viewForward.f_82481_ * Math.cos(pitch)
        );
        // Strafe contributes 0.52 times lateralScale of top speed. Only the x and z of this vector
        // drive the horizontal velocity; its y feeds the vertical target.
        Vec3 desired = swimForward.m_82490_(input.forward() * topSpeed)
                .m_82549_(viewRight.m_82490_(input.strafe() * topSpeed * 0.52D * handling.lateralScale()));
        // Driving here tests the raw inputs, not the wish length.
        boolean driving = Math.abs(input.forward()) > 0.01D || Math.abs(input.strafe()) > 0.01D;
        Vec3 desiredHorizontal = driving
                ? new Vec3(desired.f_82479_, 0.0D, desired.f_82481_)
                : state.horizontalVelocity.m_82490_(handling.coastRetention());
        state.horizontalVelocity = approachHorizontal(
                state.horizontalVelocity,
                desiredHorizontal,
                driving ? handling.accelerationTicks() : handling.brakingTicks()
        );
        double verticalLimit = 0.30D * state.profile.body().swimSpeedScale();
        boolean nearSurface = isNearWaterSurface(mount);
        boolean bodyAtAir = hasAirAboveBody(mount);
        double waterDepth = mount.m_204036_(FluidTags.f_13131_);
        // Priority: descend dives at -verticalLimit, jump rises at it, forward follows the pitched
        // y bounded to ±0.38, and otherwise the target is 0.
        double desiredVertical = input.descend()
                ? -verticalLimit
                : input.jump()
                ? verticalLimit
                : Math.abs(input.forward()) > 0.01D ? Mth.m_14008_(desired.f_82480_, -0.38D, 0.38D) : 0.0D;
        // With open space just above the body, the target is pushed down to at most -0.020 (0 with
        // jump). Near the surface target, a positive rise is capped at 0.055 with jump or 0.030
        // without.
        if (!input.descend() && bodyAtAir) {
            desiredVertical = Math.min(desiredVertical, input.jump() ? 0.0D : -0.020D);
        } else if (!input.descend() && nearSurface && desiredVertical > 0.0D) {
            desiredVertical = Math.min(desiredVertical, input.jump() ? 0.055D : 0.030D);
        }
        // verticalResponse sets the time constant 4.2/response, floored at 1.6 here and at 1
        // inside approachScalar.
        state.verticalVelocity = approachScalar(
                state.verticalVelocity,
                desiredVertical,
                Math.max(1.6D, 4.2D / handling.verticalResponse())
        );
        // Without descend, the final upward speed goes through RideWaterline's depth-based limit.
        if (!input.descend()) {
            state.verticalVelocity = RideWaterline.clampUpwardVelocity(waterDepth, state.verticalVelocity);
        }
        Vec3 motion = state.horizontalVelocity.m_82520_(0.0D, state.verticalVelocity, 0.0D);
        mount.m_20256_(motion);
        mount.f_19789_ = 0.0F;
        state.swimSpeedRatio = normalized(motion.m_82553_(), state.modeTopSpeed);
        double signedTurn = signedDirectionDifference(state.horizontalVelocity, viewForward);
        double lateralVelocity = state.horizontalVelocity.m_82526_(viewRight) / Math.max(0.01D, state.modeTopSpeed);
        state.swimCarveSignal = Mth.m_14008_(
                signedTurn * 1.10D + input.strafe() * state.swimSpeedRatio * 0.44D + lateralVelocity * 0.40D,
                -1.0D,
                1.0D
        );
        // The serpentine weave changes viewYaw, which below sets only the head target, so the head
        // sways while the body follows velocity.
        if (handling.serpentineYaw() > 0.0D && input.forward() > 0.1D) {
            viewYaw += (float) (Math.sin(state.age * 0.24D)
                    * handling.serpentineYaw()
                    * smoothStep(0.18D, 0.82D, state.swimSpeedRatio));
        }
        Vec3 facing = state.horizontalVelocity.m_165925_() > 1.0E-5D ? state.horizontalVelocity : viewForward;
        float velocityYaw = (float) (Mth.m_14136_(-facing.f_82479_, facing.f_82481_) * 57.2957763671875D);
        // Body turn goes from 12 at rest to 5.2 at full speed; the head turns 1.20 times faster.
        float bodyTurn = (float) (Mth.m_14139_(state.swimSpeedRatio, 12.0D, 5.2D) * handling.turnResponse());
        setBodyYaw(
                mount,
                Mth.m_14148_(mount.m_146908_(), EnderDragonRideCompat.modelYaw(mount, velocityYaw), bodyTurn),
                Mth.m_14148_(mount.f_20885_, EnderDragonRideCompat.modelYaw(mount, viewYaw), bodyTurn * 1.20F)
        );
        state.walkSpeedRatio *= 0.82D;
        state.flightSpeedRatio *= 0.82D;
    }

    /**
     * Each getter reads the single state only when the UUID matches. Any other mount gets 0, so
     * stale values never leak to a different entity.
     */
    static float walkCarveSignal(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.walkCarveSignal : 0.0F;
    }

    static float walkSpeedRatio(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.walkSpeedRatio : 0.0F;
    }

    static float flightCarveSignal(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.flightCarveSignal : 0.0F;
    }

    static float flightSpeedRatio(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.flightSpeedRatio : 0.0F;
    }

    static float swimCarveSignal(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.swimCarveSignal : 0.0F;
    }

    static float swimSpeedRatio(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.swimSpeedRatio : 0.0F;
    }

    static float dashIntensity(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.dashIntensity : 0.0F;
    }

    static float trickIntensity(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.trickIntensity : 0.0F;
    }

    /**
     * Overall speed is the largest of the three mode ratios, so a mode's decaying ratio can still
     * dominate for a few ticks after a switch.
     */
    static float normalizedSpeed(UUID mountUuid) {
        if (!matches(mountUuid)) {
            return 0.0F;
        }
        return (float) Math.max(state.walkSpeedRatio, Math.max(state.flightSpeedRatio, state.swimSpeedRatio));
    }

    /**
     * Inverse of cameraDistanceScale: a scale of 2 gives 0.5. It defaults to 1 when not steering.
     */
    static float cameraMotionScale(UUID mountUuid) {
        return matches(mountUuid) ? (float) (1.0D / state.profile.body().cameraDistanceScale()) : 1.0F;
    }

    /**
     * Defaults to 0.095 when the UUID does not match the steered mount.
     */
    static float fovGain(UUID mountUuid) {
        return matches(mountUuid) ? (float) state.profile.body().fovGain() : 0.095F;
    }

    static void beginDash(LivingEntity mount) {
        // Intentionally a no-op.
    }

    /**
     * Starts a trick boost only if RideExperienceMode allows it for this type and the mount is the
     * steered one.
     */
    static void beginTrick(LivingEntity mount, RideTrickType type, boolean perfect) {
        if (!RideExperienceMode.hiddenTechniqueBoostEnabled(type)
                || !matches(mount.m_20148_())) {
            return;
        }
        // With dashScale 1, a perfect trick lasts max(8, round(19)) = 19 ticks with peak 1.50.
        // Otherwise it lasts round(13.68) = 14 ticks with peak 1.34.
        double grade = perfect ? 1.0D : 0.72D;
        state.trickTotalTicks = Math.max(8, (int) Math.round((14.0D + state.profile.body().dashScale() * 5.0D) * grade));
        state.trickTicks = state.trickTotalTicks;
        state.trickIntensity = 1.0D;
        state.trickPeakMultiplier = 1.0D + (perfect ? 0.50D : 0.34D) * state.profile.body().dashScale();
        // advanceBoost recomputes boostPeakMultiplier every tick from the active timers, so this
        // value holds only until the next applyInput.
        state.boostPeakMultiplier = Math.max(state.boostPeakMultiplier, state.trickPeakMultiplier);
        // Counted down by afterPhysics once per tick.
        state.effectCooldown = 6;
    }

    /**
     * Advances the dash and trick timers and returns the stronger intensity as this tick's boost.
     * A timer runs only while forward is held (above 0.1 for dash, 0.01 for trick). Letting go
     * zeroes it, cancelling the rest of that boost.
     */
    private static double advanceBoost(RideInputPayload input, ControlState state) {
        // Intensity is read before the decrement, so the first tick of a fresh timer returns 1.
        double dash = advanceTimer(input.forward() > 0.1F, state.dashTicks, state.dashTotalTicks);
        if (state.dashTicks > 0 && input.forward() > 0.1F) {
            state.dashTicks--;
        } else {
            state.dashTicks = 0;
        }
        double trick = advanceTimer(input.forward() > 0.01F, state.trickTicks, state.trickTotalTicks);
        if (state.trickTicks > 0 && input.forward() > 0.01F) {
            state.trickTicks--;
        } else {
            state.trickTicks = 0;
        }
        state.dashIntensity = dash;
        state.trickIntensity = trick;
        // Dash peak is 1+0.42*dashScale (1.42 at scale 1). The trick uses its stored peak, and the
        // larger of the active ones wins.
        state.boostPeakMultiplier = Math.max(
                dash > 0.0D ? 1.0D + 0.42D * state.profile.body().dashScale() : 1.0D,
                trick > 0.0D ? state.trickPeakMultiplier : 1.0D
        );
        return Math.max(dash, trick);
    }

    /**
     * Returns 0 when inactive or expired. Otherwise it holds near 1 for the first 45% of the run,
     * then eases down: 10 of 20 ticks left gives about 0.981, and 1 of 20 left gives about 0.199.
     */
    private static double advanceTimer(boolean active, int ticks, int total) {
        if (!active || ticks <= 0) {
            return 0.0D;
        }
        // The total is floored at 1, so a zero total cannot divide by zero.
        double progress = 1.0D - ticks / (double) Math.max(1, total);
        return 1.0D - smoothStep(0.45D, 1.0D, progress) * 0.82D;
    }

    /**
     * With boost b and peak p, top speed is weighted between 1 and p by b. No boost returns the
     * speed unchanged.
     */
    private static double boostedTopSpeed(double topSpeed, double boost, ControlState state) {
        return boost <= 0.0D ? topSpeed : topSpeed * Mth.m_14139_(boost, 1.0D, state.boostPeakMultiplier);
    }

    /**
     * f_22279_ attribute times 1.55, with bounds 0.18 and 0.62. Flight and swim speeds derive from
     * this.
     */
    private static double baseGroundSpeed(LivingEntity mount) {
        return Mth.m_14008_(mount.m_21133_(Attributes.f_22279_) * 1.55D, 0.18D, 0.62D);
    }

    /**
     * Flight is at least 0.42 even for slow walkers.
     */
    private static double baseFlightSpeed(LivingEntity mount) {
        return Math.max(0.42D, baseGroundSpeed(mount));
    }

    /**
     * Swim is 1.05 times ground, at least 0.30.
     */
    private static double baseSwimSpeed(LivingEntity mount) {
        return Math.max(0.30D, baseGroundSpeed(mount) * 1.05D);
    }

    /**
     * Exponential smoothing: each call moves the fraction 1-e^(-1/ticks) of the gap. With ticks 3
     * that is about 0.283; ticks below 1 are treated as 1 (about 0.632). The result is always flat
     * (y=0).
     */
    private static Vec3 approachHorizontal(Vec3 current, Vec3 desired, double ticks) {
        double response = 1.0D - Math.exp(-1.0D / Math.max(1.0D, ticks));
        Vec3 next = current.m_82549_(desired.m_82546_(current).m_82490_(response));
        // Velocities under about 3e-4 snap to zero, so coasting ends instead of drifting forever.
        return next.m_165925_() < 1.0E-7D ? Vec3.f_82478_ : new Vec3(next.f_82479_, 0.0D, next.f_82481_);
    }

    /**
     * Same response as approachHorizontal, applied to one value through m_14139_.
     */
    private static double approachScalar(double current, double desired, double ticks) {
        return Mth.m_14139_(1.0D - Math.exp(-1.0D / Math.max(1.0D, ticks)), current, desired);
    }

    /**
     * Ratio of value to maximum, with maximum floored at 0.01 and bounds 0 and 1.25, so overspeed
     * from a boost can read above 1.
     */
    private static double normalized(double value, double maximum) {
        return Mth.m_14008_(value / Math.max(0.01D, maximum), 0.0D, 1.25D);
    }

    /**
     * Unsigned angle between two horizontal vectors as a fraction of 180°: 0 when aligned, 0.5
     * when perpendicular, 1 when opposite. Near-zero vectors give 0.
     */
    private static double directionDifference(Vec3 current, Vec3 desired) {
        double currentLength = current.m_165924_();
        double desiredLength = desired.m_165924_();
        // Either vector under 1e-4 in length counts as no direction, so a stopped mount has no
        // turn demand.
        if (currentLength < 1.0E-4D || desiredLength < 1.0E-4D) {
            return 0.0D;
        }
        double alignment = Mth.m_14008_(current.m_82526_(desired) / (currentLength * desiredLength), -1.0D, 1.0D);
        // The cosine is bounded to [-1,1] above, because rounding could otherwise push it past 1
        // and make acos return NaN.
        return Math.acos(alignment) / Math.PI;
    }

    /**
     * Like directionDifference, but signed by the cross product current.z*desired.x -
     * current.x*desired.z. Current (1,0,0) and desired (0,0,1) give -0.5.
     */
    private static double signedDirectionDifference(Vec3 current, Vec3 desired) {
        double currentLength = current.m_165924_();
        double desiredLength = desired.m_165924_();
        if (currentLength < 1.0E-4D || desiredLength < 1.0E-4D) {
            return 0.0D;
        }
        double dot = Mth.m_14008_(current.m_82526_(desired) / (currentLength * desiredLength), -1.0D, 1.0D);
        double angle = Math.acos(dot) / Math.PI;
        return Math.copySign(angle, current.f_82481_ * desired.f_82479_ - current.f_82479_ * desired.f_82481_);
    }

    /**
     * Hermite ease 3t²-2t³ over [edge0, edge1]; the midpoint gives 0.5. Inverted or equal edges
     * become a hard step at edge1.
     */
    private static double smoothStep(double edge0, double edge1, double value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0D : 0.0D;
        }
        double normalized = Mth.m_14008_((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return normalized * normalized * (3.0D - 2.0D * normalized);
    }

    /**
     * Yaw in degrees to a flat unit vector (-sin, 0, cos): 0° gives (0,0,1) and 90° gives
     * (-1,0,0).
     */
    private static Vec3 horizontalForward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    /**
     * Writes the same body yaw to m_146922_ and f_20883_, and the head yaw to f_20885_.
     */
    private static void setBodyYaw(LivingEntity mount, float bodyYaw, float headYaw) {
        mount.m_146922_(bodyYaw);
        mount.f_20883_ = bodyYaw;
        mount.f_20885_ = headYaw;
    }

    /**
     * Grounded also counts the case where m_45756_ is false for the bounding box moved 0.1 down,
     * so slight hovering over a step still allows a jump.
     */
    private static boolean isGrounded(LivingEntity mount) {
        return mount.m_20096_() || !mount.m_9236_().m_45756_(mount, mount.m_20191_().m_82386_(0.0D, -0.1D, 0.0D));
    }

    /**
     * True only while m_20072_ holds and RideWaterline accepts the current depth as near its
     * target.
     */
    private static boolean isNearWaterSurface(LivingEntity mount) {
        return mount.m_20072_() && RideWaterline.isNearTarget(mount.m_204036_(FluidTags.f_13131_));
    }

    private static boolean hasAirAboveBody(LivingEntity mount) {
        // Samples the block 0.08 above the box's f_82292_ at the mount's x and z, and reports the
        // m_76178_ result for the state there.
        double sampleY = mount.m_20191_().f_82292_ + 0.08D;
        BlockPos sample = BlockPos.m_274561_(mount.m_20185_(), sampleY, mount.m_20189_());
        return mount.m_9236_().m_6425_(sample).m_76178_();
    }

    private static boolean matches(UUID mountUuid) {
        return state != null && state.mountUuid.equals(mountUuid);
    }

    /**
     * Per-mount control data. The mount and its UUID are fixed, and originalMaxUpStep is captured
     * once so any step-height change can be undone on release.
     */
    private static final class ControlState {
        final LivingEntity mount;
        final UUID mountUuid;
        final float originalMaxUpStep;
        ResolvedRideProfile profile;
        /**
         * Starts as GROUND, so a first tick in any other state triggers beginLocomotion's re-seed.
         */
        RideLocomotionState locomotionState = RideLocomotionState.GROUND;
        Vec3 horizontalVelocity;
        double verticalVelocity;
        double flightThrottle;
        /**
         * Placeholder reference speed until a mode handler sets it; surface-out-of-water uses
         * whatever value is current.
         */
        double modeTopSpeed = 0.34D;
        boolean jumpHeld;
        boolean wasInWater;
        long age;
        double walkCarveSignal;
        double flightCarveSignal;
        double swimCarveSignal;
        double walkSpeedRatio;
        double flightSpeedRatio;
        double swimSpeedRatio;
        int dashTicks;
        int dashTotalTicks;
        int trickTicks;
        int trickTotalTicks;
        double dashIntensity;
        double trickIntensity;
        /**
         * Both peaks stay at 1 (no speed-up) until a boost timer raises them.
         */
        double trickPeakMultiplier = 1.0D;
        double boostPeakMultiplier = 1.0D;
        int effectCooldown;
        /**
         * Null until the first beginPhysicsSample; ensurePhysicsApplied does nothing until then.
         */
        Vec3 physicsStartPosition;
        Vec3 commandedMotion = Vec3.f_82478_;
        /**
         * Default input logged if diagnostics run before any sample.
         */
        RideInputPayload sampledInput = new RideInputPayload(0, 0, false, false, false);
        int diagnosticTicks;
        /**
         * Remembers last tick's fallback so diagnostics log whenever the fallback switches on or
         * off.
         */
        boolean fallbackActive;
        boolean landWaterborne;
        int landDryTicks;

        /**
         * Seeds velocities and throttle from the mount's current motion, so taking control
         * continues the existing movement instead of jolting it.
         */
        ControlState(LivingEntity mount, ResolvedRideProfile profile) {
            this.mount = mount;
            this.mountUuid = mount.m_20148_();
            this.originalMaxUpStep = mount.m_274421_();
            this.profile = profile;
            Vec3 inherited = mount.m_20184_();
            this.horizontalVelocity = new Vec3(inherited.f_82479_, 0.0D, inherited.f_82481_);
            this.verticalVelocity = inherited.f_82480_;
            this.flightThrottle = horizontalVelocity.m_165924_();
            this.wasInWater = mount.m_20072_();
        }

        /**
         * Must run before the mount moves for the tick. The stored position is the baseline for
         * the stall check and the logged displacements.
         */
        void beginPhysicsSample(LivingEntity mount, RideInputPayload input) {
            physicsStartPosition = mount.m_20182_();
            sampledInput = input;
            diagnosticTicks++;
        }

        /**
         * On a real mode change, re-seeds velocities from the mount's actual motion so the new
         * handler starts from what the mount is doing. Repeated calls with the same state do
         * nothing.
         */
        void beginLocomotion(LivingEntity mount, RideLocomotionState next) {
            if (locomotionState == next) {
                return;
            }
            // Non-walking modes get the original step height back.
            if (next.movement() != CompanionMoveType.WALK) {
                mount.m_274367_(originalMaxUpStep);
            }
            Vec3 inherited = mount.m_20184_();
            horizontalVelocity = new Vec3(inherited.f_82479_, 0.0D, inherited.f_82481_);
            verticalVelocity = inherited.f_82480_;
            // Entering an airborne state keeps the throttle at least the current horizontal speed,
            // so flight does not stall on takeoff.
            if (next.airborne()) {
                flightThrottle = Math.max(flightThrottle, horizontalVelocity.m_165924_());
            }
            // Clearing jumpHeld on landing makes a jump still held count as a fresh press on the
            // first ground tick.
            if (next == RideLocomotionState.GROUND) {
                jumpHeld = false;
            }
            wasInWater = mount.m_20072_();
            locomotionState = next;
        }

        /**
         * Reconciles with what actually happened. A horizontal collision (f_19862_) takes the real
         * horizontal motion so the controller stops pushing into the wall. Walking, or f_19863_,
         * takes the real vertical motion.
         */
        void afterPhysics(LivingEntity mount, ClientRideFeedback.ControlProfile control) {
            if (control == null) {
                return;
            }
            Vec3 actual = mount.m_20184_();
            if (mount.f_19862_) {
                horizontalVelocity = new Vec3(actual.f_82479_, 0.0D, actual.f_82481_);
            }
            CompanionMoveType movement = locomotionState.movement();
            if (movement == CompanionMoveType.WALK || mount.f_19863_) {
                verticalVelocity = actual.f_82480_;
            }
            wasInWater = mount.m_20072_();
            // The cooldown set by beginTrick counts down here, once per finish.
            if (effectCooldown > 0) {
                effectCooldown--;
            }
            double trickEffect = Math.max(walkSpeedRatio, Math.max(flightSpeedRatio, swimSpeedRatio));
        }

        /**
         * Stall fallback: if a nonzero commanded motion produced no movement at all since
         * beginPhysicsSample, the mount is moved by that motion through m_6478_.
         */
        void ensurePhysicsApplied(LivingEntity mount) {
            if (physicsStartPosition == null) {
                return;
            }
            // Measured before any fallback move, so the log shows the movement that happened on
            // its own.
            Vec3 naturalDisplacement = mount.m_20182_().m_82546_(physicsStartPosition);
            commandedMotion = new Vec3(horizontalVelocity.f_82479_, verticalVelocity, horizontalVelocity.f_82481_);
            boolean hasCommand = commandedMotion.m_82556_() > 1.0E-6D;
            // The thresholds are squared lengths: the command must exceed 1e-3 in length, while a
            // stall means under 1e-5 of movement.
            boolean stalled = naturalDisplacement.m_82556_() < 1.0E-10D;
            // Move the mount directly when a commanded motion produced no displacement this tick.
            boolean fallback = hasCommand && stalled;
            if (fallback) {
                mount.m_6478_(MoverType.SELF, commandedMotion);
                mount.f_19812_ = true;
            }
            // Logged on the shouldSampleDiagnostics schedule and on every fallback switch,
            // whatever the tick.
            boolean fallbackChanged = fallback != fallbackActive;
            fallbackActive = fallback;
            if (ClientGenericRideController.shouldSampleDiagnostics(diagnosticTicks)
                    || fallbackChanged) {
                Vec3 finalDisplacement = mount.m_20182_().m_82546_(physicsStartPosition);
                double waterDepth = mount.m_20072_()
                        ? mount.m_204036_(FluidTags.f_13131_) : 0.0D;
                FindMeSalvationMod.diagnostic(
                        "[Salvation ride/client-physics] tick={} vehicle={} input=({},{},jump={},descend={},sprint={}) authority={} local={} noAi={} state={} waterDepth={} topOpen={} start={} naturalDelta={} command={} fallback={} finalDelta={} finalPos={} collision=(h={},v={},ground={})",
                        diagnosticTicks,
                        mount.m_20148_(),
                        sampledInput.strafe(),
                        sampledInput.forward(),
                        sampledInput.jump(),
                        sampledInput.descend(),
                        sampledInput.sprint(),
                        GenericRideAuthority.isActive(mount),
                        mount.m_6109_(),
                        (mount instanceof Mob mob)
                                && mob.m_21525_(),
                        locomotionState,
                        waterDepth,
                        hasAirAboveBody(mount),
                        physicsStartPosition,
                        naturalDisplacement,
                        commandedMotion,
                        fallback,
                        finalDisplacement,
                        mount.m_20182_(),
                        mount.f_19862_,
                        mount.f_19863_,
                        mount.m_20096_()
                );
            }
        }

        /**
         * Writes the controller's velocity back onto the mount, so the next prepare and any client
         * motion read the commanded values rather than drag-reduced ones.
         */
        void preserveControlledMotion(LivingEntity mount) {
            CompanionMoveType movement = locomotionState.movement();
            // m_20242_ is true only in FLY; SWIM and WALK get false.
            mount.m_20242_(movement == CompanionMoveType.FLY);
            mount.m_20334_(horizontalVelocity.f_82479_, verticalVelocity, horizontalVelocity.f_82481_);
            mount.f_19812_ = true;
            // f_19789_ is zeroed for flying and swimming only; walking keeps its value until
            // applyInput resets it.
            if (movement == CompanionMoveType.FLY || movement == CompanionMoveType.SWIM) {
                mount.f_19789_ = 0.0F;
            }
        }

        /**
         * Skips the restore when m_213877_ reports true for the mount; otherwise the step height
         * captured at construction is put back.
         */
        void restoreMountProperties() {
            if (!mount.m_213877_()) {
                mount.m_274367_(originalMaxUpStep);
            }
        }
    }
}
