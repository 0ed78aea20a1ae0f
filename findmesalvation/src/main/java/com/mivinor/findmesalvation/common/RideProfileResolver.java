/*
 * Turns requested body and control presets plus tuning levels into one ResolvedRideProfile.
 * resolve replaces each AUTO or null request with a concrete choice. It picks the body first,
 * because the ground, flight and swim defaults depend on it. It then looks up fixed base values
 * and scales them by the speed, acceleration and steering levels. resolveBodyPreset separately
 * maps AUTO to a body preset from an entity's measurements, whereas resolve itself treats AUTO as
 * MEDIUM.
 */
package com.mivinor.findmesalvation.common;

import net.minecraft.world.entity.LivingEntity;

/**
 * Resolves stable Auto choices and maps them to explicit control-engine parameters.
 */
public final class RideProfileResolver {
    private RideProfileResolver() {
    }

    /**
     * Default tuning has every scale at 1, so the base preset values pass through unchanged.
     */
    public static ResolvedRideProfile resolve(RideFeelPreset requestedBody,
                                              GroundControlStyle requestedGround,
                                              FlightControlStyle requestedFlight,
                                              SwimControlStyle requestedSwim) {
        return resolve(requestedBody, requestedGround, requestedFlight, requestedSwim, RideTuning.defaults());
    }

    public static ResolvedRideProfile resolve(RideFeelPreset requestedBody,
                                              GroundControlStyle requestedGround,
                                              FlightControlStyle requestedFlight,
                                              SwimControlStyle requestedSwim,
                                              RideTuning tuning) {
        // An AUTO or null body becomes MEDIUM here; size-based selection only happens through
        // resolveBodyPreset.
        RideFeelPreset body = requestedBody == null || requestedBody == RideFeelPreset.AUTO
                ? RideFeelPreset.MEDIUM : requestedBody;
        // The Auto ground style follows the body: HEAVY gives HEAVY_STEP, LIGHT gives RESPONSIVE
        // and MEDIUM gives SMOOTH. ground() has its own MOMENTUM fallback, but resolve never
        // reaches it because the style is already concrete.
        GroundControlStyle ground = requestedGround == null || requestedGround == GroundControlStyle.AUTO
                ? (body == RideFeelPreset.HEAVY ? GroundControlStyle.HEAVY_STEP
                : body == RideFeelPreset.LIGHT ? GroundControlStyle.RESPONSIVE : GroundControlStyle.SMOOTH)
                : requestedGround;
        // Only a HEAVY body glides by default; LIGHT and MEDIUM get RESPONSIVE flight.
        FlightControlStyle flight = requestedFlight == null || requestedFlight == FlightControlStyle.AUTO
                ? (body == RideFeelPreset.HEAVY ? FlightControlStyle.GLIDING : FlightControlStyle.RESPONSIVE)
                : requestedFlight;
        // HEAVY swims as HEAVY; the other bodies swim with MOMENTUM.
        SwimControlStyle swim = requestedSwim == null || requestedSwim == SwimControlStyle.AUTO
                ? (body == RideFeelPreset.HEAVY ? SwimControlStyle.HEAVY : SwimControlStyle.MOMENTUM)
                : requestedSwim;

        // The RideTuning constructor replaces null levels with STANDARD, so each scale is 0.78, 1
        // or 1.25 and the divisions below never divide by zero.
        RideTuning validTuning = tuning == null ? RideTuning.defaults() : tuning;
        double speedScale = validTuning.speed().scale();
        double accelerationScale = validTuning.acceleration().scale();
        double steeringScale = validTuning.steering().scale();
        ResolvedRideProfile.Body bodyProfile = body(body);
        // Only the three speed scales take the speed factor; for example, FAST turns a ground
        // scale of 1 into 1.25.
        ResolvedRideProfile.Body scaledBody = new ResolvedRideProfile.Body(
                bodyProfile.groundSpeedScale() * speedScale,
                bodyProfile.flightSpeedScale() * speedScale,
                bodyProfile.swimSpeedScale() * speedScale,
                bodyProfile.dashScale(),
                bodyProfile.jumpScale(),
                bodyProfile.cameraDistanceScale(),
                bodyProfile.fovGain(),
                bodyProfile.effectScale()
        );

        ResolvedRideProfile.Ground groundProfile = ground(ground);
        // Tick counts are divided so that a faster level means fewer ticks: SMOOTH's 8
        // acceleration ticks become 6.4 at FAST and about 10.26 at SLOW. Only the turn rates take
        // the steering factor.
        ResolvedRideProfile.Ground scaledGround = new ResolvedRideProfile.Ground(
                groundProfile.accelerationTicks() / accelerationScale,
                groundProfile.brakingTicks() / accelerationScale,
                groundProfile.lowSpeedTurn() * steeringScale,
                groundProfile.highSpeedTurn() * steeringScale,
                groundProfile.lowSpeedLateral(),
                groundProfile.highSpeedLateral(),
                groundProfile.cornerRetention(),
                groundProfile.coastRetention(),
                groundProfile.serpentineYaw()
        );

        ResolvedRideProfile.Flight flightProfile = flight(flight);
        // Flight and swim follow the same pattern, scaling only the tick counts and turn response.
        ResolvedRideProfile.Flight scaledFlight = new ResolvedRideProfile.Flight(
                flightProfile.accelerationTicks() / accelerationScale,
                flightProfile.brakingTicks() / accelerationScale,
                flightProfile.turnResponse() * steeringScale,
                flightProfile.lateralScale(),
                flightProfile.verticalResponse(),
                flightProfile.glideRetention(),
                flightProfile.hoverIdle(),
                flightProfile.poweredLiftPulse()
        );

        ResolvedRideProfile.Swim swimProfile = swim(swim);
        ResolvedRideProfile.Swim scaledSwim = new ResolvedRideProfile.Swim(
                swimProfile.accelerationTicks() / accelerationScale,
                swimProfile.brakingTicks() / accelerationScale,
                swimProfile.turnResponse() * steeringScale,
                swimProfile.lateralScale(),
                swimProfile.verticalResponse(),
                swimProfile.coastRetention(),
                swimProfile.serpentineYaw()
        );

        return new ResolvedRideProfile(scaledBody, scaledGround, scaledFlight, scaledSwim);
    }

