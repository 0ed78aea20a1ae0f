/*
 * Keeps the client's copy of the server's ride feedback for one vehicle and turns it into camera
 * effects and session-stamped requests. handle() takes each feedback payload, drops ones from a
 * foreign session, stores the session, revision, input sequence and control settings, and grants
 * or revokes the vehicle in GenericRideAuthority. tick() runs with the current input, drops
 * authorization when the player is off that vehicle, and eases fovMultiplier, which applyFov()
 * then applies. controlFor(), isAuthorized() and matchesSession() answer only for the vehicle the
 * local player rides, and bind(), dismountRequest() and dashRequest() stamp outgoing payloads with
 * the stored session and revision.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.common.FlightControlStyle;
import com.mivinor.findmesalvation.common.GenericRideAuthority;
import com.mivinor.findmesalvation.common.GroundControlStyle;
import com.mivinor.findmesalvation.common.ProfileMovement;
import com.mivinor.findmesalvation.common.RideExperienceMode;
import com.mivinor.findmesalvation.common.RideFeelPreset;
import com.mivinor.findmesalvation.common.RideLocomotionState;
import com.mivinor.findmesalvation.common.RideProfileResolver;
import com.mivinor.findmesalvation.common.RideTuning;
import com.mivinor.findmesalvation.common.SwimControlStyle;
import com.mivinor.findmesalvation.network.RideDashRequestPayload;
import com.mivinor.findmesalvation.network.RideDismountPayload;
import com.mivinor.findmesalvation.network.RideFeedbackPayload;
import com.mivinor.findmesalvation.network.RideInputPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ComputeFovModifierEvent;

/**
 * Client-only cache for the Salvation-owned ride speed-FOV feedback signal.
 */
public final class ClientRideFeedback {
    /**
     * Ticks of riding the matching vehicle after an authorized payload before
     * serverSprintIntensity is cleared, so the server's sprint signal lapses when feedback stops.
     */
    private static final int FEEDBACK_TTL_TICKS = 12;

    private static UUID vehicleUuid;
    /**
     * Null whenever the last payload was unauthorized; bind(), dismountRequest() and dashRequest()
     * return null while it is null.
     */
    private static UUID sessionId;
    private static long policyRevision;
    /**
     * Sequence number for the next bound input; it only moves backwards when a new session starts.
     */
    private static long nextInputSequence;
    private static float serverSprintIntensity;
    /**
     * Eased value that applyFov() multiplies into the FOV modifier; 1.0 means no effect.
     */
    private static float fovMultiplier = 1.0F;
    private static CompanionMoveType movement = CompanionMoveType.WALK;
    private static ProfileMovement capabilities = ProfileMovement.WALK;
    private static RideFeelPreset rideFeel = RideFeelPreset.AUTO;
    private static RideLocomotionState locomotionState = RideLocomotionState.GROUND;
    private static GroundControlStyle groundControlStyle = GroundControlStyle.AUTO;
    private static FlightControlStyle flightControlStyle = FlightControlStyle.AUTO;
    private static SwimControlStyle swimControlStyle = SwimControlStyle.AUTO;
    private static RideTuning rideTuning = RideTuning.defaults();
    private static boolean riderWaterBreathing;
    private static boolean authorized;
    private static int ttl;

    private ClientRideFeedback() {
    }

