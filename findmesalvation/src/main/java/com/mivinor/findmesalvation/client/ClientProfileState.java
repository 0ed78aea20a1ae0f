/*
 * Holds the last profile sync payload received, starting from and reset to the empty payload, and
 * passes each update to the profile manager and profile editor screens.
 */
package com.mivinor.findmesalvation.client;

import com.mivinor.findmesalvation.network.ProfileSyncPayload;

public final class ClientProfileState {
    private static ProfileSyncPayload current = ProfileSyncPayload.empty();

    private ClientProfileState() {
    }

    public static void update(ProfileSyncPayload payload) {
        // Stored before the screens are told, so anything that reads current() during their
        // receive sees the new payload.
        current = payload;
        RitualProfileManagerScreen.receive(payload);
        RitualProfileEditorScreen.receive(payload);
    }

    static void resetSession() {
        current = ProfileSyncPayload.empty();
    }

    public static ProfileSyncPayload current() {
        return current;
    }
}
