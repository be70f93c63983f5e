// Stand-in for Minecraft's PreparableReloadListener.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                                   ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                   Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }

    /** Stand-in helper for the launcher: runs one listener to its end on the calling thread. */
    static void reloadNow(PreparableReloadListener listener, ResourceManager manager) {
        // This barrier completes at once, so nothing waits for other listeners to finish
        // preparing.
        PreparationBarrier barrier = CompletableFuture::completedFuture;
        Executor sameThread = Runnable::run;
        listener.reload(barrier, manager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, sameThread, sameThread).join();
    }
}
