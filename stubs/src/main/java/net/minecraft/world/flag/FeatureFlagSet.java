// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet, not the real one.
package net.minecraft.world.flag;

/** Plain: no feature flags are modelled; one shared set. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}

    /** of() */
    public static FeatureFlagSet m_246902_() { return EMPTY; }
}
