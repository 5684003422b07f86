/*
 * Draws the lightning ball's extras: a translucent, additively blended sphere that follows the
 * ball and grows toward the physics megaball radius as the ball moves down the lane. It also plays
 * a shared ending sound, timed against when the ball is projected to reach pin 0. The glow sphere
 * is in the scene only while the ball is both visible and bound to physics. Its per-frame update
 * moves and sizes it, then checks whether the sound should start. endSoundStarted latches once the
 * sound begins and is cleared each time a throw enters BOWLING.
 */
package com.welronix.pbachallenge.object.balldisplay;

import android.opengl.GLES11;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.LightningBall;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.objects.Model;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;

public class LightningBallDisplayer extends BallDisplayer {
	private static final float END_SOUND_LEAD_TIME = 2.7380726f;
	/**
	 * Static, so one instance is shared by every lightning displayer; startEndSound seeks it to a
	 * new position before each play.
	 */
	private static SoundEffectInstance endSound = SoundEffect.getSoundEffectNamed("lightningball_end.ogg").instantiate();
	private static final float FULL_GLOW_SIZE_POINT = Lane.LANE_LENGTH * -2 / 3;

	/**
	 * Latches so the frame-by-frame check in setupImpactSound starts the sound at most once per
	 * throw.
	 */
	private boolean endSoundStarted;

	private Model glowball;
	private final Point3D temp = new Point3D();
	private Vector3 tempVector = new Vector3();

	public LightningBallDisplayer(BowlingBall ball, PhysicsSimulation sim,
			BallDisplayingView alley, GameSoundsContext gameSoundsContext) {
		super(ball, sim, alley, gameSoundsContext);
		
		// Falls back to the store's standard lightning spark and burst definitions only when the
		// ball defines no particles of its own; a reference that does not resolve to a Dictionary
		// is skipped.
		if (ball.getParticles() == null) {
			Dictionary storeData = StoreData.getStoreData();
			Object sparkParticle = StoreData.resolveReference(
					"particles.standardLightningSpark", storeData);
			Object burstParticle = StoreData.resolveReference(
					"particles.standardLightningBurst", storeData);
			if (sparkParticle instanceof Dictionary)
				super.addParticleDefinition((Dictionary) sparkParticle);
			if (burstParticle instanceof Dictionary)
				super.addParticleDefinition((Dictionary) burstParticle);
		}
	}

	public LightningBallDisplayer(Dictionary data) {
		super(data);
	}

	@Override
	public void initAfterLoading(BowlingBall ball, PhysicsSimulation simulation, BallDisplayingView theAlley, GameSoundsContext gameSoundsContext) {
		super.initAfterLoading(ball, simulation, theAlley, gameSoundsContext);
		
		// Setup the tracer
		glowball = new Model("plainsphere.cmdl") {
			@Override
			public void update(float interval) {
				super.update(interval);

				positionAndSizeGlowball();
				setupImpactSound();
			}
			
			public boolean needsUpdates() {
				return true;
			};
		};
		glowball.setOpacity(0.3f);
		
		// Additive blending
		glowball.getOpenGLState().setBlendFunction(GLES11.GL_ONE, GLES11.GL_ONE, GLES11.GL_ONE, GLES11.GL_ONE);
	}
	
	private void startEndSound(float leadTime) {
		endSoundStarted = true;
		endSound.setCurrentTime(leadTime);
		sounds.playInstance(endSound);
	}

	@Override
	public boolean isValid() {
		return ball.getSpecialType() == BowlingBall.SpecialType.LIGHTNING;
	}

	@Override
	protected void stateDidChange(BallState oldState, BallState newState) {
		// Only a transition into BOWLING re-arms the sound, so repeated BOWLING updates within one
		// throw keep the latch set.
		if (oldState.getStateHidden(false) != BallState.BOWLING && newState.getStateHidden(false) == BallState.BOWLING) {
			endSoundStarted = false;
		}
		super.stateDidChange(oldState, newState);
	}
	
	@Override
	protected void ballVisibleDidChange(boolean ballVisible) {
		super.ballVisibleDidChange(ballVisible);
		if (ballVisible) {
			// The glow needs both flags; the binding callback below mirrors this check from the
			// other side, so whichever flag becomes true last adds it.
			if (isBallBoundToPhysics()) {
				alley.addObject3D(glowball);
				positionAndSizeGlowball();
				setupImpactSound();
			}
		} else {
			alley.removeObject3D(glowball);
		}
	}
	
	@Override
	protected void ballBoundToPhysicsDidChange(boolean boundToPhysics) {
		super.ballBoundToPhysicsDidChange(boundToPhysics);
		if (boundToPhysics) {
			if (isBallVisible()) {
				alley.addObject3D(glowball);
				positionAndSizeGlowball();
				setupImpactSound();
			}
		} else {
			alley.removeObject3D(glowball);
		}
	}
	
	private void setupImpactSound() {
		if (!endSoundStarted && getState() == BallState.BOWLING) {
			endSoundStarted = false;
			simulation.getPhysicsBall().getLinearVelocity(tempVector.components);
			// Reads temp, which positionAndSizeGlowball must already have filled with the current
			// position. The time is the z distance to pin 0 divided by the full speed. Zero speed
			// gives an infinite or NaN time, which fails the test below, so no sound starts.
			float timeUntilImpact = (temp.z - Pins.getPinCenter(0).z) / tempVector.length();
			float maxLeadTime = END_SOUND_LEAD_TIME - 0.05f;
			if (timeUntilImpact < maxLeadTime) {
				// The clip starts this far in so its END_SOUND_LEAD_TIME mark is reached at the
				// projected impact; e.g. with 1.0 s to go, playback begins about 1.74 s into the
				// clip.
				float leadTime = END_SOUND_LEAD_TIME - timeUntilImpact;
				startEndSound(Math.max(leadTime, 0));
			}
		}
	}
	
	private void positionAndSizeGlowball() {
		getBallLocation(temp);
		glowball.setPosition(temp);
		float scale = ((LightningBall)getPhysics()).getMegaballRadius() / Ball.BALL_RADIUS;
		// z runs negative toward the pins, so this holds over the first two thirds of the lane.
		// alpha goes from 0 at z = 0 (scale 1) to 1 at that point (full megaball scale). E.g. a
		// megaball of three ball radii halfway to the point gives alpha 0.5 and scale 3 × 0.5 +
		// 0.5 = 2. Past the point the full scale is kept.
		if (temp.z > FULL_GLOW_SIZE_POINT) {
			float alpha = temp.z / FULL_GLOW_SIZE_POINT;
			scale = scale * alpha + (1 - alpha);
		}
		glowball.setScale(scale);

	}
	
	@Override
	public void setPhysics(Ball physics) {
		// positionAndSizeGlowball casts the physics to LightningBall, so any other type is
		// rejected here.
		Assert.instanceOf(physics, LightningBall.class);
		super.setPhysics(physics);
	}
}
