// Stand-in for Google Play services' RuntimeExecutionException (play-services-tasks).
package com.google.android.gms.tasks;

/** Thrown by Task.getResult when the task failed; the cause is the failure. */
public class RuntimeExecutionException extends RuntimeException {
	public RuntimeExecutionException(Throwable cause) {
		super(cause);
	}
}