    /**
     * Auto is resolved from the entity's width, height and max health; an explicit preset is returned as is.
     */
    public static RideFeelPreset resolveBodyPreset(RideFeelPreset requested, LivingEntity entity) {
        // An explicit preset wins over the entity's measurements.
        if (requested != null && requested != RideFeelPreset.AUTO) return requested;
        // Without an entity there is nothing to measure, so MEDIUM is used.
        if (entity == null) return RideFeelPreset.MEDIUM;
        float width = entity.m_20205_();
        float height = entity.m_20206_();
        float maxHealth = entity.m_21233_();
        // Any one large measure is enough for HEAVY, for example health 50 on a small body. LIGHT
        // needs all three small, so width 0.6 and height 0.9 with health 30 still give MEDIUM.
        if (width >= 1.65F || height >= 2.35F || maxHealth >= 48F) return RideFeelPreset.HEAVY;
        if (width <= 0.7F && height <= 1.05F && maxHealth <= 24F) return RideFeelPreset.LIGHT;
        return RideFeelPreset.MEDIUM;
    }

    /**
     * Every preset keeps the speed, dash and jump scales at 1. LIGHT has the smallest camera
     * distance scale, and HEAVY has the largest camera distance scale and the lowest field-of-view
     * gain.
     */
    public static ResolvedRideProfile.Body body(RideFeelPreset preset) {
        RideFeelPreset value = preset == null || preset == RideFeelPreset.AUTO ? RideFeelPreset.MEDIUM : preset;
        return switch (value) {
            case LIGHT -> new ResolvedRideProfile.Body(1D, 1D, 1D, 1D, 1D, 0.78D, 0.105D, 0.80D);
            case HEAVY -> new ResolvedRideProfile.Body(1D, 1D, 1D, 1D, 1D, 1.48D, 0.055D, 0.78D);
            // AUTO cannot arrive here after the mapping above, but a switch without a default must
            // list every constant.
            case AUTO, MEDIUM -> new ResolvedRideProfile.Body(1D, 1D, 1D, 1D, 1D, 1D, 0.095D, 1D);
        };
    }

