/*
 * Grants Salvation ownership of a creature to a player on request, after a fixed chain of checks
 * against the creature's resolved policy snapshot. Every outcome carries a policy revision:
 * rejections before the snapshot use the global currentRevision, and later ones use the snapshot's
 * revision. The checks run in order: arguments and thread, target, staleness, ownership, policy
 * and boss rules, and only then TamingOwnershipService.tame. The read methods forward to
 * TamingOwnershipService, with a null owner wrapped as an empty Optional.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.api.SalvationApi;
import com.mivinor.findmesalvation.api.policy.ResolvedCreaturePolicy;
import com.mivinor.findmesalvation.api.service.SalvationTamingService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ServerTamingApi implements SalvationTamingService {
    @Override
    public TameResult grant(ServerPlayer player, LivingEntity target, GrantReason reason, long expectedPolicyRevision) {
        if (player == null || target == null || reason == null) {
            return new TameResult(Status.INVALID_TARGET, currentRevision());
        }
        if (!player.m_20194_().m_18695_()) return new TameResult(Status.WRONG_THREAD, currentRevision());
        if (!target.m_6084_() || player.m_9236_() != target.m_9236_()) {
            return new TameResult(Status.INVALID_TARGET, currentRevision());
        }
        ResolvedCreaturePolicy snapshot = SalvationApi.policy().resolve(target);
        // A negative expected revision skips this check; otherwise, expecting 4 while the snapshot
        // is at 5 gives STALE_POLICY with revision 5.
        if (expectedPolicyRevision >= 0 && expectedPolicyRevision != snapshot.revision()) {
            return new TameResult(Status.STALE_POLICY, snapshot.revision());
        }
        UUID currentOwner = TamingOwnershipService.ownerUuid(target);
        // Tested before the null check so the caller's own ownership gets its own status; calling
        // equals on the player's UUID copes with a null owner.
        if (player.m_20148_().equals(currentOwner)) {
            return new TameResult(Status.ALREADY_OWNED_BY_PLAYER, snapshot.revision());
        }
        if (currentOwner != null) {
            return new TameResult(Status.OWNED_BY_ANOTHER_PLAYER, snapshot.revision());
        }
        if (!snapshot.ownership().allowsSalvation()) {
            return new TameResult(Status.POLICY_DISABLED, snapshot.revision());
        }
        // A boss flag in either the boss or the taming section makes the target a boss, and a boss
        // accepts only GrantReason.RITUAL.
        boolean bossTarget = snapshot.boss().boss() || snapshot.taming().boss();
        if (bossTarget && reason != GrantReason.RITUAL) {
            return new TameResult(Status.BOSS_REQUIRES_RITUAL, snapshot.revision());
        }
        // Ritual grants need the ritual section enabled, and every other reason needs the taming
        // section.
        boolean methodEnabled = reason == GrantReason.RITUAL ? snapshot.ritual().enabled() : snapshot.taming().enabled();
        if (!methodEnabled) return new TameResult(Status.POLICY_DISABLED, snapshot.revision());

        boolean applied = TamingOwnershipService.tame(player, target, snapshot);
        return new TameResult(applied ? Status.APPLIED : Status.OWNERSHIP_REJECTED, snapshot.revision());
    }

    @Override
    public boolean isSalvationTamed(LivingEntity target) {
        return TamingOwnershipService.isSalvationTamed(target);
    }

    @Override
    public Optional<UUID> ownerUuid(LivingEntity target) {
        return Optional.ofNullable(TamingOwnershipService.ownerUuid(target));
    }

    private static long currentRevision() {
        return SalvationApi.policy().revision();
    }
}
