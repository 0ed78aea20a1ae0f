/*
 * Client-to-server message carrying the player's ritual choice for one target entity along with
 * the policy revision the client saw; encode and decode keep the same three-field order.
 */
package com.mivinor.findmesalvation.network;

import com.mivinor.findmesalvation.common.RitualChoice;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RitualChoicePayload(UUID targetUuid, RitualChoice choice, long policyRevision) {
  public static void encode(RitualChoicePayload payload, FriendlyByteBuf buffer) {
    buffer.m_130077_(payload.targetUuid);
    buffer.m_130068_(payload.choice);
    buffer.m_130103_(payload.policyRevision);
  }

  public static RitualChoicePayload decode(FriendlyByteBuf buffer) {
    return new RitualChoicePayload(buffer.m_130259_(), buffer.m_130066_(RitualChoice.class), buffer.m_130258_());
  }
}
