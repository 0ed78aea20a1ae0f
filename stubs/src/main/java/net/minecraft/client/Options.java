// Stand-in for Minecraft's net.minecraft.client.Options, not the real one.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Only these nine mappings exist, unlike Minecraft's Options, which also binds inventory, chat,
 * hotbar and other keys.
 */
public class Options {
    public final KeyMapping f_92085_ = key("key.forward", 87);          // W
    public final KeyMapping f_92086_ = key("key.left", 65);             // A
    public final KeyMapping f_92087_ = key("key.back", 83);             // S
    public final KeyMapping f_92088_ = key("key.right", 68);            // D
    public final KeyMapping f_92089_ = key("key.jump", 32);             // space
    public final KeyMapping f_92090_ = key("key.sneak", 340);           // left shift
    public final KeyMapping f_92091_ = key("key.sprint", 341);          // left control
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");

    private static KeyMapping key(String name, int glfwKey) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, glfwKey, "key.categories.movement");
    }
}
