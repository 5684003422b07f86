// Stand-in for Google Play services' Task (play-services-tasks): a task that is complete when it
// is made, holding either a result or a failure.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A completed task. Its listeners run on the main thread, as the real task's default executor
 * runs them, even when the task was already complete.
 */
public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public boolean isCanceled() {
		return false;
	}

	public Exception getException() {
		return exception;
	}

	/** @throws RuntimeExecutionException wrapping the failure if the task failed */
	public TResult getResult() {
		if (exception != null) {
			throw new RuntimeExecutionException(exception);
		}
		return result;
	}

	/** Throws the failure itself when it is of the given type, else acts as {@link #getResult()}. */
	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (exceptionType.isInstance(exception)) {
			throw exceptionType.cast(exception);
		}
		return getResult();
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		post(() -> listener.onComplete(this));
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (exception == null) {
			post(() -> listener.onSuccess(result));
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		if (exception != null) {
			post(() -> listener.onFailure(exception));
		}
		return this;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
