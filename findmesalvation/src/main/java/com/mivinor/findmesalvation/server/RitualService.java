/*
 * Runs creature rituals on the server. A qualifying hit, or a direct API call, freezes a
 * non-player target in place and assigns a nearby player as chooser. That player's choice then
 * tames the target and hands it to storage, sacrifices it, or cancels. State lives in static maps
 * keyed by target and by chooser, which begin, finish, releaseChooser and tick keep in step; each
 * server tick ages, re-freezes and times out waiting rituals and drops resolved ones after
 * RESOLUTION_TICKS. Clients learn every phase through RitualStatePayload packets broadcast near
 * the target and sent separately to the chooser, while original flags are mirrored into persistent
 * data so recoverInterruptedFreeze can undo an orphaned freeze.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.event.RitualResolveEvent;
import com.mivinor.findmesalvation.api.event.RitualStartEvent;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.service.SalvationRitualService;
import com.mivinor.findmesalvation.common.RitualBounds;
import com.mivinor.findmesalvation.common.RitualChoice;
import com.mivinor.findmesalvation.common.RitualTriggerPolicy;
import com.mivinor.findmesalvation.common.RitualVisualPhase;
import com.mivinor.findmesalvation.compat.HuntingQuestCompat;
import com.mivinor.findmesalvation.compat.OptionalFindMeCompat;
import com.mivinor.findmesalvation.domain.ritual.RitualAggressionScanPolicy;
import com.mivinor.findmesalvation.domain.ritual.RitualTriggerEvaluator;
import com.mivinor.findmesalvation.network.RitualStatePayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * All state is in unsynchronized static maps; the public tryStart answers WRONG_THREAD for
 * off-thread calls, while the other entry points perform no such check.
 */
public final class RitualService {
    /**
     * Ticks a ritual waits for a choice before it times out and the target is suppressed; clients
     * are sent the remainder, e.g. age 150 leaves 450.
     */
    private static final int DURATION_TICKS = 600;
    /**
     * Ticks a resolved ritual stays registered (and, for salvation, frozen) before tick restores
     * and drops it; also the duration sent with the resolution packets.
     */
    private static final int RESOLUTION_TICKS = 44;
    /**
     * Multiplier on the bounds radius that acts as a floor for the interaction range, e.g. radius
     * 4 gives at least 6 even if the policy range is smaller.
     */
    private static final double HUD_RANGE_SCALE = 1.5D;
    /**
     * Persistent-data key marking that the entity carries saved pre-freeze flags; the next three
     * keys hold those flags.
     */
    private static final String RECOVERY_MARKER = "findme_salvation:RitualFreeze";
    private static final String RECOVERY_NO_AI = "findme_salvation:RitualOriginalNoAI";
    private static final String RECOVERY_NO_GRAVITY = "findme_salvation:RitualOriginalNoGravity";
    private static final String RECOVERY_INVULNERABLE = "findme_salvation:RitualOriginalInvulnerable";
    /**
     * Active rituals keyed by target UUID; an entry lives from begin until finish, timeout, tick
     * cleanup, cancelForEntity or clearAll.
     */
    private static final Map<UUID, PendingRitual> BY_TARGET = new HashMap<>();
    /**
     * Reverse index from chooser to target, so one player chooses for at most one ritual; begin
     * and updateChooser both skip players already present here.
     */
    private static final Map<UUID, UUID> BY_PLAYER = new HashMap<>();
    /**
     * Game time before which a target may not start again; set together with a suppression and
     * purged every 200 server ticks once expired.
     */
    private static final Map<UUID, Long> RETRIGGER_AFTER = new HashMap<>();
    /**
     * Per-target suppression set by a player cancel or a timeout; while live, damage cannot
     * trigger unless health has climbed back to the reset ratio.
     */
    private static final Map<UUID, Suppression> SUPPRESSIONS = new HashMap<>();

    private RitualService() {
    }

    /**
     * Null-safe; true for the whole life of an entry, including the resolution window.
     */
    public static boolean isActive(UUID targetUuid) {
        return targetUuid != null && BY_TARGET.containsKey(targetUuid);
    }

    /**
     * Undoes a freeze recorded in persistent data for a target that no entry in BY_TARGET owns;
     * active targets are skipped because their freeze is still wanted and restore will undo it
     * later.
     */
    public static void recoverInterruptedFreeze(LivingEntity target) {
        if (target == null || isActive(target.m_20148_())) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        // Without the marker the keys below carry nothing to restore.
        if (!data.m_128471_(RECOVERY_MARKER)) {
            return;
        }
        boolean originalNoAi = data.m_128471_(RECOVERY_NO_AI);
        boolean originalNoGravity = data.m_128471_(RECOVERY_NO_GRAVITY);
        boolean originalInvulnerable = data.m_128471_(RECOVERY_INVULNERABLE);
        // Writes the saved flags back through the same setters applyOriginalState uses, then
        // clears the keys so a second call does nothing.
        target.m_20242_(originalNoGravity);
        target.m_20331_(originalInvulnerable);
        // Only Mob targets carry the AI flag, matching how PendingRitual captures it.
        if (target instanceof Mob mob) {
            mob.m_21557_(originalNoAi);
        }
        clearRecoveryState(target);
        FindMeSalvationMod.diagnostic("[Salvation ritual/recovery] restored interrupted target={} noAi={} noGravity={} invulnerable={}",
                target.m_20148_(), originalNoAi, originalNoGravity, originalInvulnerable);
    }

