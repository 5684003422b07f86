/*
 * Models a ball that explodes on its first contact with the pins above lane height, pushing all 10
 * pins outward and spinning them, then removing itself from the world. The explosion runs as a
 * ball–pin contact listener that unregisters itself and sets an exploded flag when it fires.
 * bowlingStarted and bowlingFinished put the body back and re-arm the listener, and the flag is
 * persisted so a restored ball stays exploded.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

public class BombBall extends Ball {
	public static final String BALL_EXPLODED_NOTIFICATION = "PBBallExploded";
	protected ExplosionContactListener contactListener;

	public BombBall(PLStateLoader stateLoader) {
		super(stateLoader);
		// A restored ball that had exploded gets a listener marked exploded and left unregistered.
		makeContactListener(stateLoader.getBoolean("exploded"));
	}

	public BombBall(BowlingBall ball, BowlingSimulation simulation) {
		super(Units.poundToKg(16), false, ball, simulation);
		makeContactListener(false);
	}

	public boolean isValid() {
		return getBowlingBall().getSpecialType() == BowlingBall.SpecialType.BOMB;
	}

	/**
	 * An exploded listener has already removed itself, so it is re-added; an unexploded one is
	 * still registered and is not added twice.
	 */
	private void resetExplosionContactListener() {
		if (contactListener.exploded) {
			addContactListener(contactListener);
		}
		contactListener.exploded = false;
	}
	
	public boolean spinCanBeApplied() {
		return !contactListener.exploded && super.spinCanBeApplied();
	}

	private void makeContactListener(boolean foundExplosion) {
		contactListener = new ExplosionContactListener();
		contactListener.exploded = foundExplosion;
		if (!foundExplosion) {
			addContactListener(contactListener);
		}
	}

	private class ExplosionContactListener implements BallPinContactListener {
		private static final float EXPLOSION_IMPULSE = 7.9f; // kg m/s
		private static final float EXPLOSION_TORQUE_IMPULSE = 0.1f;
		boolean exploded = false;

		public void contacted(PhysicsSimulation simulation, Manifold[] contacts) {
			Vector3 ballPosition = new Vector3();
			Vector3 pinPosition = new Vector3();
			Vector3 followDirection = new Vector3();
			getCenterOfMassPosition(ballPosition);

			// Contacts while the ball is below the lane are ignored, and the listener stays
			// registered for later contacts.
			if (isBelowLane())
				return;

			for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
				Pin pin = simulation.getBowlingPin(pinIndex);
				pin.getCenterOfMassPosition(pinPosition);
				Vector3.subtract(pinPosition, ballPosition, followDirection);
				followDirection.scale(1 / followDirection.length());
				
				// The unit direction from ball to pin is scaled by 7.9 times a random factor in
				// [0.5, 1.5], giving an impulse of 3.95 to 11.85 kg m/s.
				followDirection.scale(Random.sharedRandom.nextFloat(0.5f, 1.5f) * EXPLOSION_IMPULSE);
				pin.applyCentralImpulse(followDirection);

				// Drops the vertical part and turns the horizontal direction (x, z) into (z, -x),
				// a right angle about y, used as the spin axis.
				followDirection.components[1] = 0;
				followDirection.normalize();
				float x = followDirection.components[2];
				followDirection.components[2] = -followDirection.components[0];
				followDirection.components[0] = x;
				followDirection.scale(Random.sharedRandom.nextFloat(0.5f, 1.5f)*EXPLOSION_TORQUE_IMPULSE);
				pin.applyTorqueImpulse(followDirection);
				pin.activate(false);
			}
			// Unregisters itself first so later contacts this throw do nothing, then flags,
			// notifies and removes the body from the world.
			removeContactListener(this);
			exploded = true;
			NotificationCenter.getDefaultCenter().postNotification(BombBall.BALL_EXPLODED_NOTIFICATION, BombBall.this);
			simulation.getWorld().removeRigidBody(BombBall.this);
		}
	}

	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		BombBall other = (BombBall)o;
		return ((contactListener == null) == (other.contactListener == null)) && (contactListener == null || contactListener.exploded == other.contactListener.exploded);
	}

	public boolean hasExploded() {
		return contactListener.exploded;
	}

	public void bowlingStarted() {
		// The explosion removed the body from the world, so it is added back before the next
		// throw.
		if (!isInWorld()) {
			getSimulation().getWorld().addRigidBody(this);
		}
		resetExplosionContactListener();
		super.bowlingStarted();
	}
	
	public void bowlingFinished() {
		super.bowlingFinished();
		resetExplosionContactListener();
	}
	
	/**
	 * An exploded ball counts as finished at once, whatever its position.
	 */
	public boolean isFinishedBowling() {
		return contactListener.exploded || super.isFinishedBowling();
	}
	
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        // The flag is written only when true.
        if(contactListener!=null && contactListener.exploded){
        	stateSaver.putBoolean("exploded", contactListener.exploded);
        }
		super.saveState(stateSaver);
	}

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
	}

}
