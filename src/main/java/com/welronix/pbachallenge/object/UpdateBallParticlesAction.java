/*
 * Drives a looping particle effect that trails a physics model. Each frame it writes the model's
 * current position as a keyframe into the producer's looping sequence and keeps only the newest
 * keyframes. restart adds the action to the alley and starts production. remove takes the action
 * out, stops emission and lets the sequence run just long enough for live particles to expire.
 * While running, emission pauses whenever the model leaves the valid rect or drops below the
 * floor, and resumes when it returns.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.action.Action;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;

public class UpdateBallParticlesAction extends Action {
	private BallParticle particle;
	/**
	 * Time of the previous frame's keyframe, which is removed on the next update; -1 means no
	 * keyframe is pending removal.
	 */
	private float keyframeToDelete = -1;
	private float lastKeyFrame = 0;
	
	private final Rect producingRect;
	
	private AlleyView alley;
	
	private Point3D worldPos = new Point3D();
	
	private float normalProducerRate;
	private float duration;
	private float longestLifespan;
	private float elapsed;
	private int loopCount;
	private float pausedTime;
	
	private boolean paused;
	private boolean added;
	
	public UpdateBallParticlesAction(PhysicsBoundModel aModel, AlleyView theAlley,
			Dictionary configuration) {
		particle = new BallParticle(aModel, theAlley, configuration);
		producingRect = configuration.getRect("validRect");
		alley = theAlley;
		ParticleProducer producer = particle.getProducer();
		normalProducerRate = producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0);
		// Worst-case particle life: for example, a lifespan of 2 with a variation of 0.5 gives 2 *
		// 1.5 = 3 seconds.
		longestLifespan = producer.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN, 0) * (1 + producer.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN_VARIATION, 0));
		duration = producer.getSequenceLength();
	}
	
	public void setModel(PhysicsBoundModel aModel) {
		particle.setModel(aModel);
	}

	public void restart() {
		if (!added) {
			paused = false;
			added = true;
			alley.addAction(this);
			// A producer still in the system is left there, set to non-looping, so it can finish
			// its particles. A fresh producer is built from the particle file so the new run
			// starts from time 0.
			if (particle.system.getProducers().contains(particle.producer)) {
				particle.producer.setLoops(false);
				particle.producer = new ParticleProducer(particle.particleFile);
			}
			particle.producer.setSequenceLength(duration);
			particle.producer.setLoops(true);
			particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, normalProducerRate);
			particle.producer.setCurrentTime(0);
			elapsed = 0;
			loopCount = 0;

			particle.addPositionKeyFrames(0);
			particle.system.addProducer(particle.producer);
		}
	}
	
	public void remove() {
		if (added) {
			alley.removeAction(this);
			added = false;
			particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, 0);
			if (!paused) {
				pausedTime = elapsed;
			}
			// The sequence ends at the time emission stopped plus the longest lifespan, so
			// particles already emitted can live out; for example, 4.2 + 3 = 7.2.
			particle.producer.setSequenceLength(pausedTime + longestLifespan);
			paused = false;
			particle.producer.setLoops(false);
			if (keyframeToDelete >= 0) {
				particle.removeKeyFrame(keyframeToDelete);
				keyframeToDelete = -1;
			}
			particle.removeKeyFrame(lastKeyFrame);
			lastKeyFrame = 0;
			particle.addPositionKeyFrames(0);
		}
	}
	
	private void setProductionPaused(boolean shouldBePaused) {
		if (paused != shouldBePaused) {
			paused = shouldBePaused;
			if (paused) {
				pausedTime = elapsed;
			}
			particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, shouldBePaused ? 0 : normalProducerRate);
		}
	}
	
	private void moveKeyFrames(float oldTime, float newTime) {
		float x = particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, oldTime);
		float y = particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, oldTime);
		float z = particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, oldTime);
		particle.removeKeyFrame(oldTime);
		particle.addKeyFrame(newTime, x, y, z);
	}
	
	@Override
	public void update(float dt) {
		elapsed += dt;
		// Splits elapsed time into a loop count and a time within the loop; for example, a
		// duration of 2 and elapsed 5.3 give loop 2 and now 1.3.
		int newLoopCount = (int) (elapsed / duration);
		float now = elapsed - newLoopCount * duration;
		if (newLoopCount > loopCount) {
			loopCount = newLoopCount;
			// When a wrap lands exactly on 0, the system and elapsed are both advanced by 1 ms so
			// the new loop is already past its start.
			if (now == 0) {
				float fudge = 0.001f - now;
				particle.system.update(fudge);
				elapsed += 0.001f;
			}
			// On each wrap, the newest keyframe is carried to time 0 so the new loop begins at the
			// model's latest position.
			moveKeyFrames(lastKeyFrame, 0);
			lastKeyFrame = 0;
		}
		
		if (keyframeToDelete >= 0) {
			particle.removeKeyFrame(keyframeToDelete);
		}
		
		if (producingRect != null) {
			particle.model.getWorldPosition(worldPos);
			// Emission stops while the model is below -0.05 in height or outside the rect on the
			// x/z plane.
			setProductionPaused(worldPos.y < -0.05f || !producingRect.contains(worldPos.x, worldPos.z));
		}
		
		particle.addPositionKeyFrames(now);
		
		keyframeToDelete = lastKeyFrame;
		lastKeyFrame = now;
	}

	@Override
	public float getDuration() {
		// Infinite duration means the action never completes by itself; only remove takes it off
		// the alley.
		return Float.POSITIVE_INFINITY;
	}

	@Override
	public float getElapsed() {
		return elapsed;
	}

}
