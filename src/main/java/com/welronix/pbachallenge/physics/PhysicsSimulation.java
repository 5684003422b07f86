package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;

/**
 * A physics world holding a bowling ball and, where there is a lane, the ten pins. The game's
 * BowlingSimulation and the pro shop's ball preview are both one.
 */
public interface PhysicsSimulation {
	DiscreteDynamicsWorld getWorld();

	/**
	 * The ball being bowled or shown.
	 */
	Ball getPhysicsBall();

	/**
	 * The pin at index (0 to 9), or null where there are no pins.
	 */
	Pin getBowlingPin(int index);

	/**
	 * The standing pins, one bit per pin (see Pins).
	 */
	int getStandingPins();

	/**
	 * Makes the pins in the bit mask pins gold or plain.
	 */
	void setPinsGold(int pins, boolean gold);
}
