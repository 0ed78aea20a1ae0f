/*
 * Tests the ride rules that need no live ride: the flight wish vector, ride profiles resolved from
 * presets, styles and tuning, the body preset chosen from an entity, and where a rider's seat
 * lands on a mount. The host is loaded once, so entities can be created in the server's level.
 */
package com.mivinor.findmesalvation.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivinor.findmesalvation.RideFixture;
import com.mivinor.findmesalvation.TestHost;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pure ride rules: flight wish, profile resolution, seat positioning. */
public class RideRulesTest {
    @BeforeAll
    static void load() {
        TestHost.load();
    }

    @Test
    void flightWishIsAUnitDirectionWhoseMagnitudeIsCappedAtOne() {
        // facing +Z, right = +X, as the client controller builds them
        RideControlMath.WishVector diagonal = RideControlMath.flightWish(0, 1, 1, 0, 1, 1, 0.68);
        assertEquals(1.0, diagonal.magnitude(), 1.0E-9, "no faster on the diagonal");
        assertEquals(1.0, Math.hypot(diagonal.x(), diagonal.z()), 1.0E-9);
        assertEquals(0.68, diagonal.x() / diagonal.z(), 1.0E-9, "strafe scaled by the lateral factor");
        // Half forward input keeps a unit direction along +Z and carries 0.5 as the magnitude.
        RideControlMath.WishVector half = RideControlMath.flightWish(0, 1, 1, 0, 0.5, 0, 1);
        assertEquals(0.5, half.magnitude(), 1.0E-9);
        assertEquals(1.0, half.z(), 1.0E-9);
        // With no input the result equals a zero WishVector, with direction and magnitude both 0.
        assertEquals(new RideControlMath.WishVector(0, 0, 0), RideControlMath.flightWish(0, 1, 1, 0, 0, 0, 1));
    }

    @Test
    void autoStylesFollowTheBodyAndTuningScalesTheProfile() {
        // For the HEAVY preset, AUTO styles resolve to HEAVY_STEP on ground, GLIDING in flight and
        // HEAVY in water.
        assertEquals(RideProfileResolver.resolve(RideFeelPreset.HEAVY, GroundControlStyle.HEAVY_STEP, FlightControlStyle.GLIDING, SwimControlStyle.HEAVY),
                RideProfileResolver.resolve(RideFeelPreset.HEAVY, GroundControlStyle.AUTO, FlightControlStyle.AUTO, SwimControlStyle.AUTO));
        // An AUTO preset with null styles resolves the same as MEDIUM with SMOOTH, RESPONSIVE and
        // MOMENTUM.
        ResolvedRideProfile standard = RideProfileResolver.resolve(RideFeelPreset.AUTO, null, null, null);
        assertEquals(RideProfileResolver.resolve(RideFeelPreset.MEDIUM, GroundControlStyle.SMOOTH, FlightControlStyle.RESPONSIVE, SwimControlStyle.MOMENTUM),
                standard);
        // FAST, FAST, SLOW tuning changes the standard profile in three ways. Flight speed is
        // multiplied by 1.25. Ground acceleration ticks are divided by 1.25, so speeding up takes
        // fewer ticks. Swim turn response is multiplied by 0.78. The camera distance scale is left
        // unchanged.
        ResolvedRideProfile tuned = RideProfileResolver.resolve(RideFeelPreset.AUTO, null, null, null,
                new RideTuning(RideTuningLevel.FAST, RideTuningLevel.FAST, RideTuningLevel.SLOW, 60F));
        assertEquals(standard.body().flightSpeedScale() * 1.25, tuned.body().flightSpeedScale(), 1.0E-6);
        assertEquals(standard.ground().accelerationTicks() / 1.25, tuned.ground().accelerationTicks(), 1.0E-6);
        assertEquals(standard.swim().turnResponse() * 0.78, tuned.swim().turnResponse(), 1.0E-6);
        assertEquals(standard.body().cameraDistanceScale(), tuned.body().cameraDistanceScale());
    }

    @Test
    void autoBodyComesFromSizeAndHealth() {
        LivingEntity wolf = TestHost.WOLF.m_20615_(TestHost.server.m_129783_());
        LivingEntity cow = TestHost.COW.m_20615_(TestHost.server.m_129783_());
        // With AUTO or null, the preset comes from the entity: the wolf resolves to LIGHT and the
        // cow to MEDIUM.
        assertEquals(RideFeelPreset.LIGHT, RideProfileResolver.resolveBodyPreset(RideFeelPreset.AUTO, wolf));
        assertEquals(RideFeelPreset.MEDIUM, RideProfileResolver.resolveBodyPreset(null, cow));
        assertEquals(RideFeelPreset.LIGHT, RideProfileResolver.resolveBodyPreset(RideFeelPreset.LIGHT, cow), "explicit choice kept");
        // Raising only the cow's f_22276_ attribute to 60 is enough to move it to HEAVY.
        cow.setAttributeValue(Attributes.f_22276_, 60.0);
        assertEquals(RideFeelPreset.HEAVY, RideProfileResolver.resolveBodyPreset(RideFeelPreset.AUTO, cow));
    }

    @Test
    void seatFollowsTheAnchorTurnsWithTheMountAndTakesOffsetsOnlyInUnifiedMode() {
        Entity mount = RideFixture.BEAST.m_20615_(TestHost.server.m_129783_()); // 1.2 wide, 1.4 tall
        mount.m_7678_(0, 64, 0, 90.0F, 0.0F); // facing -X
        // Facing -X turns the anchor's forward part onto the X axis and leaves Z at 0.
        SeatAnchor frontMiddle = new SeatAnchor(0.0F, 0.5F, 1.0F);
        // Worked numbers: half of the 1.2 depth is 0.6, plus the 0.1 forward offset gives 0.7. The
        // anchor's 0.5 of the 1.4 height gives 0.7 above 64, then 0.35 is taken off and 0.2 added.
        Vec3 unified = UnifiedSeatPositioner.computePosition(mount, TestHost.player, SeatPositionMode.UNIFIED, frontMiddle, 0.0F, 0.2F, 0.1F);
        assertEquals(-0.7, unified.f_82479_, 1.0E-6, "half the depth plus the forward offset, toward -X");
        assertEquals(0.0, unified.f_82481_, 1.0E-6);
        assertEquals(64.0 + 0.7 - 0.35 + 0.2, unified.f_82480_, 1.0E-6, "anchor height, the rider's own offset, the offset");
        // In NATIVE mode the 0.1 and 0.2 offsets are not applied, giving -0.6 on X and 64.35 on Y.
        Vec3 nativeSeat = UnifiedSeatPositioner.computePosition(mount, TestHost.player, SeatPositionMode.NATIVE, frontMiddle, 0.0F, 0.2F, 0.1F);
        assertEquals(-0.6, nativeSeat.f_82479_, 1.0E-6);
        assertEquals(64.35, nativeSeat.f_82480_, 1.0E-6);
    }
}
