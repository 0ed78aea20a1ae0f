// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat, not the real one.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    public static final VertexFormat f_85818_ = new VertexFormat("position_color_tex");
}
