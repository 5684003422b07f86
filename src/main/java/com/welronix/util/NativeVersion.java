/*
 * Holds a fixed version string constant for the native build.
 */
package com.welronix.util;

public class NativeVersion {
	public static final String NATIVE_VERSION = "2024-05-22 12:40:08.201";
}
