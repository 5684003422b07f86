/*
 * Wraps a native transform held by the handle in the transform field, which each method passes
 * with its arguments to a native method. Both constructors create the native object and register
 * it with a NativeObjectDestructionReference and the shared destroyer, which frees it through
 * destroyTransform. The array methods check the array length on the Java side before the native
 * call.
 */
package com.welronix.pbachallenge.bullet.linearmath;

import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class Transform {

	/**
	 * One destroyer instance serves every Transform; it only gets the handle, so it is static and
	 * calls the static destroyTransform.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_TRANSFORMS = new NativeObjectDestroyer() {
		public void destroy(long transform) {
			destroyTransform(transform);
		}
	};

	/** The memory address for the underlying C layer. */
	public final long transform;

	public Transform() {
		transform = createTransform();
		new NativeObjectDestructionReference(this, transform, DESTROYER_OF_TRANSFORMS);
	}
	
	/**
	 * A null quat gives the identity rotation (0, 0, 0, 1), and a null origin gives a zero origin.
	 */
	public Transform(Quaternion quat, Vector3 origin) {
		// Defaults are the identity quaternion (0, 0, 0, 1), used whenever quat is null.
		float x = 0.0f;
		float y = 0.0f;
		float z = 0.0f;
		float w = 1.0f;
		
		if(quat != null) {
			x = quat.components[0];
			y = quat.components[1];
			z = quat.components[2];
			w = quat.components[3];
		}
		
		// The origin defaults to (0, 0, 0) when origin is null; only components 0 to 2 are read.
		float mx = 0.0f;
		float my = 0.0f;
		float mz = 0.0f;
		
		if(origin != null) {
			mx = origin.components[0];
			my = origin.components[1];
			mz = origin.components[2];
		}
		
		// Like the no-argument constructor, this one registers a
		// NativeObjectDestructionReference.
		transform = createTransform(x, y, z, w, mx, my, mz);
		new NativeObjectDestructionReference(this, transform, DESTROYER_OF_TRANSFORMS);
	}
	
	/** The array passed in may exceed 16 indices. */
	public void setFromOpenGLMatrix(float[] values) {
		// Only the first 16 entries are used, so a longer array is accepted; a shorter one throws
		// before native code sees it.
		if (values.length < 16) {
			throw new ArrayIndexOutOfBoundsException("Array must be at least 16 elements in length, but is " + values.length);
		}
		setFromOpenGLMatrix(transform, values);
	}

	/** The array passed in may exceed 16 indices. */
	public void getOpenGLMatrix(float[] values) {
		// Same 16-element minimum as setFromOpenGLMatrix, since the native call fills a full 4x4
		// matrix.
		if (values.length < 16) {
			throw new ArrayIndexOutOfBoundsException("Array must be at least 16 elements in length, but is " + values.length);
		}
		getOpenGLMatrix(transform, values);
	}

	public void setIdentity() {
		setIdentity(transform);
	}
	
	public void getOrigin(float[] values) {
		// Three floats are needed for x, y and z; this throw has no message, unlike the matrix
		// checks.
		if (values.length < 3) {
			throw new ArrayIndexOutOfBoundsException();
		}
		getOrigin(transform, values);
	}

	public void setOrigin(float[] values) {
		// No explicit length check here: an array shorter than 3 throws
		// ArrayIndexOutOfBoundsException while the arguments are read, before the native call.
		setOrigin(transform, values[0], values[1], values[2]);
	}
	
	public void setOrigin(float x, float y, float z) {
		setOrigin(transform, x, y, z);
	}

	private static native long createTransform();
	private static native long createTransform(float x, float y, float z, float w, float mx, float my, float mz);

	private static native void destroyTransform(long transform);
	private native void setFromOpenGLMatrix(long transform, float[] values);
	private native void getOpenGLMatrix(long transform, float[] values);
	private native void setIdentity(long transform);
	private native void getOrigin(long transform, float[] values);
	private native void setOrigin(long transform, float x, float y, float z);
	
	private native void setRotation(long transform, float x, float y, float z, float w);
	
	public void setRotation(Quaternion quat)
	{
		// Components 0 to 3 are passed as x, y, z and w; a null quat throws NullPointerException,
		// unlike the constructor.
		setRotation(transform, quat.components[0], quat.components[1], quat.components[2], quat.components[3]);
	}

}
