// Stand-in for Minecraft's net.minecraft.server.packs.resources.SimplePreparableReloadListener, not the real one.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Runs prepare then apply at once, while Minecraft splits them across executors and a barrier.
 */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    private static final ProfilerFiller PROFILER = ProfilerFiller.EMPTY;

    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) { apply(m_5944_(manager, PROFILER), manager, PROFILER); }
}
