/*
 * Routes each received payload to the client state that owns its type, using instanceof checks;
 * payloads of any other type, and null, match no branch and are ignored.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.network.BossSuppressionPayload;
import com.mivinor.findmesalvation.network.ProfileSyncPayload;
import com.mivinor.findmesalvation.network.RideDashAckPayload;
import com.mivinor.findmesalvation.network.RideFeedbackPayload;
import com.mivinor.findmesalvation.network.RideTrickAckPayload;
import com.mivinor.findmesalvation.network.RitualStatePayload;

public final class ClientNetworkPayloadHandler {
    private ClientNetworkPayloadHandler() {
    }

    /**
     * The chain stops at the first matching type, so each payload reaches one handler only. New
     * payload types need their own branch here or they are silently dropped.
     */
    public static void handle(Object payload) {
        if (payload instanceof RitualStatePayload ritual) {
            ClientRitualState.handle(ritual);
        } else if (payload instanceof ProfileSyncPayload profiles) {
            ClientProfileState.update(profiles);
        } else if (payload instanceof RideFeedbackPayload feedback) {
            ClientRideFeedback.handle(feedback);
        } else if (payload instanceof RideDashAckPayload ack) {
            ClientRideDashState.handle(ack);
        } else if (payload instanceof RideTrickAckPayload ack) {
            ClientRideTrickState.handle(ack);
        } else if (payload instanceof BossSuppressionPayload suppression) {
            ClientBossSuppressionState.handle(suppression);
        }
    }
}
