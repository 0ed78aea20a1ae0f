/*
 * An immutable record holding one profile's ritual, taming, riding, seat, combat and preview
 * settings, with conversion to and from a CompoundTag. Every instance passes through the compact
 * constructor, which clamps numbers, replaces null components with defaults and caps list and
 * string sizes. Because of this, defaults(), each with-method and load() can pass raw values and
 * still get a normalized profile. The with-methods each return a new record that differs in one
 * group of fields. save() and load() are meant to round-trip through the same key names, and
 * load() also accepts two older key names and fills any other gaps from defaults().
 */
package com.mivinor.findmesalvation.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public record RitualProfile(
    boolean ritualEnabled,
    float ritualHealthThreshold,
    float ritualRange,
    RitualTriggerPolicy ritualTriggerPolicy,
    TamingCompatibility tamingCompatibility,
    List<TamingRule> tamingRules,
    ProfileMovement movement,
    boolean genericControl,
    RideFeelPreset rideFeel,
    GroundControlStyle groundControlStyle,
    FlightControlStyle flightControlStyle,
    SwimControlStyle swimControlStyle,
    float seatXOffset,
    float seatYOffset,
    float seatZOffset,
    SeatPositionMode seatPositionMode,
    SeatPoseMode seatPoseMode,
    SeatAnchor seatAnchor,
    float ritualVisualScale,
    boolean ownerDamageAllowed,
    CompanionCombatMode combatMode,
    CombatPolicy combatPolicy,
    RideTuning rideTuning,
    String previewNbt
) {
  /**
   * Lower bound for the ritual health threshold; the compact constructor raises smaller values to
   * it, so 0.0 becomes 0.01.
   */
  public static final float MIN_RITUAL_HEALTH_THRESHOLD = 0.01F;
  /**
   * Upper bound for the threshold; 1.2 passed in becomes 0.95.
   */
  public static final float MAX_RITUAL_HEALTH_THRESHOLD = 0.95F;
  /**
   * Ritual range bounds, applied by the constructor: a range of 1.0 becomes 2.0 and 20.0 becomes
   * 16.0.
   */
  public static final float MIN_RITUAL_RANGE = 2.0F;
  public static final float MAX_RITUAL_RANGE = 16.0F;

  /**
   * Runs for every construction path, so the rules set here hold for every instance. combatMode is
   * defaulted before combatPolicy because a null policy is derived from the mode.
   */
  public RitualProfile {
    // Clamp by taking min with the upper bound, then max with the lower bound. This clamps finite
    // values; unlike the visual scale and seat offsets, there is no explicit finite check here.
    ritualHealthThreshold = Math.max(MIN_RITUAL_HEALTH_THRESHOLD, Math.min(MAX_RITUAL_HEALTH_THRESHOLD, ritualHealthThreshold));
    ritualRange = Math.max(MIN_RITUAL_RANGE, Math.min(MAX_RITUAL_RANGE, ritualRange));
    ritualTriggerPolicy = ritualTriggerPolicy == null ? RitualTriggerPolicy.defaults() : ritualTriggerPolicy;
    tamingCompatibility = tamingCompatibility == null ? TamingCompatibility.BOTH : tamingCompatibility;
    // Keeps at most the first 32 rules, matching the cap in load(), and stores them through
    // List.copyOf so the record holds an unmodifiable list.
    tamingRules = tamingRules == null ? List.of() : List.copyOf(tamingRules.stream().limit(32).toList());
    movement = movement == null ? ProfileMovement.AUTO : movement;
    rideFeel = rideFeel == null ? RideFeelPreset.AUTO : rideFeel;
    groundControlStyle = groundControlStyle == null ? GroundControlStyle.AUTO : groundControlStyle;
    flightControlStyle = flightControlStyle == null ? FlightControlStyle.AUTO : flightControlStyle;
    swimControlStyle = swimControlStyle == null ? SwimControlStyle.AUTO : swimControlStyle;
    // Non-finite offsets become 0 and finite ones are clamped to -16 to 16, so -20.0 becomes
    // -16.0.
    seatXOffset = finiteSeatOffset(seatXOffset);
    seatYOffset = finiteSeatOffset(seatYOffset);
    seatZOffset = finiteSeatOffset(seatZOffset);
    seatPositionMode = seatPositionMode == null ? SeatPositionMode.UNIFIED : seatPositionMode;
    seatPoseMode = seatPoseMode == null ? SeatPoseMode.SITTING : seatPoseMode;
    seatAnchor = seatAnchor == null ? SeatAnchor.defaults() : seatAnchor;
    // NaN or infinite scale falls back to 1.0; finite values are clamped to 0.5 to 10.0, so 20.0
    // becomes 10.0 and 0.1 becomes 0.5.
    ritualVisualScale = Float.isFinite(ritualVisualScale) ? Math.max(0.5F, Math.min(10.0F, ritualVisualScale)) : 1.0F;
    combatMode = combatMode == null ? CompanionCombatMode.ASSIST : combatMode;
    // A supplied policy is passed through normalized(); a missing one is rebuilt from the already
    // defaulted combatMode, so the two fields start out consistent.
    combatPolicy = combatPolicy == null ? CombatPolicy.fromLegacy(combatMode) : combatPolicy.normalized();
    rideTuning = rideTuning == null ? RideTuning.defaults() : rideTuning;
    // Null becomes the empty string, then whitespace is trimmed before the length cap is applied.
    previewNbt = previewNbt == null ? "" : previewNbt.trim();
    // Truncates to 65535 characters, so a 70000-character preview keeps only its first 65535.
    if (previewNbt.length() > 65535) previewNbt = previewNbt.substring(0, 65535);
  }

  /**
   * Baseline used for new profiles and as the fallback for every field load() cannot read. The
   * ritual starts disabled at a 0.20 threshold and 6.0 range, generic control is off and owner
   * damage is allowed.
   */
  public static RitualProfile defaults() {
    return new RitualProfile(
      false,
      0.20F,
      6.0F,
      RitualTriggerPolicy.defaults(),
      TamingCompatibility.BOTH,
      List.of(),
      ProfileMovement.AUTO,
      false,
      RideFeelPreset.AUTO,
      GroundControlStyle.AUTO,
      FlightControlStyle.AUTO,
      SwimControlStyle.AUTO,
      0.0F,
      0.0F,
      0.0F,
      SeatPositionMode.UNIFIED,
      SeatPoseMode.SITTING,
      SeatAnchor.defaults(),
      1.0F,
      true,
      CompanionCombatMode.ASSIST,
      CombatPolicy.defaults(),
      RideTuning.defaults(),
      ""
    );
  }

  /**
   * Threshold and range are passed raw and clamped by the constructor, so withRitual(true, 5.0F,
   * 0.0F) yields threshold 0.95 and range 2.0.
   */
  public RitualProfile withRitual(boolean enabled, float threshold, float range) {
    return new RitualProfile(enabled, threshold, range, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  public RitualProfile withRitualTriggerPolicy(RitualTriggerPolicy value) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, value, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  /**
   * The rule list goes through the constructor, so only the first 32 rules are kept and a null
   * list becomes empty.
   */
  public RitualProfile withTaming(TamingCompatibility compatibility, List<TamingRule> rules) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, compatibility, rules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  /**
   * The enabled argument is stored in genericControl; the ritualEnabled flag is left as it was.
   */
  public RitualProfile withRiding(boolean enabled, ProfileMovement capabilities, RideFeelPreset feel) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, capabilities, enabled, feel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  public RitualProfile withControlStyles(GroundControlStyle ground, FlightControlStyle flight, SwimControlStyle swim) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, ground, flight, swim, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  /**
   * Changes only the vertical offset, which the constructor still clamps to -16 to 16.
   */
  public RitualProfile withSeatYOffset(float value) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, value, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  public RitualProfile withSeatOffsets(float x, float y, float z) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, x, y, z, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  public RitualProfile withSeatPositionMode(SeatPositionMode value) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, value, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  public RitualProfile withSeatPoseMode(SeatPoseMode value) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, value, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  public RitualProfile withSeatAnchor(SeatAnchor value) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, value, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  /**
   * Copies all three offsets, the position mode, pose mode and anchor from source while keeping
   * this profile's other settings. A null source copies the default seat configuration.
   */
  public RitualProfile withSeatConfigurationFrom(RitualProfile source) {
    RitualProfile seat = source == null ? RitualProfile.defaults() : source;
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seat.seatXOffset, seat.seatYOffset, seat.seatZOffset, seat.seatPositionMode, seat.seatPoseMode, seat.seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  public RitualProfile withRitualVisualScale(float value) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, value, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  public RitualProfile withOwnerDamageAllowed(boolean value) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, value, combatMode, combatPolicy, rideTuning, previewNbt);
  }

  /**
   * Replaces combatPolicy with one derived from the new mode, so any custom policy is discarded to
   * keep mode and policy in step. A null mode becomes ASSIST in the constructor, but fromLegacy
   * receives the null value itself.
   */
  public RitualProfile withCombatMode(CompanionCombatMode mode) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, mode, CombatPolicy.fromLegacy(mode), rideTuning, previewNbt);
  }

  /**
   * The reverse of withCombatMode: the policy is normalized first, and combatMode is taken from
   * its legacyMode() so both fields agree. A null policy resets to CombatPolicy.defaults().
   */
  public RitualProfile withCombatPolicy(CombatPolicy policy) {
    CombatPolicy normalized = policy == null ? CombatPolicy.defaults() : policy.normalized();
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, normalized.legacyMode(), normalized, rideTuning, previewNbt);
  }

  public RitualProfile withRideTuning(RideTuning tuning) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, tuning, previewNbt);
  }

  /**
   * The value is trimmed and length-capped by the constructor; null becomes the empty string.
   */
  public RitualProfile withPreviewNbt(String value) {
    return new RitualProfile(ritualEnabled, ritualHealthThreshold, ritualRange, ritualTriggerPolicy, tamingCompatibility, tamingRules, movement, genericControl, rideFeel, groundControlStyle, flightControlStyle, swimControlStyle, seatXOffset, seatYOffset, seatZOffset, seatPositionMode, seatPoseMode, seatAnchor, ritualVisualScale, ownerDamageAllowed, combatMode, combatPolicy, rideTuning, value);
  }

  /**
   * Writes each field under a key equal to its component name, which is the same set of keys
   * load() reads. Enums are written as name() strings, and nested settings as their own tags from
   * their save() methods.
   */
  public CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    tag.m_128379_("ritualEnabled", ritualEnabled);
    tag.m_128350_("ritualHealthThreshold", ritualHealthThreshold);
    tag.m_128350_("ritualRange", ritualRange);
    tag.m_128365_("ritualTriggerPolicy", ritualTriggerPolicy.save());
    tag.m_128359_("tamingCompatibility", tamingCompatibility.name());
    ListTag rules = new ListTag();
    // Each rule contributes its own tag in list order, so load() reads them back in the same
    // order.
    tamingRules.forEach(rule -> rules.add(rule.save()));
    tag.m_128365_("tamingRules", rules);
    tag.m_128359_("movement", movement.name());
    tag.m_128379_("genericControl", genericControl);
    tag.m_128359_("rideFeel", rideFeel.name());
    tag.m_128359_("groundControlStyle", groundControlStyle.name());
    tag.m_128359_("flightControlStyle", flightControlStyle.name());
    tag.m_128359_("swimControlStyle", swimControlStyle.name());
    tag.m_128350_("seatYOffset", seatYOffset);
    tag.m_128350_("seatXOffset", seatXOffset);
    tag.m_128350_("seatZOffset", seatZOffset);
    tag.m_128359_("seatPositionMode", seatPositionMode.name());
    tag.m_128359_("seatPoseMode", seatPoseMode.name());
    tag.m_128365_("seatAnchor", seatAnchor.save());
    tag.m_128350_("ritualVisualScale", ritualVisualScale);
    tag.m_128379_("ownerDamageAllowed", ownerDamageAllowed);
    tag.m_128359_("combatMode", combatMode.name());
    tag.m_128365_("combatPolicy", combatPolicy.save());
    tag.m_128365_("rideTuning", rideTuning.save());
    // A blank preview is left out of the tag entirely instead of being written as an empty string.
    if (!previewNbt.isBlank()) tag.m_128359_("previewNbt", previewNbt);
    return tag;
  }

  /**
   * Rebuilds a profile from a tag written by save(). Any value it cannot read falls back to the
   * matching field of defaults(), and the constructor then clamps whatever was read.
   */
  public static RitualProfile load(CompoundTag tag) {
    RitualProfile fallback = defaults();
    // Enum fields go through enumValue, so a blank or unrecognized name yields the default
    // constant instead of throwing.
    TamingCompatibility compatibility = enumValue(TamingCompatibility.class, tag.m_128461_("tamingCompatibility"), fallback.tamingCompatibility);
    List<TamingRule> rules = new ArrayList<>();
    ListTag ruleList = tag.m_128437_("tamingRules", 10);
    // Stops after 32 entries, the same cap the constructor applies, so extra saved rules are never
    // parsed.
    for (int index = 0; index < ruleList.size() && index < 32; index++) {
      try {
        rules.add(TamingRule.load(ruleList.m_128728_(index)));
      } catch (RuntimeException ignored) {
        // Invalid individual rules are skipped so the rest of the profile still loads.
      }
    }

    // The current key is tried first, then the older name "enabled", then the default false. The
    // threshold on the next line follows the same order with "healthThreshold".
    boolean enabled = tag.m_128441_("ritualEnabled") ? tag.m_128471_("ritualEnabled") : tag.m_128441_("enabled") ? tag.m_128471_("enabled") : fallback.ritualEnabled;
    float threshold = tag.m_128441_("ritualHealthThreshold") ? tag.m_128457_("ritualHealthThreshold") : tag.m_128441_("healthThreshold") ? tag.m_128457_("healthThreshold") : fallback.ritualHealthThreshold;
    // Read before the constructor call because it feeds both the combatMode component and the
    // CombatPolicy fallback below.
    CompanionCombatMode combatMode = enumValue(CompanionCombatMode.class, tag.m_128461_("combatMode"), fallback.combatMode);
    // Components must follow the record's declaration order. In particular, the seat offsets are
    // X, Y, Z here even though save() writes Y first.
    return new RitualProfile(
      enabled,
      threshold,
      tag.m_128441_("ritualRange") ? tag.m_128457_("ritualRange") : fallback.ritualRange,
      tag.m_128425_("ritualTriggerPolicy", 10) ? RitualTriggerPolicy.load(tag.m_128469_("ritualTriggerPolicy")) : RitualTriggerPolicy.defaults(),
      compatibility,
      rules,
      enumValue(ProfileMovement.class, tag.m_128461_("movement"), fallback.movement),
      tag.m_128441_("genericControl") && tag.m_128471_("genericControl"),
      enumValue(RideFeelPreset.class, tag.m_128461_("rideFeel"), fallback.rideFeel),
      enumValue(GroundControlStyle.class, tag.m_128461_("groundControlStyle"), fallback.groundControlStyle),
      enumValue(FlightControlStyle.class, tag.m_128461_("flightControlStyle"), fallback.flightControlStyle),
      enumValue(SwimControlStyle.class, tag.m_128461_("swimControlStyle"), fallback.swimControlStyle),
      tag.m_128441_("seatXOffset") ? tag.m_128457_("seatXOffset") : fallback.seatXOffset,
      tag.m_128441_("seatYOffset") ? tag.m_128457_("seatYOffset") : fallback.seatYOffset,
      tag.m_128441_("seatZOffset") ? tag.m_128457_("seatZOffset") : fallback.seatZOffset,
      enumValue(SeatPositionMode.class, tag.m_128461_("seatPositionMode"), fallback.seatPositionMode),
      enumValue(SeatPoseMode.class, tag.m_128461_("seatPoseMode"), fallback.seatPoseMode),
      tag.m_128425_("seatAnchor", 10) ? SeatAnchor.load(tag.m_128469_("seatAnchor")) : SeatAnchor.defaults(),
      tag.m_128441_("ritualVisualScale") ? tag.m_128457_("ritualVisualScale") : fallback.ritualVisualScale,
      !tag.m_128441_("ownerDamageAllowed") || tag.m_128471_("ownerDamageAllowed"),
      combatMode,
      tag.m_128425_("combatPolicy", 10) ? CombatPolicy.load(tag.m_128469_("combatPolicy"), combatMode) : CombatPolicy.fromLegacy(combatMode),
      tag.m_128425_("rideTuning", 10) ? RideTuning.load(tag.m_128469_("rideTuning")) : RideTuning.defaults(),
      tag.m_128461_("previewNbt")
    );
  }

  /**
   * Shared by all three seat offsets. For example, positive infinity gives 0.0, 3.5 stays 3.5, and
   * 40.0 gives 16.0.
   */
  private static float finiteSeatOffset(float value) {
    return Float.isFinite(value) ? Math.max(-16.0F, Math.min(16.0F, value)) : 0.0F;
  }

  /**
   * Converts a stored name to a constant of the given enum, returning fallback for a null, blank
   * or unknown name. The caught IllegalArgumentException is what Enum.valueOf throws when no
   * constant matches.
   */
  private static <T extends Enum<T>> T enumValue(Class<T> type, String value, T fallback) {
    if (value == null || value.isBlank()) return fallback;
    try {
      // Trimming and upper-casing with Locale.ROOT let a value such as " auto " still match AUTO,
      // and the casing does not depend on the system locale.
      return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException exception) {
      return fallback;
    }
  }
}
