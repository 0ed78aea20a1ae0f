/*
 * Records and answers who owns a creature, and keeps a tamed companion's follow, stay and ride
 * state in step across the game and the mod's integration hooks. Taming sets the native owner
 * first, then writes the tamed flag, owner UUID and follow mode into the entity's persistent data,
 * then runs the combat, network, quest and client-effect steps. Owner lookups read that persistent
 * owner first and only then the native and integration owners. beginRide hands back the mode in
 * force before the ride, and finishRide expects that mode back to restore anchors, sit state and
 * companion hooks.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.common.CompanionFollowMode;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.compat.HuntingQuestCompat;
import com.mivinor.findmesalvation.compat.OptionalFindMeCompat;
import com.mivinor.findmesalvation.domain.companion.CompanionFollowAuthority;
import com.mivinor.findmesalvation.integration.SalvationIntegrationHooks;
import com.mivinor.findmesalvation.network.SalvationNetwork;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless static utility: all companion state lives in each entity's persistent data under the
 * keys below, so it goes with the entity rather than this class.
 */
public final class TamingOwnershipService {
    /**
     * Public so other services can read the same persistent-data entries; renaming any key orphans
     * the data already written under the old name.
     */
    public static final String TAMED_KEY = "SalvationTamed";
    public static final String OWNER_KEY = "SalvationOwner";
    public static final String FOLLOW_MODE_KEY = "SalvationFollowMode";

    /**
     * The roam anchor is split over three double entries; roamAnchor uses the stored point only
     * when all three are present.
     */
    private static final String ROAM_X_KEY = "SalvationRoamX";
    private static final String ROAM_Y_KEY = "SalvationRoamY";
    private static final String ROAM_Z_KEY = "SalvationRoamZ";

    private TamingOwnershipService() {}

    /** Tames the target using an explicit ritual profile. */
    public static boolean tame(ServerPlayer player, LivingEntity target, RitualProfile profile) {
        return tameInternal(player, target, profile);
    }

    /** Tames the target only when the resolved policy allows salvation ownership. */
    public static boolean tame(ServerPlayer player, LivingEntity target, ResolvedCreaturePolicy policy) {
        // A null policy, or one that forbids salvation ownership, rejects the taming before
        // anything is written.
        if (policy == null || !policy.ownership().allowsSalvation()) {
            return false;
        }

        // The policy only gates here; the profile handed on is looked up from the server and the
        // entity type's registry key, as inheritOffspring does for offspring.
        RitualProfile legacyProfile =
                RitualProfileService.profile(
                        player.m_20194_(),
                        EntityType.m_20613_(target.m_6095_()));
        return tameInternal(player, target, legacyProfile);
    }

    private static boolean tameInternal(ServerPlayer player, LivingEntity target, RitualProfile profile) {
        // A creature with no owner, or one the same player already owns, passes; only a different
        // owner blocks, and a rejected call changes nothing.
        if (player == null || target == null || target == player || !target.m_6084_() || isOwnedByAnother(player, target)) {
            return false;
        }
        // The native owner is assigned before the persistent OWNER_KEY is written, so both routes
        // report the same player once taming finishes.
        applyNativeOwner(player, target);
        SalvationIntegrationHooks.completeSalvationTaming(target, player.m_20148_());
        target.getPersistentData().m_128379_(TAMED_KEY, true);
        target.getPersistentData().m_128362_(OWNER_KEY, player.m_20148_());
        // A freshly tamed creature always starts in FOLLOW, whatever mode it held before.
        target.getPersistentData().m_128359_(FOLLOW_MODE_KEY, CompanionFollowMode.FOLLOW.name());
        RitualProfileService.markTamed(target, profile);
        // pacify returns the UUIDs whose boss display must be suppressed, and that set is sent to
        // clients on the next line.
        Set<UUID> suppressed = TamedCombatService.pacify(player, target);
        SalvationNetwork.sendBossSuppression(target, suppressed);
        notifyHuntingQuest(player, target, "salvation");
        // Entity event 7 plays the taming-success effect for clients.
        player.m_284548_().m_7605_(target, (byte) 7);
        return true;
    }

    private static void notifyHuntingQuest(ServerPlayer player, LivingEntity target, String eventName) {
        HuntingQuestCompat.notifyRitualTargetSuccess(player, target, eventName);
    }

