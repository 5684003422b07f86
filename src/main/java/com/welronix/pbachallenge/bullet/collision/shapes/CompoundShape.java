/*
 * Builds a compound shape whose native children are mirrored by a Java list, so list positions and
 * native child indices must stay in step. Adding appends to both, and removing by shape looks up
 * the list index before removing that same index natively.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.pbachallenge.bullet.linearmath.Transform;

import java.util.ArrayList;

public class CompoundShape extends CollisionShape
{
	/**
	 * Holds the child shapes in native child order, which also keeps each child reachable while
	 * this compound is.
	 */
	private ArrayList<CollisionShape> children = new ArrayList<CollisionShape>();
	
	public CompoundShape()
	{
		super(makeCompoundShape(true));
	}
	
	public void addChildShape(Transform localTransform, CollisionShape shape)
	{
		children.add(shape);
		addChildShape(this.shape, localTransform.transform, shape.shape);
	}
	
	public void removeChildShape(CollisionShape shapeToRemove)
	{
		// indexOf finds the first match, so a shape added twice loses only its first entry, and an
		// absent shape is ignored. For example, removing b from [a, b, c] removes index 1 from
		// both sides.
		int index = children.indexOf(shapeToRemove);
		if (index >= 0) removeChildShape(index);
	}
	
	public void removeChildShape(int index)
	{
		// The list removal runs first and throws on a bad index, so the native side never gets an
		// index that is out of range.
		children.remove(index);
		removeChildShape(this.shape, index);
	}

	private static native long makeCompoundShape(boolean useQuantization);
	private native void addChildShape(long nativeShape, long nativeTransform, long childShape);
	private native void removeChildShape(long nativeShape, int index);
	
	@Override
	protected native void calculateLocalInertia(long nativeShape, float mass, float[] result);
}
