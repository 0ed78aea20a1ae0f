// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager, not the real one.
package net.minecraft.server.packs.resources;

import java.nio.file.Path;

/** A single data pack folder (containing data/<namespace>/...). */
public interface ResourceManager {
    Path packRoot();

    /** Host: a manager over one pack root folder. */
    static ResourceManager of(Path packRoot) { return () -> packRoot; }
}
