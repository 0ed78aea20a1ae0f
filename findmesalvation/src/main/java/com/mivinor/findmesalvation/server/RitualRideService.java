/*
 * Runs server-side riding of a player on a living mount: each ride is a RideSession indexed by
 * both player UUID and mount UUID, and each controlled mount has a ControlState that snapshots its
 * original settings so they can be put back later. tryMount checks ownership, occupancy and a
 * cancellable start event, mounts the player and registers the session, while acceptInput and
 * dismount only act on payloads whose session id and policy revision match. prepareTick drops
 * stale sessions, advances locomotion from the latest input and applies per-tick mount settings,
 * then restores every mount without an active rider. finishTick measures each mount's
 * displacement, detects tricks and sends feedback. terminateSession is the shared teardown that
 * clears both indexes, restores control and posts RideStopEvent; all state lives in static maps
 * used only by these static methods.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.event.RideStartEvent;
import com.mivinor.findmesalvation.api.event.RideStopEvent;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.ride.RideStopReason;
import com.mivinor.findmesalvation.common.CompanionFollowMode;
import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.common.FlightControlStyle;
import com.mivinor.findmesalvation.common.GenericRideAuthority;
import com.mivinor.findmesalvation.common.GroundControlStyle;
import com.mivinor.findmesalvation.common.ProfileMovement;
import com.mivinor.findmesalvation.common.RideExperienceMode;
import com.mivinor.findmesalvation.common.RideFeelPreset;
import com.mivinor.findmesalvation.common.RideLocomotionState;
import com.mivinor.findmesalvation.common.RideTrickType;
import com.mivinor.findmesalvation.common.RideTuning;
import com.mivinor.findmesalvation.common.SeatAnchor;
import com.mivinor.findmesalvation.common.SeatPoseMode;
import com.mivinor.findmesalvation.common.SeatPositionMode;
import com.mivinor.findmesalvation.common.SwimControlStyle;
import com.mivinor.findmesalvation.common.UnifiedSeatPositioner;
import com.mivinor.findmesalvation.compat.EnderDragonRideCompat;
import com.mivinor.findmesalvation.compat.IceAndFireRideCompat;
import com.mivinor.findmesalvation.domain.ride.RideSessionStateMachine;
import com.mivinor.findmesalvation.domain.ride.RideWaterline;
import com.mivinor.findmesalvation.network.RideDashRequestPayload;
import com.mivinor.findmesalvation.network.RideDismountPayload;
import com.mivinor.findmesalvation.network.RideFeedbackPayload;
import com.mivinor.findmesalvation.network.RideInputPayload;
import com.mivinor.findmesalvation.network.RideTrickAckPayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public final class RitualRideService {
    /**
     * Per-mount snapshot of original settings plus locomotion and trick counters. An entry can
     * outlive its session until prepareTick's sweep finds no active rider for that mount, and
     * tryMount reuses an entry that is still present instead of capturing a new one.
     */
    private static final Map<UUID, ControlState> CONTROLLED = new HashMap<>();
    /**
     * Holds the same RideSession objects as SESSIONS_BY_MOUNT under the other key.
     * terminateSession removes from both with remove(key, value), so a newer session stored under
     * the same key is left alone.
     */
    private static final Map<UUID, RideSession> SESSIONS_BY_PLAYER = new HashMap<>();
    private static final Map<UUID, RideSession> SESSIONS_BY_MOUNT = new HashMap<>();
    /**
     * Game time of the last input-rejected diagnostic for each player, used by logRejectedInput to
     * log at most once every 40 ticks; removePlayer and clearAll drop entries.
     */
    private static final Map<UUID, Long> LAST_REJECTION_LOG = new HashMap<>();
    private static final int DASH_COOLDOWN_TICKS = 30;
    /**
     * In GROUND, jump must be held on this many consecutive ticks before TAKEOFF; TAKEOFF then
     * becomes FLIGHT once the state has lasted TAKEOFF_COMMIT_TICKS ticks.
     */
    private static final int TAKEOFF_HOLD_TICKS = 4;
    private static final int TAKEOFF_COMMIT_TICKS = 6;
    /**
     * Consecutive ticks of stable, descend-held ground contact that FLIGHT needs before switching
     * to LANDING.
     */
    private static final int LANDING_CONTACT_TICKS = 4;
    /**
     * Consecutive submerged ticks needed to switch to SWIMMING from GROUND, TAKEOFF or FLIGHT;
     * also the consecutive near-surface ticks SWIMMING needs before SURFACE.
     */
    private static final int WATER_COMMIT_TICKS = 3;
    /**
     * Periodic feedback goes out on game times divisible by this value, which is every 5th tick.
     */
    private static final int FEEDBACK_INTERVAL_TICKS = 5;

    private RitualRideService() {
    }

    /**
     * True only when a live session exists for the mount; a leftover CONTROLLED entry without a
     * session does not count.
     */
    public static boolean isControlled(UUID mountUuid) {
        return mountUuid != null && SESSIONS_BY_MOUNT.containsKey(mountUuid);
    }

    /**
     * Returns true when the player ends up riding the mount under a session. Every refusal
     * (ownership, another vehicle, another passenger, a cancelled Pre event, a failed mount)
     * returns false before any session map is changed. An already-running session for the same
     * pair returns true without posting events again.
     */
    public static boolean tryMount(ServerPlayer player, LivingEntity mount) {
        ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(mount);
        if (!TamingOwnershipService.canRide(player, mount, policy)) {
            return false;
        }
        Entity currentVehicle = player.m_20202_();
        RideSession existing = SESSIONS_BY_PLAYER.get(player.m_20148_());
        UUID managedMountUuid = existing == null ? null : existing.mountUuid;
        // Lets the request through only if the player has no vehicle, already sits on the
        // requested mount, or sits on the mount of its own current session; any other vehicle
        // blocks the ride.
        if (!mayReplaceCurrentVehicle(
                currentVehicle == null ? null : currentVehicle.m_20148_(), mount.m_20148_(), managedMountUuid)) {
            // currentVehicle is non-null here, because a null vehicle makes
            // mayReplaceCurrentVehicle return true.
            FindMeSalvationMod.diagnostic("[Salvation ride/mount-rejected] player={} reason=already-riding "
                            + "vehicle={} requested={}",
                    player.m_20148_(), currentVehicle.m_20148_(), mount.m_20148_());
            return false;
        }
        // Repeating a mount request for the mount the player already rides under its session is
        // treated as success, with no new session, events or feedback.
        if (player.m_20202_() == mount && existing != null && existing.mountUuid.equals(mount.m_20148_())) {
            return true;
        }
        // A mount whose first passenger is somebody else is refused; the player being that first
        // passenger is allowed.
        Entity firstPassenger = mount.m_146895_();
        if (firstPassenger != null && firstPassenger != player) {
            FindMeSalvationMod.diagnostic("[Salvation ride/mount-rejected] player={} reason=occupied "
                            + "vehicle={} passenger={}",
                    player.m_20148_(), mount.m_20148_(), firstPassenger.m_20148_());
            return false;
        }
        // Read before any teardown so that a session another player holds on this mount can be
        // ended once mounting succeeds.
        RideSession existingMount = SESSIONS_BY_MOUNT.get(mount.m_20148_());

        UUID sessionId = UUID.randomUUID();
        // A cancelled Pre event aborts with nothing changed; the random session id is then
        // discarded.
        if (MinecraftForge.EVENT_BUS.post(new RideStartEvent.Pre(sessionId, player, mount, policy))) {
            return false;
        }
        // Settings are captured once here and stay fixed for the whole session; feedback payloads
        // and revokeControl read this snapshot rather than the profile service.
        RideSettings settings = RideSettings.capture(mount, policy);
        IceAndFireRideCompat.clearHostileAnimation(mount);
        // True when the player sits on a different mount that belongs to its own session, so the
        // move to the new mount goes through startRiding's explicit-dismount scope.
        boolean replacingManagedRide = currentVehicle != null && currentVehicle != mount
                && existing != null && existing.mountUuid.equals(currentVehicle.m_20148_());
        // If the player is already on this mount (for example without a session), no new mount
        // call is made.
        boolean mounted = player.m_20202_() == mount
                || startRiding(player, mount, replacingManagedRide);
        if (!mounted) {
            FindMeSalvationMod.diagnostic("[Salvation ride/mount-rejected] player={} reason=startRiding-failed "
                            + "vehicle={} type={}",
                    player.m_20148_(), mount.m_20148_(), EntityType.m_20613_(mount.m_6095_()));
            return false;
        }
        // Old sessions are ended only after mounting succeeded, so a failed mount leaves the
        // player's previous ride intact. The player's own earlier session on another mount ends as
        // REPLACED with feedback to this player.
        if (existing != null && !existing.mountUuid.equals(mount.m_20148_())) {
            terminateSession(existing, RideStopReason.REPLACED, player, true);
        }
        // Another player's session on this mount ends as REPLACED; that player is looked up by
        // UUID and gets feedback only while still online.
        if (existingMount != null && existingMount != existing) {
            ServerPlayer previous = player.f_8924_.m_6846_()
                    .m_11259_(existingMount.playerUuid);
            terminateSession(existingMount, RideStopReason.REPLACED, previous, previous != null);
        }
        GenericRideAuthority.authorizeServer(mount.m_20148_(), settings.seatPoseMode);
        FindMeSalvationMod.diagnostic("[Salvation ride/mount] player={} vehicle={} type={} native={} "
                        + "passengers={} followMode={}",
                player.m_20148_(), mount.m_20148_(), EntityType.m_20613_(mount.m_6095_()),
                IceAndFireRideCompat.isNativeMount(mount), mount.m_20197_().size(),
                TamingOwnershipService.followMode(mount));

        ProfileMovement capabilities = settings.capabilities;
        // An existing ControlState is reused rather than recaptured, since a new capture would
        // record values that prepare has already changed on the mount and restore would then put
        // back those instead of the originals.
        ControlState state = CONTROLLED.computeIfAbsent(mount.m_20148_(),
                ignored -> ControlState.capture(mount, capabilities));
        RideSession session = new RideSession(sessionId, player, mount, policy, settings, state);
        session.machine.activate();
        SESSIONS_BY_PLAYER.put(player.m_20148_(), session);
        SESSIONS_BY_MOUNT.put(mount.m_20148_(), session);
        // First active feedback starts with sprint intensity 0 so the client starts from a neutral
        // state.
        SalvationNetwork.sendToPlayer(player, activeFeedback(session, state, 0.0F));
        MinecraftForge.EVENT_BUS.post(new RideStartEvent.Post(sessionId, player, mount, policy));
        return true;
    }

    /**
     * Example: vehicle A, request B, managed A gives true; vehicle A, request B, managed null
     * gives false, because A.equals(null) is false; no vehicle always gives true.
     */
    static boolean mayReplaceCurrentVehicle(
            UUID currentVehicleUuid, UUID requestedMountUuid, UUID managedMountUuid
    ) {
        return currentVehicleUuid == null
                || currentVehicleUuid.equals(requestedMountUuid)
                || currentVehicleUuid.equals(managedMountUuid);
    }

    /**
     * Only a mount that is neither a native mount nor one needing live AI gets its whole AI
     * suspended: (false, false) gives true, any true argument gives false.
     */
    static boolean shouldSuspendWholeAi(boolean nativeMount, boolean requiresLiveAi) {
        return !nativeMount && !requiresLiveAi;
    }

    /**
     * floorMod keeps the result non-negative for negative times: 10 and -5 give true, 12 gives
     * false.
     */
    static boolean shouldSendPeriodicFeedback(long gameTime) {
        return Math.floorMod(gameTime, FEEDBACK_INTERVAL_TICKS) == 0;
    }

    /**
     * When moving from one managed mount to another, the mount call runs inside
     * GenericRideAuthority.runExplicitDismount, the same wrapper revokeControl uses around its
     * dismount. The one-element array carries the result out of the lambda, which cannot assign a
     * local variable.
     */
    private static boolean startRiding(ServerPlayer player, LivingEntity mount, boolean replacingManagedRide) {
        if (!replacingManagedRide) {
            return player.m_7998_(mount, true);
        }
        boolean[] mounted = {false};
        GenericRideAuthority.runExplicitDismount(player, () -> mounted[0] = player.m_7998_(mount, true));
        return mounted[0];
    }

    /**
     * Non-finite strafe or forward values are dropped before any lookup. Input is accepted only
     * from a player on a LivingEntity it owns that matches its session, with matching session id
     * and policy revision, and with a sequence that the state machine accepts.
     */
    public static void acceptInput(ServerPlayer player, RideInputPayload input) {
        if (!Float.isFinite(input.strafe()) || !Float.isFinite(input.forward())) {
            return;
        }
        Entity vehicle = player.m_20202_();
        RideSession session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        boolean owned = vehicle instanceof LivingEntity living
                && TamingOwnershipService.isOwnedBy(player, living);
        if (!(vehicle instanceof LivingEntity mount) || session == null
                || !session.mountUuid.equals(mount.m_20148_()) || !owned) {
            // Rejections for vehicle, session or ownership are logged with throttling, while id,
            // revision or sequence mismatches below are dropped without a log.
            logRejectedInput(player, vehicle, session != null, owned);
            return;
        }
        if (!session.machine.sessionId().equals(input.sessionId())
                || session.policy.revision() != input.policyRevision()
                || !session.machine.acceptInput(input.sequence())) {
            return;
        }
        InputState previous = session.input;
        // Logs only on the tick jump changes from released to pressed, not on every held tick.
        if (input.jump() && (previous == null || !previous.jump)) {
            FindMeSalvationMod.diagnostic("[Salvation ride/jump-input] player={} vehicle={} type={} "
                            + "onGround={} collisionGrounded={}",
                    player.m_20148_(), mount.m_20148_(), EntityType.m_20613_(mount.m_6095_()),
                    mount.m_20096_(), isGrounded(mount));
        }
        // Axes are clamped to [-1, 1], so forward 3.5 is stored as 1.0, and the input is stamped
        // with the current game time so prepareTick can discard it once it is older than 5 ticks.
        session.input = new InputState(
                Mth.m_14036_(input.strafe(), -1.0f, 1.0f),
                Mth.m_14036_(input.forward(), -1.0f, 1.0f),
                input.jump(),
                input.descend(),
                input.sprint(),
                player.m_284548_().m_46467_()
        );
    }

    /**
     * A request whose vehicle, session, session id or policy revision does not match is ignored
     * without any feedback.
     */
    public static void dismount(ServerPlayer player, RideDismountPayload request) {
        Entity vehicle = player.m_20202_();
        RideSession session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        if (!(vehicle instanceof LivingEntity mount) || session == null
                || !session.mountUuid.equals(mount.m_20148_())
                || !session.machine.sessionId().equals(request.sessionId())
                || session.policy.revision() != request.policyRevision()) {
            return;
        }
        revokeControl(player, mount, RideStopReason.DISMOUNTED);
    }

    /**
     * Does nothing unless the player's session is for this mount. The seat position and the
     * mount's velocity are read before the dismount call, while the player is still seated, and
     * then applied to the player afterwards.
     */
    private static void revokeControl(ServerPlayer player, LivingEntity mount, RideStopReason reason) {
        RideSession session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        if (session == null || !session.mountUuid.equals(mount.m_20148_())) {
            return;
        }
        Vec3 dismountPosition = UnifiedSeatPositioner.computePosition(
                mount, player, session.settings.seatPositionMode, session.settings.seatAnchor,
                session.settings.seatXOffset, session.settings.seatYOffset, session.settings.seatZOffset);
        Vec3 dismountVelocity = mount.m_20184_();
        GenericRideAuthority.runExplicitDismount(player, player::m_8127_);
        player.f_8906_.m_9774_(
                dismountPosition.f_82479_, dismountPosition.f_82480_, dismountPosition.f_82481_,
                player.m_146908_(), player.m_146909_());
        // Only the vertical component is floored at zero, so a mount velocity of (0.3, -0.5, 0.0)
        // leaves the rider moving at (0.3, 0.0, 0.0).
        player.m_20334_(
                dismountVelocity.f_82479_,
                Math.max(0.0, dismountVelocity.f_82480_),
                dismountVelocity.f_82481_
        );
        // Clears the same field prepareTick zeroes on every ridden tick.
        player.f_19789_ = 0.0f;
        // Feedback is disabled here and sent explicitly after the diagnostic, so the revoked
        // payload goes out exactly once.
        terminateSession(session, reason, player, false);
        FindMeSalvationMod.diagnostic("[Salvation ride/revoked] player={} vehicle={} reason={}",
                player.m_20148_(), mount.m_20148_(), reason);
        sendRevokedFeedback(player, session);
    }

    public static void requestDash(ServerPlayer player, RideDashRequestPayload request) {
        // Dash requests are ignored.
    }

    /**
     * Must run before finishTick in a tick, since finishTick only acts on mounts that still have a
     * ControlState. Mounts found valid are collected into active, and every CONTROLLED entry
     * outside that set is restored and removed at the end.
     */
    public static void prepareTick(MinecraftServer server) {
        cleanupStaleSessions(server);
        Set<UUID> active = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Entity vehicle = player.m_20202_();
            if (!(vehicle instanceof LivingEntity mount)) {
                continue;
            }

            RideSession session = SESSIONS_BY_PLAYER.get(player.m_20148_());
            // A ride stays valid only while the session targets this mount, its policy revision
            // equals the current global revision, and the player still owns the mount.
            boolean valid = session != null && session.mountUuid.equals(mount.m_20148_())
                    && session.policy.revision() == SalvationApi.policy().revision()
                    && TamingOwnershipService.isOwnedBy(player, mount);
            if (!valid) {
                // An invalid ride is only torn down if something is left over. revokeControl
                // returns early without a matching session, so a leftover CONTROLLED entry alone
                // is restored by the sweep below instead, as its mount never enters active.
                if (session != null || CONTROLLED.containsKey(mount.m_20148_())
                        || GenericRideAuthority.isActive(mount)) {
                    // A session whose revision is older than the current policy stops as
                    // POLICY_RELOADED; every other invalid case stops as REJECTED.
                    RideStopReason reason = session != null
                            && session.policy.revision() != SalvationApi.policy().revision()
                            ? RideStopReason.POLICY_RELOADED
                            : RideStopReason.REJECTED;
                    revokeControl(player, mount, reason);
                }
                continue;
            }

            InputState input = session.input;
            // Input more than 5 ticks old counts as no input: received at 100 and read at 106
            // gives 6 > 5, so ZERO is used. For the initial ZERO input the subtraction overflows
            // to a negative value, the test fails and ZERO stays in place, which gives the same
            // result.
            if (input == null || player.m_284548_().m_46467_() - input.tick > 5L) {
                input = InputState.ZERO;
            }
            active.add(mount.m_20148_());
            // The rider takes no fall damage while the companion carries them.
            player.f_19789_ = 0.0f;

            ProfileMovement capabilities = session.settings.capabilities;
            // Recaptures a ControlState when none is stored for the mount, for example after
            // removeEntity cleared it.
            ControlState state = CONTROLLED.computeIfAbsent(mount.m_20148_(),
                    ignored -> ControlState.capture(mount, capabilities));
            state.lastInput = input;
            // Locomotion is advanced first, so movement() and prepare act on this tick's state.
            state.updateLocomotion(mount, capabilities, input);
            CompanionMoveType movement = state.movement();
            state.prepare(mount, movement);
            // Keep the rider's air full when the riding policy grants water breathing.
            if (session.policy.riding().riderWaterBreathing()) {
                player.m_20301_(player.m_6062_());
            }
            // Because && binds tighter than ||, strafe counts as propulsion only when not flying;
            // forward beyond 0.01 always counts.
            boolean propelling = Math.abs(input.forward) > 0.01f
                    || movement != CompanionMoveType.FLY && Math.abs(input.strafe) > 0.01f;
            float sprintTarget = RideExperienceMode.sprintEnabled() && input.sprint && propelling
                    ? 1.0f : 0.0f;
            // The factor is 0.18 when the target is above the current intensity and 0.12
            // otherwise, so sprint intensity rises and falls at different rates.
            state.sprintIntensity = Mth.m_14179_(
                sprintTarget > state.sprintIntensity ? 0.18f : 0.12f,
                state.sprintIntensity,
                sprintTarget
            );
        }

        // The active set is handed over before the sweep so GenericRideAuthority reflects exactly
        // the mounts ridden this tick.
        GenericRideAuthority.setServerActive(active);
        Iterator<Map.Entry<UUID, ControlState>> iterator = CONTROLLED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ControlState> entry = iterator.next();
            if (!active.contains(entry.getKey())) {
                FindMeSalvationMod.diagnostic("[Salvation ride/restore] vehicle={} reason=no-active-passenger "
                                + "noAiBefore={}",
                        entry.getKey(), entry.getValue().entity instanceof Mob mob && mob.m_21525_());
                entry.getValue().restore();
                iterator.remove();
            }
        }
    }

    /**
     * Players without a matching session or without a ControlState for their mount are skipped.
     * Displacement is the mount's position change since the last finishTick, or since capture, and
     * lastPosition is advanced right after so the next tick measures from here.
     */
    public static void finishTick(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Entity vehicle = player.m_20202_();
            RideSession session = SESSIONS_BY_PLAYER.get(player.m_20148_());
            if (!(vehicle instanceof LivingEntity mount)
                    || session == null || !session.mountUuid.equals(mount.m_20148_())) {
                continue;
            }
            ControlState state = CONTROLLED.get(mount.m_20148_());
            if (state == null) {
                continue;
            }
            state.finishServerTick(mount);
            CompanionMoveType movement = state.movement();
            Vec3 displacement = mount.m_20182_().m_82546_(state.lastPosition);
            state.lastPosition = mount.m_20182_();
            // Native mounts that moved more than 1.0e-5 have their yaw derived from the
            // displacement's x and z, converted from radians to degrees, and applied with a 12.0
            // limit to both yaw fields.
            if (IceAndFireRideCompat.isNativeMount(mount) && displacement.m_165925_() > 1.0e-5D) {
                float movementYaw = (float) (Mth.m_14136_(-displacement.f_82479_, displacement.f_82481_)
                        * (180.0D / Math.PI));
                float bodyYaw = Mth.m_14148_(mount.m_146908_(), movementYaw, 12.0f);
                mount.m_146922_(bodyYaw);
                mount.f_20883_ = bodyYaw;
            }
            // The rider's m_146909_() value is passed as the view pitch that the dive and pull-up
            // checks test.
            TrickAward trick = detectTrick(state, mount, movement, displacement, player.m_146909_());
            if (trick != null) {
                FindMeSalvationMod.diagnostic("[Salvation ride/trick] player={} vehicle={} type={} "
                                + "movement={} trick={} perfect={} displacement={} speed={}",
                        player.m_20148_(), mount.m_20148_(), EntityType.m_20613_(mount.m_6095_()),
                        movement, trick.type, trick.perfect, displacement,
                        movement == CompanionMoveType.FLY
                                ? displacement.m_82553_()
                                : displacement.m_165924_());
                // On a trick tick the full feedback is sent before the trick acknowledgement, and
                // it replaces that tick's periodic feedback.
                SalvationNetwork.sendToPlayer(player, activeFeedback(session, state, state.sprintIntensity));
                SalvationNetwork.sendToPlayer(player, new RideTrickAckPayload(
                        session.machine.sessionId(), session.policy.revision(),
                        mount.m_20148_(), trick.type, trick.perfect));
            }
            if (trick == null && shouldSendPeriodicFeedback(player.m_284548_().m_46467_())) {
                SalvationNetwork.sendToPlayer(player, activeFeedback(session, state, state.sprintIntensity));
            }
            state.syncNativeAnimation(mount);
            trace(session, player, mount, state.lastInput, displacement);
        }
    }

    /**
     * Ends any session as DISCONNECTED without feedback, since no player object is passed.
     */
    public static void removePlayer(UUID playerUuid) {
        removePlayer(playerUuid, RideStopReason.DISCONNECTED);
    }

    /**
     * Ends the session without sending feedback and also clears the player's log throttle entry.
     */
    public static void removePlayer(UUID playerUuid, RideStopReason reason) {
        RideSession session = SESSIONS_BY_PLAYER.get(playerUuid);
        if (session != null) {
            terminateSession(session, reason, null, false);
        }
        LAST_REJECTION_LOG.remove(playerUuid);
    }

    /**
     * With a session the normal teardown runs. Without one, a leftover ControlState for this
     * entity is still restored and its ride authority revoked, so a mount left over from a swept
     * or replaced ride does not keep altered settings.
     */
    public static void removeEntity(UUID entityUuid) {
        if (entityUuid == null) {
            return;
        }
        RideSession session = SESSIONS_BY_MOUNT.get(entityUuid);
        if (session != null) {
            terminateSession(session, RideStopReason.ENTITY_REMOVED, null, false);
        } else {
            ControlState state = CONTROLLED.remove(entityUuid);
            if (state != null) {
                state.restore();
            }
            GenericRideAuthority.revokeServer(entityUuid);
        }
    }

    public static void clearAll() {
        // Both maps are merged so a session present in only one index is still terminated;
        // terminateSession ignores sessions that have already ended.
        Set<RideSession> sessions = new HashSet<>(SESSIONS_BY_PLAYER.values());
        sessions.addAll(SESSIONS_BY_MOUNT.values());
        for (RideSession session : sessions) {
            terminateSession(session, RideStopReason.SERVER_STOPPING, null, false);
        }
        // Restores any ControlState left without a session before the maps are cleared.
        CONTROLLED.values().forEach(ControlState::restore);
        CONTROLLED.clear();
        SESSIONS_BY_PLAYER.clear();
        SESSIONS_BY_MOUNT.clear();
        LAST_REJECTION_LOG.clear();
        GenericRideAuthority.clearServer();
    }

    /**
     * Single teardown path for sessions. A session that is null or already ENDED is ignored, so
     * repeated calls are harmless. beginStop runs before any map removal so the machine is already
     * stopping while entries are cleared.
     */
    private static void terminateSession(
            RideSession session,
            RideStopReason reason,
            ServerPlayer feedbackPlayer,
            boolean sendFeedback
    ) {
        if (session == null
                || session.machine.state() == RideSessionStateMachine.State.ENDED) {
            return;
        }
        session.machine.beginStop(reason);
        // remove(key, value) drops an entry only when it still points at this session, so a newer
        // ride stored under the same player or mount key survives.
        SESSIONS_BY_PLAYER.remove(session.playerUuid, session);
        boolean removedMount = SESSIONS_BY_MOUNT.remove(session.mountUuid, session);
        // Restores only if CONTROLLED still maps the mount to this session's own ControlState; a
        // state already swept by prepareTick or cleared by removeEntity is not restored twice
        // here.
        if (CONTROLLED.remove(session.mountUuid, session.control)) {
            session.control.restore();
        }
        // Authority is revoked only when this session owned the mount's entry, leaving a newer
        // session's authority untouched.
        if (removedMount) {
            GenericRideAuthority.revokeServer(session.mountUuid);
        }
        // RideStopEvent is posted only when end reports success, with UNKNOWN when the machine
        // recorded no reason.
        if (session.machine.end(reason)) {
            RideStopReason effectiveReason = session.machine.stopReason() == null
                    ? RideStopReason.UNKNOWN
                    : session.machine.stopReason();
            MinecraftForge.EVENT_BUS.post(new RideStopEvent(
                    session.machine.sessionId(), session.playerUuid, session.mountUuid,
                    session.policy, effectiveReason));
        }
        if (sendFeedback && feedbackPlayer != null) {
            sendRevokedFeedback(feedbackPlayer, session);
        }
    }

    /**
     * Iterates a copy because terminateSession removes from SESSIONS_BY_PLAYER. A session survives
     * only while its player is online, rides a LivingEntity with the session's mount UUID, and
     * that mount's m_9236_() is the same object as the player's; otherwise it ends as DISCONNECTED
     * when offline or DISMOUNTED with feedback.
     */
    private static void cleanupStaleSessions(MinecraftServer server) {
        for (RideSession session : List.copyOf(SESSIONS_BY_PLAYER.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(session.playerUuid);
            boolean matching = player != null && player.m_20202_() instanceof LivingEntity mount
                    && mount.m_20148_().equals(session.mountUuid)
                    && mount.m_9236_() == player.m_9236_();
            if (!matching) {
                terminateSession(session,
                        player == null ? RideStopReason.DISCONNECTED : RideStopReason.DISMOUNTED,
                        player, player != null);
            }
        }
    }

    /**
     * Sends an inactive payload that keeps the session id, policy revision, last input sequence
     * and mount UUID so the client can tell which ride ended; all tuning and seat fields take
     * neutral defaults.
     */
    private static void sendRevokedFeedback(ServerPlayer player, RideSession session) {
        SalvationNetwork.sendToPlayer(player, new RideFeedbackPayload(
                session.machine.sessionId(), session.policy.revision(),
                session.machine.lastInputSequence(), session.mountUuid, false,
                0.0F, CompanionMoveType.WALK, RideFeelPreset.AUTO, ProfileMovement.WALK,
                RideLocomotionState.GROUND, GroundControlStyle.AUTO, FlightControlStyle.AUTO,
                SwimControlStyle.AUTO, RideTuning.defaults(), 0.0F, 0.0F, 0.0F,
                SeatPositionMode.UNIFIED, SeatPoseMode.SITTING, SeatAnchor.defaults(), false));
    }

    /**
     * Active payload built from the session's captured settings and the current locomotion state;
     * the sprint intensity is whatever the caller passes, 0 on mount and the smoothed value
     * afterwards.
     */
    private static RideFeedbackPayload activeFeedback(
            RideSession session, ControlState state, float sprintIntensity
    ) {
        RideSettings settings = session.settings;
        return new RideFeedbackPayload(
                session.machine.sessionId(), session.policy.revision(),
                session.machine.lastInputSequence(), session.mountUuid, true,
                sprintIntensity, state.movement(), settings.rideFeel, settings.capabilities,
                state.locomotionState, settings.groundControlStyle, settings.flightControlStyle,
                settings.swimControlStyle, settings.rideTuning,
                settings.seatXOffset, settings.seatYOffset, settings.seatZOffset,
                settings.seatPositionMode, settings.seatPoseMode, settings.seatAnchor,
                session.policy.riding().riderWaterBreathing());
    }

    /**
     * For sources in the DamageTypeTags.f_268549_ tag, damage is blocked for a mount with a
     * session, or for an entity riding a LivingEntity that has one. Otherwise only a controlled
     * mount is protected, and only from the two listed damage types.
     */
    public static boolean preventsRideDamage(LivingEntity victim, DamageSource source) {
        RideSession session = SESSIONS_BY_MOUNT.get(victim.m_20148_());
        ControlState state = session == null ? null : session.control;
        if (source.m_269533_(DamageTypeTags.f_268549_)) {
            if (state != null) {
                return true;
            }
            return victim.m_20202_() instanceof LivingEntity mount
                    && SESSIONS_BY_MOUNT.containsKey(mount.m_20148_());
        }
        return state != null
                && (source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268752_));
    }

    private static boolean isGrounded(LivingEntity mount) {
        // On-ground flag, or any collision just below the bounding box.
        return mount.m_20096_()
                || !mount.m_9236_().m_45756_(
                mount, mount.m_20191_().m_82386_(0.0, -0.1, 0.0));
    }

    /**
     * The required fluid height scales with m_20206_() times 0.35, clamped to [0.25, 0.75]: 2.0
     * gives 0.7, 0.5 gives 0.175 raised to 0.25, 4.0 gives 1.4 lowered to 0.75.
     */
    private static boolean isSubmerged(LivingEntity mount) {
        if (!mount.m_20072_()) {
            return false;
        }
        double requiredDepth = Mth.m_14008_(mount.m_20206_() * 0.35, 0.25, 0.75);
        return mount.m_204036_(FluidTags.f_13131_) >= requiredDepth;
    }

    /**
     * Returns at most one award per tick. When the feature is off, it returns before the cooldown
     * or any counter moves. The displacement stands in for velocity, so speeds are blocks per
     * tick, measured in 3D while flying and horizontally otherwise. Checks run as pull-up, drift
     * release, deep ascent, surface skim, and each later check needs award still null.
     */
    private static TrickAward detectTrick(
            ControlState state, LivingEntity mount, CompanionMoveType movement,
            Vec3 displacement, float viewPitch
    ) {
        if (!RideExperienceMode.hiddenTechniqueBoostsEnabled()) {
            return null;
        }
        // The cooldown falls by one on every enabled call, whatever the movement mode.
        if (state.trickCooldown > 0) {
            state.trickCooldown--;
        }
        boolean grounded = isGrounded(mount);
        boolean inWater = mount.m_20072_();
        Vec3 velocity = displacement;
        double speed = movement == CompanionMoveType.FLY
                ? velocity.m_82553_() : velocity.m_165924_();
        InputState input = state.lastInput;
        TrickAward award = null;
        double signedTurn = signedHorizontalTurn(state, velocity);

        // A dive tick needs flight, forward input, speed above 0.34, view pitch above 24 and a
        // drop faster than 0.08 per tick. Dive ticks cap at 40, the peak drop speed is kept, and
        // each dive tick refills an 8-tick grace window.
        if (movement == CompanionMoveType.FLY
                && input.forward > 0.01f && speed > 0.34
                && viewPitch > 24.0f && velocity.f_82480_ < -0.08) {
            state.diveTicks = Math.min(40, state.diveTicks + 1);
            state.divePeakSpeed = Math.max(state.divePeakSpeed, -velocity.f_82480_);
            state.diveGraceTicks = 8;
        } else if (movement == CompanionMoveType.FLY
                && state.diveTicks >= 4
                && state.diveGraceTicks > 0
                && input.forward > 0.01f && viewPitch < -12.0f && velocity.f_82480_ > 0.05) {
            if (state.trickCooldown == 0 && award == null) {
                boolean perfect = state.diveTicks >= 10 && state.divePeakSpeed >= 0.18;
                award = new TrickAward(RideTrickType.PULL_UP, perfect);
                state.trickCooldown = 40;
            }
            // The dive is cleared even when the cooldown blocked the award, so a pull-up during
            // cooldown is lost rather than deferred.
            state.diveTicks = 0;
            state.diveGraceTicks = 0;
            state.divePeakSpeed = 0.0;
        } else if (state.diveGraceTicks > 0) {
            state.diveGraceTicks--;
        } else {
            state.diveTicks = 0;
            state.divePeakSpeed = 0.0;
        }

        // Carving needs grounded walking with forward input and speed above 0.28. Ticks with
        // strafe of at least 0.35 and a turn of at least 0.008 rad add the turn to the angle;
        // releasing strafe below 0.15 after 6 or more ticks ends the carve.
        if (movement == CompanionMoveType.WALK && grounded
                && input.forward > 0.01f && speed > 0.28) {
            if (Math.abs(input.strafe) >= 0.35f && Math.abs(signedTurn) >= 0.008) {
                state.landCarveTicks = Math.min(60, state.landCarveTicks + 1);
                state.landCarveAngle += Math.abs(signedTurn);
                state.landCarvePeakSpeed = Math.max(state.landCarvePeakSpeed, speed);
            } else if (Math.abs(input.strafe) < 0.15f && state.landCarveTicks >= 6) {
                // Needs 0.10 rad in total: 10 ticks of 0.02 rad give 0.20, enough for a plain
                // award. Perfect needs 14 ticks, 0.38 rad and peak speed 0.58; the cooldown
                // becomes 18.
                if (state.trickCooldown == 0 && award == null && state.landCarveAngle >= 0.10) {
                    boolean perfect = state.landCarveTicks >= 14
                            && state.landCarveAngle >= 0.38
                            && state.landCarvePeakSpeed >= 0.58;
                    award = new TrickAward(RideTrickType.DRIFT_RELEASE, perfect);
                    state.trickCooldown = 18;
                }
                resetLandCarve(state);
            }
        } else if (movement != CompanionMoveType.WALK || !grounded || speed < 0.20) {
            resetLandCarve(state);
        }

        // Mirrors the flight dive underwater: sinking faster than 0.04 at speed above 0.25 builds
        // up to 40 ticks and refills an 8-tick grace. Rising faster than 0.04 after 5 or more
        // ticks awards DEEP_ASCENT, perfect at 10 ticks and peak speed 0.56, with cooldown 18.
        if (movement == CompanionMoveType.SWIM && inWater
                && input.forward > 0.01f && speed > 0.25 && velocity.f_82480_ < -0.04) {
            state.deepDiveTicks = Math.min(40, state.deepDiveTicks + 1);
            state.deepDivePeakSpeed = Math.max(state.deepDivePeakSpeed, speed);
            state.deepDiveGraceTicks = 8;
        } else if (movement == CompanionMoveType.SWIM && inWater
                && state.deepDiveTicks >= 5
                && state.deepDiveGraceTicks > 0
                && input.forward > 0.01f && velocity.f_82480_ > 0.04) {
            if (state.trickCooldown == 0 && award == null) {
                boolean perfect = state.deepDiveTicks >= 10
                        && state.deepDivePeakSpeed >= 0.56;
                award = new TrickAward(RideTrickType.DEEP_ASCENT, perfect);
                state.trickCooldown = 18;
            }
            state.deepDiveTicks = 0;
            state.deepDiveGraceTicks = 0;
            state.deepDivePeakSpeed = 0.0;
        } else if (state.deepDiveGraceTicks > 0) {
            state.deepDiveGraceTicks--;
        } else {
            state.deepDiveTicks = 0;
            state.deepDivePeakSpeed = 0.0;
        }

        // Sustained fast, level swimming near the water surface earns one surface skim per run.
        boolean surfaceSkim = movement == CompanionMoveType.SWIM && inWater
                && input.forward > 0.01f && speed > 0.30
                && Math.abs(velocity.f_82480_) < 0.13 && isNearWaterSurface(mount);
        // The award is checked on every skim tick from the 16th on until granted, so a cooldown
        // running at tick 16 only delays it; after that no further skim is awarded until the run
        // breaks and the flag resets.
        if (surfaceSkim) {
            state.surfaceSkimTicks = Math.min(80, state.surfaceSkimTicks + 1);
            if (!state.surfaceSkimAwarded && state.surfaceSkimTicks >= 16
                    && state.trickCooldown == 0 && award == null) {
                boolean perfect = speed >= 0.56 && Math.abs(velocity.f_82480_) < 0.065;
                award = new TrickAward(RideTrickType.SURFACE_SKIM, perfect);
                state.trickCooldown = 18;
                state.surfaceSkimAwarded = true;
            }
        } else {
            state.surfaceSkimTicks = 0;
            state.surfaceSkimAwarded = false;
        }

        state.wasInWater = inWater;
        state.lastVerticalVelocity = velocity.f_82480_;
        return award;
    }

    /**
     * Returns 0 without moving or on the first moving call, because the stored direction starts as
     * the zero vector. Otherwise the angle comes from acos of m_82526_ clamped to [-1, 1], since a
     * rounded 1.0000001 would make acos return NaN, and takes its sign from the y of m_82537_.
     */
    private static double signedHorizontalTurn(ControlState state, Vec3 velocity) {
        Vec3 horizontal = new Vec3(velocity.f_82479_, 0.0, velocity.f_82481_);
        if (horizontal.m_82556_() < 1.0e-5) {
            return 0.0;
        }
        Vec3 direction = horizontal.m_82541_();
        Vec3 previous = state.lastHorizontalDirection;
        state.lastHorizontalDirection = direction;
        if (previous.m_82556_() < 1.0e-5) {
            return 0.0;
        }
        double angle = Math.acos(Mth.m_14008_(previous.m_82526_(direction), -1.0, 1.0));
        return Math.copySign(angle, previous.m_82537_(direction).f_82480_);
    }

    /**
     * Outside water this is false without consulting RideWaterline; otherwise the fluid height for
     * the water tag decides.
     */
    private static boolean isNearWaterSurface(LivingEntity mount) {
        if (!mount.m_20072_()) {
            return false;
        }
        return RideWaterline.isNearTarget(mount.m_204036_(FluidTags.f_13131_));
    }

    private static void resetLandCarve(ControlState state) {
        state.landCarveTicks = 0;
        state.landCarveAngle = 0.0;
        state.landCarvePeakSpeed = 0.0;
    }

    /**
     * Throttled per player: last log at 100, now 130 gives 30 < 40 and skips; now 140 logs again.
     * Reads the mount's redeemed status and a persistent-data flag only to enrich the log.
     */
    private static void logRejectedInput(
            ServerPlayer player, Entity vehicle, boolean genericControl, boolean owned
    ) {
        long now = player.m_284548_().m_46467_();
        Long last = LAST_REJECTION_LOG.get(player.m_20148_());
        if (last != null && now - last < 40L) {
            return;
        }
        LAST_REJECTION_LOG.put(player.m_20148_(), now);
        boolean redeemed = vehicle instanceof LivingEntity living
                && RitualProfileService.isRedeemed(living);
        boolean genericMarker = vehicle instanceof LivingEntity living
                && living.getPersistentData().m_128471_("FindMeSalvationGenericControl");
        FindMeSalvationMod.diagnostic("[Salvation ride/input-rejected] player={} vehicle={} type={} "
                        + "redeemed={} genericMarker={} genericControl={} owned={}",
                player.m_20148_(), vehicle == null ? "null" : vehicle.m_20148_(),
                vehicle == null ? "null" : EntityType.m_20613_(vehicle.m_6095_()),
                redeemed, genericMarker, genericControl, owned);
    }

    /**
     * Logs only when the session age is 0, 1, 2, 5, 10, 20 or 40 ticks, measured from the game
     * time captured when the session was created.
     */
    private static void trace(
            RideSession session, ServerPlayer player, LivingEntity mount,
            InputState input, Vec3 displacement
    ) {
        long now = player.m_284548_().m_46467_();
        int age = (int) (now - session.trace.startTick);
        if (age != 0 && age != 1 && age != 2 && age != 5 && age != 10
                && age != 20 && age != 40) {
            return;
        }
        double waterDepth = mount.m_20072_() ? mount.m_204036_(FluidTags.f_13131_) : 0.0;
        FindMeSalvationMod.diagnostic("[Salvation ride/trace] tick={} player={} vehicle={} type={} "
                        + "locomotion={} movement={} bodySize={} waterDepth={} nearSurface={} redeemed={} generic={} "
                        + "owned={} riding={} passenger={} "
                        + "input=({},{},jump={},descend={},sprint={}) pos={} velocity={} displacement={} "
                        + "onGround={} submerged={} noGravity={} noAi={} transport=vanilla_vehicle_packets "
                        + "removed={}",
                age, player.m_20148_(), mount.m_20148_(), EntityType.m_20613_(mount.m_6095_()),
                CONTROLLED.containsKey(mount.m_20148_())
                        ? CONTROLLED.get(mount.m_20148_()).locomotionState : "none",
                CONTROLLED.containsKey(mount.m_20148_())
                        ? CONTROLLED.get(mount.m_20148_()).movement()
                        : RitualProfileService.redeemedMovement(mount), session.settings.rideFeel,
                waterDepth, isNearWaterSurface(mount), RitualProfileService.isRedeemed(mount),
                true,
                TamingOwnershipService.isOwnedBy(player, mount), player.m_20202_() == mount,
                mount.m_20363_(player), input.strafe, input.forward, input.jump, input.descend,
                input.sprint, mount.m_20182_(), mount.m_20184_(), displacement, mount.m_20096_(),
                isSubmerged(mount), mount.m_20068_(),
                mount instanceof Mob mob && mob.m_21525_(),
                mount.m_213877_());
    }

    /**
     * Axes hold values clamped to [-1, 1]; tick is the game time the input arrived.
     */
    private record InputState(float strafe, float forward, boolean jump, boolean descend, boolean sprint, long tick) {
        /**
         * Neutral input with the smallest tick value, used as the start value and as the
         * replacement for stale input.
         */
        static final InputState ZERO = new InputState(0.0f, 0.0f, false, false, false, Long.MIN_VALUE);
    }

    private record TrickAward(RideTrickType type, boolean perfect) {
    }

    /**
     * Holds the game time the session started, which trace subtracts to get the session age.
     */
    private static final class RideTrace {
        final long startTick;

        RideTrace(long startTick) {
            this.startTick = startTick;
        }
    }

    private static final class DashGate {
        int lastSequence;
        long nextAllowedTick;
    }

    /**
     * Per-session snapshot of profile settings, taken once by capture at mount time.
     */
    private record RideSettings(
            ProfileMovement capabilities,
            RideFeelPreset rideFeel,
            GroundControlStyle groundControlStyle,
            FlightControlStyle flightControlStyle,
            SwimControlStyle swimControlStyle,
            RideTuning rideTuning,
            float seatXOffset,
            float seatYOffset,
            float seatZOffset,
            SeatPositionMode seatPositionMode,
            SeatPoseMode seatPoseMode,
            SeatAnchor seatAnchor
    ) {
        static RideSettings capture(LivingEntity mount, ResolvedCreaturePolicy policy) {
            return new RideSettings(
                    RitualProfileService.movementCapabilities(mount, policy),
                    RitualProfileService.rideFeel(mount),
                    RitualProfileService.groundControlStyle(mount),
                    RitualProfileService.flightControlStyle(mount),
                    RitualProfileService.swimControlStyle(mount),
                    RitualProfileService.rideTuning(mount),
                    RitualProfileService.seatXOffset(mount),
                    RitualProfileService.seatYOffset(mount),
                    RitualProfileService.seatZOffset(mount),
                    RitualProfileService.seatPositionMode(mount),
                    RitualProfileService.seatPoseMode(mount),
                    RitualProfileService.seatAnchor(mount)
            );
        }
    }

    /**
     * Joins one player and one mount under a state machine built with the session id and the
     * policy revision in force when the ride started; that revision is compared with the current
     * one on every tick and on every payload.
     */
    private static final class RideSession {
        final UUID playerUuid;
        final UUID mountUuid;
        final ResolvedCreaturePolicy policy;
        final RideSettings settings;
        final ControlState control;
        final RideSessionStateMachine machine;
        final DashGate dashGate = new DashGate();
        final RideTrace trace;
        InputState input = InputState.ZERO;

        RideSession(
                UUID sessionId, ServerPlayer player, LivingEntity mount,
                ResolvedCreaturePolicy policy, RideSettings settings, ControlState control
        ) {
            this.playerUuid = player.m_20148_();
            this.mountUuid = mount.m_20148_();
            this.policy = policy;
            this.settings = settings;
            this.control = control;
            this.machine = new RideSessionStateMachine(sessionId, policy.revision());
            this.trace = new RideTrace(player.m_284548_().m_46467_());
        }
    }

    /**
     * Constructing one calls TamingOwnershipService.beginRide and records the mount's original
     * gravity, AI, step height, flight state and follow mode, so each capture has to be paired
     * with restore, which calls finishRide with that follow mode. It also carries the locomotion
     * state and trick counters across ticks.
     */
    private static final class ControlState {
        final LivingEntity entity;
        final boolean noGravity;
        final boolean noAi;
        final float maxUpStep;
        final IceAndFireRideCompat.FlightState originalFlightState;
        final CompanionFollowMode followMode;
        RideLocomotionState locomotionState;
        InputState lastInput = InputState.ZERO;
        Vec3 lastPosition;
        float sprintIntensity;
        int trickCooldown;
        boolean wasInWater;
        double divePeakSpeed;
        int diveTicks;
        int diveGraceTicks;
        double lastVerticalVelocity;
        Vec3 lastHorizontalDirection = Vec3.f_82478_;
        int landCarveTicks;
        double landCarveAngle;
        double landCarvePeakSpeed;
        int deepDiveTicks;
        int deepDiveGraceTicks;
        double deepDivePeakSpeed;
        int surfaceSkimTicks;
        boolean surfaceSkimAwarded;
        int stateTicks;
        int jumpHoldTicks;
        int landingContactTicks;
        int waterEnterTicks;
        int waterExitTicks;
        int surfaceContactTicks;
        int surfaceLostTicks;

        private ControlState(LivingEntity entity, ProfileMovement capabilities) {
            this.entity = entity;
            this.noGravity = entity.m_20068_();
            this.noAi = entity instanceof Mob mob && mob.m_21525_();
            this.maxUpStep = entity.m_274421_();
            this.originalFlightState = IceAndFireRideCompat.captureFlightState(entity);
            this.followMode = TamingOwnershipService.beginRide(entity);
            this.locomotionState = initialLocomotion(entity, capabilities);
            this.lastPosition = entity.m_20182_();
            this.wasInWater = entity.m_20072_();
            this.lastVerticalVelocity = entity.m_20184_().f_82480_;
        }

        static ControlState capture(LivingEntity entity, ProfileMovement capabilities) {
            return new ControlState(entity, capabilities);
        }

        CompanionMoveType movement() {
            return locomotionState.movement();
        }

        /**
         * Counts run every tick in every state: jump hold, submerged and dry runs, and
         * near-surface and off-surface runs. Each state then checks its exits in priority order,
         * so submersion beats takeoff in GROUND. Example: jump held four ticks while rising 0.1
         * per tick switches GROUND to TAKEOFF.
         */
        void updateLocomotion(LivingEntity mount, ProfileMovement capabilities, InputState input) {
            stateTicks++;
            jumpHoldTicks = input.jump ? jumpHoldTicks + 1 : 0;
            boolean grounded = RitualRideService.isGrounded(mount);
            boolean submerged = RitualRideService.isSubmerged(mount);
            boolean nearSurface = RitualRideService.isNearWaterSurface(mount);
            waterEnterTicks = submerged ? waterEnterTicks + 1 : 0;
            waterExitTicks = submerged ? 0 : waterExitTicks + 1;
            surfaceContactTicks = nearSurface ? surfaceContactTicks + 1 : 0;
            surfaceLostTicks = nearSurface ? 0 : surfaceLostTicks + 1;
            boolean canWalk = capabilities.supports(CompanionMoveType.WALK);
            boolean canFly = capabilities.supports(CompanionMoveType.FLY);
            boolean canSwim = capabilities.supports(CompanionMoveType.SWIM);

            switch (locomotionState) {
                case GROUND -> {
                    if (canSwim && waterEnterTicks >= WATER_COMMIT_TICKS) {
                        transition(mount, RideLocomotionState.SWIMMING, "submerged");
                    } else if (canFly && !mount.m_20072_()
                            && jumpHoldTicks >= TAKEOFF_HOLD_TICKS
                            && (!grounded || mount.m_20184_().f_82480_ > 0.025)) {
                        transition(mount, RideLocomotionState.TAKEOFF, "takeoff-hold");
                    } else if (!canWalk && canFly) {
                        transition(mount, RideLocomotionState.FLIGHT, "flight-only");
                    } else if (!canWalk && canSwim) {
                        transition(mount, RideLocomotionState.SWIMMING, "swim-only");
                    }
                }
                case TAKEOFF -> {
                    if (canSwim && waterEnterTicks >= WATER_COMMIT_TICKS) {
                        transition(mount, RideLocomotionState.SWIMMING, "takeoff-submerged");
                    } else if (!canFly && canWalk) {
                        transition(mount, RideLocomotionState.GROUND, "flight-disabled");
                    } else if (stateTicks >= TAKEOFF_COMMIT_TICKS) {
                        transition(mount, RideLocomotionState.FLIGHT, "takeoff-complete");
                    }
                }
                case FLIGHT -> {
                    if (canSwim && waterEnterTicks >= WATER_COMMIT_TICKS) {
                        transition(mount, RideLocomotionState.SWIMMING, "flight-submerged");
                    } else if (!canFly && canWalk) {
                        transition(mount, RideLocomotionState.GROUND, "flight-disabled");
                    } else {
                        // A landing needs walking support, descend held, ground contact and
                        // vertical speed below 0.16 on four consecutive ticks; any miss restarts
                        // the count.
                        boolean stableContact = canWalk && input.descend && grounded
                                && Math.abs(mount.m_20184_().f_82480_) < 0.16;
                        landingContactTicks = stableContact ? landingContactTicks + 1 : 0;
                        if (landingContactTicks >= LANDING_CONTACT_TICKS) {
                            transition(mount, RideLocomotionState.LANDING, "controlled-contact");
                        }
                    }
                }
                case LANDING -> {
                    // Letting go of descend or losing ground contact returns to FLIGHT; four
                    // updates of steady contact finish on GROUND.
                    if (!canWalk || !grounded || !input.descend) {
                        transition(mount, RideLocomotionState.FLIGHT, "landing-aborted");
                    } else if (stateTicks >= 4) {
                        transition(mount, RideLocomotionState.GROUND, "landing-complete");
                    }
                }
                case SWIMMING -> {
                    if (!canSwim && canWalk) {
                        transition(mount, RideLocomotionState.GROUND, "swim-disabled");
                    } else if (canWalk && surfaceContactTicks >= WATER_COMMIT_TICKS
                            && !input.descend) {
                        transition(mount, RideLocomotionState.SURFACE, "surface-reached");
                    } else if (!submerged && waterExitTicks >= 2 && canWalk && grounded) {
                        transition(mount, RideLocomotionState.GROUND, "left-water-grounded");
                    }
                }
                case SURFACE -> {
                    // Holding descend dives only while still in water; losing the surface for 4
                    // ticks while submerged also returns to SWIMMING.
                    if (!canWalk) {
                        transition(mount, canSwim ? RideLocomotionState.SWIMMING : RideLocomotionState.GROUND,
                                "surface-disabled");
                    } else if (canSwim && input.descend && mount.m_20072_()) {
                        transition(mount, RideLocomotionState.SWIMMING, "surface-dive");
                    } else if (canSwim && submerged && surfaceLostTicks >= 4) {
                        transition(mount, RideLocomotionState.SWIMMING, "surface-submerged");
                    } else if (!mount.m_20072_() && grounded) {
                        transition(mount, RideLocomotionState.GROUND, "surface-dry");
                    }
                }
                case BREACH -> {
                    if (canSwim && waterEnterTicks >= 2) {
                        transition(mount, RideLocomotionState.SWIMMING, "water-reentry");
                    } else if (canWalk && grounded) {
                        transition(mount, RideLocomotionState.GROUND, "breach-landed");
                    }
                }
            }
        }

        /**
         * Switching to the current state does nothing, so counters are not reset by repeated
         * requests. A real change clears stateTicks and the landing and surface counters, while
         * jump-hold and water run counters carry over.
         */
        private void transition(LivingEntity mount, RideLocomotionState next, String reason) {
            if (locomotionState == next) {
                return;
            }
            RideLocomotionState previous = locomotionState;
            locomotionState = next;
            stateTicks = 0;
            landingContactTicks = 0;
            surfaceContactTicks = 0;
            surfaceLostTicks = 0;
            FindMeSalvationMod.diagnostic("[Salvation ride/locomotion] vehicle={} type={} {} -> {} "
                            + "reason={} onGround={} submerged={} velocity={}",
                    mount.m_20148_(), EntityType.m_20613_(mount.m_6095_()), previous, next,
                    reason, mount.m_20096_(), RitualRideService.isSubmerged(mount),
                    mount.m_20184_());
        }

        /**
         * Runs on every ridden tick. The gravity flag follows whether the mount is flying, and
         * while walking the step height becomes at least 1.1: a captured 0.6 becomes 1.1, while
         * 1.5 stays. restore puts both back from the captured values.
         */
        void prepare(LivingEntity mount, CompanionMoveType movement) {
            if (mount instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                boolean nativeMount = IceAndFireRideCompat.isNativeMount(mount);
                boolean requiresLiveAi = EnderDragonRideCompat.requiresLiveAi(mount);
                // Native mounts and mounts that need live AI keep their goals running.
                if (RitualRideService.shouldSuspendWholeAi(nativeMount, requiresLiveAi)) {
                    mob.m_21557_(true);
                }
            }
            EnderDragonRideCompat.prepareServerTick(mount);
            mount.m_20242_(movement == CompanionMoveType.FLY);
            mount.m_274367_(movement == CompanionMoveType.WALK
                    ? Math.max(1.1f, maxUpStep) : maxUpStep);
            // Same air refill prepareTick gives the rider under water breathing, applied to every
            // controlled mount.
            mount.m_20301_(mount.m_6062_());
            mount.f_19789_ = 0.0f;
            syncNativeAnimation(mount);
        }

        void finishServerTick(LivingEntity mount) {
            EnderDragonRideCompat.finishServerTick(mount);
        }

        void syncNativeAnimation(LivingEntity mount) {
            IceAndFireRideCompat.applyLocomotionState(mount, locomotionState);
        }

        /**
         * Skipped when m_213877_() is true, the value trace logs as removed. Gravity, step height
         * and AI flags go back to their captured values, and TamingOwnershipService.finishRide
         * receives the follow mode returned by beginRide at capture.
         */
        void restore() {
            if (entity.m_213877_()) {
                return;
            }
            entity.m_20242_(noGravity);
            entity.m_274367_(maxUpStep);
            if (entity instanceof Mob mob) {
                mob.m_21557_(noAi);
            }
            EnderDragonRideCompat.release(entity, noAi);
            TamingOwnershipService.finishRide(entity, followMode);
            FindMeSalvationMod.diagnostic("[Salvation ride/restore-complete] vehicle={} "
                            + "noAiRestored={} noGravityRestored={}",
                    entity.m_20148_(), noAi, noGravity);
            IceAndFireRideCompat.restoreFlightState(entity, originalFlightState);
        }
    }

    /**
     * Picks the state a new capture starts in: a submerged swimmer starts in SURFACE when it can
     * also walk and is near the surface, otherwise in SWIMMING. A flyer that cannot walk starts in
     * FLIGHT, any walker on GROUND, a swimmer out of water in SWIMMING, and a mount with no
     * supported mode on GROUND.
     */
    private static RideLocomotionState initialLocomotion(
            LivingEntity entity, ProfileMovement capabilities
    ) {
        if (capabilities.supports(CompanionMoveType.SWIM) && isSubmerged(entity)) {
            if (capabilities.supports(CompanionMoveType.WALK) && isNearWaterSurface(entity)) {
                return RideLocomotionState.SURFACE;
            }
            return RideLocomotionState.SWIMMING;
        }
        if (capabilities.supports(CompanionMoveType.FLY)
                && !capabilities.supports(CompanionMoveType.WALK)) {
            return RideLocomotionState.FLIGHT;
        }
        if (capabilities.supports(CompanionMoveType.WALK)) {
            return RideLocomotionState.GROUND;
        }
        if (capabilities.supports(CompanionMoveType.SWIM)) {
            return RideLocomotionState.SWIMMING;
        }
        return RideLocomotionState.GROUND;
    }
}
