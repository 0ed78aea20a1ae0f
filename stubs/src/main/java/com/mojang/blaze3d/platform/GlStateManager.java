// Stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager, not the real one.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}
    public enum SourceFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }
    public enum DestFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }
}
