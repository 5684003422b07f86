package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public abstract class CollisionShape
{
	/**
	 * Shared by every shape. It is static, so it holds no reference to any shape wrapper and only
	 * ever sees a raw handle.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_SHAPES = new NativeObjectDestroyer() {
		@Override
		public void destroy(long nativeObject)
		{
			destroyShape(nativeObject);
		}
		
	};
	
	/**
	 * Native handle. It is fixed for the wrapper's life and passed to every native call on this
	 * shape.
	 */
	public final long shape;
	
	protected CollisionShape(long shape)
	{
		this.shape = shape;
		// The returned object is not kept. Its constructor alone ties this handle to
		// DESTROYER_OF_SHAPES.
		new NativeObjectDestructionReference(this, shape, DESTROYER_OF_SHAPES);
	}
	
	/**
	 * Calculates the inertia tensor for an object with the given mass.
	 * @param mass The mass of the resulting object
	 * @param result A 3-element array that will have the X, Y, and Z components of the inertia tensor put into it.
	 * If result has more than 3 elements, the others will not be modified.
	 * @throws ArrayIndexOutOfBoundsException If the length of result is less than 3.
	 */
	public void calculateLocalInertia(float mass, float[] result)
	{
		// Checked in Java so a short array fails here, before the native call writes three
		// components.
		if (result.length < 3) throw new ArrayIndexOutOfBoundsException();
		calculateLocalInertia(shape, mass, result);
	}
	
	protected abstract void calculateLocalInertia(long nativeShape, float mass, float[] result);
	
	private static native void destroyShape(long nativeShape);
}
