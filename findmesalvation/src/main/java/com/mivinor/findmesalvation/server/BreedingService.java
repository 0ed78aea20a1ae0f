/*
 * Runs owner-driven breeding for ageable creatures. interactResult checks ownership, policy and
 * feed, and a cancelable pre-event may veto the attempt. Animal parents are then handed to
 * m_27595_. Other parents are paired through the READY map, and the offspring is built here. A
 * non-Animal fed with no eligible mate is stored in READY under its UUID, with the feeding player
 * and an expiry, so that a later feeding of a matching partner by that player finds it and breeds.
 * onBabySpawn handles BabyEntitySpawnEvent by assigning offspring ownership and cooldowns, and
 * removeEntity, clearPlayer and clearAll prune READY.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.event.BreedAttemptEvent;
import com.mivinor.findmesalvation.api.event.BreedOffspringEvent;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.service.SalvationBreedingService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;

public final class BreedingService {
    /**
     * Lifetime of a READY entry in level-time units: an entry written at 5000 expires at 6200, and
     * readyFor still accepts it at exactly 6200 because the check is expiresAt >= now.
     */
    private static final long READY_TICKS = 1_200L;
    // Non-animal parents that were fed and are waiting for a mate, keyed by entity UUID
    private static final Map<UUID, ReadyParent> READY = new HashMap<>();

    private BreedingService() {
    }

    /**
     * Boolean form of interactResult: true exactly when the BreedResult's handled() is true.
     */
    public static boolean interact(ServerPlayer player, LivingEntity target, ItemStack held) {
        return interactResult(player, target, held).handled();
    }

    public static SalvationBreedingService.BreedResult interactResult(
            ServerPlayer player,
            LivingEntity target,
            ItemStack held
    ) {
        // Early NOT_APPLICABLE exit for a non-AgeableMob target, a target where m_6162_ is true, a
        // null player or held stack, or a target the player does not own; the revision comes from
        // the global policy because no per-creature policy has been resolved yet.
        if (!(target instanceof AgeableMob parent)
                || parent.m_6162_()
                || player == null
                || held == null
                || !TamingOwnershipService.isOwnedBy(player, parent)) {
            return result(SalvationBreedingService.Status.NOT_APPLICABLE, null,
                    SalvationApi.policy().revision());
        }
        ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(parent);
        // Disabled breeding, either boss flag, or a stack rejected by matchesFeed all report
        // NOT_APPLICABLE with the resolved policy's revision.
        if (!policy.breeding().enabled() || policy.boss().boss() || policy.taming().boss()
                || !matchesFeed(policy.breeding(), held)) {
            return result(SalvationBreedingService.Status.NOT_APPLICABLE, null,
                    policy.revision());
        }

        BreedAttemptEvent.Pre pre = new BreedAttemptEvent.Pre(player, parent, held, policy);
        // The pre-event is posted before any state changes, so a canceling listener leaves the
        // item, READY and both entities untouched; its consumeFeed() value is read later to decide
        // whether one item is taken.
        if (MinecraftForge.EVENT_BUS.post(pre)) {
            return result(SalvationBreedingService.Status.CANCELED, null,
                    policy.revision());
        }

        // A nonzero m_146764_ blocks every parent type; m_146762_ sets this value after a
        // successful pairing, and the mate search also requires it to be zero.
        if (parent.m_146764_() != 0) {
            return result(SalvationBreedingService.Status.PARENT_COOLDOWN, null,
                    policy.revision());
        }
        // Animal parents skip the READY pairing: once m_5957_ accepts them, m_27595_ is called
        // with the player and NATIVE_BREEDING_STARTED is returned without any mate search.
        if (parent instanceof Animal animal) {
            if (!animal.m_5957_()) {
                return result(SalvationBreedingService.Status.PARENT_COOLDOWN, null,
                        policy.revision());
            }
            animal.m_27595_(player);
            consume(player, held, pre.consumeFeed());
            MinecraftForge.EVENT_BUS.post(new BreedAttemptEvent.Post(
                    player, parent, held, policy,
                    BreedAttemptEvent.Result.NATIVE_BREEDING_STARTED, null
            ));
            return result(SalvationBreedingService.Status.NATIVE_BREEDING_STARTED, null,
                    policy.revision());
        }

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Expired entries are swept on every non-Animal attempt; readyFor rejects stale entries
        // anyway, so this sweep only keeps the map from growing.
        READY.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
        // A mate must be a different AgeableMob that passes m_6084_, fails m_6162_, has zero
        // m_146764_, shares the parent's m_6095_, is owned by this player and has an unexpired
        // READY entry from this same player; the first match in the list is taken.
        AgeableMob mate = level.m_6443_(
                AgeableMob.class,
                parent.m_20191_().m_82400_(16.0),
                candidate -> candidate != parent
                        && candidate.m_6084_()
                        && !candidate.m_6162_()
                        && candidate.m_146764_() == 0
                        && candidate.m_6095_() == parent.m_6095_()
                        && TamingOwnershipService.isOwnedBy(player, candidate)
                        && readyFor(candidate, player.m_20148_(), now)
        ).stream().findFirst().orElse(null);
        // Feed is consumed whether or not a mate is found, so each parent's feeding is paid for:
        // the first when it enters READY, the second when the pairing happens.
        consume(player, held, pre.consumeFeed());
        if (mate == null) {
            // Feeding a waiting parent again overwrites its entry and resets the expiry; fed at
            // 5000 and again at 5500, it now waits until 6700.
            READY.put(parent.m_20148_(), new ReadyParent(player.m_20148_(),
                    now + READY_TICKS));
            // Entity event 18 shows the love-heart particles
            level.m_7605_(parent, (byte) 18);
            MinecraftForge.EVENT_BUS.post(new BreedAttemptEvent.Post(
                    player, parent, held, policy,
                    BreedAttemptEvent.Result.WAITING_FOR_MATE, null
            ));
            return result(SalvationBreedingService.Status.WAITING_FOR_MATE, null,
                    policy.revision());
        }
        // Both entries are removed before offspring creation, so even a failed creation below
        // leaves neither parent pairable without fresh feed.
        READY.remove(parent.m_20148_());
        READY.remove(mate.m_20148_());
        AgeableMob child;
        try {
            // Exceptions from m_142606_ are logged with the parent's registry id and treated as a
            // failed creation instead of escaping the interaction.
            child = parent.m_142606_(level, mate);
        } catch (RuntimeException exception) {
            FindMeSalvationMod.LOGGER.error(
                    "Native offspring creation failed for {}",
                    BuiltInRegistries.f_256780_.m_7981_(parent.m_6095_()),
                    exception
            );
            child = null;
        }
        if (child != null) {
            // The Forge event is posted because this path creates the child directly; listeners
            // may replace or null the child, and onBabySpawn, when subscribed, runs for it too.
            BabyEntitySpawnEvent forgeEvent = new BabyEntitySpawnEvent(parent, mate, child);
            MinecraftForge.EVENT_BUS.post(forgeEvent);
            child = forgeEvent.getChild();
        }
        // A failed or vetoed child still costs the feed and clears READY, but no cooldown is set,
        // so the pair can be fed again at once.
        if (child == null) {
            MinecraftForge.EVENT_BUS.post(new BreedAttemptEvent.Post(
                    player, parent, held, policy,
                    BreedAttemptEvent.Result.OFFSPRING_CREATION_FAILED, null
            ));
            return result(SalvationBreedingService.Status.OFFSPRING_CREATION_FAILED, null,
                    policy.revision());
        }
        // Both parents get the policy cooldown and the child gets -24_000, all through m_146762_,
        // the setter whose nonzero value blocks breeding above.
        parent.m_146762_(policy.breeding().cooldownTicks());
        mate.m_146762_(policy.breeding().cooldownTicks());
        child.m_146762_(-24_000);
        // The child is placed at the parents' midpoint, so parents at x 10 and 14 give x 12, using
        // the parent's m_146908_ and 0.0F for the last two arguments.
        child.m_7678_(
                (parent.m_20185_() + mate.m_20185_()) * 0.5,
                (parent.m_20186_() + mate.m_20186_()) * 0.5,
                (parent.m_20189_() + mate.m_20189_()) * 0.5,
                parent.m_146908_(),
                0.0F
        );
        // The child joins the level only after it has been positioned, and the Post event then
        // carries the added child.
        level.m_7967_(child);
        MinecraftForge.EVENT_BUS.post(new BreedAttemptEvent.Post(
                player, parent, held, policy,
                BreedAttemptEvent.Result.OFFSPRING_CREATED, child
        ));
        return result(SalvationBreedingService.Status.OFFSPRING_CREATED, child,
                policy.revision());
    }

    /**
     * Runs for each BabyEntitySpawnEvent, including those posted by interactResult. Offspring of
     * two unowned parents are left alone. For owned parents whose policy disables breeding or
     * marks a boss, the child is set to null.
     */
    public static void onBabySpawn(BabyEntitySpawnEvent event) {
        AgeableMob child = event.getChild();
        if (child == null) {
            return;
        }
        Mob parentA = event.getParentA();
        Mob parentB = event.getParentB();
        UUID ownerA = TamingOwnershipService.ownerUuid(parentA);
        UUID ownerB = TamingOwnershipService.ownerUuid(parentB);
        if (ownerA == null && ownerB == null) {
            return;
        }
        // The policy comes from parentA only, so a mixed pair follows the first parent's rules.
        ResolvedCreaturePolicy policy = SalvationApi.policy().resolve(parentA);
        if (!policy.breeding().enabled() || policy.boss().boss()) {
            event.setChild(null);
            return;
        }
        // A null owner, as under UNOWNED, leaves the child without inherited ownership.
        UUID owner = ownerFor(policy.breeding(), event.getCausedByPlayer(), parentA, parentB);
        if (owner != null) {
            TamingOwnershipService.inheritOffspring(owner, child, policy.ownership().allowsSalvation());
        }
        // For pairings from interactResult, these cooldowns are set again with the same value
        // after the event returns.
        if (parentA instanceof AgeableMob ageableA) {
            ageableA.m_146762_(policy.breeding().cooldownTicks());
        }
        if (parentB instanceof AgeableMob ageableB) {
            ageableB.m_146762_(policy.breeding().cooldownTicks());
        }
        MinecraftForge.EVENT_BUS.post(new BreedOffspringEvent(
                parentA, parentB, child, policy, owner
        ));
    }

    /**
     * Removes one entity's waiting entry; an unknown UUID changes nothing.
     */
    public static void removeEntity(UUID entityUuid) {
        READY.remove(entityUuid);
    }

    /**
     * Drops every entry recorded for that player and keeps other players' waiting parents.
     */
    public static void clearPlayer(UUID playerUuid) {
        READY.entrySet().removeIf(entry -> entry.getValue().playerUuid().equals(playerUuid));
    }

    public static void clearAll() {
        READY.clear();
    }

    /**
     * With an empty policy item list, any stack FeedTierResolver recognizes counts as feed;
     * otherwise the item's registry id string must appear in the list exactly.
     */
    private static boolean matchesFeed(ResolvedCreaturePolicy.Breeding policy, ItemStack held) {
        if (held == null || held.m_41619_()) {
            return false;
        }
        if (policy.items().isEmpty()) {
            return FeedTierResolver.resolve(held).isPresent();
        }
        return policy.items().contains(BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString());
    }

    /**
     * The player check keeps feedings from mixing: a parent fed by one player is never a mate for
     * another player's feeding.
     */
    private static boolean readyFor(AgeableMob entity, UUID playerUuid, long now) {
        ReadyParent ready = READY.get(entity.m_20148_());
        return ready != null
                && ready.expiresAt() >= now
                && ready.playerUuid().equals(playerUuid);
    }

    private static UUID ownerFor(
            ResolvedCreaturePolicy.Breeding policy,
            Player breeder,
            Mob parentA,
            Mob parentB
    ) {
        // BREEDER falls back to firstOwner when the event has no causing player, MOTHER_OWNER
        // takes parentA's owner before parentB's, and UNOWNED always yields null.
        return switch (policy.offspringOwnership()) {
            case BREEDER -> breeder == null ? firstOwner(parentA, parentB) : breeder.m_20148_();
            case MOTHER_OWNER -> firstOwner(parentA, parentB);
            case UNOWNED -> null;
        };
    }

    private static UUID firstOwner(Mob parentA, Mob parentB) {
        UUID first = TamingOwnershipService.ownerUuid(parentA);
        return first == null ? TamingOwnershipService.ownerUuid(parentB) : first;
    }

    private static void consume(ServerPlayer player, ItemStack held, boolean consume) {
        // Nothing is taken when consume is false or the ability flag f_35937_ is set; otherwise
        // exactly one item is removed.
        if (consume && !player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
    }

    private static SalvationBreedingService.BreedResult result(
            SalvationBreedingService.Status status,
            AgeableMob child,
            long revision
    ) {
        return new SalvationBreedingService.BreedResult(status, revision, child);
    }

    /**
     * Binds a waiting parent to the player who fed it, plus the level time after which readyFor
     * rejects the entry.
     */
    private record ReadyParent(UUID playerUuid, long expiresAt) {
    }
}
