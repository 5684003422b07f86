/*
 * Turns a particle definition into a displayer that responds to ball states or game events. The
 * definition's "timing" names are mapped to Timing values, and the factory builds one of two kinds
 * of displayer. Looping timings get an Action that the view updates every frame while the ball is
 * in a matching state; it moves the producer's keyframes with the ball and pauses emission when
 * the ball is out of bounds. Event timings get a displayer that makes a new BallParticle each time
 * a matching event is sent.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BallParticleDisplayerManager {

	/**
	 * Filled by the Timing constructor, so it holds a mapping from each config name such as
	 * "inGutter" to its constant.
	 */
	private static Map<String, Timing> timingByName = new HashMap<String, Timing>();

	public enum Timing {
		SETUP("setup", true),
		BOWLING("bowling", true),
		IN_GUTTER("inGutter", true),
		AFTER_HIT_PINS("afterHitPins", true),
		ON_HIT_PINS("onHitPins", false),
		ON_EXPLODE("onExplode", false);

		private final boolean isLooping;

		Timing(String name, boolean isLooping) {
			this.isLooping = isLooping;
			timingByName.put(name, this);
		}

		public boolean isLooping() {
			return isLooping;
		}

		public boolean isEvent() {
			return !isLooping;
		}

		public static Timing getTiming(String name) {
			return timingByName.get(name);
		}

		/**
		 * A null list gives an empty set; unknown names trip the assertion and are then skipped,
		 * so they never enter the set.
		 */
		public static EnumSet<Timing> getTimingFromArray(List<String> stringValues) {
			EnumSet<Timing> theSet = EnumSet.noneOf(Timing.class);
			if (stringValues != null) {
				for (String timingStr : stringValues) {
					Timing timing = Timing.getTiming(timingStr);
					Assert.isTrue(timing != null, "Invalid timing: %s", timingStr);
					if (timing != null)
						theSet.add(timing);
				}
			}
			return theSet;
		}
	}

	public static interface BallParticleDisplayer {
		void sendEvent(Timing timing);

		void setModel(PhysicsBoundModel newModel);
		void ballTransitionedState(BallDisplayer.BallState oldState, BallDisplayer.BallState newState);
		PhysicsBoundModel getModel();
		void swapSystemForPreview();
	}
	
	/**
	 * An empty set, whether from no "timing" entry or only invalid names, returns null after the
	 * assertion.
	 */
	public static BallParticleDisplayer makeBallParticleDisplayer(PhysicsBoundModel model, BallDisplayingView alley, Dictionary definition) {
		List<String> timingValues = definition.getList("timing");
		EnumSet<Timing> timing = Timing.getTimingFromArray(timingValues);
		if (timing.size() == 0) {
			Assert.isTrue(false, "No timing (or invalid config) for this particle: %s", definition);
			return null;
		}
		boolean anyLooping = false;
		boolean anyOneTime = false;
		for (Timing t : timing) {
			if (t.isLooping())
				anyLooping = true;
			else
				anyOneTime = true;
		}

		// Timings must be either all looping or all one-time.
		if (anyLooping == anyOneTime)
			Assert.isTrue(false, "Invalid timing: %s", timingValues);

		// For looping timings the displayer acts only when the ball changes state; one-time
		// timings act only through sendEvent.
		if (anyLooping)
			return new UpdateBallParticlesAction(model, alley, definition, timing);
		else
			return new OneShotBallParticleDisplayer(model, alley, definition, timing);
	}

	private static class UpdateBallParticlesAction extends Action implements BallParticleDisplayer {
		private BallParticle particle;
		private final Rect producingRect;
		private BallDisplayingView alley;
		private EnumSet<Timing> timing;
		/**
		 * Roll in which the ball exploded; shouldProduceParticles returns false for that roll, so
		 * production resumes on the next roll.
		 */
		private int blownUpRoll = -1;
		private float elapsed;
		private int loopCount;
		private int currentRoll;
		private float longestLifespan;
		private boolean added;
		/**
		 * Time of the keyframe from the previous update. Each update deletes it, so the producer
		 * keeps only the last two position keyframes to interpolate between.
		 */
		private float keyframeToDelete = -1;
		private float lastKeyFrame = 0.0f;
		private Point3D worldPos = new Point3D();
		private float normalProducerRate;
		private boolean paused;
		private float pausedTime;
		private float duration;

		public UpdateBallParticlesAction(PhysicsBoundModel model, BallDisplayingView alley, Dictionary definition, EnumSet<Timing> timing) {
			particle = new BallParticle(model, alley, definition);
			producingRect = definition.getRect("validRect");
			this.alley = alley;
			this.timing = timing;

			ParticleProducer producer = particle.getProducer();
			// Property 17 is the producer's emission rate.
			normalProducerRate = producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0);

			// Properties 18 and 19 are the lifespan and its randomness.
			float maxRandomLifespan = producer.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN, 0);
			float lifespanRandomness = producer.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN_VARIATION, 0);
			// Longest time a particle can live, used to let particles that are already out finish
			// after removal; a lifespan of 2 with variation 0.25 gives 2.5.
			longestLifespan = maxRandomLifespan * (1 + lifespanRandomness);

			duration = producer.getSequenceLength();
		}

		@Override
		public void setModel(PhysicsBoundModel newModel) {
			particle.setModel(newModel);
		}

		@Override
		public PhysicsBoundModel getModel() {
			return particle.model;
		}


		@Override
		public void ballTransitionedState(BallDisplayer.BallState oldState, BallDisplayer.BallState newState) {
			// The roll counter rises whenever the ball leaves AFTER_HIT_PINS, and the old state is
			// judged with the roll it belonged to. Production starts or stops only when the answer
			// differs between the two states.
			boolean oldStateShouldProduce = shouldProduceParticles(oldState, currentRoll);
			BallDisplayer.BallState aliasFreeOldState = oldState.getStateHidden(false);
			if (aliasFreeOldState == BallDisplayer.BallState.AFTER_HIT_PINS && newState.getStateHidden(false) != BallDisplayer.BallState.AFTER_HIT_PINS) {
				currentRoll++;
			}
			boolean newStateShouldProduce = shouldProduceParticles(newState, currentRoll); 
			if (oldStateShouldProduce != newStateShouldProduce) {
				if (newStateShouldProduce)
					restart();
				else
					remove();
			}
		}

		private boolean shouldProduceParticles(BallDisplayer.BallState state, int roll) {
			if (roll == blownUpRoll)
				return false;

			state = state.getStateHidden(false);
			switch (state) {
			case ADDING:
			case SETUP:
			case REMOVING:
				return timing.contains(Timing.SETUP);
			case BOWLING:
				return timing.contains(Timing.BOWLING);
			case IN_GUTTER:
				return timing.contains(Timing.IN_GUTTER);
			case AFTER_HIT_PINS:
				return timing.contains(Timing.AFTER_HIT_PINS);
			default:
				return false;
			}
		}

		@Override
		public void sendEvent(Timing timing) {
			// Removal happens before blownUpRoll is set, so the next state change sees no
			// production in this roll and does not restart it.
			if (timing == Timing.ON_EXPLODE) {
				remove();
				blownUpRoll = currentRoll;
			}
		}

		public void restart() {
			if (added)
				return;
			paused = false;
			
			added = true;
			alley.addAction(this);

			// If the old producer is still in the system from a previous run, it is set not to
			// loop so its particles play out. A new producer then takes over the emission.
			if (particle.system.getProducers().contains(particle.producer)) {
				particle.producer.setLoops(false);
				particle.producer = new ParticleProducer(particle.particleFile);
			}
			particle.producer.setSequenceLength(duration);
			particle.producer.setLoops(true);
			particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, normalProducerRate);
			particle.producer.setCurrentTime(0.0f);
			elapsed = 0;
			loopCount = 0;

			particle.addPositionKeyFrames(0);
			particle.system.addProducer(particle.producer);
		}

		public void remove() {

			if (!added)
				return;

			alley.removeAction(this);

			added = false;
			particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, 0);

			if (!paused) {
				pausedTime = elapsed;
			}
			// The non-looping sequence now ends one full lifespan after emission stopped. When
			// production was already paused, pausedTime is the moment of that pause rather than
			// now.
			particle.producer.setSequenceLength(pausedTime + longestLifespan);
			paused = false;
			particle.producer.setLoops(false);
			if (keyframeToDelete >= 0) {
				particle.removeKeyFrame(keyframeToDelete);
				keyframeToDelete = -1;
			}
			particle.removeKeyFrame(lastKeyFrame);
			lastKeyFrame = 0.0f;
			// Leaves a single keyframe at time 0 holding the ball's current position.
			particle.addPositionKeyFrames(0.0f);
		}

		private void setProductionPaused(boolean pause) {
			if (paused != pause) {
				paused = pause;
				if (paused)
					pausedTime = elapsed;
				particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, pause ? 0.0f : normalProducerRate);
			}

		}

		private void moveKeyFrames(float from, float to) {
			float x = particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, from);
			float y =  particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, from);
			float z = particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, from);
			particle.removeKeyFrame(from);
			particle.addKeyFrame(to, x, y, z);
		}

		@Override
		public void update(float dt) {
			elapsed += dt;
			// Example: with duration 2 and elapsed 5.3, the loop is 2 and timeInLoop is 1.3.
			int thisLoop = (int) (elapsed / duration);
			float timeInLoop = elapsed - (thisLoop * duration);
			if (thisLoop > loopCount) {
				loopCount = thisLoop;
				// A wrap landing exactly on 0 is nudged 0.001 forward, so the keyframe written
				// next does not share time 0 with the one moved there.
				if (timeInLoop == 0) {
					particle.system.update(0.001f-timeInLoop);
					elapsed += 0.001f;
				}
				// Carries the last position to the start of the new loop, so the producer does not
				// jump back to an old position.
				moveKeyFrames(lastKeyFrame, 0);
				lastKeyFrame = 0.0f;
			}

			if (keyframeToDelete >= 0) {
				particle.removeKeyFrame(keyframeToDelete);
			}
			particle.model.getWorldPosition(worldPos);
			boolean outOfBounds = false;
			// Emission pauses when the ball drops below -0.05 or, if a validRect is set, leaves it
			// in the x/z plane.
			if (worldPos.y < -0.05f)
				outOfBounds = true;
			else if (producingRect != null) {
				outOfBounds = !producingRect.contains(worldPos.x, worldPos.z);
			}
			setProductionPaused(outOfBounds);
			particle.addPositionKeyFrames(timeInLoop);

			keyframeToDelete = lastKeyFrame;
			lastKeyFrame = timeInLoop;
		}

		@Override
		public float getElapsed() {
			return elapsed;
		}

		@Override
		public void swapSystemForPreview() {
			// The current producer is removed and cleared, and updateSystem loads a new one into
			// the system chosen for the preview view. Production then restarts with no pending
			// keyframe deletion.
			if (particle.system.getProducers().contains(particle.producer)) {
				remove();
				particle.producer = null;
			}
			particle.updateSystem(alley);
			keyframeToDelete = -1;
			restart();
		}

		@Override
		public float getDuration() {
			// Infinite, so the view keeps running the action until remove takes it off.
			return Float.POSITIVE_INFINITY;
		}
	}

	/**
	 * Keeps no producer of its own. Each matching event builds a separate BallParticle at the
	 * model's position at that moment, so several can be active at once.
	 */
	private static class OneShotBallParticleDisplayer implements BallParticleDisplayer {
		private PhysicsBoundModel model;
		private BallDisplayingView alley;
		private Dictionary config;
		private EnumSet<Timing> timing;
		private float startTime;

		public OneShotBallParticleDisplayer(PhysicsBoundModel model, BallDisplayingView alley, Dictionary definition, EnumSet<Timing> timing) {
			this.model = model;
			this.alley = alley;
			this.config = definition;
			this.timing = timing;
			this.startTime = definition.getFloat("startTime");
		}

		@Override
		public void sendEvent(Timing theTiming) {
			if (timing.contains(theTiming)) {
				BallParticle particle = new BallParticle(model, alley, config);
				particle.addPositionKeyFrames(0);
				// When startTime is positive, the position is fixed now but emission begins only
				// after the wait.
				if (startTime > 0)
					alley.addAction(new WaitAction(startTime).thenRun(particle, "start"));
				else
					particle.start();
			}
		}

		@Override
		public void setModel(PhysicsBoundModel newModel) {
			model = newModel;
		}

		@Override
		public PhysicsBoundModel getModel() {
			return model;
		}

		@Override
		public void ballTransitionedState(BallDisplayer.BallState oldState, BallDisplayer.BallState newState) {	}

		@Override
		public void swapSystemForPreview() {}
	}
}
