/*
 * Abstract base for polyhedral convex shapes that exposes a native local bounding-box
 * recalculation and supplies the native inertia method that ConvexHullShape inherits.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public abstract class PolyhedralConvexAabbCachingShape extends ConvexShape
{
	protected PolyhedralConvexAabbCachingShape(long shape)
	{
		super(shape);
	}
	
	public void recalcLocalAabb()
	{
		recalcLocalAabb(shape);
	}
	
	private native void recalcLocalAabb(long nativeShape);

	@Override
	protected native void calculateLocalInertia(long nativeShape, float mass, float[] result);
}
