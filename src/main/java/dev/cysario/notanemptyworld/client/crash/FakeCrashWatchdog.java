/*
 * Runs a single timeout callback on a scheduler thread. Scheduling a new timeout cancels the
 * previous one, and cancel stops the pending callback without interrupting one already running.
 */
package dev.cysario.notanemptyworld.client.crash;

import dev.cysario.notanemptyworld.NotanEmptyWorld;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class FakeCrashWatchdog {

    private final ScheduledExecutorService executor;
    private final boolean ownsExecutor;
    /**
     * Holds at most the one pending task; the task clears it itself just before running the
     * callback.
     */
    private final AtomicReference<ScheduledFuture<?>> activeTask = new AtomicReference<>();

    public FakeCrashWatchdog() {
        // A daemon thread keeps the watchdog from blocking JVM exit.
        this(Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "UEF-Crash-Watchdog");
            thread.setDaemon(true);
            return thread;
        }), true);
    }

    public FakeCrashWatchdog(ScheduledExecutorService executor) {
        this(executor, false);
    }

    private FakeCrashWatchdog(ScheduledExecutorService executor, boolean ownsExecutor) {
        this.executor = executor;
        this.ownsExecutor = ownsExecutor;
    }

    /**
     * The delay is at least 1 ms, so zero or a negative timeout still runs asynchronously;
     * exceptions from the callback are logged rather than lost.
     */
    public synchronized ScheduledFuture<?> schedule(long timeoutMs, Runnable onTimeout) {
        cancel();
        ScheduledFuture<?> future = executor.schedule(() -> {
            activeTask.set(null);
            try {
                onTimeout.run();
            } catch (Throwable t) {
                NotanEmptyWorld.LOGGER.error("Fake crash watchdog callback threw an exception", t);
            }
        }, Math.max(1L, timeoutMs), TimeUnit.MILLISECONDS);
        // A future that has already finished is not stored, so isPending does not report a task
        // that has completed.
        if (!future.isDone()) {
            activeTask.set(future);
        }
        return future;
    }

    public synchronized void cancel() {
        ScheduledFuture<?> future = activeTask.getAndSet(null);
        if (future != null && !future.isDone()) {
            future.cancel(false);
        }
    }

    public boolean isPending() {
        ScheduledFuture<?> future = activeTask.get();
        return future != null && !future.isDone() && !future.isCancelled();
    }

    public void shutdown() {
        cancel();
        // Only an executor created by this class is shut down; an injected executor is left to its
        // caller.
        if (ownsExecutor) {
            executor.shutdownNow();
        }
    }
}
