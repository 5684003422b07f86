/*
 * Builds a native convex hull from packed x, y, z floats and lets more points be appended
 * afterwards.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;

public class ConvexHullShape extends PolyhedralConvexAabbCachingShape
{
	public ConvexHullShape(float[] points)
	{
		// The point count is length/3, so 10 floats give 3 points and the last float is ignored; a
		// null array is passed on with a count of zero.
		this(points, 0, (points == null) ? 0 : points.length/3);
	}
	
	public ConvexHullShape(float[] points, int firstPoint, int pointCount)
	{
		super(createConvexHull(points, firstPoint, pointCount));
	}
	
	public void addPoint(Vector3 point)
	{
		addPoint(shape, point.components);
	}

	private native void addPoint(long nativeShape, float[] point);
	
	private static native long createConvexHull(float[] points, int firstPoint, int pointCount);
}
