// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener, not the real one.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host: runs preparation then apply, in one go on the calling thread. */
    void reload(ResourceManager manager);
}
