package com.welronix.pbachallenge.bullet.linearmath;

/**
 * A rotation quaternion. The components are kept in one array, in x, y, z, w order, so the
 * native layer can read and fill them directly.
 */
public class Quaternion {

	/** x, y, z and w, in that order. */
	public final float[] components = new float[4];

	/**
	 * The identity rotation (0, 0, 0, 1).
	 */
	public Quaternion() {
		components[3] = 1;
	}

	public Quaternion(float x, float y, float z, float w) {
		components[0] = x;
		components[1] = y;
		components[2] = z;
		components[3] = w;
	}

	/**
	 * A rotation by angle radians about axis, which must have length 1.
	 */
	public Quaternion(Vector3 axis, float angle) {
		setRotation(axis, angle);
	}

	/**
	 * Sets a rotation by angle radians about axis, which must have length 1.
	 */
	public void setRotation(Vector3 axis, float angle) {
		float s = (float) Math.sin(angle / 2);
		components[0] = axis.components[0] * s;
		components[1] = axis.components[1] * s;
		components[2] = axis.components[2] * s;
		components[3] = (float) Math.cos(angle / 2);
	}

	/**
	 * Stores v rotated by this quaternion in out, which may be v.
	 */
	public void rotate(Vector3 v, Vector3 out) {
		float qx = components[0], qy = components[1], qz = components[2], qw = components[3];
		float vx = v.components[0], vy = v.components[1], vz = v.components[2];
		// t = 2 * (q.xyz x v); v' = v + w * t + q.xyz x t
		float tx = 2 * (qy * vz - qz * vy);
		float ty = 2 * (qz * vx - qx * vz);
		float tz = 2 * (qx * vy - qy * vx);
		out.set(vx + qw * tx + (qy * tz - qz * ty),
				vy + qw * ty + (qz * tx - qx * tz),
				vz + qw * tz + (qx * ty - qy * tx));
	}
}
