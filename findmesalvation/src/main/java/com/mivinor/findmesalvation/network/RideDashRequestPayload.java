/*
 * Carries a session id, a policy revision and a sequence number, written and read in that order.
 */
package com.mivinor.findmesalvation.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RideDashRequestPayload(UUID sessionId, long policyRevision, int sequence) {
    public static void encode(RideDashRequestPayload payload, FriendlyByteBuf buffer) {
        buffer.m_130077_(payload.sessionId);
        buffer.m_130103_(payload.policyRevision);
        buffer.m_130130_(payload.sequence);
    }

    public static RideDashRequestPayload decode(FriendlyByteBuf buffer) {
        // Java evaluates the constructor arguments left to right, so the reads happen in encode's
        // order.
        return new RideDashRequestPayload(buffer.m_130259_(), buffer.m_130258_(),
                buffer.m_130242_());
    }
}
