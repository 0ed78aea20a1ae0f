/*
 * Describes a batch of profile edits, sent with a request id and the policy revision the sender
 * expects. Each Mutation names an entity type, a scope, an operation and a field bitmask. The
 * factory methods build the common shapes: PATCH for changed fields, and a global patch preceded
 * by a world-to-global promote for each type. Encode writes the profile tag only for PATCH and
 * decode reads it only then, so each mutation's operation decides its byte layout.
 */
package com.mivinor.findmesalvation.network;

import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.ProfileScope;
import com.mivinor.findmesalvation.common.RitualProfile;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record ProfileUpdatePayload(UUID requestId, long expectedPolicyRevision,
        List<ProfileUpdatePayload.Mutation> mutations) {
    public static final UUID NO_REQUEST = new UUID(0L, 0L);
    /**
     * The constructor truncates to this many mutations, so encode's count always passes decode's
     * check.
     */
    private static final int MAX_MUTATIONS = 256;

    public ProfileUpdatePayload {
        requestId = requestId == null ? NO_REQUEST : requestId;
        // A null requestId is replaced by NO_REQUEST and a null list by an empty one. Longer lists
        // keep their first 256 entries.
        mutations = List.copyOf(mutations == null ? List.of()
                : mutations.stream().limit(MAX_MUTATIONS).toList());
    }

    public List<String> entityTypes() {
        // Returns the types in first-seen order with duplicates removed; mutations for a, b, a
        // give [a, b].
        return mutations.stream().map(Mutation::entityType).distinct().toList();
    }

    /**
     * Bitwise OR of the field masks of PATCH mutations only, so RESET and promote entries add
     * nothing. Masks 0b0011 and 0b0100 give 0b0111, and no patches give 0.
     */
    public long patchedFields() {
        return mutations.stream()
                .filter(mutation -> mutation.operation() == Operation.PATCH)
                .mapToLong(Mutation::fields)
                .reduce(0L, (left, right) -> left | right);
    }

    public static ProfileUpdatePayload patch(List<String> entityTypes,
            RitualProfile baseline, RitualProfile draft, ProfileScope scope,
            long expectedPolicyRevision) {
        // One mask from ProfileFieldPatch.changedFields is shared by every type, and each mutation
        // carries the whole draft alongside it.
        long fields = ProfileFieldPatch.changedFields(baseline, draft);
        // This builder neither removes duplicate types nor limits them to 128; only the
        // constructor's cap of 256 applies.
        List<Mutation> changes = entityTypes == null ? List.of()
                : entityTypes.stream()
                        .map(type -> new Mutation(type, scope, Operation.PATCH, fields, draft))
                        .toList();
        return new ProfileUpdatePayload(UUID.randomUUID(), expectedPolicyRevision, changes);
    }

    public static ProfileUpdatePayload patchFields(List<String> entityTypes,
            RitualProfile values, ProfileScope scope, long expectedPolicyRevision, long fields) {
        // Bits outside ProfileFieldPatch.ALL are dropped. Duplicate types are removed and at most
        // 128 types are kept.
        long allowedFields = fields & ProfileFieldPatch.ALL;
        List<Mutation> changes = entityTypes == null ? List.of()
                : entityTypes.stream()
                        .distinct()
                        .limit(128L)
                        .map(type -> new Mutation(
                                type, scope, Operation.PATCH, allowedFields, values))
                        .toList();
        return new ProfileUpdatePayload(UUID.randomUUID(), expectedPolicyRevision, changes);
    }

    public static ProfileUpdatePayload patchGlobalMigratingWorld(List<String> entityTypes,
            RitualProfile baseline, RitualProfile draft, long expectedPolicyRevision) {
        return patchGlobalFieldsMigratingWorld(entityTypes, draft, expectedPolicyRevision,
                ProfileFieldPatch.changedFields(baseline, draft));
    }

    public static ProfileUpdatePayload patchGlobalFieldsMigratingWorld(List<String> entityTypes,
            RitualProfile values, long expectedPolicyRevision, long fields) {
        long allowedFields = fields & ProfileFieldPatch.ALL;
        // With no allowed field or a null list, the payload still gets a fresh request id but no
        // mutations.
        if (allowedFields == 0L || entityTypes == null) {
            return new ProfileUpdatePayload(UUID.randomUUID(), expectedPolicyRevision, List.of());
        }
        List<Mutation> changes = new ArrayList<>();
        // Null types are skipped, duplicates removed and at most 128 types kept. Each type yields
        // a promote followed by a global patch, so 128 types make 256 mutations, exactly
        // MAX_MUTATIONS, and none is cut.
        entityTypes.stream()
                .filter(Objects::nonNull)
                .distinct()
                .limit(128L)
                .forEach(type -> {
                    changes.add(Mutation.promote(type));
                    changes.add(Mutation.patch(type, ProfileScope.GLOBAL, values, allowedFields));
                });
        return new ProfileUpdatePayload(UUID.randomUUID(), expectedPolicyRevision, changes);
    }

    public static void encode(ProfileUpdatePayload payload, FriendlyByteBuf buffer) {
        buffer.m_130077_(payload.requestId);
        buffer.writeLong(payload.expectedPolicyRevision);
        buffer.m_130130_(payload.mutations.size());
        for (Mutation mutation : payload.mutations) {
            buffer.m_130072_(mutation.entityType, 128);
            buffer.m_130068_(mutation.scope);
            buffer.m_130068_(mutation.operation);
            // fields is written for every operation, even though the reset and promote builders
            // set it to 0.
            buffer.m_130103_(mutation.fields);
            if (mutation.operation == Operation.PATCH) {
                buffer.m_130079_(mutation.profile.save());
            }
        }
    }

    public static ProfileUpdatePayload decode(FriendlyByteBuf buffer) {
        UUID requestId = buffer.m_130259_();
        long expectedRevision = buffer.readLong();
        int count = buffer.m_130242_();
        if (count < 0 || count > MAX_MUTATIONS) {
            throw new DecoderException("Invalid profile mutation count: " + count);
        }
        List<Mutation> mutations = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String type = buffer.m_130136_(128);
            ProfileScope scope = buffer.m_130066_(ProfileScope.class);
            Operation operation = buffer.m_130066_(Operation.class);
            long fields = buffer.m_130258_();
            // No tag is read for RESET or PROMOTE_WORLD_TO_GLOBAL, which matches encode; those
            // mutations get RitualProfile.defaults().
            CompoundTag tag = operation == Operation.PATCH ? buffer.m_130260_() : null;
            RitualProfile values = tag == null ? RitualProfile.defaults() : RitualProfile.load(tag);
            mutations.add(new Mutation(type, scope, operation, fields, values));
        }
        return new ProfileUpdatePayload(requestId, expectedRevision, mutations);
    }

    public enum Operation {
        PATCH,
        RESET,
        PROMOTE_WORLD_TO_GLOBAL
    }

    public record Mutation(String entityType, ProfileScope scope, Operation operation,
            long fields, RitualProfile profile) {
        public Mutation {
            // The type is trimmed, and null becomes empty. Scope defaults to WORLD, operation to
            // PATCH and profile to defaults. fields loses any bit outside ProfileFieldPatch.ALL,
            // and this applies to decoded mutations too.
            entityType = entityType == null ? "" : entityType.trim();
            scope = scope == null ? ProfileScope.WORLD : scope;
            operation = operation == null ? Operation.PATCH : operation;
            fields &= ProfileFieldPatch.ALL;
            profile = profile == null ? RitualProfile.defaults() : profile;
        }

        public static Mutation patch(String entityType, ProfileScope scope,
                RitualProfile profile, long fields) {
            return new Mutation(entityType, scope, Operation.PATCH, fields, profile);
        }

        public static Mutation reset(String entityType, ProfileScope scope) {
            return new Mutation(entityType, scope, Operation.RESET, 0L, RitualProfile.defaults());
        }

        public static Mutation promote(String entityType) {
            return new Mutation(entityType, ProfileScope.GLOBAL,
                    Operation.PROMOTE_WORLD_TO_GLOBAL, 0L, RitualProfile.defaults());
        }
    }
}
