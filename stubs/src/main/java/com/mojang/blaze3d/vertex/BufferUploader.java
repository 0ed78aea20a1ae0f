// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader, not the real one.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}
    // drawWithShader: nothing is drawn
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
}
