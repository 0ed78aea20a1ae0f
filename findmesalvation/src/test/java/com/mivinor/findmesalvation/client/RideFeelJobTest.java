/*
 * Checks how riding feels on the client using RideFixture, which supplies an owned beast, key
 * holds, and setup and teardown. One test mounts and holds forward, strafe-left and sprint for 15
 * ticks, then reads the FOV modifier and camera roll by posting the Forge events. It then releases
 * the keys, dismounts and checks that both values return to neutral. The other test runs the same
 * drift manoeuvre with hidden technique boosts off and then on, and compares the trick intensity
 * the client controller reports.
 */
package com.mivinor.findmesalvation.client;

import static com.mivinor.findmesalvation.RideFixture.A;
import static com.mivinor.findmesalvation.RideFixture.CTRL;
import static com.mivinor.findmesalvation.RideFixture.W;
import static com.mivinor.findmesalvation.RideFixture.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.RideFixture;
import com.mivinor.findmesalvation.RideFixture.Beast;
import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.config.SalvationConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J12 and the trick boosts: how riding feels on the client. */
public class RideFeelJobTest {
    @BeforeEach
    void setUp() {
        RideFixture.setUp();
    }

    @AfterEach
    void tearDown() {
        RideFixture.tearDown();
    }

    @Test
    void ridingShowsTheDismountHintWidensFovAndBanksTheCamera() {
        RideFixture.interact(RideFixture.ownedBeast(TestHost.player.m_20148_()));
        // Mounting shows the overlay message keyed mount.onboard.
        assertEquals("mount.onboard", ((MutableComponent) TestHost.minecraft.f_91065_.overlayMessage()).getKey());

        hold(W, true);
        hold(A, true);
        hold(CTRL, true);
        TestHost.tick(15);
        // After 15 ticks of sprinting while carving left, the FOV multiplier must exceed 1.03 and
        // the roll must be below -1.
        assertTrue(fov() > 1.03F, "sprinting at speed widens the field of view");
        assertTrue(roll() < -1.0F, "carving left banks the camera");

        KeyMapping.releaseAll();
        TestHost.player.m_8127_();
        // After releasing the keys and dismounting, 45 ticks bring the FOV back to exactly 1.0 and
        // the roll to exactly 0.
        TestHost.tick(45);
        assertEquals(1.0F, fov());
        assertEquals(0.0F, roll());
    }

    @Test
    void aDriftReleaseAwardsTheBoostOnlyWithHiddenTechniqueBoostsOn() {
        assertEquals(0.0F, driftRelease(false));
        assertTrue(driftRelease(true) > 0.0F);
    }

    /** Speeds up, carves left while turning the view, then lets go of strafe; returns the client's trick boost. */
    private static float driftRelease(boolean boosts) {
        SalvationConfig.setHiddenTechniqueBoostsEnabled(boosts);
        Beast beast = RideFixture.ownedBeast(TestHost.player.m_20148_());
        RideFixture.interact(beast);
        // The view angle starts at 0. After 6 ticks of forward the left strafe begins, and the
        // angle then goes -5, -10 … -40 over 8 ticks. Strafe is let go, and the boost is read 3
        // ticks later.
        TestHost.minecraft.f_91074_.m_146922_(0.0F);
        hold(W, true);
        TestHost.tick(6);
        hold(A, true);
        for (int i = 1; i <= 8; i++) {
            TestHost.minecraft.f_91074_.m_146922_(-5.0F * i);
            TestHost.tick(1);
        }
        hold(A, false);
        TestHost.tick(3);
        // The boost is read before the keys are released and the player dismounts.
        float boost = ClientGenericRideController.trickIntensity(beast.m_20148_());
        KeyMapping.releaseAll();
        TestHost.player.m_8127_();
        // The tick after dismounting leaves the player unmounted before the next call sets up its
        // own beast.
        TestHost.tick(1);
        return boost;
    }

    private static float fov() {
        // Posts with a base modifier of 1.0, so the returned value is the multiplier the handlers
        // apply.
        ComputeFovModifierEvent event = new ComputeFovModifierEvent(TestHost.minecraft.f_91074_, 1.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getNewFovModifier();
    }

    private static float roll() {
        // Uses a fresh camera with all angles at zero, so the returned roll is only what the
        // handlers add.
        ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(new Camera(), 1.0, 0.0F, 0.0F, 0.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getRoll();
    }
}
