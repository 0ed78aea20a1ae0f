// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem, not the real one.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

// Render state calls are accepted and ignored: nothing is drawn.
public final class RenderSystem {
    private RenderSystem() {}
    /**
     * No render-thread check happens here, unlike Minecraft's RenderSystem, which asserts that it
     * is called on the render thread.
     */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean flag) {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
}
