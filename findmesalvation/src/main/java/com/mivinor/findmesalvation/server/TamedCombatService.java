/*
 * Decides which targets Salvation-tamed mobs may attack on the server, and steers their movement,
 * by weighing competing sources through ranked, time-limited claims. The Forge attack, hurt and
 * target-change handlers check TARGET_INTENTS to cancel strikes or native target picks that no
 * intent authorizes. They also turn hits on owners or pets into combat intents for the pets in
 * MANAGED_PETS. The periodic tick first expires the lease, intent, observation and owner-hit
 * tables, then walks each managed pet. For each pet, ride control, then the FindMe source, then an
 * original-AI policy take precedence over the stay, roam and follow movement this class applies
 * itself. All state lives in static maps keyed by entity or player UUID; removeEntity and clearAll
 * drop entries, and the tick also prunes pets that are removed or dead.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.service.SalvationCompanionService;
import com.mivinor.findmesalvation.common.CompanionCombatMode;
import com.mivinor.findmesalvation.common.CompanionFollowMode;
import com.mivinor.findmesalvation.compat.IceAndFireRideCompat;
import com.mivinor.findmesalvation.compat.OptionalFindMeCompat;
import com.mivinor.findmesalvation.domain.companion.CompanionAlliancePolicy;
import com.mivinor.findmesalvation.domain.companion.CompanionCombatIntent;
import com.mivinor.findmesalvation.domain.companion.CompanionControlLeaseTable;
import com.mivinor.findmesalvation.domain.companion.CompanionMovementObservationTable;
import com.mivinor.findmesalvation.domain.companion.CompanionRoamPolicy;
import com.mivinor.findmesalvation.domain.companion.CompanionTargetIntentTable;
import com.mivinor.findmesalvation.integration.SalvationIntegrationHooks;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class TamedCombatService {
    /**
     * Ticks within which a second owner hit on the same target becomes an assist command;
     * recordOwnerAttack stores now plus this value as the deadline.
     */
    private static final long ASSIST_CONFIRM_WINDOW = 50L;
    /**
     * Distance to the owner within which a following pet stops moving; beyond it, and below the
     * warp distance, the pet paths toward the owner.
     */
    private static final double FOLLOW_STOP_DISTANCE = 3.5D;
    /**
     * Beyond this distance, a pet whose policy allows teleporting is placed next to its owner
     * instead of pathing there.
     */
    private static final double FOLLOW_WARP_DISTANCE = 48.0D;

    /**
     * Source keys name who holds a lease or intent. isExternalSource treats any key without the
     * findme_salvation: prefix as external, so SOURCE_FINDME and SOURCE_OBSERVED_EXTERNAL count as
     * external and the other four as internal.
     */
    private static final String SOURCE_RIDE = "findme_salvation:ride";
    private static final String SOURCE_FINDME = "findme:external";
    private static final String SOURCE_STAY = "findme_salvation:stay";
    private static final String SOURCE_FOLLOW = "findme_salvation:follow";
    private static final String SOURCE_ROAM = "findme_salvation:roam";
    private static final String SOURCE_OBSERVED_EXTERNAL = "external:observed";

    /**
     * Priorities passed to the lease and intent tables: ride 1000, FindMe 900, observed external
     * movement 850, stay 700, roam 350, follow 300. Combat intents bring their own priority from
     * CompanionCombatIntent.
     */
    private static final int PRIORITY_RIDE = 1_000;
    private static final int PRIORITY_FINDME = 900;
    private static final int PRIORITY_STAY = 700;
    private static final int PRIORITY_FOLLOW = 300;
    private static final int PRIORITY_ROAM = 350;
    private static final int PRIORITY_OBSERVED_EXTERNAL_MOVEMENT = 850;

    /**
     * Claims made here last 10 ticks. The follow/hunt pass runs every 5 ticks, so a claim whose
     * condition still holds is re-claimed twice within one TTL, and lapses on its own once the
     * pass stops renewing it.
     */
    private static final long LEASE_TTL = 10L;
    private static final long EXTERNAL_OBSERVATION_TTL = 10L;

    /**
     * Per owner UUID: the target of the first hit and the deadline for a confirming second hit.
     */
    private static final Map<UUID, AttackIntent> ATTACK_INTENTS = new HashMap<>();
    /**
     * Pets the follow/hunt pass walks. Filled by registerEntity and by pacify, and pruned when a
     * pet is removed or dead.
     */
    private static final Map<UUID, Mob> MANAGED_PETS = new HashMap<>();
    /**
     * Per-entity policy, stored with the revision it was resolved at; companionPolicy resolves it
     * again when the global revision moves.
     */
    private static final Map<UUID, CompanionPolicySnapshot> POLICY_CACHE = new HashMap<>();
    /**
     * Pets currently yielded to FindMe control; it serves only so that the yield and restore
     * diagnostics print once per transition.
     */
    private static final Set<UUID> FINDME_YIELDED = new HashSet<>();
    /**
     * Three keyed tables shared by all pets: movement leases, target intents, and the movement
     * fingerprints used to spot navigation this class did not start.
     */
    private static final CompanionControlLeaseTable CONTROL_LEASES = new CompanionControlLeaseTable();
    private static final CompanionTargetIntentTable TARGET_INTENTS = new CompanionTargetIntentTable();
    private static final CompanionMovementObservationTable MOVEMENT_OBSERVATIONS = new CompanionMovementObservationTable();

    private TamedCombatService() {
    }

    /**
     * Runs at the attack stage so that unauthorized companion strikes are cancelled before damage.
     * Unlike handleIncomingDamage, it never commands other pets or records owner hits.
     */
    public static void handleIncomingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Only server levels are handled; events from any other level return at once.
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Entity sourceEntity = event.getSource().m_7639_();
        // Only damage traced to a living entity other than the victim is filtered; environmental
        // damage and self-damage pass untouched.
        if (!(sourceEntity instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }
        // An owner's own hit on their pet is cancelled unless the ritual profile allows owner
        // damage.
        boolean ownerHit = attacker instanceof ServerPlayer player && TamingOwnershipService.isOwnedBy(player.m_20148_(), victim);
        if (ownerHit && !RitualProfileService.ownerDamageAllowed(victim)) {
            event.setCanceled(true);
            return;
        }
        // Allies under CompanionAlliancePolicy may not hurt each other. This check is skipped for
        // owner hits, so that an owner allowed to damage a pet is not then blocked as an ally.
        if (!ownerHit && areProtectedAllies(attacker, victim)) {
            event.setCanceled(true);
            return;
        }
        // From here the attacker must itself be a Salvation pet; other attackers face no further
        // limits.
        if (!TamingOwnershipService.isSalvationTamed(attacker)) {
            return;
        }
        ResolvedCreaturePolicy.Companion policy = companionPolicy(attacker);
        // Pets on original AI are never filtered; any other pet needs a live target intent that
        // names this victim.
        if (!policy.originalAi() && !isAuthorized(attacker, victim, level.m_46467_())) {
            event.setCanceled(true);
            FindMeSalvationMod.diagnostic("[Salvation companion/attack-blocked-early] attacker={} victim={} mode={}",
                    attacker.m_20148_(), victim.m_20148_(), policy);
        }
    }

    /**
     * Repeats the attack-stage checks at the hurt stage, then reacts to the hit. A hurt owner
     * rallies nearby pets, a hurt pet triggers self retaliation and pack defense, and a player
     * hitting something starts or confirms an assist request.
     */
    public static void handleIncomingDamage(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Entity sourceEntity = event.getSource().m_7639_();
        if (!(sourceEntity instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }
        boolean ownerHit = attacker instanceof ServerPlayer player && TamingOwnershipService.isOwnedBy(player.m_20148_(), victim);
        if (ownerHit && !RitualProfileService.ownerDamageAllowed(victim)) {
            event.setCanceled(true);
            FindMeSalvationMod.diagnostic("[Salvation companion/owner-damage-blocked] owner={} pet={}", attacker.m_20148_(), victim.m_20148_());
            return;
        }
        if (!ownerHit && areProtectedAllies(attacker, victim)) {
            event.setCanceled(true);
            return;
        }
        long now = level.m_46467_();
        // A blocked pet strike returns before any rally, so unauthorized pet damage never spawns
        // new intents.
        if (TamingOwnershipService.isSalvationTamed(attacker)) {
            ResolvedCreaturePolicy.Companion policy = companionPolicy(attacker);
            boolean authorized = isAuthorized(attacker, victim, now);
            FindMeSalvationMod.diagnostic("[Salvation companion/damage] attacker={} victim={} mode={} authorized={} canceledBefore={}",
                    attacker.m_20148_(), victim.m_20148_(), policy, authorized, event.isCanceled());
            if (!policy.originalAi() && !authorized) {
                event.setCanceled(true);
                FindMeSalvationMod.diagnostic("[Salvation companion/damage-blocked] attacker={} victim={} mode={}",
                        attacker.m_20148_(), victim.m_20148_(), policy);
                return;
            }
        }
        // Any hurt player is treated as an owner; commandNearby then picks only pets that player
        // owns.
        if (victim instanceof ServerPlayer owner) {
            commandNearby(owner, attacker, CompanionCombatIntent.OWNER_DEFENSE, now);
        } else if (TamingOwnershipService.isSalvationTamed(victim) && victim instanceof Mob pet) {
            ResolvedCreaturePolicy.Companion policy = companionPolicy(victim);
            // Self retaliation depends on the injured pet's own policy; pack defense is asked of
            // its siblings whatever that policy says.
            if (policy.retaliateSelf()) {
                authorize(pet, attacker, CompanionCombatIntent.SELF_RETALIATION, now);
            }
            commandPackDefense(pet, attacker, now);
        }
        // Only player hits that pass the m_5833_ check count toward an assist request.
        if (attacker instanceof ServerPlayer attackingPlayer && !attackingPlayer.m_5833_()) {
            recordOwnerAttack(attackingPlayer, victim, now);
        }
    }

    /**
     * Filters native AI target picks for Salvation pets. Allies are refused. FindMe's exact
     * tactical target is accepted if the FindMe claim holds. Any other pick is refused while
     * FindMe controls movement. A third-party intent adopts the pick, and original AI accepts
     * anything. Otherwise the pick must match the target of the winning intent.
     */
    public static void handleTargetChange(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob pet) || !TamingOwnershipService.isSalvationTamed(pet)) {
            return;
        }
        LivingEntity proposed = event.getNewTarget();
        long now = pet.m_9236_().m_46467_();
        // A null proposal means the AI is dropping its target, and that is always allowed.
        if (proposed == null) {
            return;
        }
        if (areProtectedAllies(pet, proposed)) {
            event.setNewTarget(null);
            return;
        }
        Optional<UUID> findMeTarget = OptionalFindMeCompat.tacticalTargetUuid(pet);
        // Example: FindMe names target X and the AI proposes X. The pet claims X under
        // SOURCE_FINDME at priority 900 and keeps X only if that claim then holds.
        if (findMeTarget.filter(proposed.m_20148_()::equals).isPresent()) {
            if (!claimTargetIntent(pet, proposed.m_20148_(), SOURCE_FINDME, PRIORITY_FINDME, now)) {
                event.setNewTarget(null);
                return;
            }
            FindMeSalvationMod.diagnostic("[Salvation findme/target] allowed pet={} target={} reason=findme_exact_target",
                    pet.m_20148_(), proposed.m_20148_());
            return;
        }
        // While FindMe controls movement, the AI may pick only FindMe's exact target, which is
        // handled above.
        if (OptionalFindMeCompat.isMovementControlled(pet)) {
            event.setNewTarget(null);
            FindMeSalvationMod.diagnostic("[Salvation findme/target] rejected pet={} target={} reason=findme_controls_entity",
                    pet.m_20148_(), proposed.m_20148_());
            return;
        }
        Optional<CompanionTargetIntentTable.IntentView> targetIntent = TARGET_INTENTS.winner(pet.m_20148_(), now);
        // Reaching here means FindMe no longer names this pick or no longer controls movement, so
        // a winning FindMe intent is released and treated as absent.
        if (targetIntent.filter(intent -> SOURCE_FINDME.equals(intent.source())).isPresent()) {
            TARGET_INTENTS.release(pet.m_20148_(), SOURCE_FINDME);
            targetIntent = Optional.empty();
        }
        // A winning third-party source lets the native AI choose: bindTarget records the proposed
        // target on that source's intent, and the change goes through.
        if (targetIntent.filter(intent -> isThirdPartySource(intent.source())).isPresent()) {
            TARGET_INTENTS.bindTarget(pet.m_20148_(), targetIntent.get().source(), proposed.m_20148_(), now);
            return;
        }
        ResolvedCreaturePolicy.Companion policy = companionPolicy(pet);
        if (policy.originalAi()) {
            return;
        }
        // Under Salvation control, the pick survives only if it equals the winning intent's
        // target; with no intent, or with a different target, it is rejected.
        if (targetIntent.filter(intent -> intent.targetUuid().filter(proposed.m_20148_()::equals).isPresent()).isPresent()) {
            return;
        }
        event.setNewTarget(null);
        FindMeSalvationMod.diagnostic("[Salvation companion/target-rejected] pet={} target={} reason=unauthorized_native_ai",
                pet.m_20148_(), proposed.m_20148_());
    }

    /**
     * Calms the target, stops companions that are attacking it and returns the boss bar ids cleared from it.
     */
    public static Set<UUID> pacify(ServerPlayer owner, LivingEntity target) {
        // If the owner is mounted on the target, they are dismounted first.
        if (owner.m_20202_() == target) {
            owner.m_8127_();
        }
        target.m_6703_(null);
        target.m_21335_(null);
        if (target instanceof NeutralMob neutral) {
            neutral.m_21662_();
        }
        // The target mob joins MANAGED_PETS, so from now on the follow/hunt pass handles it. Its
        // target is cleared and its navigation stopped.
        if (target instanceof Mob mob) {
            MANAGED_PETS.put(mob.m_20148_(), mob);
            mob.m_6710_(null);
            mob.m_21561_(false);
            mob.m_21573_().m_26573_();
        }
        // A Wither keeps targets per head, and these are reset separately; passing null clears all
        // three heads.
        if (target instanceof WitherBoss wither) {
            clearWitherTargets(wither, null);
        }
        // Over a snapshot of the managed pets, any pet whose current target is the pacified
        // entity, or whose winning intent names it, is stood down and loses all its target
        // intents.
        for (Mob companion : List.copyOf(MANAGED_PETS.values())) {
            if (companion == target || companion.m_213877_()) {
                continue;
            }
            Optional<UUID> intendedTarget = TARGET_INTENTS.winner(companion.m_20148_(), target.m_9236_().m_46467_())
                    .flatMap(CompanionTargetIntentTable.IntentView::targetUuid);
            if (companion.m_5448_() != target && !intendedTarget.filter(target.m_20148_()::equals).isPresent()) {
                continue;
            }
            companion.m_6710_(null);
            companion.m_6703_(null);
            companion.m_21335_(null);
            companion.m_21561_(false);
            companion.m_21573_().m_26573_();
            TARGET_INTENTS.releaseCompanion(companion.m_20148_());
        }
        // Intents held by the target itself are released as well. Then its boss bars are cleared
        // and its combat and follow state are set from its own policy.
        TARGET_INTENTS.releaseEntity(target.m_20148_());
        Set<UUID> bossBarUuids = SalvationIntegrationHooks.clearBossState(target);
        ResolvedCreaturePolicy.Companion policy = companionPolicy(target);
        SalvationIntegrationHooks.configureCompanionCombatState(target, combatModeName(policy));
        if (TamingOwnershipService.usesSalvationFollow(target, policy)) {
            SalvationIntegrationHooks.configureCompanionFollowState(target, true);
        }
        IceAndFireRideCompat.clearHostileAnimation(target);
        return bossBarUuids;
    }

    /**
     * Scans mobs within radius of the target's bounding box and clears only the references that
     * point at the target. Each mob touched counts once toward the diagnostic total.
     */
    public static void clearAggressionToward(ServerLevel level, LivingEntity target, double radius) {
        if (level == null || target == null) {
            return;
        }
        int cleared = 0;
        for (Mob mob : level.m_45976_(Mob.class, target.m_20191_().m_82400_(radius))) {
            boolean targeting = mob.m_5448_() == target;
            boolean remembersTarget = mob.m_21214_() == target || mob.m_21188_() == target;
            // Mobs with no reference to the target are left alone, including their navigation.
            if (!targeting && !remembersTarget) {
                continue;
            }
            if (targeting) {
                mob.m_6710_(null);
            }
            if (mob.m_21214_() == target) {
                mob.m_21335_(null);
            }
            if (mob.m_21188_() == target) {
                mob.m_6703_(null);
            }
            mob.m_21573_().m_26573_();
            cleared++;
        }
        if (cleared > 0) {
            FindMeSalvationMod.diagnostic("[Salvation ritual/pacify-nearby] target={} radius={} mobs={}", target.m_20148_(), radius, cleared);
        }
    }

    /**
     * Order matters here: the tables expire stale entries first, so the Wither check and the
     * follow/hunt pass read only live claims. now comes from the level that m_129783_ returns and
     * is used for pets in every level.
     */
    public static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        CONTROL_LEASES.expire(now);
        TARGET_INTENTS.expire(now);
        MOVEMENT_OBSERVATIONS.expire(now);
        // Owner-hit records past their deadline are dropped. A record whose deadline equals now
        // survives, which matches the >= check in recordOwnerAttack.
        ATTACK_INTENTS.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
        clearUnauthorizedBossTargets(now);
        tickFollowAndHunt(server, now);
    }

    /**
     * Gate for companion strikes. A null attacker, a non-pet or an original-AI pet passes. Any
     * other pet needs a live target that is not an ally and that a winning intent authorizes.
     */
    public static boolean allowsCompanionAttack(Mob attacker, LivingEntity target) {
        if (attacker == null || !TamingOwnershipService.isSalvationTamed(attacker)) {
            return true;
        }
        ResolvedCreaturePolicy.Companion policy = companionPolicy(attacker);
        if (policy.originalAi()) {
            return true;
        }
        return target != null
                && target.m_6084_()
                && !areProtectedAllies(attacker, target)
                && isAuthorized(attacker, target, attacker.m_9236_().m_46467_());
    }

    /**
     * Allows a strike only when the attacker's current target is authorized and the strike point
     * lies near that target's bounding box.
     */
    public static boolean allowsCompanionAttackAt(Mob attacker, double x, double y, double z) {
        // A null attacker, or one with no current target, is refused.
        LivingEntity target = attacker == null ? null : attacker.m_5448_();
        if (target == null || !allowsCompanionAttack(attacker, target)) {
            return false;
        }
        return isAttackPointNearTarget(target.m_20191_(), x, y, z);
    }

    /**
     * Grows the box by 2 on every axis. Example: bounds with x from 10 to 11 accept x from 8 to
     * 13, and x = 13.1 fails. A null box is refused.
     */
    static boolean isAttackPointNearTarget(AABB targetBounds, double x, double y, double z) {
        if (targetBounds == null) {
            return false;
        }
        double margin = 2.0D;
        return x >= targetBounds.f_82288_ - margin
                && x <= targetBounds.f_82291_ + margin
                && y >= targetBounds.f_82289_ - margin
                && y <= targetBounds.f_82292_ + margin
                && z >= targetBounds.f_82290_ - margin
                && z <= targetBounds.f_82293_ + margin;
    }

    /**
     * Blocks projectiles fired by a Salvation pet whose current target would not be allowed. A pet
     * with no target is blocked unless it runs original AI, because allowsCompanionAttack refuses
     * a null target.
     */
    public static boolean shouldBlockProjectile(Entity entity) {
        return entity instanceof Projectile projectile
                && projectile.m_19749_() instanceof Mob owner
                && TamingOwnershipService.isSalvationTamed(owner)
                && !allowsCompanionAttack(owner, owner.m_5448_());
    }

    /**
     * Only STAY acts here: it drops every target intent of the pet, clears its target and stops
     * it. Other modes are left to the follow pass.
     */
    public static void applyFollowMode(LivingEntity entity, CompanionFollowMode mode) {
        if (!(entity instanceof Mob pet) || mode != CompanionFollowMode.STAY) {
            return;
        }
        TARGET_INTENTS.releaseCompanion(pet.m_20148_());
        pet.m_6710_(null);
        pet.m_21561_(false);
        pet.m_21573_().m_26573_();
    }

    /**
     * Only the player's pending owner-hit record is removed; pets owned by the player keep their
     * state.
     */
    public static void clearPlayer(UUID playerUuid) {
        ATTACK_INTENTS.remove(playerUuid);
    }

    /**
     * Lets an outside caller claim the target or the movement channel under its own source; any
     * channel other than TARGET maps to movement. A target claim carries no target. The return
     * value tells whether the source holds the channel after claiming, so false means another
     * source still holds it.
     */
    static boolean claimExternal(UUID entityUuid, SalvationCompanionService.Channel channel, String source,
                                 int priority, long now, int ttlTicks) {
        if (channel == SalvationCompanionService.Channel.TARGET) {
            TARGET_INTENTS.claim(entityUuid, null, source, priority, now, ttlTicks);
            return TARGET_INTENTS.heldBy(entityUuid, source, now);
        }
        CONTROL_LEASES.claim(entityUuid, CompanionControlLeaseTable.Channel.MOVEMENT,
                source, priority, now, ttlTicks);
        return CONTROL_LEASES.heldBy(entityUuid, CompanionControlLeaseTable.Channel.MOVEMENT,
                source, now);
    }

    /**
     * Read-only check of whether the source still holds the channel at now; unlike claimExternal,
     * it renews nothing.
     */
    static boolean externalLeaseActive(UUID entityUuid, SalvationCompanionService.Channel channel,
                                       String source, long now) {
        return channel == SalvationCompanionService.Channel.TARGET
                ? TARGET_INTENTS.heldBy(entityUuid, source, now)
                : CONTROL_LEASES.heldBy(entityUuid, CompanionControlLeaseTable.Channel.MOVEMENT, source, now);
    }

    static void releaseExternal(UUID entityUuid, SalvationCompanionService.Channel channel, String source) {
        if (channel == SalvationCompanionService.Channel.TARGET) {
            TARGET_INTENTS.release(entityUuid, source);
        } else {
            CONTROL_LEASES.release(entityUuid, CompanionControlLeaseTable.Channel.MOVEMENT, source);
        }
    }

    /**
     * Drops everything keyed by the entity, plus any owner-hit record aimed at it. Matching owners
     * are collected first, because removing from the map while streaming its entries would throw
     * ConcurrentModificationException.
     */
    public static void removeEntity(UUID entityUuid) {
        CONTROL_LEASES.releaseEntity(entityUuid);
        TARGET_INTENTS.releaseEntity(entityUuid);
        MOVEMENT_OBSERVATIONS.clear(entityUuid);
        POLICY_CACHE.remove(entityUuid);
        MANAGED_PETS.remove(entityUuid);
        FINDME_YIELDED.remove(entityUuid);
        List<UUID> owners = ATTACK_INTENTS.entrySet().stream()
                .filter(entry -> entry.getValue().targetUuid.equals(entityUuid))
                .map(Map.Entry::getKey)
                .toList();
        owners.forEach(ATTACK_INTENTS::remove);
    }

    /**
     * Empties every table and map, for example before state from another server session could leak
     * in.
     */
    public static void clearAll() {
        CONTROL_LEASES.clear();
        TARGET_INTENTS.clear();
        MOVEMENT_OBSERVATIONS.clear();
        POLICY_CACHE.clear();
        ATTACK_INTENTS.clear();
        MANAGED_PETS.clear();
        FINDME_YIELDED.clear();
    }

    /**
     * Two hits on the same living, non-owned target within ASSIST_CONFIRM_WINDOW trigger an assist
     * command. Example: a first hit at 1000 stores deadline 1050. A second hit at 1030 matches,
     * logs delta 30, clears the record and commands the pets. A second hit at 1051, or on another
     * target, opens a new window.
     */
    private static void recordOwnerAttack(ServerPlayer owner, LivingEntity target, long now) {
        if (!target.m_6084_() || TamingOwnershipService.isOwnedBy(owner.m_20148_(), target)) {
            return;
        }
        AttackIntent previous = ATTACK_INTENTS.get(owner.m_20148_());
        if (previous != null && previous.targetUuid.equals(target.m_20148_()) && previous.expiresAt >= now) {
            ATTACK_INTENTS.remove(owner.m_20148_());
            FindMeSalvationMod.diagnostic("[Salvation companion/owner-hit] owner={} target={} phase=second delta={} -> command",
                    owner.m_20148_(), target.m_20148_(), now - (previous.expiresAt - ASSIST_CONFIRM_WINDOW));
            commandNearby(owner, target, CompanionCombatIntent.OWNER_ASSIST, now);
        } else {
            ATTACK_INTENTS.put(owner.m_20148_(), new AttackIntent(target.m_20148_(), now + ASSIST_CONFIRM_WINDOW));
            FindMeSalvationMod.diagnostic("[Salvation companion/owner-hit] owner={} target={} phase=first expires={}",
                    owner.m_20148_(), target.m_20148_(), now + ASSIST_CONFIRM_WINDOW);
        }
    }

    /**
     * Authorizes each live, managed pet of this owner in the owner's level whose policy enables
     * the intent: assistOwner for OWNER_ASSIST, and defendOwner for any other intent.
     */
    private static void commandNearby(ServerPlayer owner, LivingEntity target,
                                      CompanionCombatIntent intent, long now) {
        // Dead targets, and targets in a different level from the owner, are ignored.
        if (!target.m_6084_() || owner.m_9236_() != target.m_9236_()) {
            return;
        }
        int candidates = 0;
        int commanded = 0;
        for (Mob pet : List.copyOf(MANAGED_PETS.values())) {
            if (pet.m_213877_() || pet.m_9236_() != owner.m_9236_() || !TamingOwnershipService.isOwnedBy(owner.m_20148_(), pet)) {
                continue;
            }
            candidates++;
            ResolvedCreaturePolicy.Companion policy = companionPolicy(pet);
            boolean enabled = intent == CompanionCombatIntent.OWNER_ASSIST
                    ? policy.assistOwner()
                    : policy.defendOwner();
            if (enabled) {
                authorize(pet, target, intent, now);
                commanded++;
            }
        }
        FindMeSalvationMod.diagnostic("[Salvation companion/command] owner={} target={} assistOnly={} candidates={} commanded={}",
                owner.m_20148_(), target.m_20148_(), intent, candidates, commanded);
    }

    /**
     * Siblings with the same owner in the same level join in if they defend the owner or
     * retaliate. The injured pet is skipped because the caller already handles its own
     * retaliation.
     */
    private static void commandPackDefense(Mob injured, LivingEntity attacker, long now) {
        UUID ownerUuid = TamingOwnershipService.ownerUuid(injured);
        // Pets without an owner UUID, or an attacker that is no longer alive, end the call with no
        // commands.
        if (ownerUuid == null || !attacker.m_6084_()) {
            return;
        }
        for (Mob pet : List.copyOf(MANAGED_PETS.values())) {
            if (pet == injured || pet.m_213877_() || pet.m_9236_() != injured.m_9236_()
                    || !TamingOwnershipService.isOwnedBy(ownerUuid, pet)) {
                continue;
            }
            ResolvedCreaturePolicy.Companion policy = companionPolicy(pet);
            if (!policy.defendOwner() && !policy.retaliateSelf()) {
                continue;
            }
            authorize(pet, attacker, CompanionCombatIntent.PACK_DEFENSE, now);
        }
    }

    /**
     * Wither pets under Salvation control keep their head targets only for a current target that
     * is still authorized; otherwise all heads and the body target are cleared.
     */
    private static void clearUnauthorizedBossTargets(long now) {
        for (Mob pet : List.copyOf(MANAGED_PETS.values())) {
            if (!(pet instanceof WitherBoss wither) || pet.m_213877_() || companionPolicy(pet).originalAi()) {
                continue;
            }
            LivingEntity authorized = pet.m_5448_();
            if (authorized != null && !isAuthorized(pet, authorized, now)) {
                authorized = null;
            }
            clearWitherTargets(wither, authorized);
        }
    }

    private static void clearWitherTargets(WitherBoss wither, LivingEntity authorized) {
        // With no authorized target, every head is set to 0 and the body target is cleared. A head
        // is written only when its value differs.
        int authorizedId = authorized == null ? 0 : authorized.m_19879_();
        for (int head = 0; head < 3; head++) {
            if (wither.m_31512_(head) != authorizedId) {
                wither.m_31454_(head, authorizedId);
            }
        }
        if (authorized == null) {
            wither.m_6710_(null);
            wither.m_21561_(false);
        }
    }

    /**
     * Runs only on ticks divisible by 5. Each managed pet is checked in priority order. Ride
     * control claims both channels and skips the rest. FindMe control claims both with its
     * tactical target. Original AI releases Salvation's claims. Otherwise intents are renewed,
     * external movement is detected, and stay, roam or follow movement is applied before hunting.
     */
    private static void tickFollowAndHunt(MinecraftServer server, long now) {
        if (now % 5L != 0L) {
            return;
        }
        for (Map.Entry<UUID, Mob> entry : List.copyOf(MANAGED_PETS.entrySet())) {
            Mob pet = entry.getValue();
            // Removed or dead pets are pruned together with all their keyed state; remove(key,
            // value) removes only if the map still holds this same instance.
            if (pet.m_213877_() || !pet.m_6084_()) {
                MANAGED_PETS.remove(entry.getKey(), pet);
                CONTROL_LEASES.releaseEntity(entry.getKey());
                TARGET_INTENTS.releaseEntity(entry.getKey());
                MOVEMENT_OBSERVATIONS.clear(entry.getKey());
                POLICY_CACHE.remove(entry.getKey());
                continue;
            }

            if (RitualRideService.isControlled(pet.m_20148_())) {
                claimBoth(pet, SOURCE_RIDE, PRIORITY_RIDE, now, Optional.empty());
                continue;
            }
            // When the ride no longer controls the pet, its ride claims are released so that lower
            // sources can win again.
            CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_RIDE);
            TARGET_INTENTS.release(pet.m_20148_(), SOURCE_RIDE);

            if (OptionalFindMeCompat.isMovementControlled(pet)) {
                Optional<UUID> findMeTarget = OptionalFindMeCompat.tacticalTargetUuid(pet);
                claimBoth(pet, SOURCE_FINDME, PRIORITY_FINDME, now, findMeTarget);
                // add returns true only on the transition into FindMe control, so the yield
                // message logs once per transition.
                if (FINDME_YIELDED.add(pet.m_20148_())) {
                    FindMeSalvationMod.diagnostic(
                            "[Salvation findme/control] yielded pet={} fixedPost={} target={}",
                            pet.m_20148_(),
                            OptionalFindMeCompat.isFixedPost(pet),
                            OptionalFindMeCompat.tacticalTargetUuid(pet).orElse(null)
                    );
                }
                continue;
            }
            // After FindMe releases the pet, its FindMe claims are dropped and Salvation logic
            // below takes over again.
            CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_FINDME);
            TARGET_INTENTS.release(pet.m_20148_(), SOURCE_FINDME);
            if (FINDME_YIELDED.remove(pet.m_20148_())) {
                FindMeSalvationMod.diagnostic(
                        "[Salvation findme/control] restored pet={} reason=findme_released",
                        pet.m_20148_()
                );
            }

            ResolvedCreaturePolicy.Companion policy = companionPolicy(pet);
            if (policy.originalAi()) {
                releaseSalvationControl(pet);
                continue;
            }
            // Combat intents are refreshed before movement, so a target that has vanished releases
            // its intent during this pass.
            renewCombatIntent(server, pet, now);
            observeExternalMovement(pet, now);

            UUID ownerUuid = TamingOwnershipService.ownerUuid(pet);
            ServerPlayer owner = ownerUuid == null ? null : server.m_6846_().m_11259_(ownerUuid);

            // A pet whose m_20202_ is set skips both movement and hunting on this pass.
            if (pet.m_20202_() != null) {
                continue;
            }
            CompanionFollowMode followMode = TamingOwnershipService.followMode(pet);
            // Stay drops the follow and roam leases and stops the pet only while the stay lease
            // wins, so a higher source such as observed external movement can still move it.
            if (followMode == CompanionFollowMode.STAY) {
                CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_FOLLOW);
                CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_ROAM);
                CONTROL_LEASES.claim(pet.m_20148_(), CompanionControlLeaseTable.Channel.MOVEMENT,
                        SOURCE_STAY, PRIORITY_STAY, now, LEASE_TTL);
                if (CONTROL_LEASES.heldBy(pet.m_20148_(),
                        CompanionControlLeaseTable.Channel.MOVEMENT, SOURCE_STAY, now)) {
                    pet.m_21573_().m_26573_();
                }
            } else if (followMode == CompanionFollowMode.ROAM) {
                CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_STAY);
                CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_FOLLOW);
                Vec3 anchor = TamingOwnershipService.roamAnchor(pet);
                // Squared distance to the roam anchor
                double anchorDistanceSqr = pet.m_20182_().m_82557_(anchor);
                // returning is true while a roam lease from an earlier pass is still held, that
                // is, while a return to the anchor is under way.
                boolean returning = CONTROL_LEASES.heldBy(pet.m_20148_(),
                        CompanionControlLeaseTable.Channel.MOVEMENT, SOURCE_ROAM, now);
                if (CompanionRoamPolicy.shouldReturn(pet.m_5448_() != null, anchorDistanceSqr, returning)) {
                    CONTROL_LEASES.claim(pet.m_20148_(), CompanionControlLeaseTable.Channel.MOVEMENT,
                            SOURCE_ROAM, PRIORITY_ROAM, now, LEASE_TTL);
                    if (CONTROL_LEASES.heldBy(pet.m_20148_(),
                            CompanionControlLeaseTable.Channel.MOVEMENT, SOURCE_ROAM, now)) {
                        pet.m_21573_().m_26519_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, followSpeed(pet));
                        recordOwnedMovement(pet, SOURCE_ROAM, now);
                    }
                } else {
                    CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_ROAM);
                    // When a return ends inside STOP_DISTANCE_SQR of the anchor, the pet is
                    // stopped; otherwise its current path is left alone.
                    if (returning
                            && anchorDistanceSqr <= CompanionRoamPolicy.STOP_DISTANCE_SQR) {
                        pet.m_21573_().m_26573_();
                    }
                }
            } else {
                // In follow mode without Salvation follow, all Salvation movement leases are
                // released so that other movement can apply.
                if (!TamingOwnershipService.usesSalvationFollow(pet, policy)) {
                    CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_STAY);
                    CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_FOLLOW);
                    CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_ROAM);
                } else {
                    CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_STAY);
                    CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_ROAM);
                    if (owner != null && owner.m_9236_() == pet.m_9236_()) {
                        // Following is claimed only while the pet has no target; once it has one,
                        // the follow lease is released so the owner does not pull it out of
                        // combat.
                        if (pet.m_5448_() == null) {
                            CONTROL_LEASES.claim(pet.m_20148_(), CompanionControlLeaseTable.Channel.MOVEMENT,
                                    SOURCE_FOLLOW, PRIORITY_FOLLOW, now, LEASE_TTL);
                        } else {
                            CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_FOLLOW);
                        }
                    } else {
                        CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_FOLLOW);
                    }
                    if (owner != null && owner.m_9236_() == pet.m_9236_()
                            && CONTROL_LEASES.heldBy(pet.m_20148_(),
                            CompanionControlLeaseTable.Channel.MOVEMENT, SOURCE_FOLLOW, now)) {
                        // Example: at distance 60 with teleportToOwner, the pet is placed two
                        // units back along the owner's m_20154_ vector; at 20 it paths to the
                        // owner; at 3 it stops. Teleporting or stopping clears the movement
                        // fingerprint.
                        double distance = pet.m_20270_(owner);
                        if (policy.teleportToOwner() && distance > FOLLOW_WARP_DISTANCE) {
                            pet.m_6021_(owner.m_20185_() - owner.m_20154_().f_82479_ * 2.0D,
                                    owner.m_20186_(),
                                    owner.m_20189_() - owner.m_20154_().f_82481_ * 2.0D);
                            MOVEMENT_OBSERVATIONS.clear(pet.m_20148_());
                        } else if (distance > FOLLOW_STOP_DISTANCE) {
                            pet.m_21573_().m_5624_(owner, followSpeed(pet));
                            recordOwnedMovement(pet, SOURCE_FOLLOW, now);
                        } else {
                            pet.m_21573_().m_26573_();
                            MOVEMENT_OBSERVATIONS.clear(pet.m_20148_());
                        }
                    }
                }
            }

            // Hunting picks a new hostile when the pet has no target, or when its target is no
            // longer a live hostile. authorize still refuses allies and pets set to stay.
            if (policy.huntHostiles()
                    && (pet.m_5448_() == null
                    || !isHostileToPlayer(pet.m_5448_())
                    || pet.m_5448_().m_213877_()
                    || !pet.m_5448_().m_6084_())) {
                LivingEntity target = nearestHostile(pet);
                if (target != null) {
                    authorize(pet, target, CompanionCombatIntent.HUNT_HOSTILES, now);
                }
            }
        }
    }

    /**
     * Only Salvation-tamed mobs are registered. The taming hooks run on every registration, and
     * the pet then replaces any earlier instance with the same UUID in MANAGED_PETS.
     */
    public static void registerEntity(Entity entity) {
        if (!(entity instanceof Mob mob) || !TamingOwnershipService.isSalvationTamed(mob)) {
            return;
        }
        SalvationIntegrationHooks.completeSalvationTaming(mob, TamingOwnershipService.ownerUuid(mob));
        MANAGED_PETS.put(mob.m_20148_(), mob);
    }

    /**
     * The scale is the inverse of m_20205_, with the divisor floored at 0.45 and the result
     * clamped to 0.65..1.25, giving speeds from 1.1275 to 1.3375. Example: 0.6 gives 1.667,
     * clamped to 1.25, so speed 1.3375; 1.4 gives 0.714, so speed 1.15.
     */
    private static double followSpeed(Mob pet) {
        double scale = Math.max(0.65D, Math.min(1.25D, 1.0D / Math.max(0.45D, pet.m_20205_())));
        return 0.9D + scale * 0.35D;
    }

    /**
     * Searches 20 units around the pet's box for live hostiles that are not allies, and returns
     * the one closest by m_20280_, or null when there is none.
     */
    private static LivingEntity nearestHostile(Mob pet) {
        AABB area = pet.m_20191_().m_82400_(20.0D);
        return pet.m_9236_().m_6443_(LivingEntity.class, area, candidate ->
                        candidate != pet
                                && candidate.m_6084_()
                                && isHostileToPlayer(candidate)
                                && !areProtectedAllies(pet, candidate)
                ).stream()
                .min(Comparator.comparingDouble(pet::m_20280_))
                .orElse(null);
    }

    /**
     * A mob counts if it is in the MONSTER category, or if its current target or its m_21188_
     * reference is a player; players themselves never count.
     */
    private static boolean isHostileToPlayer(LivingEntity entity) {
        if (!(entity instanceof Mob mob) || entity instanceof ServerPlayer) {
            return false;
        }
        return mob.m_6095_().m_20674_() == MobCategory.MONSTER
                || mob.m_5448_() instanceof ServerPlayer
                || mob.m_21188_() instanceof ServerPlayer;
    }

    /**
     * Grants a combat intent. Dead, cross-level, allied or staying cases are refused, and
     * everything is skipped while FindMe controls movement. Hooks are configured and the pet's
     * target set only after the intent claim holds.
     */
    private static void authorize(Mob pet, LivingEntity target,
                                  CompanionCombatIntent intent, long now) {
        if (!pet.m_6084_() || !target.m_6084_() || pet.m_9236_() != target.m_9236_()
                || areProtectedAllies(pet, target)
                || TamingOwnershipService.shouldStay(pet)) {
            return;
        }
        if (OptionalFindMeCompat.isMovementControlled(pet)) {
            FindMeSalvationMod.diagnostic(
                    "[Salvation findme/authorize] skipped pet={} target={} findMeTarget={}",
                    pet.m_20148_(),
                    target.m_20148_(),
                    OptionalFindMeCompat.tacticalTargetUuid(pet).orElse(null)
            );
            return;
        }
        // A losing claim leaves the pet's current target untouched.
        if (!claimTargetIntent(pet, target.m_20148_(), intent.source(), intent.priority(), now)) {
            return;
        }
        ResolvedCreaturePolicy.Companion policy = companionPolicy(pet);
        SalvationIntegrationHooks.configureCompanionCombatState(
                pet, combatModeName(policy));
        if (TamingOwnershipService.usesSalvationFollow(pet, policy)) {
            SalvationIntegrationHooks.configureCompanionFollowState(
                    pet, !TamingOwnershipService.shouldStay(pet));
        }
        SalvationIntegrationHooks.assignCombatTarget(pet, target);
        pet.m_6710_(target);
        FindMeSalvationMod.diagnostic(
                "[Salvation companion/target] pet={} target={} mode={} duration=until-target-invalid",
                pet.m_20148_(), target.m_20148_(), policy);
    }

    /**
     * Claims an intent and reports whether the source holds it. If the winning target changed as a
     * result, the pet drops the previous one. Example: the winner targets A, and a new claim for B
     * wins, so clearOwnedTarget clears A. If the claim loses and A still wins, nothing is cleared.
     */
    private static boolean claimTargetIntent(Mob pet, UUID targetUuid, String source, int priority, long now) {
        Optional<UUID> previousTarget = TARGET_INTENTS.winner(pet.m_20148_(), now)
                .flatMap(CompanionTargetIntentTable.IntentView::targetUuid);
        CompanionTargetIntentTable.ClaimResult result = TARGET_INTENTS.claim(pet.m_20148_(), targetUuid, source,
                priority, now, LEASE_TTL);
        if (result == CompanionTargetIntentTable.ClaimResult.REJECTED) {
            return false;
        }
        // A claim with no target also clears any target bound earlier under the same source, so
        // ride or FindMe claims without a target never inherit a stale one.
        if (targetUuid == null) {
            TARGET_INTENTS.clearTarget(pet.m_20148_(), source, now);
        }
        Optional<UUID> currentTarget = TARGET_INTENTS.winner(pet.m_20148_(), now)
                .flatMap(CompanionTargetIntentTable.IntentView::targetUuid);
        previousTarget.filter(previous -> currentTarget.filter(previous::equals).isEmpty())
                .ifPresent(previous -> clearOwnedTarget(pet, previous));
        return TARGET_INTENTS.heldBy(pet.m_20148_(), source, now);
    }

    /**
     * Renews only winners whose source is a CompanionCombatIntent. If the target cannot be found
     * in any level, or is removed, dead, in another level or now allied, the intent is released
     * and the pet's target cleared. Otherwise the claim is extended for another LEASE_TTL.
     */
    private static void renewCombatIntent(MinecraftServer server, Mob pet, long now) {
        Optional<CompanionTargetIntentTable.IntentView> winner = TARGET_INTENTS.winner(pet.m_20148_(), now);
        CompanionCombatIntent combatIntent = winner
                .flatMap(intent -> combatIntent(intent.source()))
                .orElse(null);
        if (combatIntent == null) {
            return;
        }
        Optional<UUID> targetUuid = winner.get().targetUuid();
        LivingEntity target = targetUuid
                .map(uuid -> findLivingEntity(server, uuid))
                .orElse(null);
        if (target == null || target.m_213877_() || !target.m_6084_()
                || target.m_9236_() != pet.m_9236_() || areProtectedAllies(pet, target)) {
            TARGET_INTENTS.release(pet.m_20148_(), combatIntent.source());
            targetUuid.ifPresent(uuid -> clearOwnedTarget(pet, uuid));
            return;
        }
        TARGET_INTENTS.claim(pet.m_20148_(), target.m_20148_(), combatIntent.source(),
                combatIntent.priority(), now, LEASE_TTL);
    }

    /**
     * Compares the pet's current path fingerprint with what this class recorded. An EXTERNAL
     * result grants a short lease at priority 850 and drops the follow and stay leases, so
     * Salvation stops overriding that path; any other result ends the lease.
     */
    private static void observeExternalMovement(Mob pet, long now) {
        boolean inProgress = pet.m_21573_().m_26572_();
        long fingerprint = navigationFingerprint(pet);
        CompanionMovementObservationTable.Result result = MOVEMENT_OBSERVATIONS.observe(
                pet.m_20148_(), inProgress, fingerprint, now, EXTERNAL_OBSERVATION_TTL);
        if (result == CompanionMovementObservationTable.Result.EXTERNAL) {
            CONTROL_LEASES.claim(pet.m_20148_(), CompanionControlLeaseTable.Channel.MOVEMENT,
                    SOURCE_OBSERVED_EXTERNAL, PRIORITY_OBSERVED_EXTERNAL_MOVEMENT,
                    now, EXTERNAL_OBSERVATION_TTL);
            CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_FOLLOW);
            CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_STAY);
        } else {
            CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_OBSERVED_EXTERNAL);
        }
    }

    /**
     * Records a fingerprint only if the navigation call just made left a path in progress, so that
     * later observations can tell this class's paths from others.
     */
    private static void recordOwnedMovement(Mob pet, String source, long now) {
        if (pet.m_21573_().m_26572_()) {
            MOVEMENT_OBSERVATIONS.recordOwned(pet.m_20148_(), source,
                    navigationFingerprint(pet), now, EXTERNAL_OBSERVATION_TTL);
        }
    }

    /**
     * A pet with no path yields 0; otherwise the fingerprint is the long from m_121878_ on the
     * path's m_77406_.
     */
    private static long navigationFingerprint(Mob pet) {
        return pet.m_21573_().m_26570_() == null
                ? 0L : pet.m_21573_().m_26570_().m_77406_().m_121878_();
    }

    /**
     * Searches each level in turn and returns the first living match, or null when none matches.
     */
    private static LivingEntity findLivingEntity(MinecraftServer server, UUID entityUuid) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(entityUuid);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * Clears the pet's target only if it still points at that UUID, but always tells the
     * integration hooks to drop it.
     */
    private static void clearOwnedTarget(Mob pet, UUID targetUuid) {
        if (pet.m_5448_() != null && targetUuid.equals(pet.m_5448_().m_20148_())) {
            pet.m_6710_(null);
        }
        SalvationIntegrationHooks.clearCombatTarget(pet, targetUuid);
    }

    /**
     * Ride and FindMe control take the movement lease and the target intent together under one
     * source and priority; an empty target claims the intent with no target.
     */
    private static void claimBoth(Mob pet, String source, int priority, long now,
                                  Optional<UUID> targetUuid) {
        CONTROL_LEASES.claim(pet.m_20148_(), CompanionControlLeaseTable.Channel.MOVEMENT,
                source, priority, now, LEASE_TTL);
        claimTargetIntent(pet, targetUuid.orElse(null), source, priority, now);
    }

    /**
     * Used for original-AI pets. The previous target is captured before the release, and only when
     * a combat intent was winning, so targets picked by other sources survive. Then every
     * Salvation combat, stay, follow, roam and observed source is released.
     */
    private static void releaseSalvationControl(Mob pet) {
        Optional<UUID> previousTarget = TARGET_INTENTS.winner(pet.m_20148_(), pet.m_9236_().m_46467_())
                .filter(winner -> combatIntent(winner.source()).isPresent())
                .flatMap(CompanionTargetIntentTable.IntentView::targetUuid);
        for (CompanionCombatIntent intent : CompanionCombatIntent.values()) {
            TARGET_INTENTS.release(pet.m_20148_(), intent.source());
            CONTROL_LEASES.releaseSource(pet.m_20148_(), intent.source());
        }
        previousTarget.ifPresent(targetUuid -> clearOwnedTarget(pet, targetUuid));
        CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_STAY);
        CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_FOLLOW);
        CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_ROAM);
        CONTROL_LEASES.releaseSource(pet.m_20148_(), SOURCE_OBSERVED_EXTERNAL);
        MOVEMENT_OBSERVATIONS.clear(pet.m_20148_());
    }

    /**
     * A cache hit needs the stored revision to equal the current global revision. The snapshot
     * stores resolved.revision(), so if that differs from the global value, the next call resolves
     * again.
     */
    private static ResolvedCreaturePolicy.Companion companionPolicy(LivingEntity entity) {
        long revision = SalvationApi.policy().revision();
        CompanionPolicySnapshot cached = POLICY_CACHE.get(entity.m_20148_());
        if (cached != null && cached.revision == revision) {
            return cached.policy;
        }
        ResolvedCreaturePolicy resolved = SalvationApi.policy().resolve(entity);
        CompanionPolicySnapshot snapshot = new CompanionPolicySnapshot(
                resolved.revision(), resolved.companion());
        POLICY_CACHE.put(entity.m_20148_(), snapshot);
        return snapshot.policy;
    }

    /**
     * Precedence of modes: original, then hunt, then assist, then guard if the pet retaliates or
     * defends, else passive.
     */
    private static String combatModeName(ResolvedCreaturePolicy.Companion policy) {
        if (policy.originalAi()) {
            return CompanionCombatMode.ORIGINAL.name();
        }
        if (policy.huntHostiles()) {
            return CompanionCombatMode.HUNT_HOSTILES.name();
        }
        if (policy.assistOwner()) {
            return CompanionCombatMode.ASSIST.name();
        }
        return policy.retaliateSelf() || policy.defendOwner()
                ? CompanionCombatMode.GUARD.name()
                : CompanionCombatMode.PASSIVE.name();
    }

    /**
     * Null never counts as external; findme:external and external:observed both lack the prefix
     * and so count as external.
     */
    private static boolean isExternalSource(String source) {
        return source != null && !source.startsWith("findme_salvation:");
    }

    /**
     * SOURCE_FINDME is external but not third party, so only sources such as external:observed or
     * outside callers' keys let native AI targeting through.
     */
    private static boolean isThirdPartySource(String source) {
        return isExternalSource(source) && !SOURCE_FINDME.equals(source);
    }

    private static Optional<CompanionCombatIntent> combatIntent(String source) {
        for (CompanionCombatIntent intent : CompanionCombatIntent.values()) {
            if (intent.source().equals(source)) {
                return Optional.of(intent);
            }
        }
        return Optional.empty();
    }

    /**
     * Authorization comes only from the target intent table at now; any other state plays no part.
     */
    private static boolean isAuthorized(LivingEntity attacker, LivingEntity target, long now) {
        return TARGET_INTENTS.authorizes(attacker.m_20148_(), target.m_20148_(), now);
    }

    /**
     * Alliance is judged by CompanionAlliancePolicy from both entities' UUIDs, owner UUIDs and
     * tamed flags, in that argument order.
     */
    private static boolean areProtectedAllies(LivingEntity first, LivingEntity second) {
        return CompanionAlliancePolicy.areAllies(
                first.m_20148_(),
                TamingOwnershipService.ownerUuid(first),
                TamingOwnershipService.isSalvationTamed(first),
                second.m_20148_(),
                TamingOwnershipService.ownerUuid(second),
                TamingOwnershipService.isSalvationTamed(second)
        );
    }

    /**
     * The owner-hit record: the first hit's target and the last tick at which a matching second
     * hit still counts.
     */
    private record AttackIntent(UUID targetUuid, long expiresAt) {
    }

    /**
     * Cached policy together with the revision it was resolved at.
     */
    private record CompanionPolicySnapshot(long revision,
                                           ResolvedCreaturePolicy.Companion policy) {
    }
}
