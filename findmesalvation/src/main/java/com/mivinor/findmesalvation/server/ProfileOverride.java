package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.RitualProfile;

public record ProfileOverride(RitualProfile profile, long fields) {
    public ProfileOverride {
        profile = profile == null ? RitualProfile.defaults() : profile;
        fields &= 0xffffL;
    }

    public static ProfileOverride legacy(RitualProfile profile) {
        return new ProfileOverride(profile, 65535L);
    }

    public RitualProfile applyTo(RitualProfile base) {
        return ProfileFieldPatch.apply(base, profile, fields);
    }
}
