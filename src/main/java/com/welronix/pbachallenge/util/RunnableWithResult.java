package com.welronix.pbachallenge.util;

/**
 * A Runnable that leaves its outcome in result, for work handed to another thread (for example
 * with Director.runOnMainThread(name, runnable, true)) whose answer the caller reads afterwards.
 */
public abstract class RunnableWithResult<T> implements Runnable {
	/** Set by run(). */
	public T result;
}
