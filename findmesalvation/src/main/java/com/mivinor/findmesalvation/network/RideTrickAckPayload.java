/*
 * Server-to-client acknowledgement of a ride trick, naming the session, policy revision, mount,
 * trick type and whether it was perfect.
 */
package com.mivinor.findmesalvation.network;

import com.mivinor.findmesalvation.common.RideTrickType;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RideTrickAckPayload(UUID sessionId, long policyRevision, UUID mountUuid, RideTrickType trick, boolean perfect) {
  /**
   * decode reads both UUIDs purely by position, so this write order must match it exactly or the
   * session and mount ids get swapped.
   */
  public static void encode(RideTrickAckPayload payload, FriendlyByteBuf buffer) {
    buffer.m_130077_(payload.sessionId);
    buffer.m_130103_(payload.policyRevision);
    buffer.m_130077_(payload.mountUuid);
    buffer.m_130068_(payload.trick);
    buffer.writeBoolean(payload.perfect);
  }

  public static RideTrickAckPayload decode(FriendlyByteBuf buffer) {
    return new RideTrickAckPayload(buffer.m_130259_(), buffer.m_130258_(), buffer.m_130259_(),
            buffer.m_130066_(RideTrickType.class), buffer.readBoolean());
  }
}
