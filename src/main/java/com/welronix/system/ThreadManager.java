/*
 * Dispatches work to the main Director thread, either after a delay or with an optional wait for
 * completion.
 */
package com.welronix.system;

/**
 * Manage Director thread work and dispatching.
 *
 */
public interface ThreadManager {

    boolean isMainDirectorThread();

    void runOnMainDirectorThread(String message, Runnable runnable, float delay);

    void runOnMainDirectorThread(String message, Runnable runnable, boolean waitUntilCompletion);

    default void runOnMainDirectorThread(String message, Runnable runnable) {
        // The int 0 cannot become a boolean, so this calls the float-delay overload.
        runOnMainDirectorThread(message, runnable, 0);
    }
}
