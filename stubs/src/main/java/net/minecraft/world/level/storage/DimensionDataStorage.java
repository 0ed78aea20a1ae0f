// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage, not the real one.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** In-memory SavedData by name; save() writes dirty data to stored tags, which a later load reads (no files). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> stored = new HashMap<>();

    /** computeIfAbsent(load, create, name) */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            CompoundTag tag = stored.get(name);
            d = tag != null ? load.apply(tag.m_128469_("data").m_6426_()) : create.get();
            cache.put(name, d);
        }
        return (T) d;
    }

    /** Host-facing: save every dirty entry into its stored tag ({"data": ...}) and clear dirty. */
    public synchronized void save() {
        cache.forEach((name, d) -> {
            if (!d.m_77764_()) return;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", d.m_7176_(new CompoundTag()));
            stored.put(name, root);
            d.m_77760_(false);
        });
    }
    /** Host-facing: the stored tag of a name (null if never saved). */
    /** Host-facing: drop the live instances, so the next computeIfAbsent loads from the stored tags. */
}
