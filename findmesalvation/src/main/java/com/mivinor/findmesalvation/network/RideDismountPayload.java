/*
 * Carries only a session id and a policy revision, which the two static methods write and then
 * read back in that order.
 */
package com.mivinor.findmesalvation.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RideDismountPayload(UUID sessionId, long policyRevision) {
    public static void encode(RideDismountPayload payload, FriendlyByteBuf buffer) {
        buffer.m_130077_(payload.sessionId);
        buffer.m_130103_(payload.policyRevision);
    }

    public static RideDismountPayload decode(FriendlyByteBuf buffer) {
        return new RideDismountPayload(buffer.m_130259_(), buffer.m_130258_());
    }
}
