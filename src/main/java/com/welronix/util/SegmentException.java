package com.welronix.util;

/**
 * Thrown by ExtendedDataOutputStream and ExtendedDataInputStream when a segment is misused:
 * begun twice, ended when none is open, or written or read past its length.
 */
public class SegmentException extends RuntimeException {
	public SegmentException(String message) {
		super(message);
	}
}
