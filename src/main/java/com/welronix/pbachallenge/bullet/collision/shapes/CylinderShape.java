/*
 * Creates a native cylinder along a chosen axis from a radius and a half height.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class CylinderShape extends ConvexShape
{
	/**
	 * The native side receives ordinal(), so X, Y and Z map to 0, 1 and 2; reordering these
	 * constants changes the axis that is sent.
	 */
	public enum Axis
	{
		AXIS_X,
		AXIS_Y,
		AXIS_Z
	}
	
	public CylinderShape(Axis axis, float radius, float halfHeight)
	{
		super(createCylinder(axis.ordinal(), radius, halfHeight));
	}

	private static native long createCylinder(int axisOrdinal, float radius, float halfHeight);
	@Override
	protected native void calculateLocalInertia(long nativeShape, float mass, float[] result);
}
