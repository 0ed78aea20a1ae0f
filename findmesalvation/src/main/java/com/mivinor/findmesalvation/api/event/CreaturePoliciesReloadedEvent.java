package com.mivinor.findmesalvation.api.event;

import net.minecraftforge.eventbus.api.Event;

/** Carries the revision and layer count of a policy reload. */
public final class CreaturePoliciesReloadedEvent extends Event {
    private final long revision;
    private final int loadedLayers;

    public CreaturePoliciesReloadedEvent(final long revision, final int loadedLayers) {
        this.revision = revision;
        // Negative counts are stored as 0, for example -3 becomes 0; the revision is kept as
        // given.
        this.loadedLayers = Math.max(0, loadedLayers);
    }

    public long revision() { return revision; }
    /** Never negative. */
    public int loadedLayers() { return loadedLayers; }
}
