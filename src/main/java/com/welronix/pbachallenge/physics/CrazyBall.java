/*
 * Gives the exploding ball a random path: a custom world action that, each step, may add a random
 * sideways kick to its velocity, growing as it nears the first pin. Because it extends BombBall,
 * it still explodes on pin contact.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Random;

public class CrazyBall extends BombBall {
	private static final Vector3 TEMP_VECTOR=new Vector3();
	private static final int COURSE_CHANGES = 10;
	private static final int EXPECTED_UPDATES = 120;
	/**
	 * 10 / 120, so about 0.083 per update, or about ten deflections over 120 updates.
	 */
	private static final float PROBABILITY_TO_DEFLECT_EACH_UPDATE = (float)COURSE_CHANGES / EXPECTED_UPDATES;

	public CrazyBall(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	public CrazyBall(BowlingBall ball, BowlingSimulation simulation) {
		super(ball, simulation);
	}
	
	public boolean isValid() {
		return getBowlingBall().getSpecialType() == BowlingBall.SpecialType.CRAZY;
	}
	
	/**
	 * Returns a new action on each call.
	 */
	public DiscreteDynamicsWorld.Action getCustomAction(PhysicsSimulation simulation) {
		return new CrazyAction(simulation);
	}
	
	private class CrazyAction implements DiscreteDynamicsWorld.Action {
		public CrazyAction(PhysicsSimulation simulation) {
		}
		
		public void updateAction(DiscreteDynamicsWorld world, float timeStep) {
			if (Random.sharedRandom.nextFloat() < PROBABILITY_TO_DEFLECT_EACH_UPDATE) {
				if (!isBelowLane()) {
					getCenterOfMassPosition(TEMP_VECTOR);
					// Scales the kick by the ball's z over the first pin's z; at a ratio of 0.5, x
					// velocity changes by a random amount in [-1, 1].
					float factor = TEMP_VECTOR.components[2] / Pins.getPinCenter(0).z;
					// TEMP_VECTOR is reused: position first, then overwritten with the velocity to
					// adjust.
					getLinearVelocity(TEMP_VECTOR.components);
					TEMP_VECTOR.components[0] += Random.sharedRandom.nextFloat(-2.0f*factor, 2.0f*factor);
					setLinearVelocity(TEMP_VECTOR.components);
				}
			}
		}
	}

}
