/*
 * Server-to-client snapshot of one ritual: the target and optional chooser, placement, scale,
 * fluid and suspension flags, interaction range, progress in ticks, visual phase and policy
 * revision. Encode and decode walk the fields in one fixed order, with a boolean prefix for the
 * nullable chooser.
 */
package com.mivinor.findmesalvation.network;

import com.mivinor.findmesalvation.common.RitualVisualPhase;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RitualStatePayload(UUID targetUuid, UUID chooserUuid, int entityId, String targetName, double centerX,
                                 double centerY,
                                 double centerZ, double circleY, float radius, float visualScale, boolean inFluid,
                                 boolean suspended,
                                 float interactionRange, int elapsedTicks, int durationTicks, RitualVisualPhase phase,
                                 boolean chooser,
                                 long policyRevision) {
  public static void encode(RitualStatePayload payload, FriendlyByteBuf buffer) {
    buffer.m_130077_(payload.targetUuid);
    // chooserUuid may be null, so a presence flag is written first; decode reads that flag to
    // decide whether a UUID follows, which keeps every later field aligned.
    buffer.writeBoolean(payload.chooserUuid != null);
    if (payload.chooserUuid != null) {
      buffer.m_130077_(payload.chooserUuid);
    }
    buffer.m_130130_(payload.entityId);
    // decode passes the same 128 bound, so the two values have to stay equal.
    buffer.m_130072_(payload.targetName, 128);
    buffer.writeDouble(payload.centerX);
    buffer.writeDouble(payload.centerY);
    buffer.writeDouble(payload.centerZ);
    buffer.writeDouble(payload.circleY);
    buffer.writeFloat(payload.radius);
    buffer.writeFloat(payload.visualScale);
    buffer.writeBoolean(payload.inFluid);
    buffer.writeBoolean(payload.suspended);
    buffer.writeFloat(payload.interactionRange);
    buffer.m_130130_(payload.elapsedTicks);
    buffer.m_130130_(payload.durationTicks);
    buffer.m_130068_(payload.phase);
    buffer.writeBoolean(payload.chooser);
    buffer.m_130103_(payload.policyRevision);
  }

  public static RitualStatePayload decode(FriendlyByteBuf buffer) {
    // The target and the optional chooser come first in the stream, so they are read into locals
    // first; Java evaluates the remaining constructor arguments left to right, which matches
    // encode's order.
    var targetUuid = buffer.m_130259_();
    var chooserUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
    return new RitualStatePayload(targetUuid, chooserUuid, buffer.m_130242_(), buffer.m_130136_(128), buffer.readDouble(),
            buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(),
            buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat(),
            buffer.m_130242_(), buffer.m_130242_(), buffer.m_130066_(RitualVisualPhase.class), buffer.readBoolean(),
            buffer.m_130258_());
  }
}
