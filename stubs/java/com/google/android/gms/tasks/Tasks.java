// Stand-in for Google Play services' Tasks (play-services-tasks): makes completed tasks and waits
// for them.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
	private Tasks() {
	}

	/** A task that has succeeded with the given result. */
	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<>(result, null);
	}

	/** A task that has failed with the given exception. */
	public static <TResult> Task<TResult> forException(Exception e) {
		return new Task<>(null, e);
	}

	/**
	 * Every task here is already complete, so this returns at once: the result, or the failure
	 * wrapped in an ExecutionException.
	 */
	public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
		if (!task.isSuccessful()) {
			throw new ExecutionException(task.getException());
		}
		return task.getResult();
	}
}
