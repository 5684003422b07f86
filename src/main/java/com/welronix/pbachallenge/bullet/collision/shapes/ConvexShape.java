/*
 * Wraps margin and local-scaling access for convex native shapes, forwarding each call with the
 * shared handle and passing Vector3 component arrays for the native side to read or fill.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;

public abstract class ConvexShape extends CollisionShape
{
	protected ConvexShape(long shape)
	{
		super(shape);
	}
	
	public void setMargin(float margin)
	{
		setMargin(shape, margin);
	}
	
	public float getMargin()
	{
		return getMargin(shape);
	}

	public void setLocalScaling(Vector3 scaling)
	{
		setLocalScaling(shape, scaling.components);
	}
	
	public Vector3 getLocalScaling(Vector3 result)
	{
		// A null result gets a fresh Vector3; otherwise the caller's vector is filled in place and
		// returned.
		if (result == null) result = new Vector3();
		getLocalScaling(shape, result.components);
		return result;
	}
	
	private native void setMargin(long nativeShape, float margin);
	private native float getMargin(long nativeShape);
	private native void setLocalScaling(long nativeShape, float[] scaling);
	private native void getLocalScaling(long nativeShape, float[] result);
}
