/*
 * Creates a native box shape from three float dimensions and computes its inertia through a native
 * method.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class BoxShape extends ConvexShape
{
	public BoxShape(float x, float y, float z)
	{
		super(createBox(x, y, z));
	}
	
	private static native long createBox(float x, float y, float z);

	@Override
	protected native void calculateLocalInertia(long nativeShape, float mass, float[] inertia);
}
