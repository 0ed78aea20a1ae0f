/*
 * Keeps the client-side trick state for the single mount the local player is riding: the trick cue
 * and its progress, an air-roll spin angle, a camera impact pulse and the last trick result the
 * server acknowledged. `tick` runs each client tick with the rider's input. It counts airborne
 * ticks, charges a deliberate air roll, picks or fades a cue and advances the spin. `afterPhysics`
 * decays the impact and counts down the result. `handle` applies a server acknowledgement by
 * starting the trick on the controller and arming the result and impact. Values are kept in
 * previous/current pairs so render-time readers can interpolate by partial tick. Every field is
 * static, and it is wiped whenever the ridden mount changes or the rider has no usable mount.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.common.RideExperienceMode;
import com.mivinor.findmesalvation.common.RideTrickType;
import com.mivinor.findmesalvation.network.RideInputPayload;
import com.mivinor.findmesalvation.network.RideTrickAckPayload;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;

public final class ClientRideTrickState {
    /**
     * One full rotation in radians. It is the wrap limit for the spin and spreads the ring points
     * evenly in `spawnImpact`.
     */
    private static final float FULL_ROLL = (float) (Math.PI * 2.0D);

    /**
     * The mount this state belongs to. When `tick` sees a different UUID it calls `initialize`,
     * which clears everything else before recording the new one.
     */
    private static UUID mountUuid;
    /**
     * The cue being shown; `cueProgress` stays clamped to [0, 1] by the min/max on every change.
     */
    private static RideTrickType cueType;
    private static float cueProgress;
    /**
     * `spinActive` is true while a roll is turning. `spinPerformed` blocks a second roll until the
     * mount is grounded or in water again.
     */
    private static boolean spinActive;
    private static boolean spinPerformed;
    /**
     * Roll angle in radians. The previous value is kept so `visualRollRadians` can interpolate
     * between ticks.
     */
    private static float previousSpin;
    private static float spin;
    /**
     * Sign of the last roll (±1). It also signs the camera roll kick in `applyCamera` and is not
     * cleared by `reset`.
     */
    private static float spinDirection = 1.0F;
    /**
     * Impact pulse in [0, 1], set by `handle` and decayed in `afterPhysics`.
     */
    private static float previousImpact;
    private static float impact;
    private static Result result;
    private static int trailTicker;
    /**
     * Consecutive airborne ticks of a walking mount, and consecutive ticks the deliberate-roll
     * conditions have held.
     */
    private static int airborneTicks;
    private static int airRollChargeTicks;

    private ClientRideTrickState() {
    }

    /**
     * Needs the player to ride a LivingEntity that has a control profile; otherwise all state is
     * reset and the tick ends.
     */
    static void tick(Minecraft minecraft, RideInputPayload input) {
        if (!RideExperienceMode.hiddenTechniqueBoostsEnabled()) {
        }
        if (minecraft.f_91074_ == null
                || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)) {
            reset();
            return;
        }
        ClientRideFeedback.ControlProfile profile = ClientRideFeedback.controlFor(mount.m_20148_());
        if (profile == null) {
            reset();
            return;
        }
        if (!mount.m_20148_().equals(mountUuid)) {
            initialize(mount);
        }

        boolean grounded = isGrounded(mount);
        boolean inWater = mount.m_20072_();
        // The y component of the mount's delta movement, used only for the pull-up cue.
        double verticalSpeed = mount.m_20184_().f_82480_;

        // Air time is counted only for WALK mounts that are off the ground and out of water. Any
        // other tick zeroes both counters.
        if (!grounded && !inWater && profile.movement() == CompanionMoveType.WALK) {
            airborneTicks++;
            // A roll needs at least 10 airborne ticks, sprint and jump held, normalized speed of
            // at least 0.72 and a near-full strafe. Any failing tick drops the charge to 0, so the
            // earliest roll starts on airborne tick 15, when the charge reaches 6.
            boolean deliberateRoll = airborneTicks >= 10
                    && input.sprint()
                    && input.jump()
                    && ClientGenericRideController.normalizedSpeed(mount.m_20148_()) >= 0.72F
                    && Math.abs(input.strafe()) >= 0.92F;
            airRollChargeTicks = deliberateRoll ? airRollChargeTicks + 1 : 0;
        } else {
            airborneTicks = 0;
            airRollChargeTicks = 0;
        }

        // Cue fill rates per tick: air roll 0.16 (full after 7 ticks), landing 0.08 (13 ticks),
        // pull-up 0.09 (12 ticks). The first matching branch wins, so a charged roll overrides the
        // landing cue.
        if (airRollChargeTicks >= 6) {
            startSpin(input.strafe());
            cueType = RideTrickType.AIR_ROLL;
            cueProgress = Math.min(1.0F, cueProgress + 0.16F);
        } else if (!grounded && !inWater
                && profile.movement() == CompanionMoveType.WALK
                && input.forward() > 0.01F) {
            cueType = RideTrickType.LANDING;
            cueProgress = Math.min(1.0F, cueProgress + 0.08F);
        } else if (profile.movement() == CompanionMoveType.FLY
                && input.forward() > 0.01F
                && minecraft.f_91074_.m_146909_() > 24.0F
                && verticalSpeed < -0.08D) {
            cueType = RideTrickType.PULL_UP;
            cueProgress = Math.min(1.0F, cueProgress + 0.09F);
        } else if (cueType != null && result == null) {
            float decay = cueType == RideTrickType.PULL_UP
                    && profile.movement() == CompanionMoveType.FLY ? 0.025F : 0.06F;
            cueProgress = Math.max(0.0F, cueProgress - decay);
            if (cueProgress <= 0.001F) {
                cueType = null;
            }
        }

        // Saved before the update so interpolation spans exactly this tick's change.
        previousSpin = spin;
        if (spinActive) {
            // At 0.72 rad per tick, a roll crosses 2π on the 9th tick at 6.48. Subtracting the
            // full turn leaves about 0.197, and snapping `previousSpin` to that value keeps
            // interpolation from sweeping back through the whole circle.
            spin += spinDirection * 0.72F;
            if (Math.abs(spin) >= FULL_ROLL) {
                spin -= spinDirection * FULL_ROLL;
                previousSpin = spin;
                spinActive = false;
            }
        } else if (grounded || inWater) {
            // Ease any leftover roll back to level on landing instead of snapping.
            spin = Mth.m_14179_(0.45F, spin, 0.0F);
            // Each grounded tick keeps 55% of the angle: 0.197 → 0.108 → 0.060 → 0.033 → 0.018 →
            // 0.0099, which then snaps to 0.
            if (Math.abs(spin) < 0.015F) {
                spin = 0.0F;
            }
            // Touching ground or water re-arms `startSpin` for the next jump.
            spinPerformed = false;
        }
    }

    /**
     * Impact keeps 72% per call, so a 1.0 pulse hits 0 on the 15th call (0.72^15 ≈ 0.007). The
     * result's pre-decremented counter clears it after exactly `ticks` calls. Both steps run
     * before the mount checks below.
     */
    static void afterPhysics(Minecraft minecraft) {
        if (!RideExperienceMode.hiddenTechniqueBoostsEnabled()) {
        }
        previousImpact = impact;
        impact *= 0.72F;
        if (impact < 0.01F) {
            impact = 0.0F;
        }
        if (result != null && --result.ticks <= 0) {
            result = null;
        }
        if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)) {
            return;
        }
        if (!mount.m_20148_().equals(mountUuid)) {
            return;
        }
        ClientGenericRideController.trickIntensity(mount.m_20148_());
    }

    /**
     * Ignored unless that trick's boost is enabled, the player rides the named mount, the session
     * and policy revision match and a control profile exists. A perfect trick then shows for 54
     * ticks with full impact; otherwise it shows for 44 ticks at 0.78.
     */
    public static void handle(RideTrickAckPayload payload) {
        if (!RideExperienceMode.hiddenTechniqueBoostEnabled(payload.trick())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null
                || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)
                || !mount.m_20148_().equals(payload.mountUuid())
                || !ClientRideFeedback.matchesSession(
                        payload.sessionId(), payload.policyRevision(), payload.mountUuid())) {
            return;
        }
        ClientRideFeedback.ControlProfile profile = ClientRideFeedback.controlFor(mount.m_20148_());
        if (profile == null) {
            return;
        }
        ClientGenericRideController.beginTrick(mount, payload.trick(), payload.perfect());
        result = new Result(payload.trick(), payload.perfect(), payload.perfect() ? 54 : 44);
        cueType = null;
        cueProgress = 0.0F;
        // Copying the current impact first makes the render interpolation start from the present
        // value, not a stale one.
        previousImpact = impact;
        impact = payload.perfect() ? 1.0F : 0.78F;
    }

    static void render(RenderGuiEvent.Post ignored) {
    }

    /**
     * Linear blend of the previous and current spin by partial tick, so rendering sees smooth
     * motion between 20 Hz updates.
     */
    static float visualRollRadians(float partialTick) {
        return Mth.m_14179_(partialTick, previousSpin, spin);
    }

    static float impactStrength(float partialTick) {
        return Mth.m_14179_(partialTick, previousImpact, impact);
    }

    /**
     * The kick applies only while a result exists and the interpolated impact is above 0.001.
     * Pitch is +2.8 for ground tricks, -2.2 for water tricks and -3.4 otherwise, scaled by 0.62 in
     * first person. For example, a full-strength PULL_UP in first person adds about -2.11 degrees
     * of pitch and 1.2 times the spin sign of roll.
     */
    static void applyCamera(ViewportEvent.ComputeCameraAngles event) {
        float strength = impactStrength((float) event.getPartialTick());
        if (strength <= 0.001F || result == null) {
            return;
        }
        boolean thirdPerson = event.getCamera().m_90594_();
        float pitchKick = isGroundTrick(result.type)
                ? 2.8F
                : isWaterTrick(result.type) ? -2.2F : -3.4F;
        event.setPitch(event.getPitch() + pitchKick * strength * (thirdPerson ? 1.0F : 0.62F));
        event.setRoll(event.getRoll() + spinDirection * strength * (thirdPerson ? 2.4F : 1.2F));
    }

    static float effectIntensity(boolean ignored) {
        return 0.0F;
    }

    static void resetSession() {
        reset();
    }

    /**
     * The bar is centred at 68% of screen height, clamped to [82, height-34]. Width is width/7
     * clamped to 38..70, and alpha comes from progress clamped to 50..210, so even a tiny cue
     * stays visible. At a 427-pixel width the bar is 61 wide, and half progress fills
     * round(30.5)=31 of it.
     */
    private static void renderCue(GuiGraphics graphics, float progress) {
        int width = graphics.m_280182_();
        int y = Mth.m_14045_(graphics.m_280206_() * 68 / 100, 82, graphics.m_280206_() - 34);
        int barWidth = Mth.m_14045_(width / 7, 38, 70);
        int alpha = Mth.m_14045_((int) (progress * 210.0F), 50, 210);
        int dim = (alpha << 24) | 0x36545D;
        int cyan = (alpha << 24) | 0x16B5DF;
        graphics.m_280509_(width / 2 - barWidth / 2, y, width / 2 + barWidth / 2, y + 1, dim);
        int fill = Math.round(barWidth * progress);
        graphics.m_280509_(width / 2 - fill / 2, y - 1, width / 2 + fill / 2, y + 2, cyan);
        drawSlash(graphics, width / 2 - barWidth / 2 - 7, y, 9, -42.0F, cyan);
        drawSlash(graphics, width / 2 + barWidth / 2 + 7, y, 9, -42.0F, cyan);
    }

    /**
     * Fades in over the first 5 elapsed ticks and out over the last 12, using the product of both.
     * With a 54-tick result at 50 ticks left, elapsed is 4 and alpha is 0.8×255=204. The lower bar
     * fills by the controller's trick intensity.
     */
    private static void renderResult(GuiGraphics graphics, Font ignored, Result active) {
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        int elapsed = active.totalTicks - active.ticks;
        float fadeIn = Mth.m_14036_(elapsed / 5.0F, 0.0F, 1.0F);
        float fadeOut = Mth.m_14036_(active.ticks / 12.0F, 0.0F, 1.0F);
        float alphaScale = fadeIn * fadeOut;
        int alpha = Mth.m_14045_((int) (alphaScale * 255.0F), 0, 255);
        int y = Mth.m_14045_(height * 64 / 100, 76, height - 48);
        int accent = (alpha << 24) | (active.perfect ? 0xEAFDFF : 0x16B5DF);
        int secondary = (Mth.m_14045_((int) (alphaScale * 210.0F), 0, 255) << 24) | 0x8DEAFF;
        int titleX = width / 2;
        drawSlash(graphics, titleX - 26, y + 5, 22, -48.0F, secondary);
        drawSlash(graphics, titleX + 26, y + 5, 22, -48.0F, accent);

        float boost = mountUuid == null ? 0.0F : ClientGenericRideController.trickIntensity(mountUuid);
        int barWidth = Mth.m_14045_(width / 6, 46, 84);
        int left = titleX - barWidth / 2;
        graphics.m_280509_(left, y + 15, left + barWidth, y + 16, ((alpha / 3) << 24) | 0x35525B);
        graphics.m_280509_(left, y + 14, left + Math.round(barWidth * boost), y + 17, secondary);
        renderSpeedSlashes(graphics, alphaScale, active.type);
    }

    /**
     * Nothing is drawn at boost ≤ 0.04. Four slash pairs mirror across the centre: left above and
     * right below, at offsets 18/32/46/60 with lengths 13/18/23/28.
     */
    private static void renderSpeedSlashes(GuiGraphics graphics, float alphaScale, RideTrickType type) {
        float boost = mountUuid == null ? 0.0F : ClientGenericRideController.trickIntensity(mountUuid);
        if (boost <= 0.04F) {
            return;
        }
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        int alpha = Mth.m_14045_((int) (alphaScale * boost * 105.0F), 0, 105);
        int color = (alpha << 24) | (isWaterTrick(type) ? 0x8DEAFF : 0xD9F9FF);
        int centerY = height / 2;
        for (int index = 0; index < 4; index++) {
            int offset = 18 + index * 14;
            int length = 13 + index * 5;
            drawSlash(graphics, 12 + index * 7, centerY - offset, length, -34.0F, color);
            drawSlash(graphics, width - 12 - index * 7, centerY + offset, length, -34.0F, color);
        }
    }

    /**
     * The pose push and pop must stay paired: translate and rotation apply only to this
     * 2-pixel-thick rectangle centred on (x, y), and later draws see the original transform.
     */
    private static void drawSlash(GuiGraphics graphics, int x, int y, int length, float angle, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
        graphics.m_280509_(-length / 2, -1, length / 2, 1, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The direction is the normalized velocity, or the facing yaw when the squared speed is at
     * most 1e-5. Ring radius is at least 0.9, so a 1.0-wide mount gets 0.9 rather than 0.66.
     */
    private static void spawnImpact(LivingEntity mount, RideTrickType type, boolean perfect) {
        Vec3 velocity = mount.m_20184_();
        Vec3 direction = velocity.m_82556_() > 1.0E-5D
                ? velocity.m_82541_()
                : Vec3.m_82498_(0.0F, mount.m_146908_());
        Vec3 center = mount.m_20182_().m_82520_(0.0D, mount.m_20206_() * 0.42D, 0.0D);
        double radius = Math.max(0.90D, mount.m_20205_() * (perfect ? 0.88D : 0.66D));
        int points = perfect ? 42 : 28;
        Vec3 axisA;
        Vec3 axisB;
        if (isGroundTrick(type)) {
            // Ground tricks: a flat ring just above the mount's feet.
            axisA = new Vec3(1.0D, 0.0D, 0.0D);
            axisB = new Vec3(0.0D, 0.0D, 1.0D);
            center = new Vec3(center.f_82479_, mount.m_20191_().f_82289_ + 0.10D, center.f_82481_);
        } else {
            // Other tricks: a ring across the direction of travel, just behind the mount.
            Vec3 reference = Math.abs(direction.f_82480_) > 0.88D
                    ? new Vec3(1.0D, 0.0D, 0.0D)
                    : new Vec3(0.0D, 1.0D, 0.0D);
            axisA = direction.m_82537_(reference).m_82541_();
            axisB = axisA.m_82537_(direction).m_82541_();
            center = center.m_82546_(direction.m_82490_(Math.max(0.35D, mount.m_20205_() * 0.28D)));
        }
        for (int index = 0; index < points; index++) {
            double angle = FULL_ROLL * index / points;
            Vec3 radial = axisA.m_82490_(Math.cos(angle)).m_82549_(axisB.m_82490_(Math.sin(angle)));
            Vec3 point = center.m_82549_(radial.m_82490_(radius));
            // Each ring particle moves outward along its radius plus a small forward drift;
            // perfect tricks add a slower copy on every even index (21 of 42).
            Vec3 motion = radial.m_82490_(perfect ? 0.105D : 0.065D).m_82549_(direction.m_82490_(0.035D));
            mount.m_9236_().m_7106_(
                    isWaterTrick(type) ? ParticleTypes.f_123769_ : ParticleTypes.f_175830_,
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    motion.f_82479_,
                    motion.f_82480_,
                    motion.f_82481_);
            if (perfect && (index & 1) == 0) {
                mount.m_9236_().m_7106_(
                        ParticleTypes.f_123810_,
                        point.f_82479_,
                        point.f_82480_,
                        point.f_82481_,
                        motion.f_82479_ * 0.35D,
                        motion.f_82480_ * 0.35D,
                        motion.f_82481_ * 0.35D);
            }
        }

        // The burst scatters points in a cube of side 0.55×radius around the centre, drifting
        // against the direction of travel.
        int burstCount = perfect ? 18 : 10;
        for (int index = 0; index < burstCount; index++) {
            double spread = radius * 0.55D;
            Vec3 point = center.m_82520_(
                    (mount.m_217043_().m_188500_() - 0.5D) * spread,
                    (mount.m_217043_().m_188500_() - 0.5D) * spread,
                    (mount.m_217043_().m_188500_() - 0.5D) * spread);
            mount.m_9236_().m_7106_(
                    isWaterTrick(type) ? ParticleTypes.f_123795_ : ParticleTypes.f_123796_,
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    -direction.f_82479_ * 0.04D,
                    0.02D - direction.f_82480_ * 0.02D,
                    -direction.f_82481_ * 0.04D);
        }
    }

    /**
     * The mask is 0 above strength 0.58, so every call emits; below that it is 1, so only even
     * ticker values emit, which halves the rate. Still mounts emit nothing.
     */
    private static void emitBoostTrail(LivingEntity mount, float strength) {
        if ((trailTicker++ & (strength > 0.58F ? 0 : 1)) != 0) {
            return;
        }
        Vec3 velocity = mount.m_20184_();
        if (velocity.m_82556_() < 1.0E-5D) {
            return;
        }
        Vec3 direction = velocity.m_82541_();
        Vec3 center = mount.m_20182_()
                .m_82520_(0.0D, mount.m_20206_() * 0.42D, 0.0D)
                .m_82546_(direction.m_82490_(Math.max(0.35D, mount.m_20205_() * 0.48D)));
        double spread = Math.max(0.12D, mount.m_20205_() * 0.24D);
        int count = strength > 0.72F ? 3 : 2;
        for (int index = 0; index < count; index++) {
            Vec3 point = center.m_82520_(
                    (mount.m_217043_().m_188500_() - 0.5D) * spread,
                    (mount.m_217043_().m_188500_() - 0.5D) * spread,
                    (mount.m_217043_().m_188500_() - 0.5D) * spread);
            mount.m_9236_().m_7106_(
                    result != null && isWaterTrick(result.type) ? ParticleTypes.f_123795_ : ParticleTypes.f_175830_,
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    -direction.f_82479_ * 0.11D,
                    -direction.f_82480_ * 0.11D,
                    -direction.f_82481_ * 0.11D);
        }
    }

    /**
     * Does nothing while a roll is running or once one was done during this airborne stretch. A
     * strafe of exactly 0 counts as positive.
     */
    private static void startSpin(float direction) {
        if (spinActive || spinPerformed) {
            return;
        }
        spinDirection = direction >= 0.0F ? 1.0F : -1.0F;
        spinActive = true;
        spinPerformed = true;
        spin = 0.0F;
        previousSpin = 0.0F;
    }

    /**
     * AIR_ROLL and DRIFT_RELEASE count as ground tricks too, so they get the flat ring and the
     * positive pitch kick.
     */
    static boolean isGroundTrick(RideTrickType type) {
        return type == RideTrickType.LANDING
                || type == RideTrickType.AIR_ROLL
                || type == RideTrickType.DRIFT_RELEASE;
    }

    private static boolean isWaterTrick(RideTrickType type) {
        return type == RideTrickType.DEEP_ASCENT || type == RideTrickType.SURFACE_SKIM;
    }

    /**
     * Also counts the mount as grounded when the world query on its bounding box lowered by 0.10
     * returns false, so a mount just above the floor reads as landed.
     */
    private static boolean isGrounded(LivingEntity mount) {
        return mount.m_20096_()
                || mount.f_19863_
                || !mount.m_9236_().m_45756_(mount, mount.m_20191_().m_82386_(0.0D, -0.10D, 0.0D));
    }

    /**
     * Reset runs first so nothing from the previous mount carries over to the new UUID.
     */
    private static void initialize(LivingEntity mount) {
        reset();
        mountUuid = mount.m_20148_();
    }

    /**
     * Clears every field except `spinDirection`, which keeps its last sign.
     */
    private static void reset() {
        mountUuid = null;
        cueType = null;
        cueProgress = 0.0F;
        spinActive = false;
        spinPerformed = false;
        previousSpin = 0.0F;
        spin = 0.0F;
        previousImpact = 0.0F;
        impact = 0.0F;
        result = null;
        trailTicker = 0;
        airborneTicks = 0;
        airRollChargeTicks = 0;
    }

    /**
     * `ticks` counts down from `totalTicks`; the fixed total lets `renderResult` compute elapsed
     * time for the fade-in.
     */
    private static final class Result {
        final RideTrickType type;
        final boolean perfect;
        final int totalTicks;
        int ticks;

        private Result(RideTrickType type, boolean perfect, int ticks) {
            this.type = type;
            this.perfect = perfect;
            this.totalTicks = ticks;
            this.ticks = ticks;
        }
    }
}
