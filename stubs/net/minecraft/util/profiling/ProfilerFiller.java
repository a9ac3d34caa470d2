// Stand-in for Minecraft's ProfilerFiller (stubs/): a profiler that records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {

    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
