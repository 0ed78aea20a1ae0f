/*
 * Keeps a client-side map from entity UUID to that entity's numeric id and boss bar UUIDs, filled
 * by handle from BossSuppressionPayload messages. shouldSuppress matches a boss bar against every
 * stored set. isSuppressedEntity accepts entities tamed through persistent data, or ones whose
 * stored id matches. tick clears the map when no f_91073_ is present, and resetSession clears it
 * on demand.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.network.BossSuppressionPayload;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ClientBossSuppressionState {
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private ClientBossSuppressionState() {
    }

    public static void handle(BossSuppressionPayload payload) {
        Entry previous = ENTRIES.get(payload.entityUuid());
        // An empty bar list in a later payload keeps the bars already known for that entity, while
        // the numeric id is still replaced.
        Set<UUID> bossBars = payload.bossBarUuids().isEmpty() && previous != null
                ? previous.bossBarUuids
                : Set.copyOf(payload.bossBarUuids());
        ENTRIES.put(payload.entityUuid(), new Entry(payload.entityId(), bossBars));
        FindMeSalvationMod.diagnostic(
                "[Salvation boss/client-register] entity={} id={} name={} bossBars={}",
                payload.entityUuid(), payload.entityId(), payload.displayName(), bossBars);
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // With f_91073_ null, all entries are dropped; otherwise tick does nothing.
        if (minecraft.f_91073_ == null) {
            ENTRIES.clear();
            return;
        }
    }

    public static boolean shouldSuppress(UUID bossBarUuid) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || ENTRIES.isEmpty()) {
            return false;
        }
        // Any entry listing the bar suppresses it, whichever entity the entry belongs to.
        for (Entry entry : ENTRIES.values()) {
            if (BossSuppressionPolicy.matches(bossBarUuid, entry.bossBarUuids)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSuppressedEntity(Entity entity) {
        if (entity instanceof LivingEntity living && isSalvationTamed(living)) return true;
        if (!(entity instanceof LivingEntity)) return false;
        Entry entry = ENTRIES.get(entity.m_20148_());
        // The stored numeric id must equal entity.m_19879_(), so an entry recorded for an earlier
        // instance with the same UUID does not match.
        return entry != null && entry.entityId == entity.m_19879_();
    }

    static void resetSession() {
        ENTRIES.clear();
    }

    private static boolean isRegisteredTamedEntity(Entity entity) {
        return entity instanceof LivingEntity living
                && (isSalvationTamed(living) || ENTRIES.containsKey(entity.m_20148_()));
    }

    private static boolean isSalvationTamed(LivingEntity entity) {
        // Needs both the SalvationTamed check (m_128471_) and the SalvationOwner check (m_128403_)
        // on the persistent data.
        return entity != null && entity.getPersistentData().m_128471_("SalvationTamed")
                && entity.getPersistentData().m_128403_("SalvationOwner");
    }

    private static final class Entry {
        final int entityId;
        final Set<UUID> bossBarUuids;

        Entry(int entityId, Collection<UUID> bossBarUuids) {
            this.entityId = entityId;
            // A null collection becomes an empty set; otherwise the bars are copied into an
            // unmodifiable set.
            this.bossBarUuids = bossBarUuids == null ? Set.of() : Set.copyOf(bossBarUuids);
        }
    }
}
