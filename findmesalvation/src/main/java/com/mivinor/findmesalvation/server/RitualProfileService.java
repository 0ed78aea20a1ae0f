/*
 * Answers a creature's movement, control, seating, ride and combat settings from the profile
 * stored for its entity type. When the entity is in a ServerLevel, lookups read the merged profile
 * from SalvationSavedData, and movement capabilities are checked against the resolved creature
 * policy first. In any other level, the methods read back copies that markTamed wrote into the
 * entity's persistent data, or fall back to fixed defaults, so those copies exist only after
 * markTamed has run on the server. Movement capabilities are resolved in layers: policy movement
 * flags, then an explicit profile value, then the stored capability name, then compat defaults,
 * and finally SWIM or WALK.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.common.CombatPolicy;
import com.mivinor.findmesalvation.common.CompanionCombatMode;
import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.common.FlightControlStyle;
import com.mivinor.findmesalvation.common.GroundControlStyle;
import com.mivinor.findmesalvation.common.ProfileMovement;
import com.mivinor.findmesalvation.common.RideFeelPreset;
import com.mivinor.findmesalvation.common.RideProfileResolver;
import com.mivinor.findmesalvation.common.RideTuning;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.SeatAnchor;
import com.mivinor.findmesalvation.common.SeatPoseMode;
import com.mivinor.findmesalvation.common.SeatPositionMode;
import com.mivinor.findmesalvation.common.SwimControlStyle;
import com.mivinor.findmesalvation.compat.IceAndFireRideCompat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class RitualProfileService {
  /**
   * Keys inside the entity's persistent data: markTamed writes all five, and lookups made outside
   * a ServerLevel read them back.
   */
  public static final String REDEEMED_KEY = "FindMeSalvationRedeemed";
  public static final String MOVEMENT_KEY = "FindMeSalvationMovement";
  public static final String MOVEMENT_CAPABILITIES_KEY = "FindMeSalvationMovementCapabilities";
  public static final String GENERIC_CONTROL_KEY = "FindMeSalvationGenericControl";
  public static final String COMBAT_MODE_KEY = "FindMeSalvationCombatMode";

  private RitualProfileService() {
  }

  /**
   * Gives the world override applied over the global profile for the type's registry id string, or
   * the global profile alone when the world has no override.
   */
  public static RitualProfile profile(MinecraftServer server, ResourceLocation entityType) {
    return SalvationSavedData.get(server).profile(entityType.toString());
  }

  public static void markTamed(LivingEntity entity, RitualProfile profile) {
    // Capabilities are resolved before any key is written, so the lookup still sees a capability
    // name stored by an earlier tame, if there is one.
    ProfileMovement capabilities = movementCapabilities(entity, profile);
    CompanionMoveType movement = capabilities.resolveActive(entity);
    entity.getPersistentData().m_128379_(REDEEMED_KEY, true);
    entity.getPersistentData().m_128359_(MOVEMENT_KEY, movement.name());
    entity.getPersistentData().m_128359_(MOVEMENT_CAPABILITIES_KEY, capabilities.name());
    // Stored as false outside a ServerLevel, because the generic-policy check is only asked on the
    // server.
    entity.getPersistentData().m_128379_(GENERIC_CONTROL_KEY,
            entity.m_9236_() instanceof ServerLevel && TamingOwnershipService.usesGenericRidePolicy(entity));
    entity.getPersistentData().m_128359_(COMBAT_MODE_KEY, profile.combatMode().name());
  }

  public static boolean usesGenericControl(LivingEntity entity) {
    // Null or unowned entities never use generic control, whatever the stored flag says.
    if (entity == null || !TamingOwnershipService.hasOwner(entity)) {
      return false;
    }
    // On the server the live policy decides, and the stored flag is only read in other levels.
    if (entity.m_9236_() instanceof ServerLevel) {
      return TamingOwnershipService.usesGenericRidePolicy(entity);
    }
    return entity.getPersistentData().m_128471_(GENERIC_CONTROL_KEY);
  }

  public static boolean isRedeemed(LivingEntity entity) {
    return entity != null && entity.getPersistentData().m_128471_(REDEEMED_KEY);
  }

  public static CompanionMoveType redeemedMovement(LivingEntity entity) {
    // Outside a ServerLevel the active mode comes from the stored name, and a null entity or a
    // missing or unknown name falls back to WALK.
    if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
      String marked = entity == null ? "" : entity.getPersistentData().m_128461_(MOVEMENT_KEY);
      try {
        return CompanionMoveType.valueOf(marked);
      } catch (IllegalArgumentException ignored) {
        return CompanionMoveType.WALK;
      }
    }
    // This goes straight to the saved profile and skips the resolved-policy layer that the public
    // movementCapabilities(entity) applies.
    RitualProfile profile = profile(level.m_7654_(), BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()));
    return movementCapabilities(entity, profile).resolveActive(entity);
  }

  /**
   * Returns the companion's static movement capabilities. Use this to decide whether a
   * control is relevant; use {@link #redeemedMovement(LivingEntity)} only for the active mode.
   */
  public static ProfileMovement movementCapabilities(LivingEntity entity) {
    // Without a ServerLevel there is neither a policy nor a saved profile to read, so AUTO is
    // returned.
    if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
      return ProfileMovement.AUTO;
    }
    return movementCapabilities(entity, SalvationApi.policy().resolve(entity));
  }

  static ProfileMovement movementCapabilities(LivingEntity entity, ResolvedCreaturePolicy policy) {
    if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
      return ProfileMovement.AUTO;
    }
    // Each flag present in the policy toggles its mode onto AUTO; for example, LAND plus AIR gives
    // AUTO toggled by WALK and then by FLY.
    if (policy != null && !policy.riding().movement().isEmpty()) {
      ProfileMovement movement = ProfileMovement.AUTO;
      if (policy.riding().movement().contains(ResolvedCreaturePolicy.MovementCapability.LAND)) {
        movement = movement.toggle(CompanionMoveType.WALK);
      }
      if (policy.riding().movement().contains(ResolvedCreaturePolicy.MovementCapability.AIR)) {
        movement = movement.toggle(CompanionMoveType.FLY);
      }
      if (policy.riding().movement().contains(ResolvedCreaturePolicy.MovementCapability.LIQUID)) {
        movement = movement.toggle(CompanionMoveType.SWIM);
      }
      if (!movement.isAuto()) {
        return movement;
      }
    }
    // Reached when the policy is null, lists no movement, or its toggles still leave an auto
    // value, and the saved profile then decides.
    RitualProfile profile = profile(level.m_7654_(), BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()));
    return movementCapabilities(entity, profile);
  }

  private static ProfileMovement movementCapabilities(LivingEntity entity, RitualProfile profile) {
    // A non-auto profile value wins over anything stored on the entity.
    if (!profile.movement().isAuto()) {
      return profile.movement();
    }
    // Once markTamed has stored a capability name, the compat and m_20072_() fallbacks below are
    // no longer reached while the profile stays auto.
    String marked = entity.getPersistentData().m_128461_(MOVEMENT_CAPABILITIES_KEY);
    if (!marked.isBlank()) {
      try {
        return ProfileMovement.valueOf(marked);
      } catch (IllegalArgumentException ignored) {
        // Older/corrupt data falls through to the conservative default below.
      }
    }
    ProfileMovement integrated = IceAndFireRideCompat.defaultCapabilities(entity);
    if (!integrated.isAuto()) {
      return integrated;
    }
    // This result depends on entity.m_20072_() at the moment of the call, so it can vary until a
    // capability name has been stored.
    return entity.m_20072_() ? ProfileMovement.SWIM : ProfileMovement.WALK;
  }

  public static RideFeelPreset rideFeel(LivingEntity entity) {
    if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
      return RideFeelPreset.AUTO;
    }
    ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
    // The stored preset is passed through RideProfileResolver.resolveBodyPreset together with the
    // entity instead of being returned as it stands.
    return RideProfileResolver.resolveBodyPreset(profile(level.m_7654_(), type).rideFeel(), entity);
  }

  public static GroundControlStyle groundControlStyle(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? GroundControlStyle.AUTO : profile.groundControlStyle();
  }

  public static FlightControlStyle flightControlStyle(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? FlightControlStyle.AUTO : profile.flightControlStyle();
  }

  public static SwimControlStyle swimControlStyle(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? SwimControlStyle.AUTO : profile.swimControlStyle();
  }

  /**
   * Returns null outside a ServerLevel, and each caller turns that into its own default.
   */
  private static RitualProfile profileFor(LivingEntity entity) {
    if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
      return null;
    }
    return profile(level.m_7654_(), BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()));
  }

  public static float seatYOffset(LivingEntity entity) {
    // Same lookup as profileFor, written inline; it returns 0 outside a ServerLevel.
    if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
      return 0F;
    }
    ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
    return profile(level.m_7654_(), type).seatYOffset();
  }

  public static float seatXOffset(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? 0F : profile.seatXOffset();
  }

  public static float seatZOffset(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? 0F : profile.seatZOffset();
  }

  public static SeatPositionMode seatPositionMode(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? SeatPositionMode.UNIFIED : profile.seatPositionMode();
  }

  public static SeatPoseMode seatPoseMode(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? SeatPoseMode.SITTING : profile.seatPoseMode();
  }

  public static SeatAnchor seatAnchor(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? SeatAnchor.defaults() : profile.seatAnchor();
  }

  public static CompanionCombatMode combatMode(LivingEntity entity) {
    // Reduces the full combat policy to its legacy mode.
    return combatPolicy(entity).legacyMode();
  }

  public static CombatPolicy combatPolicy(LivingEntity entity) {
    if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
      // Outside a ServerLevel only the stored legacy mode is known, so it is lifted into a policy
      // with fromLegacy; a missing or unknown name gives the default policy.
      String marked = entity == null ? "" : entity.getPersistentData().m_128461_(COMBAT_MODE_KEY);
      try {
        return CombatPolicy.fromLegacy(CompanionCombatMode.valueOf(marked));
      } catch (IllegalArgumentException ignored) {
        return CombatPolicy.defaults();
      }
    }
    ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
    return profile(level.m_7654_(), type).combatPolicy();
  }

  public static RideTuning rideTuning(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    return profile == null ? RideTuning.defaults() : profile.rideTuning();
  }

  public static boolean ownerDamageAllowed(LivingEntity entity) {
    RitualProfile profile = profileFor(entity);
    // Owner damage is allowed when no profile can be read.
    return profile == null || profile.ownerDamageAllowed();
  }
}