    /**
     * Base values follow the record's field order; only SERPENTINE has a non-zero serpentine yaw.
     */
    private static ResolvedRideProfile.Ground ground(GroundControlStyle style) {
        GroundControlStyle value = style == null || style == GroundControlStyle.AUTO
                ? GroundControlStyle.MOMENTUM : style;
        return switch (value) {
            case RESPONSIVE -> new ResolvedRideProfile.Ground(
                    4D, 3D, 30D, 20D, 1D, 0.72D, 0.88D, 0D, 0D);
            case SMOOTH -> new ResolvedRideProfile.Ground(
                    8D, 6D, 24D, 14D, 0.78D, 0.40D, 0.92D, 0.35D, 0D);
            case HEAVY_STEP -> new ResolvedRideProfile.Ground(
                    15D, 12D, 17D, 8D, 0.34D, 0.08D, 0.94D, 0.62D, 0D);
            case SERPENTINE -> new ResolvedRideProfile.Ground(
                    10D, 9D, 20D, 10D, 0.66D, 0.26D, 0.93D, 0.50D, 2.8D);
            case MOMENTUM, AUTO -> new ResolvedRideProfile.Ground(
                    11D, 15D, 22D, 10D, 1D, 0.35D, 0.96D, 0.82D, 0D);
        };
    }

    /**
     * AUTO and null map to RESPONSIVE; only HOVER sets hoverIdle, and only FLAPPING has a lift
     * pulse.
     */
    private static ResolvedRideProfile.Flight flight(FlightControlStyle style) {
        FlightControlStyle value = style == null || style == FlightControlStyle.AUTO
                ? FlightControlStyle.RESPONSIVE : style;
        return switch (value) {
            case FLAPPING -> new ResolvedRideProfile.Flight(5D, 6D, 0.96D, 0.82D, 1.12D, 0.36D, false, 0.018D);
            case GLIDING -> new ResolvedRideProfile.Flight(11D, 18D, 0.76D, 0.68D, 0.76D, 0.97D, false, 0D);
            case HOVER -> new ResolvedRideProfile.Flight(4D, 4D, 1.30D, 1.42D, 1.34D, 0.18D, true, 0D);
            case RESPONSIVE, AUTO -> new ResolvedRideProfile.Flight(3.5D, 4.5D, 1.30D, 1D, 1.30D, 0.48D, false, 0D);
        };
    }

    /**
     * AUTO and null map to MOMENTUM; SERPENTINE is the only swim style with serpentine yaw.
     */
    private static ResolvedRideProfile.Swim swim(SwimControlStyle style) {
        SwimControlStyle value = style == null || style == SwimControlStyle.AUTO
                ? SwimControlStyle.MOMENTUM : style;
        return switch (value) {
            case RESPONSIVE -> new ResolvedRideProfile.Swim(5D, 4D, 1.24D, 1.18D, 1.18D, 0.15D, 0D);
            case HEAVY -> new ResolvedRideProfile.Swim(14D, 12D, 0.72D, 0.48D, 0.78D, 0.72D, 0D);
            case SERPENTINE -> new ResolvedRideProfile.Swim(10D, 10D, 0.86D, 0.66D, 0.92D, 0.56D, 3.2D);
            case MOMENTUM, AUTO -> new ResolvedRideProfile.Swim(9D, 13D, 1D, 1D, 1D, 0.82D, 0D);
        };
    }
}
