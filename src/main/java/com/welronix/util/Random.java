package com.welronix.util;

/**
 * java.util.Random with range helpers. sharedRandom serves code that needs no seed of its own; a
 * seeded instance gives the same sequence as java.util.Random with that seed.
 */
public class Random extends java.util.Random {
	public static final Random sharedRandom = new Random();

	public Random() {
	}

	public Random(long seed) {
		super(seed);
	}

	/**
	 * Returns a value from min (inclusive) to max (exclusive); max must be greater than min.
	 */
	public int nextInt(int min, int max) {
		return min + nextInt(max - min);
	}

	/**
	 * Returns a value from 0 (inclusive) to max (exclusive).
	 */
	public float nextFloat(float max) {
		return nextFloat() * max;
	}

	/**
	 * Returns a value from min (inclusive) to max (exclusive).
	 */
	public float nextFloat(float min, float max) {
		return min + nextFloat() * (max - min);
	}

	/**
	 * Returns a point with x from minX to maxX and y from minY to maxY.
	 */
	public Point nextPoint(float minX, float maxX, float minY, float maxY) {
		return new Point(nextFloat(minX, maxX), nextFloat(minY, maxY));
	}
}
