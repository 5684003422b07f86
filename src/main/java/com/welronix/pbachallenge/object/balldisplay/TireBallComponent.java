/*
 * Animates a tire-shaped ball model each frame. It follows physics while bound, rolls about X in
 * proportion to its z, and wobbles about Z using a sine of z plus a wobble clock. The clock and a
 * random frequency offset are reset whenever the ball enters or leaves SETUP, and the clock stays
 * frozen during SETUP.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.util.Dictionary;
import com.welronix.util.Random;

public class TireBallComponent extends BallComponent {

	private BumpMapPhysicsBoundModel model;

	private static final float rotateSpeed = 2;
	private static final float wobbleSpeed = 2;
	private static final float wobbleMagnitude = .25f;
	private static final float wobbleTimeSpeed = 5;
	private boolean inSetup;
	private float wobbleTime;
	/**
	 * Random in [0.75, 1.25), so the wobble frequency (offset plus wobbleSpeed) falls in [2.75,
	 * 3.25).
	 */
	private float wobbleSpeedOffset = Random.sharedRandom.nextFloat() * .5f
			+ .75f;
	private BallDisplayer displayer;

	public TireBallComponent(Dictionary data, BallDisplayer theDisplayer) {
		super(data, theDisplayer);

		this.displayer = theDisplayer;
	}

	@Override
	public void didAddToModel(BumpMapPhysicsBoundModel m) {
		this.model = m;
	}

	@Override
	public void didRemoveFromModel(BumpMapPhysicsBoundModel m) {
		model = null;
	}

	@Override
	public void ballTransitionedState(BallDisplayer.BallState oldState, BallDisplayer.BallState newState) {
		boolean nowSetup = newState == BallDisplayer.BallState.SETUP;
		// Acts only when setup status flips, so a move between two non-setup states keeps the
		// wobble running.
		if (nowSetup != inSetup) {
			inSetup = nowSetup;
			wobbleTime = 0;
			wobbleSpeedOffset = Random.sharedRandom.nextFloat() * .5f + .75f;
		}
	}

	@Override
	public void update(float interval) {
		// Needs a model from didAddToModel, since update uses it without a check.
		if (displayer.isBallBoundToPhysics()) {
			model.updatePositionFromTransform();
		}
		// The rotation is rebuilt from scratch each frame. E.g. at z = 1 the roll is 2 radians,
		// and the wobble tilt stays within ±0.25 radians.
		model.resetRotation();
		
		model.rotateX(model.getZ() * rotateSpeed);

		if (!inSetup) {
			wobbleTime += interval * wobbleTimeSpeed;
		}
		float zz = (float) Math.sin((model.getZ() + wobbleTime)
				* (wobbleSpeedOffset + wobbleSpeed));
		model.rotateZ(zz * wobbleMagnitude);
	}
	
	@Override
	protected boolean needsUpdates() {
		return true;
	};

}
