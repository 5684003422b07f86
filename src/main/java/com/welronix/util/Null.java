package com.welronix.util;

/**
 * Stands for a null value where null itself cannot be used: as a map key, or as the plist null
 * marker that PropertyListWriter writes and PropertyList reads back in raw mode. There is one
 * instance, so it is compared by identity.
 */
public final class Null {
	public static final Null NULL = new Null();

	private Null() {
	}

	@Override public String toString() {
		return "null";
	}
}
