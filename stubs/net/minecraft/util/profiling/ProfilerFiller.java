// Stand-in for Minecraft's ProfilerFiller (stubs/): a profiler that records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {

    ProfilerFiller EMPTY = new ProfilerFiller() {};

    /** push(name) */
    default void m_6180_(String name) {}

    /** pop() */
    default void m_7238_() {}

    /** startTick() */
    default void m_7242_() {}

    /** endTick() */
    default void m_7241_() {}
}