    public static void handle(RideFeedbackPayload payload) {
        // A payload from another session is ignored if this client is authorized, or if the
        // payload itself is unauthorized. So an authorized payload can replace a session that
        // tick() has already de-authorized.
        if (sessionId != null && !sessionId.equals(payload.sessionId()) && (authorized || !payload.authorized())) {
            return;
        }
        // True for an authorized payload whose session differs from the stored one, including when
        // none is stored yet.
        final boolean newSession = payload.authorized() && !payload.sessionId().equals(sessionId);
        // Only decides whether the diagnostic line below is written.
        final boolean changed = vehicleUuid == null
                || !vehicleUuid.equals(payload.vehicleUuid())
                || authorized != payload.authorized()
                || locomotionState != payload.locomotionState();
        // Switching vehicles releases and revokes the old one before the new UUID is stored.
        if (vehicleUuid != null && !vehicleUuid.equals(payload.vehicleUuid())) {
            ClientGenericRideController.releaseVehicle(vehicleUuid);
            GenericRideAuthority.revokeClient(vehicleUuid);
        }
        vehicleUuid = payload.vehicleUuid();
        sessionId = payload.authorized() ? payload.sessionId() : null;
        policyRevision = payload.authorized() ? payload.policyRevision() : 0L;
        // A new session restarts the count, so accepted 41 gives 42. Within a session the max
        // keeps a stale echo (accepted 10 while next is 42) from rewinding the sequence and
        // reusing numbers.
        nextInputSequence = newSession
                ? payload.acceptedInputSequence() + 1L
                : Math.max(nextInputSequence, payload.acceptedInputSequence() + 1L);
        authorized = payload.authorized();
        // NaN or infinite sprint intensity becomes 0 rather than reaching the FOV math.
        serverSprintIntensity = Float.isFinite(payload.sprintIntensity())
                ? Mth.m_14036_(payload.sprintIntensity(), 0.0F, 1.0F)
                : 0.0F;
        movement = payload.locomotionState().movement();
        capabilities = payload.capabilities();
        rideFeel = payload.rideFeel();
        locomotionState = payload.locomotionState();
        groundControlStyle = payload.groundControlStyle();
        flightControlStyle = payload.flightControlStyle();
        swimControlStyle = payload.swimControlStyle();
        rideTuning = payload.rideTuning();
        riderWaterBreathing = payload.riderWaterBreathing();
        if (authorized) {
            GenericRideAuthority.authorizeClient(vehicleUuid, payload.seatXOffset(), payload.seatYOffset(),
                    payload.seatZOffset(), payload.seatPositionMode(), payload.seatPoseMode(), payload.seatAnchor());
        } else {
            ClientGenericRideController.releaseVehicle(vehicleUuid);
            GenericRideAuthority.revokeClient(vehicleUuid);
        }
        // Only authorized feedback starts the countdown; an unauthorized payload leaves it at 0.
        ttl = authorized ? FEEDBACK_TTL_TICKS : 0;
        // The dismount hint appears once per authorized session, not on every feedback packet.
        if (newSession) ClientEvents.showDismountHint();
        if (changed) {
            FindMeSalvationMod.diagnostic(
                    "[Salvation ride/client-feedback] vehicle={} authorized={} capabilities={} locomotion={} "
                            + "feel={} controls=({},{},{}) seat=({},{},{}) seatMode={} ttl={}",
                    vehicleUuid, authorized, capabilities, locomotionState,
                    rideFeel, groundControlStyle, flightControlStyle, swimControlStyle,
                    payload.seatXOffset(), payload.seatYOffset(), payload.seatZOffset(),
                    payload.seatPositionMode(), ttl);
        }
    }

    /**
     * Restores every field to its declared initial value and releases the current vehicle in
     * ClientGenericRideController.
     */
    static void resetSession() {
        ClientGenericRideController.releaseVehicle(vehicleUuid);
        sessionId = null;
        policyRevision = 0L;
        nextInputSequence = 0L;
        vehicleUuid = null;
        serverSprintIntensity = 0.0F;
        fovMultiplier = 1.0F;
        movement = CompanionMoveType.WALK;
        capabilities = ProfileMovement.WALK;
        rideFeel = RideFeelPreset.AUTO;
        locomotionState = RideLocomotionState.GROUND;
        groundControlStyle = GroundControlStyle.AUTO;
        flightControlStyle = FlightControlStyle.AUTO;
        swimControlStyle = SwimControlStyle.AUTO;
        rideTuning = RideTuning.defaults();
        riderWaterBreathing = false;
        authorized = false;
        ttl = 0;
    }

