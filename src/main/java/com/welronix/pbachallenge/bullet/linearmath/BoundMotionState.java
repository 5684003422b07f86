package com.welronix.pbachallenge.bullet.linearmath;

/** A MotionState that you can get and set values to. */
public class BoundMotionState extends MotionState {

	public BoundMotionState(float[] masses) {
		super(createMotionState(masses));
	}
	
	/**
	 * Lets a subclass supply a handle from its own native factory, as RotationUnboundMotionState
	 * does.
	 */
	protected BoundMotionState(long obj) {
		super(obj);
	}
	
	/** Write the values from the Java layer to the underlying C layer. */
	public void updateValues() {
		updateValues(motionState);
	}

	private static native long createMotionState(float[] masses);
	private static native void updateValues(long element);
}
