package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.bullet.linearmath.BoundMotionState;

/**
 * A BumpMapPhysicsBoundModel whose motion state is bound to its
 * transformation matrix.
 */
public class RotationUnboundPhysicsModel extends BumpMapPhysicsBoundModel {
	public RotationUnboundPhysicsModel (String fileName) { super (fileName); }
    @Override
    protected BoundMotionState makeMotionState() { 
    	// Passes t, as PhysicsBoundModel.makeMotionState does.
    	return new BoundMotionState(t); 
    }
}