    public static boolean canRide(ServerPlayer player, LivingEntity target) {
        // Rejects cheaply before resolving the creature policy; the overload below repeats the
        // same checks because it can also be called directly with a policy.
        if (player == null || target == null || !target.m_6084_() || player.m_9236_() != target.m_9236_()) {
            return false;
        }
        return canRide(
                player, target, SalvationApi.policy().resolve(target));
    }

    static boolean canRide(
            ServerPlayer player, LivingEntity target, ResolvedCreaturePolicy policy) {
        return player != null
                && target != null
                && target.m_6084_()
                && player.m_9236_() == target.m_9236_()
                && usesGenericRidePolicy(policy)
                && isOwnedBy(player, target);
    }

    public static boolean usesGenericRidePolicy(LivingEntity target) {
        // Resolves a policy only for entities whose level is a ServerLevel; any other level, or a
        // null target, gives false.
        return target != null
                && target.m_9236_() instanceof ServerLevel
                && usesGenericRidePolicy(SalvationApi.policy().resolve(target));
    }

    static boolean usesGenericRidePolicy(ResolvedCreaturePolicy policy) {
        // Generic riding needs both a GENERIC ride mode and passenger semantics that are none of
        // multipart, carry-only or passenger-seat. The policy must be non-null, since its riding()
        // is read unguarded.
        return policy.riding().passengerSemantics()
                        != ResolvedCreaturePolicy.PassengerSemantics.UNSUPPORTED_MULTIPART
                && policy.riding().passengerSemantics()
                        != ResolvedCreaturePolicy.PassengerSemantics.CARRY_ONLY
                && policy.riding().passengerSemantics()
                        != ResolvedCreaturePolicy.PassengerSemantics.PASSENGER_SEAT
                && policy.riding().mode() == ResolvedCreaturePolicy.RideMode.GENERIC;
    }

    public static boolean isOwnedBy(ServerPlayer player, LivingEntity target) {
        // The player must be non-null, as its UUID is read without a check.
        return isOwnedBy(player.m_20148_(), target);
    }

    public static boolean isOwnedBy(UUID playerId, LivingEntity target) {
        UUID ownerId = ownerUuid(target);
        // A null player id or a creature with no owner from any source gives false.
        return playerId != null && ownerId != null && ownerId.equals(playerId);
    }

    public static boolean isOwnedByAnother(ServerPlayer player, LivingEntity target) {
        UUID ownerId = ownerUuid(target);
        // Unlike a negated isOwnedBy, an unowned creature gives false here, so wild creatures are
        // never "owned by another".
        return ownerId != null && !ownerId.equals(player.m_20148_());
    }

    public static boolean hasOwner(LivingEntity target) {
        return ownerUuid(target) != null;
    }

    public static boolean isSalvationTamed(LivingEntity target) {
        // Needs both the flag and a stored owner UUID; a creature owned only natively, with no
        // salvation data, counts as owned by hasOwner but not as salvation-tamed.
        return target != null
                && target.getPersistentData().m_128471_(TAMED_KEY)
                && target.getPersistentData().m_128403_(OWNER_KEY);
    }

    public static CompanionFollowMode followMode(LivingEntity target) {
        // An ordered-sit TamableAnimal reports STAY even when its stored mode says otherwise.
        if (shouldStay(target)) {
            return CompanionFollowMode.STAY;
        }
        return storedFollowMode(target);
    }

    public static boolean usesSalvationFollow(
            LivingEntity target, ResolvedCreaturePolicy.Companion companion) {
        // With no target, no companion settings or native follow switched off, the salvation
        // follow logic is always used.
        if (target == null
                || companion == null
                || !companion.nativeFollow()) {
            return true;
        }
        // Native follow counts as available for vanilla tamable or ownable types, or when an
        // integration hook reports it for this entity.
        boolean nativeAvailable =
                target instanceof net.minecraft.world.entity.TamableAnimal
                        || target instanceof net.minecraft.world.entity.OwnableEntity
                        || SalvationIntegrationHooks.hasNativeFollow(target);
        return CompanionFollowAuthority.useSalvation(
                companion.nativeFollow(), nativeAvailable);
    }

