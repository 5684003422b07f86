/*
 * Drives UpdateStateLock with a clock that always reads 0, a poster that queues UI work in a list,
 * and diagnostics that collect recorded exceptions. runUiThread drains that list as the UI looper
 * would. The tests check three things: lifecycle work waits while a state update runs on another
 * thread; work arriving during other work runs after it, in arrival order; and a failing listener
 * is recorded without stopping the rest.
 */
package com.welronix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * Lifecycle work as ConcreteApplication hands it to the lock: pause, resume and activity results
 * through runLifecycleWork, their listeners through runListener, start and stop listeners through
 * runAfterPendingLifecycleWork.
 */
public class UpdateStateLockTest {
    /**
     * Holds the runnables the lock posts to the UI thread. It is synchronized because the lock is
     * also used from the updater thread.
     */
    private final List<Runnable> posted = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> recorded = new ArrayList<>();
    private final List<String> ran = new ArrayList<>();
    /**
     * The clock always returns 0 and delayed posts are dropped, so only work posted at once can
     * run.
     */
    private final UpdateStateLock lock = new UpdateStateLock(() -> 0L, new UpdateStateLock.UiPoster() {
        @Override
        public void post(Runnable r) {
            posted.add(r);
        }

        @Override
        public void postDelayed(Runnable r, long delayMs) {
        }
    }, new UpdateStateLock.Diagnostics() {
        @Override
        public void log(String message) {
        }

        @Override
        public void recordException(Throwable t) {
            recorded.add(t);
        }

        @Override
        public void probe(String message) {
        }
    });

    /** Runs what was posted to the UI thread, as its looper would. */
    private void runUiThread() {
        // Loops until the list is empty rather than over a snapshot, since running a posted item
        // may post more.
        while (!posted.isEmpty()) {
            posted.remove(0).run();
        }
    }

    @Test
    public void lifecycleWorkWaitsForAStateUpdateOnAnotherThreadAndThenRunsInOrder() throws Exception {
        CountDownLatch updating = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        Thread updater = new Thread(() -> {
            lock.begin("saving");
            updating.countDown();
            try {
                finish.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            lock.end();
        });
        updater.start();
        // Waits until the updater holds the lock, so the work below arrives during a state update.
        updating.await();

        lock.runLifecycleWork("onPause", () -> ran.add("pause"));
        lock.runAfterPendingLifecycleWork("onStop", () -> ran.add("stop"));
        assertTrue(lock.hasPendingLifecycleWork());
        // Running the UI thread now runs nothing, because the update has not ended.
        runUiThread();
        assertEquals(Collections.emptyList(), ran);

        finish.countDown();
        updater.join();
        // Once the update ends, the held work runs in the order it arrived: pause before stop.
        runUiThread();
        assertEquals(Arrays.asList("pause", "stop"), ran);
        assertFalse(lock.hasPendingLifecycleWork());
    }

    @Test
    public void workArrivingWhileWorkRunsRunsAfterItAndAfterEverythingPendingBeforeIt() {
        lock.runLifecycleWork("onPause", () -> {
            ran.add("pause");
            // Arrives while pause is running, so it is not run inside it, and pause finishes
            // first.
            lock.runLifecycleWork("onActivityResult", () -> ran.add("result"));
            ran.add("pause done");
        });
        lock.runAfterPendingLifecycleWork("onStop", () -> ran.add("stop"));
        assertEquals(Arrays.asList("pause", "pause done"), ran);
        assertTrue(lock.hasPendingLifecycleWork());

        // Draining runs the nested result before stop, since result was queued first.
        runUiThread();
        assertEquals(Arrays.asList("pause", "pause done", "result", "stop"), ran);
        assertFalse(lock.hasPendingLifecycleWork());

        // With nothing pending, new work runs at once, before the call returns.
        lock.runLifecycleWork("onResume", () -> ran.add("resume"));
        assertEquals("resume", ran.get(ran.size() - 1));
    }

    @Test
    public void aFailingListenerIsRecordedAndTheOthersStillRun() {
        RuntimeException failure = new IllegalStateException("listener failed");
        // The first listener throws. Its exception goes to recordException instead of out of
        // runLifecycleWork, and the second listener still runs.
        lock.runLifecycleWork("onPause", () -> {
            lock.runListener("onPause", () -> {
                throw failure;
            });
            lock.runListener("onPause", () -> ran.add("second listener"));
        });
        assertEquals(Collections.singletonList("second listener"), ran);
        assertEquals(Collections.singletonList(failure), recorded);
    }
}
