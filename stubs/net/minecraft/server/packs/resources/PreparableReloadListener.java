// Stand-in for Minecraft's PreparableReloadListener (stubs/): only the members the mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface PreparableReloadListener {

    /** reload(barrier, manager, preparationsProfiler, reloadProfiler, backgroundExecutor, gameExecutor) */
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager,
            ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
            Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier {
        /** wait(value): completes once every listener has prepared. */
        <T> CompletableFuture<T> m_6769_(T value);
    }
}
