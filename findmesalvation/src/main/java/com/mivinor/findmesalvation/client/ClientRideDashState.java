/*
 * Detects a quick double press of sprint while riding a mount that has a control profile, and
 * sends a numbered dash request. It starts the dash locally only when the server's acknowledgement
 * arrives. tick tracks the press edge and the time of the last press for one mount at a time.
 * handle accepts only acks that carry a higher sequence and match the current mount and
 * ClientRideFeedback's session, and resetSession clears all of it.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.network.RideDashAckPayload;
import com.mivinor.findmesalvation.network.RideDashRequestPayload;
import com.mivinor.findmesalvation.network.RideInputPayload;
import com.mivinor.findmesalvation.network.SalvationNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

public final class ClientRideDashState {
    /**
     * Presses at ticks 100 and 106 request a dash; presses at 100 and 107 do not.
     */
    private static final int DOUBLE_TAP_WINDOW_TICKS = 6;

    private static UUID mountUuid;
    /**
     * Long.MIN_VALUE means no first press is pending. For any non-negative now, now minus it
     * overflows to a negative delta, which the delta > 0 test rejects.
     */
    private static long lastSprintPressTick = Long.MIN_VALUE;
    private static boolean sprintHeld;
    private static int nextSequence;
    private static int lastAcceptedSequence;

    private ClientRideDashState() {
    }

    static void tick(Minecraft minecraft, RideInputPayload input) {
        if (minecraft.f_91074_ == null
                || minecraft.f_91080_ != null
                || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)) {
            resetGesture();
            mountUuid = null;
            return;
        }
        // Without a control profile, the mount is still remembered, so when the profile arrives
        // the mount-change branch is skipped and presses count right away.
        ClientRideFeedback.ControlProfile profile = ClientRideFeedback.controlFor(mount.m_20148_());
        if (profile == null) {
            resetGesture();
            mountUuid = mount.m_20148_();
            return;
        }
        boolean sprintDown = input.sprint();
        // On a new mount, the current sprint state counts as already held, so a key held while
        // mounting is not a first press.
        if (!mount.m_20148_().equals(mountUuid)) {
            mountUuid = mount.m_20148_();
            lastSprintPressTick = Long.MIN_VALUE;
            sprintHeld = sprintDown;
            return;
        }
        // A second sprint press within the window requests a dash
        if (sprintDown && !sprintHeld) {
            // Time comes from the level's m_46467_(), or from f_19797_ on f_91074_ when there is
            // no level.
            long now = minecraft.f_91073_ == null ? minecraft.f_91074_.f_19797_ : minecraft.f_91073_.m_46467_();
            long delta = now - lastSprintPressTick;
            if (delta > 0 && delta <= DOUBLE_TAP_WINDOW_TICKS) {
                // Wraps from Integer.MAX_VALUE to 1, so 0 is never reused. The number is taken
                // before dashRequest, so a null request still uses it up.
                nextSequence = nextSequence == Integer.MAX_VALUE ? 1 : nextSequence + 1;
                RideDashRequestPayload request = ClientRideFeedback.dashRequest(nextSequence);
                if (request != null) {
                    SalvationNetwork.sendToServer(request);
                }
                // Clearing the pending press means a third quick press starts a new pair instead
                // of dashing again.
                lastSprintPressTick = Long.MIN_VALUE;
            } else {
                lastSprintPressTick = now;
            }
        }
        sprintHeld = sprintDown;
    }

    public static void handle(RideDashAckPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Acks at or below the last accepted sequence are dropped as stale or repeated. The ack
        // must also name the mount being ridden and match ClientRideFeedback's session ID and
        // policy revision.
        if (payload.sequence() <= lastAcceptedSequence
                || minecraft.f_91074_ == null
                || !(minecraft.f_91074_.m_20202_() instanceof LivingEntity mount)
                || !mount.m_20148_().equals(payload.mountUuid())
                || !ClientRideFeedback.matchesSession(
                payload.sessionId(),
                payload.policyRevision(),
                payload.mountUuid())) {
            return;
        }
        lastAcceptedSequence = payload.sequence();
        ClientGenericRideController.beginDash(mount);
    }

    static void resetSession() {
        resetGesture();
        mountUuid = null;
        nextSequence = 0;
        lastAcceptedSequence = 0;
    }

    private static void resetGesture() {
        lastSprintPressTick = Long.MIN_VALUE;
        sprintHeld = false;
    }
}