    public static boolean shouldStay(LivingEntity target) {
        if (target == null) {
            return false;
        }
        if (target instanceof TamableAnimal tamable && tamable.m_21827_()) {
            return true;
        }
        return storedFollowMode(target) == CompanionFollowMode.STAY;
    }

    private static CompanionFollowMode storedFollowMode(LivingEntity target) {
        if (target == null) {
            return CompanionFollowMode.FOLLOW;
        }
        try {
            // Stored text that names no constant falls back to FOLLOW instead of failing.
            return CompanionFollowMode.valueOf(target.getPersistentData().m_128461_(FOLLOW_MODE_KEY));
        } catch (IllegalArgumentException ignored) {
            return CompanionFollowMode.FOLLOW;
        }
    }

    public static CompanionFollowMode toggleFollowMode(LivingEntity target) {
        // Toggles from the effective mode, so a sitting TamableAnimal is treated as STAY even when
        // FOLLOW is stored.
        CompanionFollowMode next = followMode(target).toggled();
        if (target != null) {
            target.getPersistentData().m_128359_(FOLLOW_MODE_KEY, next.name());
            if (next.anchorsAroundCurrentPosition()) {
                // Anchoring modes pin the roam centre to where the creature stands at the moment
                // of the switch.
                setRoamAnchor(target, target.m_20182_());
            }
            if (target instanceof TamableAnimal tamable) {
                tamable.m_21839_(next.usesOrderedSit());
            }
            if (next == CompanionFollowMode.STAY && target instanceof Mob mob) {
                // Current navigation is stopped so a creature told to stay does not finish its
                // last path.
                mob.m_21573_().m_26573_();
            }
            TamedCombatService.applyFollowMode(target, next);
            // Companion hooks are told to follow only in FOLLOW; every other mode reports not
            // following.
            configureCompanionMode(target, next == CompanionFollowMode.FOLLOW);
        }
        return next;
    }


    public static CompanionFollowMode beginRide(LivingEntity target) {
        // Captured before anything changes; the stored FOLLOW_MODE_KEY is not rewritten, so the
        // returned value is what the caller must hand to finishRide.
        CompanionFollowMode modeBeforeRide = followMode(target);
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        if (target instanceof TamableAnimal tamable) {
            // Sitting is cleared so the ridden creature can move.
            tamable.m_21839_(false);
        }
        configureCompanionMode(target, false);
        return modeBeforeRide;
    }

    public static void finishRide(LivingEntity target, CompanionFollowMode mode) {
        // Does nothing when target or mode is null or when target.m_213877_() is true.
        if (target == null || mode == null || target.m_213877_()) {
            return;
        }
        if (mode.anchorsAroundCurrentPosition()) {
            // The anchor moves to where the ride ended, not where it began.
            setRoamAnchor(target, target.m_20182_());
        }
        if (target instanceof TamableAnimal tamable) {
            tamable.m_21839_(mode.usesOrderedSit());
        }
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        TamedCombatService.applyFollowMode(target, mode);
        configureCompanionMode(target, mode == CompanionFollowMode.FOLLOW);
        FindMeSalvationMod.diagnostic(
                "[Salvation ride/follow-release] entity={} mode={} position={} roamAnchor={}",
                target.m_20148_(),
                mode,
                target.m_20182_(),
                mode.anchorsAroundCurrentPosition() ? roamAnchor(target) : null);
    }

    public static Vec3 roamAnchor(LivingEntity target) {
        if (target == null) {
            // A null target yields the constant Vec3.f_82478_ rather than null.
            return Vec3.f_82478_;
        }
        if (target.getPersistentData().m_128441_(ROAM_X_KEY)
                && target.getPersistentData().m_128441_(ROAM_Y_KEY)
                && target.getPersistentData().m_128441_(ROAM_Z_KEY)) {
            return new Vec3(
                    target.getPersistentData().m_128459_(ROAM_X_KEY),
                    target.getPersistentData().m_128459_(ROAM_Y_KEY),
                    target.getPersistentData().m_128459_(ROAM_Z_KEY));
        }
        // When any of the three coordinates is missing, the current position serves as the anchor.
        return target.m_20182_();
    }

