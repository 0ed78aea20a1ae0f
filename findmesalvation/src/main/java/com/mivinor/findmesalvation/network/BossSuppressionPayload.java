/*
 * Carries an entity's UUID, id and display name, plus the boss bar UUIDs tied to it. Encode and
 * decode keep the same field order, and the bar list is bounded to 32 when sent.
 */
package com.mivinor.findmesalvation.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record BossSuppressionPayload(UUID entityUuid, int entityId, String displayName,
        List<UUID> bossBarUuids) {
    public BossSuppressionPayload {
        // Null becomes an empty list; other lists are copied, so later changes by the caller do
        // not reach the payload.
        bossBarUuids = bossBarUuids == null ? List.of() : List.copyOf(bossBarUuids);
    }

    public static void encode(BossSuppressionPayload payload, FriendlyByteBuf buffer) {
        buffer.m_130077_(payload.entityUuid);
        buffer.m_130130_(payload.entityId);
        buffer.m_130072_(payload.displayName, 256);
        // Only the first 32 bars are sent, with a matching count. A payload holding 40 bars
        // arrives with 32, which decode accepts.
        buffer.m_130130_(Math.min(32, payload.bossBarUuids.size()));
        payload.bossBarUuids.stream().limit(32L).forEach(buffer::m_130077_);
    }

    public static BossSuppressionPayload decode(FriendlyByteBuf buffer) {
        UUID uuid = buffer.m_130259_();
        int id = buffer.m_130242_();
        String name = buffer.m_130136_(256);
        int count = buffer.m_130242_();
        if (count < 0 || count > 32) {
            throw new IllegalArgumentException("Invalid boss bar count: " + count);
        }
        List<UUID> bars = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            bars.add(buffer.m_130259_());
        }
        return new BossSuppressionPayload(uuid, id, name, bars);
    }
}
