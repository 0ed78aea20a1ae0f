/*
 * Sends a batch of per-type ritual profiles together with an editable flag, the request id it
 * answers and a Result. Encode and decode share one fixed field order. Each Entry carries the
 * type, its profile, whether the world or global scope has it configured, and the policy revision.
 */
package com.mivinor.findmesalvation.network;

import com.mivinor.findmesalvation.common.RitualProfile;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record ProfileSyncPayload(List<ProfileSyncPayload.Entry> entries, boolean editable, UUID requestId,
        ProfileSyncPayload.Result result) {
    static final int MAX_TYPES = 128;

    public enum Result {
        SNAPSHOT,
        ACCEPTED,
        CONFLICT,
        DENIED,
        FAILED
    }

    public ProfileSyncPayload {
        // Nulls fall back to no entries, to ProfileUpdatePayload.NO_REQUEST as the request id, and
        // to SNAPSHOT as the result. empty() builds these same defaults with editable set to
        // false.
        entries = List.copyOf(entries == null ? List.of() : entries);
        requestId = requestId == null ? com.mivinor.findmesalvation.network.ProfileUpdatePayload.NO_REQUEST : requestId;
        result = result == null ? Result.SNAPSHOT : result;
    }

    public static ProfileSyncPayload empty() {
        return new ProfileSyncPayload(List.of(), false,
                com.mivinor.findmesalvation.network.ProfileUpdatePayload.NO_REQUEST, Result.SNAPSHOT);
    }

    public static void encode(ProfileSyncPayload payload, FriendlyByteBuf buffer) {
        buffer.writeBoolean(payload.editable);
        buffer.m_130077_(payload.requestId);
        buffer.m_130068_(payload.result);
        // The constructor does not cap the entries, but decode rejects more than MAX_TYPES. The
        // list therefore has to stay within 128 for the receiver to accept it.
        buffer.m_130130_(payload.entries.size());
        for (Entry entry : payload.entries) {
            buffer.m_130072_(entry.entityType, 128);
            buffer.writeBoolean(entry.worldConfigured);
            buffer.writeBoolean(entry.globalConfigured);
            buffer.writeLong(entry.policyRevision);
            // The profile is sent as the tag from RitualProfile.save and rebuilt with
            // RitualProfile.load on decode.
            buffer.m_130079_(entry.profile.save());
        }
    }

    public static ProfileSyncPayload decode(FriendlyByteBuf buffer) {
        boolean editable = buffer.readBoolean();
        UUID requestId = buffer.m_130259_();
        Result result = buffer.m_130066_(Result.class);
        int count = buffer.m_130242_();
        if (count < 0 || count > MAX_TYPES) {
            throw new DecoderException("Invalid profile sync count: " + count);
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String type = buffer.m_130136_(128);
            boolean worldConfigured = buffer.readBoolean();
            boolean globalConfigured = buffer.readBoolean();
            long revision = buffer.readLong();
            CompoundTag tag = buffer.m_130260_();
            // A null tag yields RitualProfile.defaults() instead of failing.
            RitualProfile profile = tag == null ? RitualProfile.defaults() : RitualProfile.load(tag);
            entries.add(new Entry(type, profile, worldConfigured, globalConfigured, revision));
        }
        return new ProfileSyncPayload(entries, editable, requestId, result);
    }

    public record Entry(String entityType, RitualProfile profile, boolean worldConfigured,
            boolean globalConfigured, long policyRevision) {
        /**
         * True if the world scope, the global scope or both have this type configured.
         */
        public boolean configured() {
            return worldConfigured || globalConfigured;
        }
    }
}
