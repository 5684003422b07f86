package com.welronix.pbachallenge.util;

import com.welronix.util.Point3D;

/**
 * A four-component vector, used for plane equations and homogeneous coordinates. Matrices are
 * 16-float arrays in OpenGL's column-major order, as in GLUtils.
 */
public class Vector4 {
	public float x, y, z, w;

	/**
	 * The zero vector.
	 */
	public Vector4() {
	}

	public Vector4(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	public void set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public void set(Vector4 other) {
		set(other.x, other.y, other.z, other.w);
	}

	public void scale(float factor) {
		x *= factor;
		y *= factor;
		z *= factor;
		w *= factor;
	}

	public float dot(Vector4 other) {
		return x * other.x + y * other.y + z * other.z + w * other.w;
	}

	/**
	 * Stores matrix * (point, 1) in out, dropping the fourth component.
	 */
	public static void multiplyPoint4x4_3(float[] matrix, Point3D point, Point3D out) {
		float x = point.x, y = point.y, z = point.z;
		out.set(matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12],
				matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13],
				matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]);
	}

	/**
	 * Stores matrix * (vector, 0) in out, so the matrix's translation is not applied.
	 */
	public static void multiplyVector4x4_3(float[] matrix, Point3D vector, Point3D out) {
		float x = vector.x, y = vector.y, z = vector.z;
		out.set(matrix[0] * x + matrix[4] * y + matrix[8] * z,
				matrix[1] * x + matrix[5] * y + matrix[9] * z,
				matrix[2] * x + matrix[6] * y + matrix[10] * z);
	}

	/**
	 * Stores matrix * vector in out, which must not be vector.
	 */
	public static void multiply4x4_4(float[] matrix, Vector4 vector, Vector4 out) {
		out.set(matrix[0] * vector.x + matrix[4] * vector.y + matrix[8] * vector.z + matrix[12] * vector.w,
				matrix[1] * vector.x + matrix[5] * vector.y + matrix[9] * vector.z + matrix[13] * vector.w,
				matrix[2] * vector.x + matrix[6] * vector.y + matrix[10] * vector.z + matrix[14] * vector.w,
				matrix[3] * vector.x + matrix[7] * vector.y + matrix[11] * vector.z + matrix[15] * vector.w);
	}
}
