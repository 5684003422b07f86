/*
 * Draws the lightning ball's extra effects on top of the normal ball display: a blended glow
 * sphere, a trail of sparks, and an end sound. The glow sphere follows the main ball model each
 * frame. It grows toward the physics ball's megaball size as the ball goes down the lane, and
 * starts the end sound once the ball is close enough to the head pin. The nested spark action
 * drives a looping particle producer by keyframing its position to the ball. A pin-contact
 * listener stops the sparks and fires a starburst at the first contact.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES11;

import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.LightningBall;
import com.welronix.pbachallenge.sounds.GameSounds;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.action.Action;
import com.welronix.ui.objects.Model;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.util.Point3D;

public class LightningBallDisplayer extends BallDisplayer {
	/**
	 * Static, so every displayer shares one sound instance; endSoundStarted keeps each delivery
	 * from starting it twice.
	 */
	private static final SoundEffectInstance endSound = SoundEffect.getSoundEffectNamed("lightningball_end.ogg").instantiate();
	private static final float END_SOUND_LEAD_TIME = 2.7380726f;
	private static final float MAX_LIGHTNING_VELOCITY = 13.2f;
	/**
	 * Lane z grows more negative toward the pins, so this is two thirds of the way down the lane.
	 */
	private static final float FULL_GLOW_SIZE_POINT = -Lane.LANE_LENGTH*2/3; 

	private Model glowball;
	private boolean contactActionAdded;
	private Ball.BallPinContactListener sparkRemovalContactListener;
	private UpdateSparksParticleAction updateSparksParticleAction;
	/**
	 * Scratch objects reused on each frame; tempVector is static and shared by the glow model, the
	 * contact listener and startSparks.
	 */
	private final Point3D temp = new Point3D();
	private static final Vector3 tempVector = new Vector3();
	private boolean endSoundStarted;

	public LightningBallDisplayer(BowlingBall bowlingBall,
			BowlingSimulation sim, AlleyView theAlley) {
		super(bowlingBall, sim, theAlley);
	}

	protected LightningBallDisplayer(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initAfterLoading(BowlingBall bowlingBall,
			BowlingSimulation sim, AlleyView theAlley) {
		super.initAfterLoading(bowlingBall, sim, theAlley);
		final PhysicsBoundModel mainBall = theAlley.getBallModel();
		glowball = new Model("plainsphere.cmdl") {
			@Override
			public boolean needsUpdates() {
				return true;
			}

			@Override
			public void update(float dt) {
				super.update(dt);
				// The glow rides on the main ball model, not on the physics body directly.
				mainBall.getWorldPosition(temp);
				setPosition(temp);
				LightningBall physicsBall = (LightningBall)ball.getPhysicsBall();
				float radius = physicsBall.getMegaballRadius();
				float scale = radius/Ball.BALL_RADIUS;
				// Before the full-size point, fraction runs from 0 at the foul line to 1 at that
				// point, blending scale from 1 to the megaball ratio; e.g. halfway there with a
				// ratio of 2 gives 0.5*2+0.5 = 1.5.
				if (temp.z > FULL_GLOW_SIZE_POINT) {
					float fraction = temp.z/FULL_GLOW_SIZE_POINT;
					scale = fraction * scale + (1-fraction);
				}
				setScale(scale);
				if (!endSoundStarted) {
					physicsBall.getLinearVelocity(tempVector.components);
					// Seconds until the ball reaches the head pin's z at its current speed.
					float timeToPin = (temp.z-Pins.getPinCenter(0).z)/tempVector.length();
					// Start slightly later than the full lead time
					if (timeToPin<2.6880727f) {
						// The offset skips into the clip by however much less than the lead time
						// remains, so the clip lines up with the pin hit.
						startEndSound(Math.max(END_SOUND_LEAD_TIME-timeToPin, 0));
					}
				}
			}
		};
		glowball.setOpacity(0.3f);
		// Additive blending, so the glow only brightens what lies behind it.
		glowball.getOpenGLState().setBlendFunction(GLES11.GL_ONE, GLES11.GL_ONE, GLES11.GL_ONE, GLES11.GL_ONE);
	}

	private void startEndSound(float offset) {
		endSoundStarted = true;
		endSound.setCurrentTime(offset);
		GameSounds.playGameSound(endSound);
	}

	@Override
	public void bowlingStarted() {
		// Reset before anything can call startEndSound, so each delivery can play the sound once.
		endSoundStarted = false;
		super.bowlingStarted();
		glowball.setScale(1);
		alley.addObject3D(glowball);
		
		startSparks();

		// Schedule the end sound
		Ball ball = simulation.getBowlingBall();
		ball.getLinearVelocity(tempVector.components);
		// Assumes the ball starts at z = 0. A fast ball already inside the lead time starts the
		// sound at once, part-way in; e.g. a time to pin of 2.0 starts the clip about 0.74 s in.
		float timeToPin = -Pins.getPinCenter(0).z/tempVector.length();
		if (timeToPin<=END_SOUND_LEAD_TIME) startEndSound(END_SOUND_LEAD_TIME-timeToPin);
	}

	@Override
	public void bowlingResumed() {
		// Sparks come back only if the ball was still rolling or in the gutter when play paused.
		switch (currentBallState) {
		case IN_GUTTER:
		case BOWLING:
			startSparks();
		}
		super.bowlingResumed();
	}
	private void startSparks() {
		final PhysicsBoundModel model = alley.getBallModel();
		// The action and listener are built once and reused across deliveries; later calls only
		// rebind the action to the current ball model.
		if (updateSparksParticleAction == null) {
			updateSparksParticleAction = new UpdateSparksParticleAction(model, alley);
			sparkRemovalContactListener = new Ball.BallPinContactListener() {
				@Override
				public void contacted(BowlingSimulation simulation,
						Manifold[] manifolds) {
					// The first pin contact ends the sparks, unregisters the listener so it fires
					// only once, and bursts at the first contact point.
					updateSparksParticleAction.remove();
					simulation.getBowlingBall().removeContactListener(this);
					contactActionAdded = false;
					manifolds[0].getContactPoint(0).getWorldPositionOnA(tempVector);
					updateSparksParticleAction.doStarburst(tempVector.components[0], tempVector.components[1], tempVector.components[2]);
				}
			};
		} else {
			updateSparksParticleAction.model = model;
		}

		// The sparks grow denser as the speed increases
		simulation.getBowlingBall().getLinearVelocity(tempVector.components);
		// 10 at 13.2 speed, scaled linearly with speed but never below twice MIN_BIRTH_RATE (3);
		// e.g. a speed of 6.6 gives max(5, 3) = 5.
		updateSparksParticleAction.maxBirthRate = Math.max(10*tempVector.length()/MAX_LIGHTNING_VELOCITY, UpdateSparksParticleAction.MIN_BIRTH_RATE*2);
		updateSparksParticleAction.restart();
		// Guards against registering the same listener twice when sparks restart on resume.
		if (!contactActionAdded) {
			simulation.getBowlingBall().addContactListener(sparkRemovalContactListener);
			contactActionAdded = true;
		}
	}

	@Override
	public void bowlingFinished() {
		super.bowlingFinished();
		if (updateSparksParticleAction != null) updateSparksParticleAction.remove();
		alley.removeObject3D(glowball);
		if (contactActionAdded) {
			simulation.getBowlingBall().removeContactListener(sparkRemovalContactListener);
			contactActionAdded = false;
		}
	}



	@Override
	public void hideBall() {
		alley.removeObject3D(glowball);
		super.hideBall();
	}

	@Override
	public void showBall() {
		// The glow is shown only once a delivery is in progress, not while idle or setting up.
		if (currentBallState!=BallState.NONE && currentBallState!=BallState.SETUP) {
			alley.addObject3D(glowball);
		}
		super.showBall();
	}




	/**
	 * Has no fixed end (infinite duration); it runs until remove() is called. Each frame it writes
	 * a position keyframe at the current point in the looping particle sequence. It keeps only the
	 * last two, so the producer moves between the ball's recent positions.
	 */
	private static class UpdateSparksParticleAction extends Action {
		private float elapsed;
		private ParticleProducer sparks;
		private float duration;
		private PhysicsBoundModel model;
		private float systemFactorInverted;
		private AlleyView alley;
		private float longestLifespan;
		private boolean added;

		/**
		 * keyframeToDelete is the keyframe before lastKeyFrame; -1 means none is pending.
		 */
		private float keyframeToDelete = -1;
		private float lastKeyFrame = 0;
		private static final float MIN_BIRTH_RATE = 1.5f;
		private static final Point3D tempPoint = new Point3D();
		private float maxBirthRate;
		private int loopCount;

		public UpdateSparksParticleAction(PhysicsBoundModel aModel, AlleyView theAlley) {
			model = aModel;
			sparks = new ParticleProducer("lightningBall.particle");
			alley = theAlley;
			// Upper bound on a particle's life: the base lifespan stretched by its full variation.
			longestLifespan = sparks.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN, 0) * (sparks.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN_VARIATION, 0)+1);
			duration = sparks.getSequenceLength();
			// Dividing by the particle system's scale turns world coordinates into particle-system
			// coordinates.
			systemFactorInverted = 1/alley.getNormalParticles().getScaleX();
		}
		public void doStarburst(float x, float y, float z) {
			ParticleProducer starburst = new ParticleProducer("starburstRoundLarge3D.particle");
			starburst.setPosition(systemFactorInverted*x, systemFactorInverted*y, systemFactorInverted*z);
			alley.getAdditiveParticles().addProducer(starburst);
		}
		/**
		 * Does nothing if already running. Otherwise it restores the looping sequence length that
		 * remove() shortens, starts at rate 0 and places the first keyframe at the ball.
		 */
		public void restart() {
			if (!added) {
				added = true;
				alley.addAction(this);
				sparks.setSequenceLength(duration);
				sparks.setLoops(true);
				// Start the sparks with intensity of 0
				sparks.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, 0);
				sparks.setCurrentTime(0);
				loopCount = 0;
				elapsed = 0;
				addPositionKeyFrames(0);
				alley.getAdditiveParticles().addProducer(sparks);
			}
		}

		public void remove() {
			if (added) {
				alley.removeAction(this);
				added = false;

				// Remove the sparks and let them die
				sparks.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, 0);
				// Stops looping and ends the sequence just long enough for the last particles to
				// live out their lifespan.
				sparks.setSequenceLength(elapsed+longestLifespan);
				sparks.setLoops(false);
				if (keyframeToDelete>=0) {
					removeKeyFrame(sparks, keyframeToDelete);
					keyframeToDelete = -1;
				}
				// Clears the tracked keyframes and leaves one at time 0, so a later restart begins
				// from a known state.
				removeKeyFrame(sparks, lastKeyFrame);
				lastKeyFrame = 0;
				addPositionKeyFrames(0);
			}
		}

		private static final float[] transformationTemp = new float[12];

		private void addPositionKeyFrames(float time) {
			model.getTransformRowMajor(transformationTemp);
			float x = transformationTemp[3]*systemFactorInverted;
			float y = transformationTemp[7]*systemFactorInverted;
			float z = transformationTemp[11]*systemFactorInverted;
			addKeyFrame(sparks, time, x, y, z);
		}

		private void addKeyFrame(ParticleProducer particle, float time, float x, float y , float z) {
			particle.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, time, x);
			particle.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, time, y);
			particle.addKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, time, z);
		}
		private void removeKeyFrame(ParticleProducer particle, float time) {
			particle.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, time);
			particle.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, time);
			particle.removeKeyFrame(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, time);
		}
		private void moveKeyFrames(ParticleProducer particle, float oldTime, float newTime) {
			float x = particle.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, oldTime);
			float y = particle.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, oldTime);
			float z = particle.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, oldTime);
			removeKeyFrame(particle, oldTime);
			addKeyFrame(particle, newTime, x, y, z);
		}
		@Override
		public void update(float dt) {
			elapsed+=dt;
			// now is the position inside the current loop; e.g. with a 2 s sequence and elapsed
			// 5.3, loop 2 and now 1.3.
			int newLoopCount = (int)(elapsed/duration);
			float now = elapsed-newLoopCount*duration;
			if (newLoopCount>loopCount) {
				loopCount = newLoopCount;
				// On looping, make sure that there is no KF left at the end
				if (now==0) {
					float fudge = 0.001f-now;
					alley.getNormalParticles().update(fudge);
					alley.getLineParticles().update(fudge);
					elapsed+=0.001f;
				}
				// The newest keyframe is carried to the start of the new loop, so the sequence
				// opens at the ball's latest position.
				moveKeyFrames(sparks, lastKeyFrame, 0);
				lastKeyFrame = 0;
			}
			// Get rid of the last keyframe we created
			if (keyframeToDelete>=0) {
				removeKeyFrame(sparks, keyframeToDelete);
			}

			// Scale the number of sparks by how far the ball has travelled toward the pins
			model.getWorldPosition(tempPoint);
			// The rate is set at sequence time 0. Power goes from 0 at the foul line to 1 at the
			// head pin; e.g. halfway with a max of 10 gives 8.5*0.5+1.5 = 5.75.
			float sparkPower = tempPoint.z/Pins.getPinCenter(0).z;
			if (sparkPower>1) sparkPower = 1;
			sparks.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, (maxBirthRate-MIN_BIRTH_RATE)*sparkPower+MIN_BIRTH_RATE);
			
			addPositionKeyFrames(now);
			// Shift the window so the next frame deletes the keyframe before this one.
			keyframeToDelete = lastKeyFrame;
			lastKeyFrame = now;
		}

		@Override
		public float getDuration() {
			return Float.POSITIVE_INFINITY;
		}

		@Override
		public float getElapsed() {
			return elapsed;
		}
	}
}
