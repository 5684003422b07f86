/*
 * Creates a native concave plane from normal components and a plane constant, passing all of them
 * through unchanged, and computes its inertia natively.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class StaticPlaneShape extends ConcaveShape
{
	public StaticPlaneShape(float normalX, float normalY, float normalZ, float planeConstant)
	{
		super(createPlane(normalX, normalY, normalZ, planeConstant));
	}

	private static native long createPlane(float normalX, float normalY, float normalZ, float planeConstant);

	@Override
	protected native void calculateLocalInertia(long nativeShape, float mass, float[] result);
}
