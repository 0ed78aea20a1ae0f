// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager, not the real one.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

// Keeps one texture object per location (no image is loaded).
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture m_118506_(ResourceLocation location) {
        synchronized (textures) { return textures.computeIfAbsent(location, AbstractTexture::new); }
    }
}
