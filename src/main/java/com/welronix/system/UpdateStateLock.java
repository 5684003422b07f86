package com.welronix.system;

import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Orders the application's lifecycle work (pause, resume and activity results, and the start and
 * stop listeners) against updates of the application state made with {@link #begin(String)} and
 * {@link #end()}. Lifecycle work is called on the UI thread. It runs at once when no earlier work
 * is pending and no other thread is updating the state; otherwise it is queued, and the queue runs
 * in arrival order on the UI thread as soon as the state is free again.
 */
public class UpdateStateLock {
    /**
     * The time used to measure waits and run times, in milliseconds.
     */
    public interface Clock {
        long elapsedMillis();
    }

    /**
     * Posts work to the UI thread.
     */
    public interface UiPoster {
        void post(Runnable r);

        void postDelayed(Runnable r, long delayMs);
    }

    /**
     * Where the lock reports: messages, exceptions thrown by the work it runs, and timing probes.
     */
    public interface Diagnostics {
        void log(String message);

        void recordException(Throwable t);

        void probe(String message);
    }

    /**
     * Queued work that still waits after this long is logged with what holds the state.
     */
    static final long STALL_WARNING_MS = 5000;

    private static class Work {
        final String reason;
        final Runnable runnable;
        final boolean needsState;
        final long queuedAt;

        Work(String reason, Runnable runnable, boolean needsState, long queuedAt) {
            this.reason = reason;
            this.runnable = runnable;
            this.needsState = needsState;
            this.queuedAt = queuedAt;
        }
    }

    private final Clock clock;
    private final UiPoster poster;
    private final Diagnostics diagnostics;

    /**
     * Held by lifecycle work while it runs and by a state update between begin and end.
     */
    private final ReentrantLock state = new ReentrantLock();
    private final ArrayDeque<Work> pending = new ArrayDeque<>();
    /**
     * True while queued or direct work runs, so work that arrives meanwhile queues behind it.
     */
    private boolean running;
    private volatile String updateDescription;

    public UpdateStateLock(Clock clock, UiPoster poster, Diagnostics diagnostics) {
        this.clock = clock;
        this.poster = poster;
        this.diagnostics = diagnostics;
    }

    /**
     * Runs lifecycle work now, or queues it when earlier work is pending or running, or another
     * thread is updating the state.
     */
    public void runLifecycleWork(String reason, Runnable work) {
        submit(new Work(reason, work, true, clock.elapsedMillis()));
    }

    /**
     * Runs work after the lifecycle work still pending, or now when none is. Unlike
     * {@link #runLifecycleWork}, it does not wait for a state update on its own.
     */
    public void runAfterPendingLifecycleWork(String reason, Runnable work) {
        submit(new Work(reason, work, false, clock.elapsedMillis()));
    }

    /**
     * Runs one listener of lifecycle work inside the state lock. An exception it throws is
     * recorded and does not keep the remaining listeners from running.
     */
    public void runListener(String reason, Runnable listener) {
        state.lock();
        try {
            run(reason, listener);
        } finally {
            state.unlock();
        }
    }

    /**
     * Whether lifecycle work is queued and has not run yet.
     */
    public synchronized boolean hasPendingLifecycleWork() {
        return !pending.isEmpty();
    }

    /**
     * Starts a state update. It waits for lifecycle work that is running; lifecycle work that
     * arrives before {@link #end()} is queued. Calls nest and must come in pairs on one thread.
     */
    public void begin(String description) {
        state.lock();
        updateDescription = description;
        diagnostics.log("begin updating state: " + description);
    }

    /**
     * Ends the state update started by {@link #begin(String)} and lets queued work run.
     */
    public void end() {
        diagnostics.log("end updating state: " + updateDescription);
        if (state.getHoldCount() == 1) {
            updateDescription = null;
        }
        state.unlock();
        if (hasPendingLifecycleWork()) {
            poster.post(this::runPending);
        }
    }

    private void submit(Work work) {
        synchronized (this) {
            if (!pending.isEmpty() || running || (work.needsState && !state.tryLock())) {
                pending.add(work);
                diagnostics.log(work.reason + " deferred" + (updateDescription != null ? " while updating state: " + updateDescription : ""));
                poster.post(this::runPending);
                poster.postDelayed(() -> warnIfStillPending(work), STALL_WARNING_MS);
                return;
            }
            running = true;
        }
        execute(work);
    }

    /**
     * Runs the queue in order until it is empty or the head needs the state another thread holds;
     * that thread's {@link #end()} posts the next call.
     */
    private void runPending() {
        while (true) {
            Work work;
            synchronized (this) {
                work = pending.peek();
                if (work == null || running || (work.needsState && !state.tryLock())) {
                    return;
                }
                pending.remove();
                running = true;
            }
            diagnostics.probe("work=" + work.reason + " queued_ms=" + (clock.elapsedMillis() - work.queuedAt));
            execute(work);
        }
    }

    private void execute(Work work) {
        try {
            run(work.reason, work.runnable);
        } finally {
            synchronized (this) {
                running = false;
            }
            if (work.needsState) {
                state.unlock();
            }
        }
    }

    private void run(String reason, Runnable runnable) {
        long start = clock.elapsedMillis();
        try {
            runnable.run();
        } catch (RuntimeException e) {
            diagnostics.log(reason + ": " + runnable + " threw " + e);
            diagnostics.recordException(e);
        }
        diagnostics.probe("work=" + reason + " run=" + runnable.getClass().getName() + " ms=" + (clock.elapsedMillis() - start));
    }

    private void warnIfStillPending(Work work) {
        synchronized (this) {
            if (!pending.contains(work)) {
                return;
            }
        }
        diagnostics.log(work.reason + " still waiting after " + (clock.elapsedMillis() - work.queuedAt) + " ms; state update: " + updateDescription);
    }
}
