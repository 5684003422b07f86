/*
 * Hands BoundMotionState a native motion state made by this class's own static createMotionState
 * from the masses array.
 */
package com.welronix.pbachallenge.bullet.linearmath;

public class RotationUnboundMotionState extends BoundMotionState {

	public RotationUnboundMotionState(float[] masses) {
		super(createMotionState(masses));
	}
	
	private static native long createMotionState(float[] masses);
}
