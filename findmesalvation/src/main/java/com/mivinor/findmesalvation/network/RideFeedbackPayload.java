/*
 * Carries a ride session's state: the session and vehicle ids, the policy revision and accepted
 * input sequence, authorization and sprint intensity. It also holds the movement and control-style
 * enums, ride tuning, the seat offsets, mode, pose and anchor, and a rider water-breathing flag.
 * The byte layout is just the fixed sequence of writes in encode, with no count or marker, so
 * encode and decode must change together.
 */
package com.mivinor.findmesalvation.network;

import com.mivinor.findmesalvation.common.CompanionMoveType;
import com.mivinor.findmesalvation.common.FlightControlStyle;
import com.mivinor.findmesalvation.common.GroundControlStyle;
import com.mivinor.findmesalvation.common.ProfileMovement;
import com.mivinor.findmesalvation.common.RideFeelPreset;
import com.mivinor.findmesalvation.common.RideLocomotionState;
import com.mivinor.findmesalvation.common.RideTuning;
import com.mivinor.findmesalvation.common.RideTuningLevel;
import com.mivinor.findmesalvation.common.SeatAnchor;
import com.mivinor.findmesalvation.common.SeatPoseMode;
import com.mivinor.findmesalvation.common.SeatPositionMode;
import com.mivinor.findmesalvation.common.SwimControlStyle;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RideFeedbackPayload(UUID sessionId, long policyRevision,
        long acceptedInputSequence, UUID vehicleUuid, boolean authorized,
        float sprintIntensity, CompanionMoveType movement, RideFeelPreset rideFeel,
        ProfileMovement capabilities, RideLocomotionState locomotionState,
        GroundControlStyle groundControlStyle, FlightControlStyle flightControlStyle,
        SwimControlStyle swimControlStyle, RideTuning rideTuning, float seatXOffset,
        float seatYOffset, float seatZOffset, SeatPositionMode seatPositionMode,
        SeatPoseMode seatPoseMode, SeatAnchor seatAnchor, boolean riderWaterBreathing) {
    public static void encode(RideFeedbackPayload payload, FriendlyByteBuf buffer) {
        buffer.m_130077_(payload.sessionId);
        buffer.m_130103_(payload.policyRevision);
        buffer.m_130103_(payload.acceptedInputSequence);
        buffer.m_130077_(payload.vehicleUuid);
        buffer.writeBoolean(payload.authorized);
        buffer.writeFloat(payload.sprintIntensity);
        buffer.m_130068_(payload.movement);
        buffer.m_130068_(payload.rideFeel);
        buffer.m_130068_(payload.capabilities);
        buffer.m_130068_(payload.locomotionState);
        buffer.m_130068_(payload.groundControlStyle);
        buffer.m_130068_(payload.flightControlStyle);
        buffer.m_130068_(payload.swimControlStyle);
        // RideTuning is flattened into its speed, acceleration and steering levels followed by
        // maxLeanDegrees. Decode rebuilds it from three RideTuningLevel reads and one float, in
        // that order.
        buffer.m_130068_(payload.rideTuning.speed());
        buffer.m_130068_(payload.rideTuning.acceleration());
        buffer.m_130068_(payload.rideTuning.steering());
        buffer.writeFloat(payload.rideTuning.maxLeanDegrees());
        // The seat offsets go out as plain floats, x then y then z, without any clamping here.
        buffer.writeFloat(payload.seatXOffset);
        buffer.writeFloat(payload.seatYOffset);
        buffer.writeFloat(payload.seatZOffset);
        buffer.m_130068_(payload.seatPositionMode);
        buffer.m_130068_(payload.seatPoseMode);
        // SeatAnchor goes out as three floats: lateral, vertical and then forward ratio. Decode
        // passes them to the SeatAnchor constructor in the order they were written.
        buffer.writeFloat(payload.seatAnchor.lateralRatio());
        buffer.writeFloat(payload.seatAnchor.verticalRatio());
        buffer.writeFloat(payload.seatAnchor.forwardRatio());
        // The water-breathing flag is the last value written, so it is also the final read in
        // decode.
        buffer.writeBoolean(payload.riderWaterBreathing);
    }

    public static RideFeedbackPayload decode(FriendlyByteBuf buffer) {
        // The whole record is built in one constructor call. Java evaluates its arguments left to
        // right, so the reads follow encode's write order, and moving any argument shifts every
        // later read.
        return new RideFeedbackPayload(buffer.m_130259_(), buffer.m_130258_(),
                buffer.m_130258_(), buffer.m_130259_(), buffer.readBoolean(),
                buffer.readFloat(), buffer.m_130066_(CompanionMoveType.class),
                buffer.m_130066_(RideFeelPreset.class),
                buffer.m_130066_(ProfileMovement.class),
                buffer.m_130066_(RideLocomotionState.class),
                buffer.m_130066_(GroundControlStyle.class),
                buffer.m_130066_(FlightControlStyle.class),
                buffer.m_130066_(SwimControlStyle.class),
                new RideTuning(buffer.m_130066_(RideTuningLevel.class),
                        buffer.m_130066_(RideTuningLevel.class),
                        buffer.m_130066_(RideTuningLevel.class),
                        buffer.readFloat()),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.m_130066_(SeatPositionMode.class),
                buffer.m_130066_(SeatPoseMode.class),
                new SeatAnchor(buffer.readFloat(), buffer.readFloat(),
                        buffer.readFloat()), buffer.readBoolean());
    }
}
