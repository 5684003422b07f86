package com.welronix.system.saving;

/**
 * Thrown when an object's state cannot be saved or loaded: bad or missing data, a class that
 * cannot be built, or an I/O error underneath.
 */
public class StateSaverException extends Exception {
	public StateSaverException(String message) {
		super(message);
	}

	public StateSaverException(Throwable cause) {
		super(cause);
	}

	public StateSaverException(String message, Throwable cause) {
		super(message, cause);
	}
}
