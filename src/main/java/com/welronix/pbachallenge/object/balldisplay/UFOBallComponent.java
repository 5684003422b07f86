/*
 * Spins a ball model about Y once per second and tilts it by a fixed small angle about a
 * horizontal direction that circles once every four seconds. Before that, it moves the model to
 * the physics position while the ball is bound.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.util.Dictionary;

public class UFOBallComponent extends BallComponent 
{

	private static final float SPIN_TIME = 1f;
	private static final float WOBBLE_TIME = 4f;
	private static final float WOBBLE_TILT = 0.049087387f;
	
	BumpMapPhysicsBoundModel model;
	float spinTime;
	float wobbleTime;
	private BallDisplayer displayer;
	
	public UFOBallComponent(Dictionary data, BallDisplayer theDisplayer) {
		super(data, theDisplayer);
		
		displayer = theDisplayer;
	}

	@Override
	public void didAddToModel(BumpMapPhysicsBoundModel m) {
		model = m;
	}

	@Override
	public void didRemoveFromModel(BumpMapPhysicsBoundModel m) {
		model = null;
	}

	@Override
	public void update(float interval) {
		// Requires didAddToModel to have run, since model is used without a check.
		if (displayer.isBallBoundToPhysics()) {
			model.updatePositionFromTransform();
		}
		spinTime += interval;
		wobbleTime += interval;
		
		//Bound the times
		if (spinTime > SPIN_TIME) {
			// Both clocks are wrapped back into one period so the angles stay small; e.g. a
			// spinTime of 2.3 drops 2 whole spins to 0.3, which gives a Y rotation of 0.6π.
			int numSpinsOverTime = (int)(spinTime / SPIN_TIME);
			spinTime = spinTime - numSpinsOverTime * SPIN_TIME;
		}
		if (wobbleTime > WOBBLE_TIME ) {
			int numSpinsOverTime = (int)(wobbleTime / WOBBLE_TIME);
			wobbleTime = wobbleTime - numSpinsOverTime * WOBBLE_TIME;
		}
		
		model.resetRotation();
		
		model.rotateY(spinTime / SPIN_TIME * 2 * (float)Math.PI);
		
		// The direction passed with the tilt, (cos ψ, 0, sin ψ), has no y part and turns one full
		// circle per WOBBLE_TIME, against the sign of increasing time.
		float psi = -(wobbleTime / WOBBLE_TIME * 2 * (float)Math.PI);
		float cosPsi = (float)Math.cos(psi);
		float sinPsi = (float)Math.sin(psi);
		
		model.rotateParentRad(WOBBLE_TILT, cosPsi, 0, sinPsi);
		
	}
	
	@Override
	public boolean needsUpdates() {
		return true;
	}

}