    /**
     * Expected once per client tick; the ttl countdown and FOV easing both step once per call.
     */
    static void tick(RideInputPayload input) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final boolean matchingVehicle = minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20202_() != null
                && minecraft.f_91074_.m_20202_().m_20148_().equals(vehicleUuid);
        if (!matchingVehicle) {
            serverSprintIntensity = 0.0F;
            // Revoking only while authorized keeps an unmatched vehicle from being released again
            // on every later tick.
            if (authorized && vehicleUuid != null) {
                ClientGenericRideController.releaseVehicle(vehicleUuid);
                GenericRideAuthority.revokeClient(vehicleUuid);
            }
            authorized = false;
            ttl = 0;
        } else if (ttl > 0 && --ttl == 0) {
            serverSprintIntensity = 0.0F;
        }
        final float targetMultiplier = matchingVehicle && authorized
                ? targetFovMultiplier(minecraft.f_91074_.m_20202_(), input)
                : 1.0F;
        // The factor is 0.22 when the target is above the current value and 0.12 otherwise, so the
        // FOV widens faster than it settles back.
        fovMultiplier = Mth.m_14179_(
                targetMultiplier > fovMultiplier ? 0.22F : 0.12F,
                fovMultiplier,
                targetMultiplier);
        // Snapping to exactly 1.0 lets applyFov() skip its work once the effect has faded.
        if (Math.abs(fovMultiplier - 1.0F) < 0.001F && targetMultiplier == 1.0F) fovMultiplier = 1.0F;
    }

    static void applyFov(ComputeFovModifierEvent event) {
        if (!RideExperienceMode.speedFovEnabled()) return;
        // Leaves the event alone when the multiplier is effectively 1 or the event is for a player
        // other than the local one.
        if (Math.abs(fovMultiplier - 1.0F) <= 0.001F
                || event.getPlayer() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        event.setNewFovModifier(event.getNewFovModifier() * fovMultiplier);
    }

    /**
     * Scales the detached third-person camera distance by the ride's body profile,
     * clamped to a fixed range, while the local player rides the authorized vehicle.
     */
    public static double adjustDetachedCameraDistance(double baseDistance) {
        // Outside an authorized ride the caller's distance is returned unchanged.
        if (!authorized) return baseDistance;
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_20202_() == null
                || !minecraft.f_91074_.m_20202_().m_20148_().equals(vehicleUuid)) {
            return baseDistance;
        }
        final double scale = RideProfileResolver.body(rideFeel).cameraDistanceScale();
        // With scale 1.5, a base of 4.0 gives 6.0, which stays within 2.75 and 6.5.
        return Mth.m_14008_(baseDistance * scale, 2.75D, 6.5D);
    }

    private static float targetFovMultiplier(Entity vehicle, RideInputPayload input) {
        // With speed FOV off, the target is 1.0 and tick() eases the multiplier back to neutral.
        if (!RideExperienceMode.speedFovEnabled()) return 1.0F;
        final float speedFactor = Mth.m_14036_(
                ClientGenericRideController.normalizedSpeed(vehicle.m_20148_()), 0.0F, 1.0F);
        final float dash = ClientGenericRideController.dashIntensity(vehicle.m_20148_());
        final float trick = ClientGenericRideController.trickIntensity(vehicle.m_20148_());
        // Because && binds tighter than ||, strafing counts as propelling only when not flying;
        // forward input always counts.
        final boolean propelling = Math.abs(input.forward()) > 0.01F
                || movement != CompanionMoveType.FLY && Math.abs(input.strafe()) > 0.01F;
        final float localSprint = RideExperienceMode.sprintEnabled()
                && input.sprint() && propelling ? 1.0F : 0.0F;
        // Speed starts to matter only above 0.52 of normal speed: a factor of 0.76 gives (0.76 −
        // 0.52) / 0.48 = 0.5.
        final float actualSpeedSignal = Mth.m_14036_((speedFactor - 0.52F) / 0.48F,
                0.0F, 1.0F);
        // The strongest of dash, actual speed, local sprint and the server's sprint drives the
        // effect.
        final float sprintSignal = Math.max(dash,
                Math.max(actualSpeedSignal, Math.max(localSprint, serverSprintIntensity)));
        // At full signal, a speed factor of 1 gives strength 1.0, while standing still still gives
        // 0.65.
        final float sprintStrength = sprintSignal * (0.65F + speedFactor * 0.35F);
        final float sprintGain = ClientGenericRideController.fovGain(vehicle.m_20148_());
        final float diveGain;
        // Diving adds gain only while flying forward. With the angle term at 45 the pitch factor
        // is (45 − 25) / 40 = 0.5, and it is scaled by the downward velocity over 0.62 and by
        // speed.
        if (movement == CompanionMoveType.FLY && input.forward() > 0.01F) {
            final float pitchFactor = Mth.m_14036_(
                    (Minecraft.m_91087_().f_91074_.m_146909_() - 25.0F) / 40.0F, 0.0F, 1.0F);
            final float downwardFactor = (float) Mth.m_14008_(
                    -vehicle.m_20184_().f_82480_ / 0.62D, 0.0D, 1.0D);
            diveGain = sprintGain * pitchFactor * downwardFactor * speedFactor;
        } else diveGain = 0.0F;
        // Dashes and tricks add small extra pulses on top of the sprint gain.
        final float dashGain = dash * 0.06F;
        // Tricks add a pulse, plus a smaller one from ClientRideTrickState's impact strength.
        final float trickGain = trick * 0.08F + ClientRideTrickState.impactStrength(1.0F) * 0.035F;
        // The summed gains are bounded between 1.0 and 1.24.
        return Mth.m_14036_(1.0F + sprintGain * sprintStrength + dashGain + diveGain + trickGain,
                1.0F, 1.24F);
    }

    /** Immutable presentation/motion input captured from the current server authorization. */
    record ControlProfile(
            RideFeelPreset rideFeel,
            RideLocomotionState locomotionState,
            GroundControlStyle groundControlStyle,
            FlightControlStyle flightControlStyle,
            SwimControlStyle swimControlStyle,
            RideTuning rideTuning,
            ProfileMovement capabilities,
            boolean riderWaterBreathing
    ) {
        /**
         * Derived from the locomotion state rather than stored, so it cannot disagree with it.
         */
        CompanionMoveType movement() {
            return locomotionState.movement();
        }
    }

    /**
     * Returns null unless authorized for this exact vehicle and the local player is riding it;
     * otherwise returns a fresh snapshot of the stored settings.
     */
    static ControlProfile controlFor(UUID requestedVehicle) {
        return authorized
                && requestedVehicle.equals(vehicleUuid)
                && isLocalVehicle(requestedVehicle)
                ? new ControlProfile(rideFeel, locomotionState, groundControlStyle,
                flightControlStyle, swimControlStyle, rideTuning, capabilities,
                riderWaterBreathing)
                : null;
    }

    /**
     * The null check comes first, so a null UUID returns false instead of reaching equals.
     */
    static boolean isAuthorized(UUID requestedVehicle) {
        return requestedVehicle != null
                && authorized
                && requestedVehicle.equals(vehicleUuid)
                && isLocalVehicle(requestedVehicle);
    }

    static boolean matchesSession(
            UUID requestedSession,
            long requestedRevision,
            UUID requestedVehicle
    ) {
        // Session, policy revision and vehicle must all match, so work from a replaced session or
        // older revision is refused.
        return requestedSession != null
                && requestedSession.equals(sessionId)
                && requestedRevision == policyRevision
                && isAuthorized(requestedVehicle);
    }

    /**
     * Each bound input uses up one sequence number through the post-increment; without a session
     * there is nothing to send and null is returned.
     */
    static RideInputPayload bind(RideInputPayload controls) {
        if (sessionId == null) return null;
        return new RideInputPayload(sessionId, policyRevision, nextInputSequence++,
                controls.strafe(), controls.forward(), controls.jump(), controls.descend(),
                controls.sprint());
    }

    static RideDismountPayload dismountRequest() {
        return sessionId == null ? null
                : new RideDismountPayload(sessionId, policyRevision);
    }

    /**
     * The dash sequence comes from the caller, not from nextInputSequence, so dashes do not
     * advance the input count.
     */
    static RideDashRequestPayload dashRequest(int sequence) {
        return sessionId == null ? null
                : new RideDashRequestPayload(sessionId, policyRevision, sequence);
    }

    /**
     * True only while the local player exists, has a vehicle, and that vehicle's UUID equals the
     * one asked about.
     */
    private static boolean isLocalVehicle(UUID requestedVehicle) {
        final Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20202_() != null
                && minecraft.f_91074_.m_20202_().m_20148_().equals(requestedVehicle);
    }
}
