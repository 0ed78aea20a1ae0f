/*
 * Checks the client render hooks for riding by posting Forge render events straight onto the event
 * bus, with no real render pass. Before each test the ride fixture is built and the client
 * interacts with a beast owned by the test player, so that player is riding it. The fixture is
 * torn down after each test. One helper reads whether a renderer's crouch flag survives
 * RenderPlayerEvent.Pre. The other reads the up direction left on a fresh PoseStack between
 * RenderLivingEvent Pre and Post.
 */
package com.mivinor.findmesalvation.client;

import static com.mivinor.findmesalvation.RideFixture.A;
import static com.mivinor.findmesalvation.RideFixture.W;
import static com.mivinor.findmesalvation.RideFixture.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.RideFixture;
import com.mivinor.findmesalvation.TestHost;
import com.mivinor.findmesalvation.common.RiderPosePolicy;
import com.mivinor.findmesalvation.common.SeatPoseMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ride render hooks, joined through Forge's render events. */
public class RideRenderHooksTest {
    @BeforeEach
    void setUp() {
        RideFixture.setUp();
        RideFixture.interact(RideFixture.ownedBeast(TestHost.player.m_20148_()));
    }

    @AfterEach
    void tearDown() {
        RideFixture.tearDown();
    }

    @Test
    void aSeatedRiderIsNotDrawnCrouchingWhileHoldingDescend() {
        // The helper presets the crouch flag to true, so false here means a hook turned it off for
        // the rider seated in setUp.
        assertFalse(crouchingWhenDrawn(TestHost.minecraft.f_91074_), "seated on an active Salvation mount");
        // A fresh RemotePlayer in the same level is not riding anything, so the preset crouch must
        // come back unchanged.
        assertTrue(crouchingWhenDrawn(new RemotePlayer(TestHost.minecraft.f_91073_, TestHost.minecraft.f_91074_.m_36316_())),
                "a sneaking player on foot still crouches");
        // The pure policy is asked directly: with both flags true and a STANDING seat mode it
        // still keeps the crouch pose.
        assertTrue(RiderPosePolicy.renderCrouching(true, true, SeatPoseMode.STANDING), "a standing seat keeps the crouch");
    }

    @Test
    void theMountAndItsRiderAreBankedIntoTheCarveAndRestoredAfter() {
        // Holding W and A together for 15 ticks keeps the mount carving left long enough for a
        // bank to show.
        hold(W, true);
        hold(A, true);
        TestHost.tick(15);
        LivingEntity mount = (LivingEntity) TestHost.minecraft.f_91074_.m_20202_();
        Vector3f mountUp = upWhileDrawn(mount);
        // 0.05 keeps the check well clear of float noise from an unrolled pose.
        assertTrue(mountUp.x > 0.05F, "carving left (+X when facing +Z) leans the mount's top that way: " + mountUp);
        Vector3f riderUp = upWhileDrawn(TestHost.minecraft.f_91074_);
        // Equal X parts within 1e-5 mean the rider is rolled by the same angle as the mount.
        assertEquals(mountUp.x, riderUp.x, 1.0E-5F, "the rider leans with it");
        // A freshly created cow that nobody rides must leave the pose untouched, so its up vector
        // stays exactly vertical.
        assertEquals(0.0F, upWhileDrawn(TestHost.COW.m_20615_(TestHost.minecraft.f_91073_)).x, "others are not rolled");
    }

    /** Posts RenderPlayerEvent.Pre as the player renderer does after it set crouching from the sneak key. */
    private static boolean crouchingWhenDrawn(Player player) {
        // The flag is set true first, as if the renderer had already read the sneak key, so the
        // returned value shows whether a listener cleared it.
        PlayerRenderer renderer = new PlayerRenderer();
        renderer.m_7200_().f_102817_ = true;
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, renderer));
        return renderer.m_7200_().f_102817_;
    }

    /** Draws the entity between RenderLivingEvent Pre and Post; returns its up direction as drawn, checks the pose is popped. */
    private static Vector3f upWhileDrawn(LivingEntity entity) {
        // A new stack starts at identity, so any rotation read below comes from the Pre listeners
        // alone.
        PoseStack pose = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, 1.0F, pose));
        // Only a direction is transformed, so any translation in the pose has no effect; the
        // matrix is copied before Post can pop it.
        Vector3f up = new Matrix4f(pose.m_85850_().m_252922_()).transformDirection(new Vector3f(0, 1, 0));
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, 1.0F, pose));
        // Post must undo whatever Pre pushed, leaving the top of the stack back at identity.
        assertEquals(new Matrix4f(), pose.m_85850_().m_252922_());
        return up;
    }
}
