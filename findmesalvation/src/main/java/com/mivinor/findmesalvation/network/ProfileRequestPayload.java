/*
 * Lists entity type ids for a profile request, at most MAX_TYPES of them. The constructor
 * truncates longer lists, so encode never writes a count that decode would reject.
 */
package com.mivinor.findmesalvation.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record ProfileRequestPayload(List<String> entityTypes) {
    static final int MAX_TYPES = 128;

    public ProfileRequestPayload {
        // A list longer than 128 keeps its first 128 types. List.copyOf rejects null elements, so
        // every type must be non-null.
        entityTypes = List.copyOf(entityTypes == null ? List.of()
                : entityTypes.stream().limit(MAX_TYPES).toList());
    }

    public static void encode(ProfileRequestPayload payload, FriendlyByteBuf buffer) {
        buffer.m_130130_(payload.entityTypes.size());
        payload.entityTypes.forEach(type -> buffer.m_130072_(type, 128));
    }

    public static ProfileRequestPayload decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 0 || count > MAX_TYPES) {
            throw new DecoderException("Invalid profile request count: " + count);
        }
        List<String> types = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each type is read with the same 128 limit that encode writes with.
            types.add(buffer.m_130136_(128));
        }
        return new ProfileRequestPayload(types);
    }
}
