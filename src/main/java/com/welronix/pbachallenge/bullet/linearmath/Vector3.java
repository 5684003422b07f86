package com.welronix.pbachallenge.bullet.linearmath;

/**
 * A three-component vector in the physics world's coordinates. The components are kept in one
 * array so the native layer can read and fill them directly.
 */
public class Vector3 {

	/** x, y and z, in that order. */
	public final float[] components = new float[3];

	/**
	 * The zero vector.
	 */
	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		components[0] = x;
		components[1] = y;
		components[2] = z;
	}

	public void setZero() {
		set(0, 0, 0);
	}

	/**
	 * The squared length, which saves the square root when only comparing lengths.
	 */
	public float length2() {
		return components[0] * components[0] + components[1] * components[1] + components[2] * components[2];
	}

	public float length() {
		return (float) Math.sqrt(length2());
	}

	/**
	 * Scales this vector to length 1. A zero vector is left as it is.
	 */
	public void normalize() {
		float length = length();
		if (length != 0) {
			scale(1 / length);
		}
	}

	public void scale(float factor) {
		components[0] *= factor;
		components[1] *= factor;
		components[2] *= factor;
	}

	/**
	 * Stores a - b in out, which may be a or b.
	 */
	public static void subtract(Vector3 a, Vector3 b, Vector3 out) {
		out.set(a.components[0] - b.components[0], a.components[1] - b.components[1], a.components[2] - b.components[2]);
	}

	@Override
	public String toString() {
		return "(" + components[0] + ", " + components[1] + ", " + components[2] + ")";
	}
}
