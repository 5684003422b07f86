package com.welronix.util;

/**
 * The outcome of an operation that gives either a result or an error.
 *
 * @param <R> the type of the result
 * @param <E> the type of the error
 */
public class ResultOrError<R, E> {
	public final R result;
	public final E error;

	public ResultOrError(R result, E error) {
		this.result = result;
		this.error = error;
	}

	public boolean hasResult() {
		return result != null;
	}

	public boolean hasError() {
		return error != null;
	}
}
