/*
 * Handles a player's main-hand right-click on a creature on the server and tries, in order:
 * toggling a companion's follow mode, mounting it, deferring to an active ritual or to
 * BreedingService, then a feed-based taming roll. When one of these acts, the public interact
 * overloads cancel the event with CONSUME. Four static tables keyed by player and target UUIDs
 * hold shared state: taming cooldowns, follow-toggle cooldowns, ride suppression after a
 * successful tame, and same-tick duplicate-click suppression. clearPlayer, clearEntity and
 * clearAll drop entries, but the two cooldown maps are cleared only per player or all at once.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.event.TameAttemptEvent;
import com.mivinor.findmesalvation.api.policy.FeedTier;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.policy.TamingProbability;
import com.mivinor.findmesalvation.common.CompanionFollowMode;
import com.mivinor.findmesalvation.common.RitualProfile;
import com.mivinor.findmesalvation.common.TamingRule;
import com.mivinor.findmesalvation.domain.companion.RideSuppressionTable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class TamingInteractionService {
    /**
     * Maps a player/target pair to the first tick at which another feed attempt is allowed.
     */
    private static final Map<AttemptKey, Long> COOLDOWNS = new HashMap<>();
    /**
     * Same scheme for follow toggles, set 5 ticks ahead after each toggle.
     */
    private static final Map<AttemptKey, Long> FOLLOW_TOGGLE_COOLDOWNS = new HashMap<>();
    /**
     * Filled by suppressRideFromTamingClick after a successful tame and read by
     * shouldSuppressRide.
     */
    private static final RideSuppressionTable RIDE_SUPPRESSIONS = new RideSuppressionTable();
    /**
     * Pairs whose click was already handled this tick, so the second event of the same click is
     * consumed without acting twice.
     */
    private static final RideSuppressionTable HANDLED_CLICKS = new RideSuppressionTable();

    private TamingInteractionService() {}

    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (interact(event, event.getTarget())) consume(event);
    }

    public static void interact(PlayerInteractEvent.EntityInteractSpecific event) {
        if (interact(event, event.getTarget())) consume(event);
    }

    // One right-click reaches the server as EntityInteractSpecific, then EntityInteract, in one tick: act on the first.
    private static boolean interact(PlayerInteractEvent event, Entity interactedEntity) {
        if (!(event.getEntity() instanceof ServerPlayer player) || interactedEntity == null) return false;
        long now = player.m_284548_().m_46467_();
        // Returns true so the duplicate event is still cancelled even though nothing runs again.
        if (HANDLED_CLICKS.isSuppressed(player.m_20148_(), interactedEntity.m_20148_(), now)) return true;
        if (!handleInteraction(event, interactedEntity)) return false;
        // Recorded only when something acted, so an unhandled first event still lets the second
        // event try.
        HANDLED_CLICKS.suppress(player.m_20148_(), interactedEntity.m_20148_(), now, 0L);
        return true;
    }

    private static boolean handleInteraction(PlayerInteractEvent event, Entity interactedEntity) {
        // Only the main hand acts; other hands return false and their events stay uncancelled.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) return false;
        LivingEntity target = resolveTarget(interactedEntity);
        if (target == null) return false;
        ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(target);

        // With m_6144_ true, m_41619_ true on the main-hand stack and an owned companion that uses
        // Salvation follow, the click toggles follow mode; this branch comes before riding.
        if (player.m_6144_() && player.m_21205_().m_41619_() && TamingOwnershipService.isOwnedBy(player, target)
                && TamingOwnershipService.usesSalvationFollow(target, policy.companion())) {
            long now = player.m_284548_().m_46467_();
            AttemptKey key = new AttemptKey(player.m_20148_(), target.m_20148_());
            // A toggle inside the 5-tick window is swallowed but still counts as handled, e.g. a
            // toggle at tick 100 blocks the next one until tick 105.
            if (now < FOLLOW_TOGGLE_COOLDOWNS.getOrDefault(key, Long.MIN_VALUE)) return true;
            FOLLOW_TOGGLE_COOLDOWNS.put(key, now + 5);
            CompanionFollowMode mode = TamingOwnershipService.toggleFollowMode(target);
            // Sound and pitch follow the new mode: pitch 1.25 for FOLLOW, 1.0 for ROAM and 0.8 for
            // STAY.
            target.m_9236_().m_5594_(null, target.m_20183_(),
                    mode == CompanionFollowMode.FOLLOW ? SoundEvents.f_12275_
                            : mode == CompanionFollowMode.ROAM ? SoundEvents.f_11871_
                            : SoundEvents.f_12507_, SoundSource.NEUTRAL,
                    0.55F, mode == CompanionFollowMode.FOLLOW ? 1.25F : mode == CompanionFollowMode.ROAM ? 1.0F : 0.8F);
            String messageKey = switch (mode) {
                case FOLLOW -> "message.findme_salvation.follow_enabled";
                case ROAM -> "message.findme_salvation.follow_roam";
                case STAY -> "message.findme_salvation.follow_disabled";
            };
            player.m_5661_(Component.m_237115_(messageKey), true);
            FindMeSalvationMod.diagnostic("[Salvation companion/follow] owner={} entity={} type={} mode={}",
                    player.m_20148_(), target.m_20148_(), EntityType.m_20613_(target.m_6095_()), mode);
            return true;
        }

        // The opposite m_6144_ state with an empty hand tries to mount unless the pair is
        // ride-suppressed; the mount result is returned directly, so a failed mount never falls
        // through to taming.
        if (!player.m_6144_() && player.m_21205_().m_41619_()
                && !shouldSuppressRide(player, target) && TamingOwnershipService.canRide(player, target)) {
            return RitualRideService.tryMount(player, target);
        }

        // While a ritual is active on the target, the click is swallowed and no breeding or
        // feeding runs.
        if (RitualService.isActive(target.m_20148_())) return true;
        ItemStack held = player.m_21205_();
        // Breeding sees the stack before taming, and when it acts no taming roll happens.
        if (BreedingService.interact(player, target, held)) return true;
        // Feeding does nothing when the policy forbids Salvation ownership or taming, or marks the
        // creature a boss in either section.
        if (!policy.ownership().allowsSalvation() || !policy.taming().enabled()
                || policy.taming().boss() || policy.boss().boss()) return false;

        String heldId = held.m_41619_() ? "empty" : BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString();
        TamingRule legacyRule = resolveLegacyRule(player, target, heldId);
        // The tier comes from FeedTierResolver; with no tier but a matching profile rule, BASIC is
        // used, and with neither the click is left unhandled.
        FeedTier tier = FeedTierResolver.resolve(held)
                .orElse(legacyRule == null ? null : FeedTier.BASIC);
        if (tier == null) return false;
        // Already owned creatures reject the click and log a diagnostic that includes the held
        // item id.
        if (TamingOwnershipService.hasOwner(target)) {
            FindMeSalvationMod.diagnostic("[Salvation tame/interact] rejected=owned player={} clicked={} target={} type={} held={}",
                    player.m_20148_(), interactedEntity.m_20148_(), target.m_20148_(), EntityType.m_20613_(target.m_6095_()), heldId);
            return false;
        }
        // When m_21233_ is zero or less the ratio is 1.0, so nothing divides by zero; otherwise 6
        // over 20 gives 0.3.
        double healthRatio = target.m_21233_() <= 0 ? 1.0 : target.m_21223_() / target.m_21233_();
        ResolvedCreaturePolicy.FeedChance feed = policy.taming().feedChances().get(tier);
        if (feed == null && legacyRule == null) return false;
        // A profile rule replaces the policy entirely: its fixed chance, consume flag and cooldown
        // win over the tier-based values.
        double chance = legacyRule == null ? TamingProbability.chance(policy.taming(), tier, healthRatio)
                : legacyRule.chance();
        boolean consumeOnFailure = legacyRule == null ? feed.consumeOnFailure()
                : legacyRule.consumeOnFailure();
        int cooldownTicks = legacyRule == null ? feed.cooldownTicks() : legacyRule.cooldownTicks();
        TameAttemptEvent.Pre pre = new TameAttemptEvent.Pre(player, target, tier, held, policy, chance,
                consumeOnFailure, cooldownTicks);
        // A cancelled Pre ends the click as handled, with no cooldown and no roll; the code below
        // reads chance, consumption and cooldown back from pre, not from the locals.
        if (MinecraftForge.EVENT_BUS.post(pre)) return true;

        long now = player.m_284548_().m_46467_();
        AttemptKey key = new AttemptKey(player.m_20148_(), target.m_20148_());
        // The cooldown starts at the attempt whatever the roll, e.g. an attempt at tick 200 with a
        // cooldown of 40 blocks attempts until tick 240.
        if (now < COOLDOWNS.getOrDefault(key, Long.MIN_VALUE)) return true;
        COOLDOWNS.put(key, now + pre.cooldownTicks());

        player.m_21011_(InteractionHand.MAIN_HAND, true);
        // With a chance of 0.25, only draws below 0.25 succeed.
        boolean rolledSuccess = player.m_217043_().m_188500_() < pre.chance();
        // Unless f_35937_ is set, one item is used on success, and on failure only when
        // consumeOnFailure is true.
        if (!player.m_150110_().f_35937_ && (rolledSuccess || pre.consumeOnFailure())) held.m_41774_(1);

        // A successful roll can still be refused by ownership, which Post reports as
        // OWNERSHIP_REJECTED; only a completed tame sets ride suppression for this pair.
        boolean tamed = rolledSuccess && TamingOwnershipService.tame(player, target, policy);
        if (tamed) suppressRideFromTamingClick(player, target);
        playAttemptFeedback(player.m_284548_(), target, tamed);
        TameAttemptEvent.Result result = tamed ? TameAttemptEvent.Result.TAMED
                : rolledSuccess ? TameAttemptEvent.Result.OWNERSHIP_REJECTED : TameAttemptEvent.Result.FAILED_ROLL;
        MinecraftForge.EVENT_BUS.post(new TameAttemptEvent.Post(player, target, tier, held, policy, pre.chance(), result));
        FindMeSalvationMod.diagnostic("[Salvation tame/interact] player={} clicked={} target={} type={} held={} tier={} source={} healthRatio={} chance={} rolledSuccess={} tamed={} revision={}",
                player.m_20148_(), interactedEntity.m_20148_(), target.m_20148_(), EntityType.m_20613_(target.m_6095_()), heldId,
                tier, legacyRule == null ? "policy" : "legacy_profile", healthRatio, pre.chance(),
                rolledSuccess, tamed, policy.revision());
        return true;
    }

    /**
     * Looks up the ritual profile for the target's type id and asks LegacyTamingRuleResolver for a
     * rule matching the held item id, passing m_21223_ and m_21233_; returns null when nothing
     * matches.
     */
    private static TamingRule resolveLegacyRule(
            ServerPlayer player, LivingEntity target, String heldId) {
        RitualProfile profile = RitualProfileService.profile(
                player.m_20194_(), EntityType.m_20613_(target.m_6095_()));
        return LegacyTamingRuleResolver.resolve(profile, heldId, target.m_21223_(), target.m_21233_())
                .orElse(null);
    }

    /**
     * Multipart pieces resolve to their living parent, so clicking any part targets the whole
     * creature; every other non-living entity gives null.
     */
    private static LivingEntity resolveTarget(Entity entity) {
        if (entity instanceof LivingEntity living) return living;
        if (entity instanceof PartEntity<?> part && part.getParent() instanceof LivingEntity living) return living;
        return null;
    }

    /**
     * One overload per event type, because the two events share no cancellable subtype used here.
     */
    private static void consume(PlayerInteractEvent.EntityInteract event) {
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    private static void consume(PlayerInteractEvent.EntityInteractSpecific event) {
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    /**
     * With m_20205_ 1 and m_20206_ 2, spreadX is 0.55, height is 1.3 and count is 10 + 1*2*2 = 14,
     * inside the 8..36 clamp.
     */
    private static void playAttemptFeedback(ServerLevel level, LivingEntity target, boolean success) {
        // Scale the particle burst to the target's bounding box.
        double spreadX = Math.max(0.35, Math.min(2.5, target.m_20205_() * 0.55));
        double height = Math.max(0.45, target.m_20206_() * 0.65);
        int count = Math.max(8, Math.min(36, (int) (10.0F
                + target.m_20205_() * target.m_20206_() * 2.0F)));
        level.m_8767_(success ? ParticleTypes.f_123750_
                        : ParticleTypes.f_123762_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_(),
                count, spreadX, height, spreadX, success ? 0.08 : 0.03);
        level.m_5594_(null, target.m_20183_(), success ? SoundEvents.f_12275_
                        : SoundEvents.f_12507_,
                SoundSource.NEUTRAL, success ? 0.65F : 0.45F, success ? 1.35F : 1.1F);
    }

    /**
     * When a player tames through this event and the policy disallows native ownership, the tame
     * is cancelled; events whose tamer is not a ServerPlayer pass unchanged.
     */
    public static void onAnimalTame(AnimalTameEvent event) {
        if (!(event.getTamer() instanceof ServerPlayer player)) return;
        ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(event.getAnimal());
        if (!policy.ownership().allowsNative()) event.setCanceled(true);
    }

    public static void clearPlayer(UUID playerUuid) {
        COOLDOWNS.keySet().removeIf(key -> key.playerUuid.equals(playerUuid));
        FOLLOW_TOGGLE_COOLDOWNS.keySet().removeIf(key -> key.playerUuid.equals(playerUuid));
        RIDE_SUPPRESSIONS.removePlayer(playerUuid);
        HANDLED_CLICKS.removePlayer(playerUuid);
    }

    /**
     * A null player or target counts as not suppressed.
     */
    public static boolean shouldSuppressRide(ServerPlayer player, LivingEntity target) {
        return player != null && target != null && RIDE_SUPPRESSIONS.isSuppressed(player.m_20148_(),
                target.m_20148_(), player.m_284548_().m_46467_());
    }

    /**
     * Cooldown entries that mention this entity stay until clearPlayer or clearAll.
     */
    public static void clearEntity(UUID entityUuid) {
        RIDE_SUPPRESSIONS.removeEntity(entityUuid);
        HANDLED_CLICKS.removeEntity(entityUuid);
    }

    public static void clearAll() {
        COOLDOWNS.clear();
        FOLLOW_TOGGLE_COOLDOWNS.clear();
        RIDE_SUPPRESSIONS.clear();
        HANDLED_CLICKS.clear();
    }

    private static void suppressRideFromTamingClick(ServerPlayer player, LivingEntity target) {
        RIDE_SUPPRESSIONS.suppress(player.m_20148_(), target.m_20148_(), player.m_284548_().m_46467_(), 1L);
    }

    /**
     * Record equality over both UUIDs makes each player/target pair one map key.
     */
    private record AttemptKey(UUID playerUuid, UUID targetUuid) {}

}
