/*
 * Displays bomb-style balls, valid for the BOMB and CRAZY special types. It listens for
 * "PBBallExploded" from the current physics ball. An explosion plays a sound, keeps the ball
 * hidden until the next SETUP state, and sends the ON_EXPLODE particle event. When the ball has no
 * particle config of its own, it falls back to the store's standard bomb smoke and fire
 * definitions.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class BombBallDisplayer extends BallDisplayer {

	private boolean hiddenDueToExplosion;

	public BombBallDisplayer(Dictionary config) {
		super(config);
	}

	public BombBallDisplayer(BowlingBall ball, PhysicsSimulation physics, BallDisplayingView alley, GameSoundsContext sounds) {
		super(ball, physics, alley, sounds);
	}

	@Override
	public void initAfterLoading(BowlingBall ball, PhysicsSimulation physics, BallDisplayingView view, GameSoundsContext sounds) {
		super.initAfterLoading(ball, physics, view, sounds);
		// Store references that do not resolve to a Dictionary are skipped, so either default
		// particle can be absent.
		if (ball.getParticles() == null) {
			Dictionary storeData = StoreData.getStoreData();
			String smoke = "particles.standardBombSmoke";
			String fire = "particles.standardBombFire";
			Object smokeParticle = StoreData.resolveReference(smoke, storeData);
			Object fireParticle = StoreData.resolveReference(fire, storeData);
			if (smokeParticle instanceof Dictionary)
				super.addParticleDefinition((Dictionary) smokeParticle);
			if (fireParticle instanceof Dictionary)
				super.addParticleDefinition((Dictionary) fireParticle);
		}
	}

	@Override
	public boolean isValid() {
		BowlingBall.SpecialType specialType = ball.getSpecialType();
		return specialType == BowlingBall.SpecialType.BOMB || specialType == BowlingBall.SpecialType.CRAZY;
	}

	@Override
	public void setPhysics(Ball newPhysics) {
		// Moves the explosion observer from the old physics ball to the new one, with ballExploded
		// named as the handler.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBBallExploded", getPhysics());
		super.setPhysics(newPhysics);
		NotificationCenter.getDefaultCenter().addObserver(this, "ballExploded", "PBBallExploded", getPhysics());
	}

	@Override
	protected void stateDidChange(BallState oldState, BallState newState) {
		// Clearing the flag on SETUP lets the next ball show again; on DISPOSED every observer
		// registered for this object is dropped.
		if (newState == BallState.SETUP)
			hiddenDueToExplosion = false;
		if (newState == BallState.DISPOSED)
			NotificationCenter.getDefaultCenter().removeObserver(this);
		super.stateDidChange(oldState, newState);
	}

	@Override
	public void setBallVisible(boolean visible) {
		// Once the ball has exploded, visibility stays false whatever callers pass.
		if (hiddenDueToExplosion)
			super.setBallVisible(false);
		else
			super.setBallVisible(visible);
	}

	void ballExploded(Notification notification) {
		ball.getSounds().ballExploded(sounds);
		hiddenDueToExplosion = true;
		setBallVisible(false);
		sendParticleEvent(BallParticleDisplayerManager.Timing.ON_EXPLODE);
	}

	@Override
	protected void sendParticleEvent(BallParticleDisplayerManager.Timing theTiming) {
		// ON_HIT_PINS is not forwarded, so bomb balls never show hit-pin particles.
		if (theTiming != BallParticleDisplayerManager.Timing.ON_HIT_PINS) {
			super.sendParticleEvent(theTiming);
		}

	}


}
