// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance, not the real one.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;
    ShaderInstance(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
