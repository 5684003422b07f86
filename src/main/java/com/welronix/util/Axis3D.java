package com.welronix.util;

/**
 * One of the three axes of 3D space. The ordinal is what gets saved, so the order must not change.
 */
public enum Axis3D {
	X, Y, Z
}
