/*
 * Creates a native sphere from a radius and computes its inertia natively.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class SphereShape extends ConvexShape
{
	public SphereShape(float radius)
	{
		super(createSphere(radius));
	}

	private static native long createSphere(float radius);
	@Override
	protected native void calculateLocalInertia(long nativeShape, float mass, float[] result);
}
