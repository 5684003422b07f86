/*
 * Abstract base that passes a native concave shape handle on to CollisionShape.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public abstract class ConcaveShape extends CollisionShape
{
	protected ConcaveShape(long nativeShape)
	{
		super(nativeShape);
	}
}
