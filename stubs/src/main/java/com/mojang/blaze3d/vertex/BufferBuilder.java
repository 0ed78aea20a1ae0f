// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder, not the real one.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

// Counts vertices between begin and end; the data itself is dropped (nothing is drawn).
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;
    private VertexFormat.Mode mode;
    private VertexFormat format;

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    @Override public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { return this; }
    @Override public VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public void m_5752_() { vertices++; }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    /**
     * Holds only the mode, the format and a vertex count, unlike Minecraft's RenderedBuffer, which
     * carries the vertex bytes for upload.
     */
    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {}
}
