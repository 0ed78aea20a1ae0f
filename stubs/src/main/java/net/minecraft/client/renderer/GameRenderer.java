// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, not the real one.
package net.minecraft.client.renderer;

public class GameRenderer {
    /**
     * Fixed named objects; no shader program loads.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex");

    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
    public static ShaderInstance m_172814_() { return POSITION_COLOR_TEX; }
}
