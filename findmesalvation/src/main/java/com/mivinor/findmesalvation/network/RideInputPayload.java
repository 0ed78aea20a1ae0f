/*
 * Carries one tick's ride controls from client to server, tagged with a session id, policy
 * revision and sequence number. encode writes the eight components in declaration order and decode
 * reads them back in that same order, so the two must change together.
 */
package com.mivinor.findmesalvation.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RideInputPayload(UUID sessionId, long policyRevision, long sequence, float strafe, float forward,
                               boolean jump, boolean descend, boolean sprint) {
  /**
   * Short form for callers that have only movement input: the session becomes a UUID of two zero
   * longs, the revision 0 and the sequence -1.
   */
  public RideInputPayload(float strafe, float forward, boolean jump, boolean descend, boolean sprint) {
    this(new UUID(0L, 0L), 0L, -1L, strafe, forward, jump, descend, sprint);
  }

  public static void encode(RideInputPayload payload, FriendlyByteBuf buffer) {
    buffer.m_130077_(payload.sessionId);
    buffer.m_130103_(payload.policyRevision);
    buffer.m_130103_(payload.sequence);
    buffer.writeFloat(payload.strafe);
    buffer.writeFloat(payload.forward);
    buffer.writeBoolean(payload.jump);
    buffer.writeBoolean(payload.descend);
    buffer.writeBoolean(payload.sprint);
  }

  public static RideInputPayload decode(FriendlyByteBuf buffer) {
    return new RideInputPayload(buffer.m_130259_(), buffer.m_130258_(), buffer.m_130258_(), buffer.readFloat(), buffer.readFloat(),
            buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
  }
}
