package com.welronix.util;

/**
 * A 3D position or vector with public float coordinates. The instance operations change this
 * point and return it so calls can be chained.
 */
public class Point3D {
	public float x, y, z;

	public Point3D() {
	}

	public Point3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Point3D(Point3D p) {
		x = p.x;
		y = p.y;
		z = p.z;
	}

	public Point3D set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Point3D set(Point3D p) {
		x = p.x;
		y = p.y;
		z = p.z;
		return this;
	}

	public Point3D add(Point3D p) {
		x += p.x;
		y += p.y;
		z += p.z;
		return this;
	}

	public Point3D subtract(Point3D p) {
		x -= p.x;
		y -= p.y;
		z -= p.z;
		return this;
	}

	/**
	 * Writes this minus p into out, leaving this unchanged, and returns out.
	 */
	public Point3D subtract(Point3D p, Point3D out) {
		return out.set(x - p.x, y - p.y, z - p.z);
	}

	public Point3D scale(float factor) {
		x *= factor;
		y *= factor;
		z *= factor;
		return this;
	}

	public float dot(Point3D p) {
		return x * p.x + y * p.y + z * p.z;
	}

	public float getMagnitude() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Scales this to length 1. A zero vector is left as it is.
	 */
	public Point3D normalize() {
		float magnitude = getMagnitude();
		return magnitude == 0 ? this : scale(1 / magnitude);
	}

	/**
	 * Writes the point fraction of the way from a to b into out (0 gives a, 1 gives b) and returns
	 * out.
	 */
	public static Point3D lerp(Point3D a, Point3D b, float fraction, Point3D out) {
		return out.set(a.x + (b.x - a.x) * fraction, a.y + (b.y - a.y) * fraction, a.z + (b.z - a.z) * fraction);
	}

	public float[] toFloatArray() {
		return new float[]{x, y, z};
	}

	/**
	 * Writes x, y, z of each point in turn into array from offset, so the array must have room for
	 * three floats per point.
	 */
	public static float[] toFloatArray(float[] array, int offset, Point3D... points) {
		for (Point3D p : points) {
			array[offset++] = p.x;
			array[offset++] = p.y;
			array[offset++] = p.z;
		}
		return array;
	}

	@Override public String toString() {
		return String.format("{x: %.2f; y: %.2f; z: %.2f}", x, y, z);
	}
}
