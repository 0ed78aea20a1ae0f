// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat, not the real one.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    VertexFormat(String name) { this.name = name; }
    @Override public String toString() { return name; }
    public enum Mode { LINES, TRIANGLES, TRIANGLE_STRIP, QUADS }
}
