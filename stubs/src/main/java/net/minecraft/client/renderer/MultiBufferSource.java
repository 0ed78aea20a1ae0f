// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, not the real one.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {}
}
