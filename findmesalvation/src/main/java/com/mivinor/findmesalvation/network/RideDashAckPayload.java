/*
 * Carries a session id, a policy revision, a mount UUID and a sequence number.
 */
package com.mivinor.findmesalvation.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RideDashAckPayload(UUID sessionId, long policyRevision, UUID mountUuid, int sequence) {
    /**
     * Fields are written as session id, revision, mount UUID and then sequence. Decode's
     * constructor arguments are evaluated left to right, so they read the fields in that same
     * order.
     */
    public static void encode(RideDashAckPayload payload, FriendlyByteBuf buffer) {
        buffer.m_130077_(payload.sessionId);
        buffer.m_130103_(payload.policyRevision);
        buffer.m_130077_(payload.mountUuid);
        buffer.m_130130_(payload.sequence);
    }

    public static RideDashAckPayload decode(FriendlyByteBuf buffer) {
        return new RideDashAckPayload(buffer.m_130259_(), buffer.m_130258_(), buffer.m_130259_(),
                buffer.m_130242_());
    }
}
