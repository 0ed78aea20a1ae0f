package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.FindMeSalvationMod;
import com.mivinor.findmesalvation.common.GenericRideAuthority;

/**
 * Clears every client-only session cache in one place. Each owner still resets its own
 * state; this class only calls them all together.
 */
public final class ClientSessionState {
    private ClientSessionState() {
    }

    /**
     * Each owner clears its own cache. The reason string only goes to the diagnostic log.
     */
    public static void reset(String reason) {
        GenericRideAuthority.clearClient();
        ClientRideFeedback.resetSession();
        ClientGenericRideController.resetSession();
        ClientBarrelRollState.resetSession();
        ClientRideTrickState.resetSession();
        ClientRideDashState.resetSession();
        ClientBossSuppressionState.resetSession();
        ClientRitualState.resetSession();
        ClientProfileState.resetSession();
        RitualJudgmentHud.resetSession();
        ClientEvents.resetRideSession();
        FindMeSalvationMod.diagnostic("[Salvation client/session-reset] reason={}", reason);
    }
}
