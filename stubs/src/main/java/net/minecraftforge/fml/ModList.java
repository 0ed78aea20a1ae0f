// Stand-in for Forge's net.minecraftforge.fml.ModList, not the real one.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /** Loaded mod ids; the host adds/removes ids. */
    public final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "forge", "findme_salvation"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