    private static void setRoamAnchor(LivingEntity target, Vec3 anchor) {
        target.getPersistentData().m_128347_(ROAM_X_KEY, anchor.f_82479_);
        target.getPersistentData().m_128347_(ROAM_Y_KEY, anchor.f_82480_);
        target.getPersistentData().m_128347_(ROAM_Z_KEY, anchor.f_82481_);
    }

    private static void configureCompanionMode(LivingEntity target, boolean followMode) {
        // Both split hooks are always tried, combat before follow, and each reports whether it
        // handled the target.
        String combatMode = RitualProfileService.combatMode(target).name();
        boolean configuredSplit =
                SalvationIntegrationHooks.configureCompanionCombatState(target, combatMode);
        boolean configuredFollow =
                SalvationIntegrationHooks.configureCompanionFollowState(target, followMode);
        // Fall back to the combined hook when neither split hook handled the target.
        if (!configuredSplit && !configuredFollow) {
            SalvationIntegrationHooks.configureCompanionState(target, combatMode, followMode);
        }
    }

    public static UUID ownerUuid(LivingEntity target) {
        if (target == null) {
            return null;
        }
        // Order sets precedence: a persisted salvation owner beats every native owner, then
        // tamable, horse, ownable, integration hook and finally the optional compat registry. The
        // OwnableEntity branch returns even a null owner, so later sources are never consulted for
        // such entities.
        if (target.getPersistentData().m_128403_(OWNER_KEY)) {
            return target.getPersistentData().m_128342_(OWNER_KEY);
        }
        if (target instanceof TamableAnimal tamable && tamable.m_21824_()) {
            return tamable.m_21805_();
        }
        if (target instanceof AbstractHorse horse && horse.m_30614_()) {
            return horse.m_21805_();
        }
        if (target instanceof OwnableEntity ownable) {
            return ownable.m_21805_();
        }
        UUID integrationOwner = SalvationIntegrationHooks.nativeOwnerUuid(target).orElse(null);
        if (integrationOwner != null) {
            return integrationOwner;
        }
        return OptionalFindMeCompat.registeredOwnerUuid(target).orElse(null);
    }

    private static void applyNativeOwner(ServerPlayer player, LivingEntity target) {
        // The TamableAnimal and AbstractHorse branches come first; an OwnableEntity already owned
        // by this player is left as is, and every other target, including an ownable owned by
        // someone else or by no one, goes to the integration hook.
        if (target instanceof TamableAnimal tamable) {
            tamable.m_21828_(player);
        } else if (target instanceof AbstractHorse horse) {
            horse.m_30637_(player);
        } else if (target instanceof OwnableEntity ownable
                && player.m_20148_().equals(ownable.m_21805_())) {
            // Already owned by this player; nothing to assign.
        } else {
            SalvationIntegrationHooks.assignNativeOwner(target, player.m_20148_());
        }
    }

    public static void inheritOffspring(UUID ownerId, LivingEntity child) {
        // Defaults to also writing the salvation markers, as taming does.
        inheritOffspring(ownerId, child, true);
    }

    public static void inheritOffspring(UUID ownerId, LivingEntity child, boolean markSalvation) {
        if (ownerId == null || child == null) {
            return;
        }
        // The native owner is set whenever both arguments are non-null, even when markSalvation is
        // false.
        if (child instanceof TamableAnimal tamable) {
            tamable.m_7105_(true);
            tamable.m_21816_(ownerId);
        } else if (child instanceof AbstractHorse horse) {
            horse.m_30651_(true);
            horse.m_30586_(ownerId);
        } else {
            SalvationIntegrationHooks.assignNativeOwner(child, ownerId);
        }
        if (!markSalvation) {
            return;
        }
        child.getPersistentData().m_128379_(TAMED_KEY, true);
        child.getPersistentData().m_128362_(OWNER_KEY, ownerId);
        child.getPersistentData().m_128359_(FOLLOW_MODE_KEY, CompanionFollowMode.FOLLOW.name());
        // The ritual profile is marked only on a ServerLevel, since its lookup needs the server;
        // on any other level the persistent keys are still written.
        if (child.m_9236_() instanceof ServerLevel level) {
            RitualProfile profile =
                    RitualProfileService.profile(
                            level.m_7654_(),
                            EntityType.m_20613_(child.m_6095_()));
            RitualProfileService.markTamed(child, profile);
        }
    }
}
