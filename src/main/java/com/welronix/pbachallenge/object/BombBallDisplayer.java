/*
 * Drives the visuals of a bomb ball on the alley. While the ball is live and has a fuse, a nested
 * action re-keys the positions of a fuse smoke producer and a fuse fire producer every frame so
 * they ride on the ball model. When the physics ball posts "PBBallExploded", the fuse is stopped,
 * explosion particles and a sound are started, and the model is hidden. The inherited lifecycle
 * callbacks (add, reset, remove, gutter, hide, show, finish) each start or stop that fuse action,
 * which is created lazily and reused across throws. The explosion observer is registered only in
 * initAfterLoading.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BombBall;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;

import java.util.List;

public class BombBallDisplayer extends BallDisplayer {
	/**
	 * Stays null until a ball with a fuse is first started, which is why every stop path checks it
	 * before calling remove().
	 */
	private UpdateFuseParticleAction updateFuseParticleAction;

	public BombBallDisplayer(PLStateLoader loader) {
		super(loader);
	}

	public BombBallDisplayer(BowlingBall bowlingBall, BowlingSimulation sim, AlleyView theAlley) {
		super(bowlingBall, sim, theAlley);
	}

	@Override
	public void initAfterLoading(BowlingBall bowlingBall, BowlingSimulation sim, AlleyView theAlley) {
		super.initAfterLoading(bowlingBall, sim, theAlley);

		// Observes only notifications posted by this ball's physics ball; the string names the
		// private ballExploded(Notification) handler below, which nothing in this class calls
		// directly.
		NotificationCenter.getDefaultCenter().addObserver(this, "ballExploded", "PBBallExploded", bowlingBall.getPhysicsBall());
	}
	
	@Override
	public void ballAdded() {
		super.ballAdded();

		// A ball that has already exploded stays hidden with no particles instead of relighting
		// its fuse.
		if (!((BombBall) ball.getPhysicsBall()).hasExploded()) {
			startBombActions();
		} else {
			// model can still be null when the ball is added in the exploded state, so it is
			// fetched before hiding.
			if (model == null) {
				model = alley.getBallModel();
			}
			model.setVisible(false);
			stopParticles();
		}
	}

	protected void startBombActions() {
		// Balls without a fuse get no fuse particles at all; the alley's current ball model is
		// passed so the action tracks the model in use now.
		if (ball.getHasFuse()) {
			PhysicsBoundModel model = alley.getBallModel();
			getUpdateFuseParticleAction(model);
			updateFuseParticleAction.restart();
		}
	}

	@Override
	public void ballReset() {
		super.ballReset();
		startBombActions();		
	}

	private UpdateFuseParticleAction getUpdateFuseParticleAction(PhysicsBoundModel model) {
		if (updateFuseParticleAction == null) {
			updateFuseParticleAction = new UpdateFuseParticleAction(model, alley);
		} else {
			// A reused action is pointed at the new model rather than rebuilt, so its producers
			// and settings carry over.
			updateFuseParticleAction.model = model;
		}
		return updateFuseParticleAction;
	}
	
	@Override
	public void ballRemoved() {
		if (updateFuseParticleAction != null) {
			updateFuseParticleAction.remove();
		}
		super.ballRemoved();
	}

	@Override
	public void ballEnteredGutter() {
		if (updateFuseParticleAction != null) {
			updateFuseParticleAction.remove();
		}
		super.ballEnteredGutter();
	}

	/**
	 * Tears down the fuse, then plays either the ball's configured explosion particles or, when it
	 * has none, a default smoke and fire burst at the ball's position.
	 */
	private void ballExploded(Notification note) {
		if (updateFuseParticleAction != null) {
			updateFuseParticleAction.remove();
		}

		stopParticles();

		List<Dictionary> particles = ball.getExplosionParticles();
		model = alley.getBallModel();
		
		if (particles != null) {
			for (Dictionary particleDictionary : particles) {
				final BallParticle particle = new BallParticle(model, alley, particleDictionary);
				particle.addPositionKeyFrames(0.0f);
                // A startTime above 0 delays the particle through a WaitAction, e.g. 0.5 starts it
                // half a second after the blast; 0 or a missing key starts it at once.
                float start = particleDictionary.getFloat("startTime", 0);
                if (start > 0) {
                    alley.addAction(new WaitAction(start).thenRun(new Runnable(){
                        public void run() {
                            particle.start();
                        }
                    }));
                }
                else {
                    particle.start();
                }
			}
		} else {
			// The world position is divided by the particle system's X scale on all three axes to
			// put it in particle coordinates, e.g. z = -18 with scale 2 becomes -9.
			Point3D point = model.getWorldPosition(new Point3D());
			ParticleSystem3D normalParticles = alley.getNormalParticles();
			float s = normalParticles.getScaleX();
			point.x /= s;
			point.y /= s;
			point.z /= s;
			
			ParticleProducer smoke = new ParticleProducer("bombSmoke.particle");
			smoke.setPosition(point);
			normalParticles.addProducer(smoke);
			
			// Fire goes into the additive particle system while the smoke goes into the normal
			// one.
			ParticleProducer fire = new ParticleProducer("bombFire.particle");
			fire.setPosition(point);
			alley.getAdditiveParticles().addProducer(fire);
		}
		
		ball.getSounds().ballExploded();

		model.setVisible(false);
	}

	@Override
	public void hideBall() {
		if (updateFuseParticleAction != null) {
			updateFuseParticleAction.remove();
		}
		super.hideBall();
	}

	@Override
	public void showBall() {
		// Showing is skipped entirely after an explosion, so the hidden model does not reappear
		// and the fuse is not relit.
		if (!((BombBall) ball.getPhysicsBall()).hasExploded()) {
			super.showBall();
			startBombActions();
		}
	}

	@Override
	public void bowlingFinished() {
		// The local variable shadows the ball field. The model is put back at the origin with its
		// centre one radius above the lane and made visible, without calling the superclass.
		PhysicsBoundModel ball = alley.getBallModel();
		ball.setPosition(0, Ball.BALL_RADIUS, 0);
		ball.setVisible(true);
		if (updateFuseParticleAction != null) {
			updateFuseParticleAction.remove();
		}
	}

	/**
	 * Reports infinite duration, so it never finishes by itself; remove() is the only way it
	 * leaves the alley. The added flag makes repeated restart or remove calls no-ops.
	 */
	private static class UpdateFuseParticleAction extends Action {
		private static final float FUSE_OFFSET_Z = 0;
		/**
		 * Fuse offset in the model's local frame, in metres; Z is zero, so only X and Y move the
		 * fuse away from the ball centre.
		 */
		private static final float FUSE_OFFSET_X = Units.inchToM(32.5f / 40.0f);
		private static final float FUSE_OFFSET_Y = Units.inchToM(29.125f / 4.0f) + 0.0014751304f;

		/**
		 * Scratch buffer for a 3x4 row-major transform, shared by every instance of this class.
		 */
		private static final float[] transformationTemp = new float[12];

		private boolean added;
		private float elapsed;
		private int loopCount;
		/**
		 * Time of the key frame from two updates ago, or -1 when there is none to delete.
		 */
		private float keyframeToDelete = -1;
		/**
		 * Time within the current loop of the most recent position key frame.
		 */
		private float lastKeyFrame = 0;

		private PhysicsBoundModel model;
		private ParticleProducer smoke, fire;
		private float smokeBirthRate, fireBirthRate, longestLifespan;
		private AlleyView alley;
		private float duration;
		private float systemFactorInverted;

		public UpdateFuseParticleAction(PhysicsBoundModel aModel, AlleyView theAlley) {
			model = aModel;
			smoke = new ParticleProducer("bombFuseSmoke.particle");
			fire = new ParticleProducer("bombFuseFire.particle");
			smokeBirthRate = smoke.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0);
			fireBirthRate = fire.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0);
			// The longest a particle can live is the lifespan scaled by its variation, taking the
			// larger of the two producers, e.g. lifespan 2 with variation 0.5 gives 3.
			longestLifespan = Math.max(smoke.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN, 0) * (1.0f + smoke.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN_VARIATION, 0)), fire.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN, 0) * (1.0f + fire.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN_VARIATION, 0)));
			alley = theAlley;
			// The smoke sequence length serves as the loop period for both producers.
			duration = smoke.getSequenceLength();
			// Our positions need to be adjusted to be in the particles' coordinates
			systemFactorInverted = 1.0f / alley.getNormalParticles().getScaleX();
			// Seeds a key frame at time 0 from the model's transform at construction.
			this.addPositionKeyFrames(0);
		}

		public void restart() {
			if (!added) {
				added = true;
				alley.addAction(this);

				// Set the particles back to the default
				smoke.setSequenceLength(duration);
				fire.setSequenceLength(duration);
				smoke.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, smokeBirthRate);
				fire.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, fireBirthRate);
				smoke.setLoops(true);
				fire.setLoops(true);
				smoke.setCurrentTime(0);
				fire.setCurrentTime(0);
				loopCount = 0;
				elapsed = 0;
				this.addPositionKeyFrames(0);

				// Restart them
				alley.getNormalParticles().removeProducer(smoke);
				alley.getLineParticles().removeProducer(fire);
				alley.getNormalParticles().addProducer(smoke);
				alley.getLineParticles().addProducer(fire);
			}
		}

		public void remove() {
			if (added) {
				alley.removeAction(this);
				added = false;

				// Emission stops, but existing particles live out their time: the sequence becomes
				// elapsed plus the longest lifespan, e.g. 3 s + 1.5 s = 4.5 s, and looping is
				// turned off.
				smoke.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, 0);
				fire.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, 0);
				smoke.setSequenceLength(elapsed + longestLifespan);
				fire.setSequenceLength(elapsed + longestLifespan);
				smoke.setLoops(false);
				fire.setLoops(false);
				// Drops both rolling key frames and leaves a single frame at 0, taken from the
				// model's current transform.
				if (keyframeToDelete >= 0) {
					removeKeyFrame(smoke, keyframeToDelete);
					removeKeyFrame(fire, keyframeToDelete);
					keyframeToDelete = -1;
				}
				removeKeyFrame(smoke, lastKeyFrame);
				removeKeyFrame(fire, lastKeyFrame);
				lastKeyFrame = 0;
				this.addPositionKeyFrames(0);
			}
		}

		private void addPositionKeyFrames(float time) {
			model.getTransformRowMajor(transformationTemp);
			// Elements 0-2, 4-6 and 8-10 rotate the fuse offset, elements 3, 7 and 11 add the
			// translation, and the result is scaled into particle coordinates.
			float x = (transformationTemp[0] * FUSE_OFFSET_X + transformationTemp[1] * FUSE_OFFSET_Y + transformationTemp[2] * FUSE_OFFSET_Z + transformationTemp[3]) * systemFactorInverted;
			float y = (transformationTemp[4] * FUSE_OFFSET_X + transformationTemp[5] * FUSE_OFFSET_Y + transformationTemp[6] * FUSE_OFFSET_Z + transformationTemp[7]) * systemFactorInverted;
			float z = (transformationTemp[8] * FUSE_OFFSET_X + transformationTemp[9] * FUSE_OFFSET_Y + transformationTemp[10] * FUSE_OFFSET_Z + transformationTemp[11]) * systemFactorInverted;
			addKeyFrame(smoke, time, x, y, z);
			addKeyFrame(fire, time, x, y, z);
		}

		private void addKeyFrame(ParticleProducer particle, float time, float x, float y, float z) {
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
			// Samples the interpolated position at oldTime so the same position can be re-keyed at
			// newTime.
			float x = particle.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, oldTime);
			float y = particle.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, oldTime);
			float z = particle.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, oldTime);
			removeKeyFrame(particle, oldTime);
			addKeyFrame(particle, newTime, x, y, z);
		}

		@Override
		public void update(float dt) {
			elapsed += dt;
			// Splits total time into completed loops and time within the loop, e.g. duration 2 and
			// elapsed 4.5 give loop 2 and now 0.5.
			int newLoopCount = (int) (elapsed / duration);
			float now = elapsed - newLoopCount * duration;

			// On wrapping into a new loop, the last frame of the previous pass moves to time 0, so
			// the new pass starts interpolating from where the fuse last was.
			if (newLoopCount > loopCount) {
				loopCount = newLoopCount;

				if (now == 0) {
					/*
					 * When many of our important times are a very small
					 * constant, those times may get rounded in the line: now =
					 * elapsed - newLoopCount * duration. This can cause now to
					 * be 0 when it should be a very small epsilon-like value.
					 * The particle system does not have a problem with this,
					 * but when we move key frames, our key frame output times
					 * may appear at the beginning of the loop if now is 0. If
					 * now is just the epsilon, we need to ensure that the key
					 * frames are still output at the correct time. So, we tweak
					 * time in the particle system until it is (rounded) before
					 * where we want: now - tweak = epsilon-like value
					 */
					float fudge = 0.001f - now;
					alley.getNormalParticles().update(fudge);
					alley.getLineParticles().update(fudge);
					// elapsed and now advance to match the extra time given to the particle
					// systems, which leaves now at 0.001.
					elapsed += 0.001f;
					now += fudge;
				}

				moveKeyFrames(smoke, lastKeyFrame, 0);
				moveKeyFrames(fire, lastKeyFrame, 0);
				lastKeyFrame = 0;
			}

			// Keeps only the previous and current frames: with frames at 0.1 and 0.2, an update at
			// 0.3 deletes 0.1 and adds 0.3.
			if (keyframeToDelete >= 0) {
				removeKeyFrame(smoke, keyframeToDelete);
				removeKeyFrame(fire, keyframeToDelete);
			}
			addPositionKeyFrames(now);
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
