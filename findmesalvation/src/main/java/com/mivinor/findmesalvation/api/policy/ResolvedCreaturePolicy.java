/*
 * Holds the fully merged policy for one entity type, covering taming, breeding, ritual, ownership,
 * riding, companion, boss and presentation settings, stamped with a revision. Each compact
 * constructor normalizes its inputs. It clamps numbers to fixed ranges, replaces non-finite
 * doubles and null fields with defaults, and copies collections into immutable ones, so every
 * instance is complete and in range however it was built. CreaturePolicyPatch produces new
 * instances by overlaying these records, and TamingProbability reads the Taming section.
 */
package com.mivinor.findmesalvation.api.policy;

import com.mivinor.findmesalvation.common.RitualTriggerPolicy;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record ResolvedCreaturePolicy(
        String entityType,
        long revision,
        Taming taming,
        Breeding breeding,
        Ritual ritual,
        Ownership ownership,
        Riding riding,
        Companion companion,
        Boss boss,
        Presentation presentation
) {
    /**
     * For example, an entity type of " Minecraft:Cow " becomes "minecraft:cow", a null or blank
     * one becomes "minecraft:pig", and a revision of -5 becomes 0.
     */
    public ResolvedCreaturePolicy {
        entityType = normalizeId(entityType, "minecraft:pig");
        revision = Math.max(0L, revision);
        taming = taming == null ? Taming.defaults() : taming;
        breeding = breeding == null ? Breeding.defaults() : breeding;
        ritual = ritual == null ? Ritual.defaults() : ritual;
        ownership = ownership == null ? Ownership.BOTH : ownership;
        riding = riding == null ? Riding.defaults() : riding;
        companion = companion == null ? Companion.defaults() : companion;
        boss = boss == null ? Boss.defaults() : boss;
        presentation = presentation == null ? Presentation.defaults() : presentation;
    }

    public static ResolvedCreaturePolicy defaults(String entityType, long revision) {
        return new ResolvedCreaturePolicy(
                entityType,
                revision,
                Taming.defaults(),
                Breeding.defaults(),
                Ritual.defaults(),
                Ownership.BOTH,
                Riding.defaults(),
                Companion.defaults(),
                Boss.defaults(),
                Presentation.defaults()
        );
    }

    /**
     * Runs the same normalization on the new type and revision while reusing the existing section
     * records.
     */
    public ResolvedCreaturePolicy withIdentity(String entityType, long revision) {
        return new ResolvedCreaturePolicy(entityType, revision, taming, breeding, ritual, ownership, riding, companion, boss, presentation);
    }

    public record Taming(
            boolean enabled,
            boolean boss,
            double healthCurve,
            Map<FeedTier, FeedChance> feedChances
    ) {
        public Taming {
            // Clamps the curve exponent to 0.1..4.0, and NaN or infinity falls back to 1.0 rather
            // than to a bound.
            healthCurve = Double.isFinite(healthCurve) ? Math.max(0.1D, Math.min(4.0D, healthCurve)) : 1.0D;
            EnumMap<FeedTier, FeedChance> normalized = new EnumMap<>(FeedTier.class);
            if (feedChances != null) normalized.putAll(feedChances);
            Map<FeedTier, FeedChance> defaults = defaultFeedChances();
            // Any tier missing from the given map gets its default, so a map holding only ADVANCED
            // still yields BASIC and IMPROVED at 0.50 and 0.70 base chance. This lets the patch
            // merge and TamingProbability find an entry for every tier.
            for (FeedTier tier : FeedTier.values()) {
                normalized.putIfAbsent(tier, defaults.get(tier));
            }
            feedChances = Map.copyOf(normalized);
        }

        public static Taming defaults() {
            return new Taming(true, false, 1.25D, defaultFeedChances());
        }

        private static Map<FeedTier, FeedChance> defaultFeedChances() {
            // Each tier trades a higher full-health chance for a smaller wounded bonus, so the
            // chance at zero health comes to 0.75, 0.90 and 0.98 for BASIC, IMPROVED and ADVANCED.
            return Map.of(
                    FeedTier.BASIC, new FeedChance(0.50D, 0.25D, 20, true),
                    FeedTier.IMPROVED, new FeedChance(0.70D, 0.20D, 20, true),
                    FeedTier.ADVANCED, new FeedChance(0.88D, 0.10D, 20, true)
            );
        }
    }

    public record FeedChance(
            double fullHealthChance,
            double woundedBonus,
            int cooldownTicks,
            boolean consumeOnFailure
    ) {
        public FeedChance {
            fullHealthChance = clampChance(fullHealthChance);
            woundedBonus = clampChance(woundedBonus);
            // Cooldown is kept between 0 and 1200 ticks, and both chances go through clampChance.
            cooldownTicks = Math.max(0, Math.min(1200, cooldownTicks));
        }
    }

    public record Breeding(
            boolean enabled,
            Set<String> items,
            int cooldownTicks,
            OffspringOwnership offspringOwnership
    ) {
        public Breeding {
            // A null item set becomes an empty one, and the cooldown is kept between 0 and 72000
            // ticks.
            items = items == null ? Set.of() : Set.copyOf(items);
            cooldownTicks = Math.max(0, Math.min(72000, cooldownTicks));
            offspringOwnership = offspringOwnership == null ? OffspringOwnership.BREEDER : offspringOwnership;
        }

        public static Breeding defaults() {
            return new Breeding(true, Set.of(), 6000, OffspringOwnership.BREEDER);
        }
    }

    public record Ritual(
            boolean enabled,
            double healthThreshold,
            double range,
            boolean sacrificeAllowed,
            RitualTriggerPolicy triggerPolicy
    ) {
        public Ritual {
            healthThreshold = clampChance(healthThreshold);
            // Range is held to 2..16, with 6.0 for non-finite input, and the threshold is clamped
            // to 0..1 like a chance.
            range = Double.isFinite(range) ? Math.max(2.0D, Math.min(16.0D, range)) : 6.0D;
            triggerPolicy = triggerPolicy == null ? RitualTriggerPolicy.defaults() : triggerPolicy;
        }

        public static Ritual defaults() {
            // Rituals are off by default, unlike taming and breeding.
            return new Ritual(false, 0.20D, 6.0D, false, RitualTriggerPolicy.defaults());
        }
    }

    public record Riding(
            RideMode mode,
            PassengerSemantics passengerSemantics,
            Set<MovementCapability> movement,
            boolean riderWaterBreathing
    ) {
        public Riding {
            mode = mode == null ? RideMode.AUTO_NATIVE_FIRST : mode;
            passengerSemantics = passengerSemantics == null ? PassengerSemantics.RIDEABLE : passengerSemantics;
            // A null mode or passenger semantics falls back to the same value that defaults uses.
            movement = movement == null ? Set.of() : Set.copyOf(movement);
        }

        public static Riding defaults() {
            return new Riding(RideMode.AUTO_NATIVE_FIRST, PassengerSemantics.RIDEABLE, Set.of(), false);
        }
    }

    public record Companion(
            boolean originalAi,
            boolean retaliateSelf,
            boolean defendOwner,
            boolean assistOwner,
            boolean huntHostiles,
            boolean teleportToOwner,
            boolean nativeFollow
    ) {
        public static Companion defaults() {
            // Defaults keep the creature's own AI off and enable every behaviour except hunting
            // hostiles.
            return new Companion(false, true, true, true, false, true, true);
        }
    }

    public record Boss(
            boolean boss,
            boolean suppressNativeBossBar,
            boolean clearNativeThreat
    ) {
        public static Boss defaults() {
            return new Boss(false, false, false);
        }
    }

    public record Presentation(
            double ritualScale,
            String ridingVisualMode
    ) {
        public Presentation {
            ritualScale = Double.isFinite(ritualScale) ? Math.max(0.5D, Math.min(10.0D, ritualScale)) : 1.0D;
            // A blank mode becomes CONTRACT_SEAT, and any other value is trimmed but keeps its
            // case.
            ridingVisualMode = ridingVisualMode == null || ridingVisualMode.isBlank() ? "CONTRACT_SEAT" : ridingVisualMode.trim();
        }

        public static Presentation defaults() {
            return new Presentation(1.0D, "CONTRACT_SEAT");
        }
    }

    public enum Ownership {
        SALVATION_ONLY,
        NATIVE_ONLY,
        BOTH,
        DISABLED;

        /**
         * BOTH allows both kinds of ownership, and DISABLED allows neither.
         */
        public boolean allowsSalvation() {
            return this == SALVATION_ONLY || this == BOTH;
        }

        public boolean allowsNative() {
            return this == NATIVE_ONLY || this == BOTH;
        }
    }

    public enum OffspringOwnership {
        BREEDER,
        MOTHER_OWNER,
        UNOWNED
    }

    public enum RideMode {
        AUTO_NATIVE_FIRST,
        NATIVE,
        GENERIC,
        DISABLED
    }

    public enum PassengerSemantics {
        RIDEABLE,
        PASSENGER_SEAT,
        HOSTILE_GRAB,
        CARRY_ONLY,
        UNSUPPORTED_MULTIPART
    }

    public enum MovementCapability {
        LAND,
        AIR,
        LIQUID
    }

    /**
     * Both infinities and NaN map to 0, so positive infinity yields 0 rather than 1.
     */
    private static double clampChance(double value) {
        if (!Double.isFinite(value)) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static String normalizeId(String value, String fallback) {
        // Trims and lowercases with Locale.ROOT, so case folding does not depend on the default
        // locale.
        if (value == null || value.isBlank()) return fallback;
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
