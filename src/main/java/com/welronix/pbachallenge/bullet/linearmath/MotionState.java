package com.welronix.pbachallenge.bullet.linearmath;

import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class MotionState {

	/** The memory address for the underlying C layer. */
	public final long motionState;
	
	/**
	 * Static and shared, so the destroyer holds no reference to any MotionState instance.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_MOTION_STATES = new NativeObjectDestroyer() {
		public void destroy(long motionState) {
			destroyMotionState(motionState);
		}
	};
	
	protected MotionState(long obj) {
		motionState = obj;
		// Hands the handle to NativeObjectDestructionReference with this object, so the native
		// state is released through destroyMotionState.
		new NativeObjectDestructionReference(this, motionState, DESTROYER_OF_MOTION_STATES);
	}
	
	/**
	 * Reads the Transform's native handle, so trans must not be null.
	 */
	public MotionState(Transform trans) {
		this(createMotionState(trans.transform));
	}
	
	/** Write the values from the underlying C layer to the Java layer. */
	public void getWorldTransform(Transform mat) {
		getWorldTransform(motionState, mat.transform);
	}

	/** Write the values from the Java layer to the underlying C layer. */
	public void setWorldTransform(Transform mat) {
		setWorldTransform(motionState, mat.transform);
	}

	private static native long createMotionState(long matrix);
	private static native void destroyMotionState(long element);
	private native void getWorldTransform(long element, long matrix);
	private native void setWorldTransform(long element, long matrix);

}
