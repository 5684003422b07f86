/*
 * Creates one convex native shape from parallel arrays of sphere positions and radii, which are
 * passed to native code without Java-side checks, and computes its inertia natively.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class MultiSphereShape extends ConvexShape
{
	public MultiSphereShape(float[] positions, float[] radii)
	{
		super(createMultiSphereShape(positions, radii));
	}

	private static native long createMultiSphereShape(float[] positions, float[] radii);

	@Override
	protected native void calculateLocalInertia(long nativeShape, float mass, float[] result);
}
