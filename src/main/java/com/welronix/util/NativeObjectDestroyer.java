package com.welronix.util;

/**
 * Frees a native object, given its handle, once the Java object that owned it has been collected.
 * See NativeObjectDestructionReference. An implementation must not refer to that Java object.
 */
public interface NativeObjectDestroyer {
	void destroy(long object);
}
