/*
 * Pairs a profile with a mask of the fields it owns. A null profile becomes the defaults, bits
 * outside ProfileFieldPatch.ALL are cleared, and applyTo copies only the owned fields onto a base
 * profile.
 */
package com.mivinor.findmesalvation.server;

import com.mivinor.findmesalvation.common.ProfileFieldPatch;
import com.mivinor.findmesalvation.common.RitualProfile;

public record ProfileOverride(RitualProfile profile, long fields) {
    public ProfileOverride {
        profile = profile == null ? RitualProfile.defaults() : profile;
        fields &= ProfileFieldPatch.ALL;
    }

    public static ProfileOverride legacy(RitualProfile profile) {
        return new ProfileOverride(profile, ProfileFieldPatch.ALL);
    }

    public RitualProfile applyTo(RitualProfile base) {
        return ProfileFieldPatch.apply(base, profile, fields);
    }
}