    /**
     * Damage hook with two roles: shielding targets already in a ritual, and starting a ritual
     * when a hit crosses the health threshold. Player victims and non-server levels never trigger
     * a start.
     */
    public static void handleIncomingDamage(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // Checked before the player and level filters, so a registered target is shielded
        // regardless of them.
        PendingRitual active = BY_TARGET.get(target.m_20148_());
        if (active != null) {
            // Only the sacrifice's own hit passes; all other damage is
            // absorbed while the target is frozen.
            if (!active.sacrificeDamageInProgress) {
                event.setCanceled(true);
            }
            return;
        }
        if (target instanceof Player || !(target.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(target);
        // Health left after this hit, which the event has not applied yet, e.g. 8 health and a 5
        // damage hit give 3.
        float projectedHealth = target.m_21223_() - event.getAmount();
        // Only a server player as causing entity becomes the initiator; otherwise null, which
        // leaves the held-item set empty in the trigger check.
        ServerPlayer initiator = event.getSource().m_7639_() instanceof ServerPlayer player ? player : null;
        if (!damageTriggerAllows(target, policy, event.getSource(), initiator, projectedHealth)) {
            return;
        }
        // Passes -1 so the revision check is skipped, and true so health is clamped into the band
        // because the hit itself will be canceled.
        SalvationRitualService.StartResult result = tryStart(target, policy, -1L,
                event.getSource(), projectedHealth, true);
        if (result.started()) {
            // The triggering hit is absorbed once the ritual has started.
            event.setCanceled(true);
        }
    }

    /**
     * Start entry that ignores damage: present health stands in for projected health, and a
     * non-negative expectedPolicyRevision must match the freshly resolved policy or STALE_POLICY
     * is returned.
     */
    public static SalvationRitualService.StartResult tryStart(
            LivingEntity target,
            long expectedPolicyRevision) {
        // Invalid targets and off-thread calls are answered with the global policy revision,
        // before any policy is resolved for the target.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.INVALID_TARGET,
                    SalvationApi.policy().revision());
        }
        if (!level.m_7654_().m_18695_()) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.WRONG_THREAD,
                    SalvationApi.policy().revision());
        }
        ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(target);
        return tryStart(target, policy, expectedPolicyRevision, null,
                target.m_21223_(), false);
    }

    /**
     * Shared start path. Checks run in a fixed order and the first failure decides the status, so
     * a target both already active and over the health limit reports ALREADY_ACTIVE.
     * RitualStartEvent is posted only once every built-in check has passed, and its cancellation
     * is the last way to stop the start.
     */
    private static SalvationRitualService.StartResult tryStart(
            LivingEntity target,
            ResolvedCreaturePolicy policy,
            long expectedPolicyRevision,
            DamageSource damageSource,
            float projectedHealth,
            boolean clampToThreshold) {
        if (target == null || target instanceof Player || !target.m_6084_()
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.INVALID_TARGET, policy.revision());
        }
        if (!level.m_7654_().m_18695_()) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.WRONG_THREAD, policy.revision());
        }
        // A negative revision means no check, which is how the damage path opts out.
        if (expectedPolicyRevision >= 0L && expectedPolicyRevision != policy.revision()) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.STALE_POLICY, policy.revision());
        }
        // One ritual per target; a second start gets ALREADY_ACTIVE instead of capturing already
        // frozen flags as originals.
        if (BY_TARGET.containsKey(target.m_20148_())) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.ALREADY_ACTIVE, policy.revision());
        }
        if (!policy.ownership().allowsSalvation() || !policy.ritual().enabled()) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.POLICY_DISABLED, policy.revision());
        }
        // Owned creatures are refused even when their policy allows salvation.
        if (TamingOwnershipService.hasOwner(target)) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.ALREADY_OWNED, policy.revision());
        }
        // Compares against the threshold fraction of m_21233_, e.g. 20 with a 0.25 threshold
        // allows starts only at projected health 5 or less.
        if (projectedHealth > target.m_21233_() * policy.ritual().healthThreshold()) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.HEALTH_TOO_HIGH, policy.revision());
        }
        // The Long.MIN_VALUE default means a target with no entry is never on cooldown.
        if (level.m_46467_() < RETRIGGER_AFTER.getOrDefault(target.m_20148_(), Long.MIN_VALUE)) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.RETRIGGER_COOLDOWN, policy.revision());
        }
        if (MinecraftForge.EVENT_BUS.post(new RitualStartEvent(
                target, damageSource, policy, projectedHealth))) {
            return new SalvationRitualService.StartResult(
                    SalvationRitualService.Status.CANCELED_BY_EVENT, policy.revision());
        }
        if (clampToThreshold) {
            // Clamp current health into the trigger band, keeping at least 1.
            float thresholdHealth = target.m_21233_()
                    * (float) policy.ritual().healthThreshold();
            // With a band of 5: health 12 becomes 5, health 3 stays 3, and health 0.5 is raised to
            // 1.
            target.m_21153_(Math.max(1.0F, Math.min(target.m_21223_(), thresholdHealth)));
        }
        // Direct API starts pass a null source, so they never have an initiator and depend on
        // updateChooser to find one.
        ServerPlayer initiator = damageSource != null
                && damageSource.m_7639_() instanceof ServerPlayer player
                ? player : null;
        begin(target, policy, initiator);
        return new SalvationRitualService.StartResult(
                SalvationRitualService.Status.STARTED, policy.revision());
    }

    /**
     * Registers, freezes and announces a new ritual, then offers the chooser role to the initiator
     * if it qualifies.
     */
    private static void begin(LivingEntity target, ResolvedCreaturePolicy policy, ServerPlayer initiator) {
        // Capture reads the original flags and position before freeze alters them; swapping these
        // steps would save frozen flags as the originals.
        PendingRitual pending = PendingRitual.capture(target, policy);
        BY_TARGET.put(target.m_20148_(), pending);
        pending.freeze();
        if (target.m_9236_() instanceof ServerLevel level) {
            // Clear aggression toward the frozen target within the scan radius.
            TamedCombatService.clearAggressionToward(level, target,
                    RitualAggressionScanPolicy.radius(pending.interactionRange));
            // Broadcast copy with chooser=false and the full duration, sent within 64 blocks of
            // the target.
            SalvationNetwork.sendNear(level, target.m_20182_(), 64.0D,
                    pending.packet(RitualVisualPhase.START, false, DURATION_TICKS));
        }
        // An initiator out of range or already choosing elsewhere is skipped; the ritual then
        // waits for updateChooser on a later tick.
        if (initiator != null && validChooser(initiator, pending)
                && !BY_PLAYER.containsKey(initiator.m_20148_())) {
            pending.chooserUuid = initiator.m_20148_();
            BY_PLAYER.put(initiator.m_20148_(), pending.targetUuid);
            SalvationNetwork.sendToPlayer(initiator,
                    pending.packet(RitualVisualPhase.START, true, DURATION_TICKS));
        }
        FindMeSalvationMod.diagnostic(
                "[Salvation] ritual start target={} type={} mode={} threshold={} range={}",
                target.m_20148_(), BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()),
                policy.ritual().triggerPolicy().mode(), policy.ritual().healthThreshold(),
                policy.ritual().range());
    }

    /**
     * Supplies the ritual's own policy revision, so a choice sent through it is never rejected as
     * stale.
     */
    @Deprecated(forRemoval = false)
    public static void choose(ServerPlayer player, UUID targetUuid, RitualChoice choice) {
        PendingRitual pending = BY_TARGET.get(targetUuid);
        if (pending == null) {
            return;
        }
        resolveChoice(player, targetUuid, choice, pending.policy.revision());
    }

    /**
     * Applies a chooser's decision. Only the player holding the chooser slot is heard, and nothing
     * happens once resolution has begun, so repeated packets cannot resolve twice. Cancel and
     * failure paths end the ritual at once; SALVATION and SACRIFICE open a RESOLUTION_TICKS window
     * that tick closes.
     */
    public static void resolveChoice(ServerPlayer player, UUID targetUuid, RitualChoice choice,
            long policyRevision) {
        PendingRitual pending = BY_TARGET.get(targetUuid);
        if (pending == null || pending.resolving || pending.chooserUuid == null
                || !pending.chooserUuid.equals(player.m_20148_())) {
            return;
        }
        // A revision mismatch keeps the ritual running and resends the chooser packet with the
        // remaining time, e.g. age 100 sends 500.
        if (policyRevision != pending.policy.revision()) {
            FindMeSalvationMod.diagnostic(
                    "[Salvation] ritual choice rejected stale revision player={} target={} received={} expected={}",
                    player.m_20148_(), targetUuid, policyRevision, pending.policy.revision());
            SalvationNetwork.sendToPlayer(player,
                    pending.packet(RitualVisualPhase.START, true, DURATION_TICKS - pending.age));
            return;
        }
        // Cancel is honoured even if the chooser has left range, and it suppresses retriggering
        // for the policy's retry cooldown.
        if (choice == RitualChoice.CANCEL) {
            markSuppressed(pending, player);
            pending.restore();
            finish(pending, RitualVisualPhase.CANCEL, 36);
            return;
        }
        // Losing validity only frees the chooser slot; the ritual goes on and another player can
        // be picked next tick.
        if (!validChooser(player, pending)) {
            releaseChooser(pending);
            return;
        }
        if (choice == RitualChoice.SACRIFICE && !pending.policy.ritual().sacrificeAllowed()) {
            // The current policy forbids sacrifice; the ritual fails.
            FindMeSalvationMod.diagnostic(
                    "[Salvation] ritual sacrifice rejected by policy player={} target={} revision={}",
                    player.m_20148_(), targetUuid, policyRevision);
            finish(pending, RitualVisualPhase.FAILED, 36);
            pending.restore();
            return;
        }
        // A veto from a Pre listener ends the ritual as CANCEL without the suppression a player
        // cancel applies.
        RitualResolveEvent.Pre pre = new RitualResolveEvent.Pre(
                player, pending.target, choice, pending.policy);
        if (MinecraftForge.EVENT_BUS.post(pre)) {
            finish(pending, RitualVisualPhase.CANCEL, 36);
            pending.restore();
            return;
        }
        // Set before the outcome runs, so tick, cancelForPlayer and later choices all treat the
        // ritual as resolving from here.
        pending.resolving = true;
        if (choice == RitualChoice.SALVATION) {
            // If taming is refused, the ritual ends as FAILED and the target is released at once.
            if (!TamingOwnershipService.tame(player, pending.target, pending.policy)) {
                MinecraftForge.EVENT_BUS.post(new RitualResolveEvent.Post(
                        player, pending.target, choice, pending.policy,
                        RitualResolveEvent.Result.OWNERSHIP_REJECTED));
                pending.restore();
                finish(pending, RitualVisualPhase.FAILED, 36);
                return;
            }
            // The resolution packets go out before the storage call, while the target is still
            // registered and frozen.
            beginResolution(pending, RitualVisualPhase.SALVATION);
            OptionalFindMeCompat.StorageHandoff storage;
            // Raised before the flags are exposed, so if cancelForEntity runs during the call it
            // treats the ritual as a handoff and does not restore or announce it.
            pending.findMeStorageHandoffActive = true;
            // The original state is exposed only for the storage call, then
            // the target is refrozen if it is still present.
            pending.exposeOriginalStateForTransfer();
            try {
                storage = OptionalFindMeCompat.bindAndStore(player, pending.target);
                // Only ACCEPTED counts; any other result leaves the target frozen until the
                // resolution window ends and tick restores it.
                pending.findMeStorageAccepted = storage == OptionalFindMeCompat.StorageHandoff.ACCEPTED;
                MinecraftForge.EVENT_BUS.post(new RitualResolveEvent.Post(
                        player, pending.target, choice, pending.policy,
                        RitualResolveEvent.Result.SALVATION_APPLIED));
            } finally {
                // The finally block clears the flag and refreezes even if storage or a listener
                // throws, so a registered target is not left unfrozen.
                pending.findMeStorageHandoffActive = false;
                pending.refreezeAfterTransferIfPresent();
            }
            FindMeSalvationMod.diagnostic(
                    "[Salvation findme/storage] player={} target={} result={}",
                    player.m_20148_(), pending.targetUuid, storage);
        } else {
            // The sacrifice itself is carried out inside beginResolution; the Post event fires
            // afterwards.
            beginResolution(pending, RitualVisualPhase.SACRIFICE);
            MinecraftForge.EVENT_BUS.post(new RitualResolveEvent.Post(
                    player, pending.target, choice, pending.policy,
                    RitualResolveEvent.Result.SACRIFICE_APPLIED));
        }
    }

    /**
     * Server tick driver. Each resolving ritual counts down its window; each waiting one is
     * validated, aged, timed out, re-frozen and given a chooser. Entries are dropped through the
     * iterator, which avoids a ConcurrentModificationException.
     */
    public static void tick(MinecraftServer server) {
        // Every 200 ticks, cooldowns whose end has passed are dropped; an expired entry no longer
        // blocks a start, so removal changes no outcome.
        if (server.m_129921_() % 200 == 0) {
            long now = server.m_129783_().m_46467_();
            RETRIGGER_AFTER.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
        Iterator<PendingRitual> iterator = BY_TARGET.values().iterator();
        while (iterator.hasNext()) {
            PendingRitual pending = iterator.next();
            // Resolving rituals skip the validity checks below, so a target just tamed, and now
            // owned, is not cancelled while its resolution plays out.
            if (pending.resolving) {
                tickResolution(pending);
                // At RESOLUTION_TICKS after the choice the target is restored and dropped; restore
                // does nothing if the sacrifice already restored it.
                if (pending.resolutionAge >= RESOLUTION_TICKS) {
                    pending.restore();
                    removeChooserMapping(pending);
                    iterator.remove();
                    FindMeSalvationMod.diagnostic(
                            "[Salvation] ritual resolution complete target={} result={}",
                            pending.targetUuid, pending.resolutionPhase);
                }
                continue;
            }
            // A target failing these checks, gaining an owner or now in another dimension ends the
            // ritual as CANCEL without suppression.
            if (!pending.target.m_6084_() || pending.target.m_213877_()
                    || TamingOwnershipService.hasOwner(pending.target)
                    || !pending.target.m_9236_().m_46472_().equals(pending.dimension)) {
                pending.restore();
                removeChooserMapping(pending);
                iterator.remove();
                sendEnd(pending, RitualVisualPhase.CANCEL, 36);
                continue;
            }
            // Age counts waiting ticks only; it is also the elapsed value in START packets.
            pending.age++;
            if (shouldSampleLifecycle(pending.age)) {
                FindMeSalvationMod.diagnostic(
                        "[Salvation ritual/state] target={} age={} chooser={} alive={} removed={} noAi={} invulnerable={} position={} anchor={}",
                        pending.targetUuid, pending.age, pending.chooserUuid,
                        pending.target.m_6084_(), pending.target.m_213877_(),
                        pending.target instanceof Mob mob && mob.m_21525_(),
                        pending.target.m_20147_(), pending.target.m_20182_(),
                        pending.anchorPosition);
            }
            // Timeout suppresses like a player cancel, with no chooser involved.
            if (pending.age >= DURATION_TICKS) {
                pending.restore();
                removeChooserMapping(pending);
                iterator.remove();
                markSuppressed(pending, null);
                sendEnd(pending, RitualVisualPhase.CANCEL, 36);
                continue;
            }
            // The freeze is reapplied every waiting tick, pulling the target back to its anchor if
            // anything moved it.
            pending.freeze();
            updateChooser(server, pending);
        }
    }

    /**
     * Keeps the current chooser while it is online and valid; otherwise releases it and picks the
     * nearest eligible player not already choosing elsewhere. Eligibility measures distance to the
     * bounds center, but ranking uses distance to the target itself.
     */
    private static void updateChooser(MinecraftServer server, PendingRitual pending) {
        if (!(pending.target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (pending.chooserUuid != null) {
            ServerPlayer current = server.m_6846_().m_11259_(pending.chooserUuid);
            if (current != null && validChooser(current, pending)) {
                return;
            }
            releaseChooser(pending);
        }
        ServerPlayer nearest = level.m_6907_().stream()
                .filter(player -> player.m_6084_() && !player.m_5833_())
                .filter(player -> !BY_PLAYER.containsKey(player.m_20148_()))
                .filter(player -> withinRange(player, pending))
                .min(Comparator.comparingDouble(player -> player.m_20280_(pending.target)))
                .orElse(null);
        if (nearest == null) {
            return;
        }
        pending.chooserUuid = nearest.m_20148_();
        BY_PLAYER.put(nearest.m_20148_(), pending.targetUuid);
        SalvationNetwork.sendToPlayer(nearest, pending.packet(
                RitualVisualPhase.START, true, Math.max(1, DURATION_TICKS - pending.age)));
        FindMeSalvationMod.diagnostic("[Salvation] chooser acquired player={} target={}",
                nearest.m_20148_(), pending.targetUuid);
    }

    /**
     * Drops a player's chooser role. A stale or mismatched index entry is simply removed; for a
     * resolving ritual only the index entry goes, and chooserUuid stays set.
     */
    public static void cancelForPlayer(UUID playerUuid) {
        UUID targetUuid = BY_PLAYER.get(playerUuid);
        PendingRitual pending = targetUuid == null ? null : BY_TARGET.get(targetUuid);
        if (pending == null || pending.resolving || !playerUuid.equals(pending.chooserUuid)) {
            BY_PLAYER.remove(playerUuid);
            return;
        }
        // For a waiting ritual the slot is emptied and the ritual continues; updateChooser may
        // give it to someone else next tick.
        releaseChooser(pending);
    }

    /**
     * Force-ends any ritual on the target and returns whether one existed; suppression and
     * cooldown are cleared either way.
     */
    public static boolean cancelForEntity(UUID targetUuid) {
        // Clears suppression and cooldown so the entity can trigger again.
        SUPPRESSIONS.remove(targetUuid);
        RETRIGGER_AFTER.remove(targetUuid);
        PendingRitual pending = BY_TARGET.remove(targetUuid);
        if (pending == null) {
            return false;
        }
        // A target just handed to storage, or mid-handoff, is only unregistered, with no restore
        // and no CANCEL packet.
        if (completesAcceptedFindMeStorage(pending.resolving, pending.resolutionPhase,
                pending.findMeStorageAccepted, pending.findMeStorageHandoffActive)) {
            // After a storage handoff the entity is not restored.
            removeChooserMapping(pending);
            FindMeSalvationMod.diagnostic("[Salvation findme/storage] target={} left level after accepted storage handoff", pending.targetUuid);
            return true;
        }
        pending.restore();
        removeChooserMapping(pending);
        sendEnd(pending, RitualVisualPhase.CANCEL, 36);
        return true;
    }

    /**
     * Pure predicate, e.g. resolving=true, SALVATION, accepted=false, handoffActive=true gives
     * true, while any SACRIFICE phase gives false.
     */
    static boolean completesAcceptedFindMeStorage(boolean resolving, RitualVisualPhase phase,
            boolean storageAccepted, boolean handoffActive) {
        // A handoff still in progress counts the same as an accepted one.
        return resolving && phase == RitualVisualPhase.SALVATION
                && (storageAccepted || handoffActive);
    }

    /**
     * Restores every registered target before emptying all four maps, so no entity stays frozen by
     * a ritual that no longer exists.
     */
    public static void clearAll() {
        List.copyOf(BY_TARGET.values()).forEach(PendingRitual::restore);
        BY_TARGET.clear();
        BY_PLAYER.clear();
        RETRIGGER_AFTER.clear();
        SUPPRESSIONS.clear();
    }

    /**
     * A chooser must pass the player checks and the target checks here, share the target's level
     * object, and stand within the interaction range of the bounds center.
     */
    private static boolean validChooser(ServerPlayer player, PendingRitual pending) {
        return player.m_6084_() && !player.m_5833_()
                && pending.target.m_6084_() && !pending.target.m_213877_()
                && pending.target.m_9236_() == player.m_9236_()
                && withinRange(player, pending);
    }

    /**
     * Compares squared distances, e.g. a range of 6 accepts a squared distance up to 36.
     */
    private static boolean withinRange(ServerPlayer player, PendingRitual pending) {
        double range = pending.interactionRange;
        return player.m_20238_(pending.bounds.center()) <= range * range;
    }

    /**
     * Frees the slot and tells the released player, if online, that it now only watches: a START
     * packet with chooser=false and the remaining time.
     */
    private static void releaseChooser(PendingRitual pending) {
        UUID releasedUuid = pending.chooserUuid;
        // Must run while chooserUuid is still set, because removeChooserMapping reads it.
        removeChooserMapping(pending);
        pending.chooserUuid = null;
        if (releasedUuid != null && pending.target.m_9236_() instanceof ServerLevel level) {
            ServerPlayer released = level.m_7654_().m_6846_().m_11259_(releasedUuid);
            if (released != null) {
                SalvationNetwork.sendToPlayer(released, pending.packet(
                        RitualVisualPhase.START, false, Math.max(1, DURATION_TICKS - pending.age)));
            }
        }
    }

    /**
     * Log sampling schedule: ages 1, 2, 5, 10, 20, 40, then every multiple of 200, e.g. 400 logs
     * and 300 does not.
     */
    static boolean shouldSampleLifecycle(int age) {
        return age == 1 || age == 2 || age == 5 || age == 10
                || age == 20 || age == 40 || age > 0 && age % 200 == 0;
    }

    /**
     * Decides whether a hit may start a ritual: the trigger rules must match the hit, no live
     * suppression may apply, and the hit must cross the health threshold from above.
     */
    private static boolean damageTriggerAllows(LivingEntity target,
            ResolvedCreaturePolicy policy,
            DamageSource source,
            ServerPlayer initiator,
            float projectedHealth) {
        RitualTriggerPolicy trigger = policy.ritual().triggerPolicy();
        long now = target.m_9236_().m_46467_();
        // Registry ids of the items in both hands, for trigger rules on held items; empty when no
        // player caused the damage.
        Set<String> heldItems = initiator == null ? Set.of() : Stream.of(
                        new ItemStack[]{initiator.m_21205_(), initiator.m_21206_()})
                .map(stack -> BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString())
                .collect(Collectors.toSet());
        // Falls back to the source's own id when its damage type has no registry key.
        String damageTypeRegistryId = source.m_269150_().m_203543_()
                .map(key -> key.m_135782_().toString()).orElse(source.m_19385_());
        // The final flag is true when the hit would leave zero or less health.
        RitualTriggerEvaluator.Context context = new RitualTriggerEvaluator.Context(
                heldItems,
                target.m_9236_().m_46472_().m_135782_().toString(),
                source.m_19385_(),
                damageTypeRegistryId,
                projectedHealth <= 0.0F);
        if (!RitualTriggerEvaluator.matches(trigger, context)) {
            return false;
        }
        float thresholdHealth = target.m_21233_()
                * (float) policy.ritual().healthThreshold();
        // Only a crossing counts, e.g. threshold 5: 8 hit down to 4 triggers, but 4 hit down to 2
        // does not, so a target already below the line must heal above it first.
        boolean crossedThreshold = target.m_21223_() > thresholdHealth
                && projectedHealth <= thresholdHealth;
        Suppression suppression = SUPPRESSIONS.get(target.m_20148_());
        // An expired suppression is cleared together with its cooldown.
        if (suppression != null && now >= suppression.until) {
            SUPPRESSIONS.remove(target.m_20148_());
            RETRIGGER_AFTER.remove(target.m_20148_());
            suppression = null;
        }
        // A suppression also lifts early once the health ratio is back at or above
        // resetHealthThreshold, e.g. 15/20 = 0.75 against a 0.7 reset.
        if (suppression != null
                && target.m_21223_() / target.m_21233_()
                >= trigger.resetHealthThreshold()) {
            SUPPRESSIONS.remove(target.m_20148_());
            RETRIGGER_AFTER.remove(target.m_20148_());
            suppression = null;
        }
        if (suppression != null) {
            return false;
        }
        return crossedThreshold;
    }

    /**
     * Sets cooldown and suppression to now plus the retry cooldown, e.g. time 1000 and 100 ticks
     * give 1100; tryStart refuses until then, and damage triggers stay off until then or until
     * health recovers.
     */
    private static void markSuppressed(PendingRitual pending, ServerPlayer player) {
        RitualTriggerPolicy trigger = pending.policy.ritual().triggerPolicy();
        long now = pending.target.m_9236_().m_46467_();
        int cooldown = trigger.retryCooldownTicks();
        long until = now + cooldown;
        RETRIGGER_AFTER.put(pending.targetUuid, until);
        SUPPRESSIONS.put(pending.targetUuid, new Suppression(until));
    }

    /**
     * The two-argument remove drops the entry only if the player still maps to this target, so a
     * mapping already moved to another ritual survives.
     */
    private static void removeChooserMapping(PendingRitual pending) {
        if (pending.chooserUuid != null) {
            BY_PLAYER.remove(pending.chooserUuid, pending.targetUuid);
        }
    }

    /**
     * Records the outcome, resets the window counter and sends the outcome packets lasting
     * RESOLUTION_TICKS; for a sacrifice the kill happens here.
     */
    private static void beginResolution(PendingRitual pending, RitualVisualPhase phase) {
        pending.resolutionPhase = phase;
        pending.resolutionAge = 0;
        sendEnd(pending, phase, RESOLUTION_TICKS);
        if (phase == RitualVisualPhase.SACRIFICE) {
            commitSacrifice(pending);
        }
        FindMeSalvationMod.diagnostic("[Salvation] ritual resolution started player={} target={} result={}",
                pending.chooserUuid, pending.targetUuid, phase);
    }

    private static void tickResolution(PendingRitual pending) {
        pending.resolutionAge++;
    }

    /**
     * Kills the target for a sacrifice. Its position is kept for later packets, the freeze is
     * undone so invulnerability no longer blocks the hit, and the damage is credited to the
     * chooser when online.
     */
    private static void commitSacrifice(PendingRitual pending) {
        pending.sacrificeCommitted = true;
        pending.lastPosition = pending.target.m_20182_();
        ServerPlayer player = pending.chooserUuid == null ? null
                : pending.target.m_9236_() instanceof ServerLevel level
                        ? level.m_7654_().m_6846_().m_11259_(pending.chooserUuid)
                        : null;
        pending.restore();
        // A target outside a server level or failing the m_6084_ check takes no damage, and the
        // hunting notification is skipped.
        if (!(pending.target.m_9236_() instanceof ServerLevel level) || !pending.target.m_6084_()) {
            return;
        }
        DamageSource source = player != null
                ? level.m_269111_().m_269075_(player)
                : level.m_269111_().m_269425_();
        // Lets this one hit through handleIncomingDamage; the finally block closes the gap even if
        // the hurt call throws.
        pending.sacrificeDamageInProgress = true;
        try {
            pending.target.m_6469_(source, Float.MAX_VALUE);
        } finally {
            pending.sacrificeDamageInProgress = false;
        }
        // If the target still passes m_6084_ after the maximal hit, health is set to zero and the
        // same source is passed to m_6667_.
        if (pending.target.m_6084_()) {
            pending.target.m_21153_(0.0F);
            pending.target.m_6667_(source);
        }
        HuntingQuestCompat.notifyRitualTargetSuccess(player, pending.target, "sacrifice");
        FindMeSalvationMod.diagnostic("[Salvation] sacrifice committed player={} target={}",
                pending.chooserUuid, pending.targetUuid);
    }

    /**
     * Ends a waiting ritual at once: unregisters it, frees the chooser and sends the end packets.
     * It does not restore; callers pair it with restore.
     */
    private static void finish(PendingRitual pending, RitualVisualPhase phase, int duration) {
        BY_TARGET.remove(pending.targetUuid);
        removeChooserMapping(pending);
        sendEnd(pending, phase, duration);
    }

    /**
     * End packets go to the recorded dimension at lastPosition; if the server or that level is
     * unavailable, nothing is sent.
     */
    private static void sendEnd(PendingRitual pending, RitualVisualPhase phase, int duration) {
        MinecraftServer server = pending.target.m_20194_();
        ServerLevel level = server == null ? null : server.m_129880_(pending.dimension);
        if (level == null) {
            return;
        }
        // The nearby copy has chooser=false; the chooser, if online, also gets its own
        // chooser=true copy.
        SalvationNetwork.sendNear(level, pending.lastPosition, 64.0D,
                pending.packet(phase, false, duration));
        if (pending.chooserUuid != null) {
            ServerPlayer chooser = level.m_7654_().m_6846_().m_11259_(pending.chooserUuid);
            if (chooser != null) {
                SalvationNetwork.sendToPlayer(chooser, pending.packet(phase, true, duration));
            }
        }
    }

    /**
     * Per-target ritual state: captured originals and geometry are final, while chooser, age and
     * resolution flags change as tick and resolveChoice advance it. The restored latch makes
     * restore run once and stops freeze afterwards.
     */
    private static final class PendingRitual {
        final UUID targetUuid;
        final LivingEntity target;
        final ResolvedCreaturePolicy policy;
        final ResourceKey<Level> dimension;
        final boolean originalNoAi;
        final boolean originalNoGravity;
        final boolean originalInvulnerable;
        /**
         * Fixed point that freeze pulls the target back to.
         */
        final Vec3 anchorPosition;
        final RitualBounds bounds;
        /**
         * Radius for chooser eligibility and aggression clearing, never below the policy range.
         */
        final double interactionRange;
        UUID chooserUuid;
        /**
         * Position for broadcast packets; equals the anchor until a sacrifice records where the
         * target actually was.
         */
        Vec3 lastPosition;
        int age;
        boolean restored;
        boolean resolving;
        boolean sacrificeCommitted;
        /**
         * True only for the duration of the sacrifice hurt call.
         */
        boolean sacrificeDamageInProgress;
        boolean findMeStorageAccepted;
        /**
         * True only while the storage call runs, so cancelForEntity can tell a handoff is
         * underway.
         */
        boolean findMeStorageHandoffActive;
        int resolutionAge;
        RitualVisualPhase resolutionPhase;

        private PendingRitual(LivingEntity target, ResolvedCreaturePolicy policy) {
            this.targetUuid = target.m_20148_();
            this.target = target;
            this.policy = policy;
            this.dimension = target.m_9236_().m_46472_();
            this.originalNoAi = target instanceof Mob mob && mob.m_21525_();
            this.originalNoGravity = target.m_20068_();
            this.originalInvulnerable = target.m_20147_();
            this.anchorPosition = target.m_20182_();
            this.lastPosition = anchorPosition;
            // Bounds depend on the policy's ritual scale; the range then takes the larger value,
            // e.g. policy range 4 and radius 3.2 give max(4, 4.8) = 4.8.
            this.bounds = RitualBoundsResolver.resolve(target,
                    (float) policy.presentation().ritualScale());
            this.interactionRange = Math.max(policy.ritual().range(),
                    bounds.radius() * HUD_RANGE_SCALE);
            FindMeSalvationMod.diagnostic(
                    "[Salvation ritual/bounds] entity={} type={} center={} radius={} scale={} bbox={} culling={} multipart={}",
                    target.m_20148_(), BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()),
                    bounds.center(), bounds.radius(), policy.presentation().ritualScale(),
                    target.m_20191_(), target.m_6921_(), target.isMultipartEntity());
        }

        static PendingRitual capture(LivingEntity target, ResolvedCreaturePolicy policy) {
            return new PendingRitual(target, policy);
        }

        /**
         * Reapplies the frozen state; after restore or once the target is removed it does nothing.
         * The recovery marker is written first so the saved flags exist before any flag changes.
         */
        void freeze() {
            if (restored || target.m_213877_()) {
                return;
            }
            markRecoveryState();
            // Moves only on real drift: a squared distance above 1.0E-6, about 0.001 blocks.
            if (target.m_20182_().m_82557_(anchorPosition) > 1.0E-6D) {
                target.m_146884_(anchorPosition);
            }
            lastPosition = anchorPosition;
            target.m_20256_(Vec3.f_82478_);
            target.m_20242_(true);
            target.m_20331_(true);
            target.f_19789_ = 0.0F;
            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_21557_(true);
            }
        }

        /**
         * One-shot: the latch is set before the flags are written back, and the recovery keys are
         * removed so recoverInterruptedFreeze will not act on the entity later.
         */
        void restore() {
            if (restored) {
                return;
            }
            restored = true;
            applyOriginalState();
            clearRecoveryState(target);
            FindMeSalvationMod.diagnostic(
                    "[Salvation ritual/restore] target={} removed={} noAi={}->{} noGravity={}->{} invulnerable={}->{}",
                    targetUuid, target.m_213877_(), originalNoAi,
                    target instanceof Mob mob && mob.m_21525_(),
                    originalNoGravity, target.m_20068_(),
                    originalInvulnerable, target.m_20147_());
        }

        /**
         * Like restore but without setting the latch, so the target can be frozen again; with the
         * keys cleared, the next freeze rewrites them from the captured originals.
         */
        void exposeOriginalStateForTransfer() {
            if (restored) {
                return;
            }
            applyOriginalState();
            clearRecoveryState(target);
        }

        /**
         * Skipped when the target was removed during the call or already restored.
         */
        void refreezeAfterTransferIfPresent() {
            if (!restored && !target.m_213877_()) {
                freeze();
            }
        }

        private void applyOriginalState() {
            target.m_20242_(originalNoGravity);
            target.m_20331_(originalInvulnerable);
            if (target instanceof Mob mob) {
                mob.m_21557_(originalNoAi);
            }
        }

        /**
         * Writes the originals only when no marker exists, so values already saved on the entity
         * are kept rather than overwritten.
         */
        private void markRecoveryState() {
            CompoundTag data = target.getPersistentData();
            if (data.m_128471_(RECOVERY_MARKER)) {
                return;
            }
            data.m_128379_(RECOVERY_MARKER, true);
            data.m_128379_(RECOVERY_NO_AI, originalNoAi);
            data.m_128379_(RECOVERY_NO_GRAVITY, originalNoGravity);
            data.m_128379_(RECOVERY_INVULNERABLE, originalInvulnerable);
        }

        /**
         * Builds the client payload; elapsed age is sent only for START and 0 for other phases,
         * and the chooser flag marks the copy meant for the player allowed to choose.
         */
        RitualStatePayload packet(RitualVisualPhase phase, boolean chooser, int duration) {
            return new RitualStatePayload(targetUuid, chooserUuid, target.m_19879_(),
                    target.m_5446_().getString(),
                    bounds.center().f_82479_, bounds.center().f_82480_, bounds.center().f_82481_,
                    bounds.circleY(), bounds.radius(), (float) policy.presentation().ritualScale(),
                    bounds.inFluid(), bounds.suspended(),
                    (float) interactionRange,
                    phase == RitualVisualPhase.START ? age : 0, duration, phase, chooser,
                    policy.revision());
        }
    }

    /**
     * Game time at which the suppression expires.
     */
    private record Suppression(long until) {
    }

    /**
     * Removes all four recovery keys; used after restoring and before a storage handoff.
     */
    private static void clearRecoveryState(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        data.m_128473_(RECOVERY_MARKER);
        data.m_128473_(RECOVERY_NO_AI);
        data.m_128473_(RECOVERY_NO_GRAVITY);
        data.m_128473_(RECOVERY_INVULNERABLE);
    }
}
