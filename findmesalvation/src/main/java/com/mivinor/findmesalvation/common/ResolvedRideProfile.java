/*
 * Holds the final ride parameters as immutable records: one record of body scale factors, plus one
 * tuning record each for ground, flight and swim movement, all built by the resolver.
 */
package com.mivinor.findmesalvation.common;

/**
 * Final player-facing values after body-size presets and motion-language presets have been combined.
 */
public record ResolvedRideProfile(Body body, Ground ground, Flight flight, Swim swim) {
    public record Body(double groundSpeedScale, double flightSpeedScale, double swimSpeedScale,
                       double dashScale, double jumpScale, double cameraDistanceScale,
                       double fovGain, double effectScale) {
        /**
         * FLY and SWIM have their own scale; WALK and every other movement type use the ground
         * scale.
         */
        public double speedScale(CompanionMoveType movement) {
            return switch (movement) {
                case FLY -> flightSpeedScale;
                case SWIM -> swimSpeedScale;
                default -> groundSpeedScale;
            };
        }
    }

    /**
     * Acceleration and braking are counts of ticks, so a larger number means a slower response,
     * and the resolver divides them by the acceleration tuning factor.
     */
    public record Ground(double accelerationTicks, double brakingTicks,
                         double lowSpeedTurn, double highSpeedTurn,
                         double lowSpeedLateral, double highSpeedLateral,
                         double cornerRetention, double coastRetention,
                         double serpentineYaw) {
    }

    public record Flight(double accelerationTicks, double brakingTicks, double turnResponse,
                         double lateralScale, double verticalResponse, double glideRetention,
                         boolean hoverIdle, double poweredLiftPulse) {
    }

    public record Swim(double accelerationTicks, double brakingTicks, double turnResponse,
                       double lateralScale, double verticalResponse, double coastRetention,
                       double serpentineYaw) {
    }
}
