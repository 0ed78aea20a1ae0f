// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture, not the real one.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class AbstractTexture {
    private final ResourceLocation location;
    AbstractTexture(ResourceLocation location) { this.location = location; }
    @Override public String toString() { return String.valueOf(location); }
}
