// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller, not the real one.
package net.minecraft.util.profiling;

/** Profiling is not modelled: the host passes any instance (e.g. ProfilerFiller.EMPTY). */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
