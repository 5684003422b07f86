/*
 * Defines the physics body for a thrown bowling ball, either a sphere or an egg-shaped sphere
 * stretched along y, and the per-throw hooks that attach extra behaviour to the simulation world.
 * bowlingStarted (or addToSimulationAfterLoading) registers an optional subclass action and, while
 * any ball–pin contact listener exists, a world action that collects ball–pin manifolds with
 * positive impulse and passes them to every listener. The built-in listeners switch the world to a
 * custom gravity and randomly gild pins on their first touch. remove and bowlingFinished undo or
 * reset this state, and saveState/initWithStateLoader persist the settings needed to rebuild the
 * ball.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.collision.narrowphase.ManifoldPoint;
import com.welronix.pbachallenge.bullet.collision.shapes.MultiSphereShape;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;
import com.welronix.util.IterableList;
import com.welronix.util.ObjectUtil;
import com.welronix.util.Point3D;
import com.welronix.util.Random;

import java.util.Arrays;

public class Ball extends RigidBody {
	/**
	 * Half of an 8.5 inch diameter, converted by Units.inchToM; it sizes both shapes, the CCD
	 * settings and the lane tests below.
	 */
	public static final float BALL_RADIUS = Units.inchToM(8.5f/2);
	private static final SphereShape STANDARD_BALL_SHAPE = new SphereShape(BALL_RADIUS);
	private static final ConstructionInfo STANDARD_BALL_CONSTRUCTION_INFO = new ConstructionInfo(1, null, STANDARD_BALL_SHAPE, null);
	/**
	 * A single sphere of BALL_RADIUS at the origin; the static block then scales it along local y
	 * only, so it is longer on that axis than the standard ball.
	 */
	private static final MultiSphereShape GOOSE_EGG_SHAPE = new MultiSphereShape(new float[] { 0, 0, 0}, new float[] { BALL_RADIUS }
		);
	static {
	    GOOSE_EGG_SHAPE.setLocalScaling(new Vector3(1, 1.2187123f, 1));
	}
	public static boolean SOUND_DISABLED=false;

	private BallPinContactAction contactAction;
	private boolean contactListenerAdded;
	private boolean actionAdded=false;
	private IterableList<BallPinContactListener> contactListeners = new IterableList<BallPinContactListener>(BallPinContactListener.class);
	private float mass;
	private float midasTouchProbability;
	private MidasTouch midasContactListener;
	private Point3D gravity;
	private BallPinContactListener gravityContactListener;
	/**
	 * -1 means no pending override; any other value is a pin bitmask applied once at the next
	 * throw.
	 */
	private int nextGildOverride = -1;
	private boolean isEgg;
	private BowlingBall bowlingBall;
	private PhysicsSimulation simulation;

	public Ball(float mass, boolean isEgg, BowlingBall bowlingBall, PhysicsSimulation simulation) {
		super(getConstructionInfo(mass, isEgg));
		this.bowlingBall= bowlingBall;
		this.simulation = simulation;
		this.isEgg=isEgg;
		this.mass = mass;
		float radius = Ball.BALL_RADIUS;
		// Continuous collision detection starts once the body moves more than one radius in a step
		// and sweeps a sphere of the same radius.
		setCCDMotionThreshold(radius);
		setCCDSweptSphereRadius(radius);
	}

	/**
	 * The simulation is null here, so addToSimulationAfterLoading must run before add, remove or
	 * any throw hooks.
	 */
	public Ball(PLStateLoader stateLoader) {
		this(stateLoader.getFloat("mass"), stateLoader.getBoolean("egg"), null, null);
	}

	/**
	 * Overwrites shape, local inertia and mass on the one static ConstructionInfo and returns that
	 * same instance, so each constructor call sees only its own values.
	 */
	private static ConstructionInfo getConstructionInfo(float mass, boolean isEgg) {
		ConstructionInfo info = STANDARD_BALL_CONSTRUCTION_INFO;
		info.shape = isEgg ? GOOSE_EGG_SHAPE : STANDARD_BALL_SHAPE;
		info.shape.calculateLocalInertia(mass, info.localInertia.components);
		info.mass=mass;
		return info;
	}

	public BowlingBall getBowlingBall() {
		return bowlingBall;
	}

	protected PhysicsSimulation getSimulation() {
		return simulation;
	}

	public void add() {
		simulation.getWorld().addRigidBody(this);
	}
	
	public void bowlingStarted() {
		setActionsAdded(true, simulation);
	}
	
	public void bowlingFinished() {
		setCenterOfMassTransform(new Transform(new Quaternion(0, 0, 0, 1), new Vector3()));
	}
	
	/**
	 * Removes the body first, then detaches the actions; setActionsAdded also resets world gravity
	 * to the default.
	 */
	public void remove() {
		simulation.getWorld().removeRigidBody(this);
		setActionsAdded(false, simulation);
	}

	/**
	 * A plain ball is valid only with no BowlingBall or one with no special type; subclasses
	 * require their own type.
	 */
	public boolean isValid() {
		return bowlingBall == null || bowlingBall.getSpecialType() == BowlingBall.SpecialType.NONE;
	}

	private static final Vector3 tempVector = new Vector3();
	/**
	 * tempVector is a static scratch vector shared by every Ball, so these position checks are not
	 * reentrant across threads.
	 */
	public boolean isFinishedBowling() {
		getCenterOfMassPosition(tempVector);
		// activation state 2: the body is sleeping
		return tempVector.components[2]-BALL_RADIUS < -Lane.LANE_LENGTH || tempVector.components[1] < -BALL_RADIUS || getActivationState() == ISLAND_SLEEPING;
	}
	
	/**
	 * True while the ball's near edge is still short of -LANE_LENGTH on z but its centre has
	 * dropped below 0.4 radii in y.
	 */
	public boolean isGutterBall() {
		getCenterOfMassPosition(tempVector);
		return tempVector.components[2]-BALL_RADIUS > -Lane.LANE_LENGTH && tempVector.components[1] < BALL_RADIUS*0.4f;
	}
	
	public boolean isBelowLane() {
		getCenterOfMassPosition(tempVector);
		return tempVector.components[1] < BALL_RADIUS*0.4f;
	}
	
	public void reachedEnd() {
		applyCustomGravity();
	}

	/**
	 * Does nothing when no custom gravity is set, leaving the default set by setActionsAdded.
	 */
	private void applyCustomGravity() {
		if (gravity != null) {
			simulation.getWorld().setGravity(gravity.x, gravity.y, gravity.z);
		}
	}
	
	public boolean spinCanBeApplied() {
		return !isGutterBall() && !isFinishedBowling();
	}

	/**
	 * Listeners are refreshed on every add, even if the action is already added, so probability
	 * and gravity changes take effect each throw. actionAdded must be updated before
	 * addContactActionIfNecessary, which reads it to decide whether the contact action stays
	 * registered.
	 */
	private void setActionsAdded(boolean addThem, PhysicsSimulation simulation) {
		if (addThem) {
			updatePinTouchContactListener();
		}
		if (addThem!=actionAdded) {
			DiscreteDynamicsWorld.Action action=getCustomAction(simulation);
			if (action!=null) {
				if (addThem) {
					simulation.getWorld().addAction(action);
				} else {
					simulation.getWorld().removeAction(action);
				}
			}
			actionAdded=addThem;
			addContactActionIfNecessary();
		}
		// Reset gravity to normal
		simulation.getWorld().setGravity(0, -10, 0);
	}
	
	/**
	 * Creates or drops the gravity and Midas listeners to match the current settings, and re-rolls
	 * Midas gilding for the new throw.
	 */
	private void updatePinTouchContactListener() {
		if (gravity != null) {
			if (gravityContactListener == null) {
				gravityContactListener = new BallPinContactListener() {
					public void contacted(PhysicsSimulation simulation, Manifold[] contacts) {
						applyCustomGravity();
					}
				};
				addContactListener(gravityContactListener);
			}
		} else if (gravityContactListener != null) {
			removeContactListener(gravityContactListener);
			gravityContactListener = null;
		}
		
		if (midasTouchProbability > 0) {
			if (midasContactListener == null) {
				midasContactListener = new MidasTouch();
				addContactListener(midasContactListener);
			}
			midasContactListener.setMidasTouchProbability(midasTouchProbability);
			midasContactListener.reset();
			// Applied after reset so the pending bitmask replaces the random rolls, then cleared
			// so it affects only this throw.
			if (nextGildOverride != -1) {
				Pins.intToBools(nextGildOverride, midasContactListener.shouldGild);
				nextGildOverride = -1;
			}
		} else if (midasContactListener != null){
			removeContactListener(midasContactListener);
			midasContactListener = null;
		}
	}

	/**
	 * Subclass hook; null means no extra world action for this ball type.
	 */
	protected DiscreteDynamicsWorld.Action getCustomAction(PhysicsSimulation simulation) {
		return null;
	}

	public void addContactListener(BallPinContactListener listener) {
		contactListeners.add(listener);
		addContactActionIfNecessary();
	}
	
	public void removeContactListener(BallPinContactListener listener) {
		contactListeners.remove(listener);
		addContactActionIfNecessary();
	}
	
	/**
	 * The contact action is registered only while actions are added and at least one listener
	 * exists; contactListenerAdded tracks registration so the action is never added or removed
	 * twice.
	 */
	private void addContactActionIfNecessary() {
		boolean shouldBeAdded=actionAdded && contactListeners.size()>0;
		if (contactListenerAdded!=shouldBeAdded) {
			contactListenerAdded=shouldBeAdded;
			if (shouldBeAdded) {
				if (contactAction == null) {
					contactAction = new BallPinContactAction();
				}
				simulation.getWorld().addAction(contactAction);
			} else {
				simulation.getWorld().removeAction(contactAction);
			}
		}
		// Re-reads the pin and ball references on each call, so pins replaced in the simulation
		// are picked up.
		if (shouldBeAdded) {
			contactAction.updateBallsAndPins();
		}
	}
	
	public void setMidasTouchProbability(float probability) {
		this.midasTouchProbability = probability;
	}
	
	/**
	 * Stores a copy, so later changes to the caller's Point3D do not alter the ball's gravity.
	 */
	public void setGravity(Point3D newGravity) {
		if (newGravity == null) {
			this.gravity = null;
		} else {
			this.gravity = new Point3D(newGravity);
		}
	}

	/**
	 * Decides per throw which of the 10 pins turn gold, and gilds each chosen pin on its first
	 * contact with the ball.
	 */
	private class MidasTouch implements BallPinContactListener {
		private float touchPercent;

		private boolean[] alreadyTouched = new boolean[10];
		private boolean[] shouldGild = new boolean[10];

		public MidasTouch() {
		}

		public void setMidasTouchProbability(float touchPercent) {
			this.touchPercent = touchPercent;
		}

		public void reset() {
			Arrays.fill(alreadyTouched, false);
			// Each pin is gilded independently with probability touchPercent; at 0.3 about three
			// of ten pins are chosen per throw.
			for (int i = 0; i < 10; i++) {
				shouldGild[i] = Random.sharedRandom.nextFloat() < touchPercent;
			}
		}

		public void contacted(PhysicsSimulation simulation, Manifold[] contacts) {
			for (Manifold manifold : contacts) {
				Pin pin;
				CollisionObject body0 = manifold.body0();
				// The manifold may list the pin as either body, so body1 is used when body0 is not
				// a Pin.
				if (body0 instanceof Pin)
					pin = (Pin)body0;
				else
					pin = (Pin)manifold.body1();
				
				if (pin == null) {
					Assert.fail("Midas touch contact on null pin. manifold.body0(): " + manifold.body0() + ". manifold.body1(): " + manifold.body1());
					continue;
				}
				int pinIndex = pin.getPinIndex();
				// alreadyTouched limits each pin to one gilding check per throw, since contacts
				// repeat every step; pin 3 is passed as mask 1<<3 = 8.
				if (!alreadyTouched[pinIndex]) {
					alreadyTouched[pinIndex] = true;
					if (shouldGild[pinIndex]) {
						simulation.setPinsGold(1<<pinIndex, true);
					}
				}
			}
		}
	}
	
	/**
	 * World action that runs every simulation step and forwards only ball–pin manifolds carrying
	 * real contact force to the Ball's listeners.
	 */
	private class BallPinContactAction implements DiscreteDynamicsWorld.Action {
		CollisionObject[] pins =new CollisionObject[10];
		CollisionObject[] ball;

		protected BallPinContactAction() {
			for (int i=0; i<10; i++) {
				pins[i]=simulation.getBowlingPin(i);
			}
			ball=getBalls();
		}

		private void updateBallsAndPins() {
			for (int i=0; i<10; i++) {
				pins[i]=simulation.getBowlingPin(i);
			}
			ball=getBalls();
		}

		public void updateAction(DiscreteDynamicsWorld world, float timeStep) {
			Manifold[] contacts=world.getContacts(ball, pins);

			if (contacts == null || contacts.length <= 0)
				return;

			int contactCount = 0;
			// Compacts kept manifolds into the front of the same array; the write index never
			// passes the read index, so unread entries are not overwritten. A manifold is kept
			// when any of its points has positive applied impulse.
			for (Manifold manifold : contacts) {
				int pointCount = manifold.size();
				for (int point = 0; point < pointCount; point++) {
					manifold.getContactPoint(point, manifoldPoint);
					if (manifoldPoint.getAppliedImpulse() > 0) {
						contacts[contactCount++] = manifold;
						break;
					}
				}
			}

			if (contactCount > 0) {
				// Copies only when some manifolds were dropped; for 3 manifolds with the middle
				// one impulse-free, contactCount is 2 and a 2-element array is passed on.
				if (contactCount != contacts.length) {
					Manifold[] finalContacts = new Manifold[contactCount];
					System.arraycopy(contacts, 0, finalContacts, 0, contactCount);
					contacts = finalContacts;
				}
				contacted(contacts);
			}
		}

		private void contacted(Manifold[] contacts) {
			// Listeners are read into an array before the loop, so a listener may remove itself
			// during its callback, as the bomb explosion does.
			BallPinContactListener[] listeners = contactListeners.safeEnumerate().get();
			for (BallPinContactListener listener : listeners) {
				listener.contacted(simulation, contacts);
			}
		}
	}

	/**
	 * Shared scratch point filled by getContactPoint for each manifold point checked.
	 */
	private static final ManifoldPoint manifoldPoint = new ManifoldPoint();

	public static interface BallPinContactListener {
		public void contacted(PhysicsSimulation simulation, Manifold[] contacts);
	}

	/**
	 * Gravity and the bowling ball identifier are written only when set; initWithStateLoader
	 * checks for the gravity key to match.
	 */
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		stateSaver.putBoolean("egg", isEgg);
		stateSaver.putFloat("mass", mass);
		stateSaver.putFloat("midasTouchProbability", midasTouchProbability);
		if (gravity != null) {
			stateSaver.putPoint3D("gravity", gravity);
		}
		if (bowlingBall != null) {
			stateSaver.putString("bowlingBall", bowlingBall.getIdentifier());
		}
		super.saveState(stateSaver);
	}

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		midasTouchProbability = stateLoader.getFloat("midasTouchProbability");
		if (stateLoader.containsKey("gravity")) {
			gravity = stateLoader.getPoint3D("gravity");
		}
		bowlingBall= BowlingBall.getBowlingBall(stateLoader.getString("bowlingBall"));
	}

	/**
	 * Two balls are equal when class, shape kind, mass, Midas probability and bowling ball
	 * identifier match, and the superclass comparison also holds.
	 */
	public boolean equals(Object object) {
		if (object==null || object.getClass()!=getClass()) {
			return false;
		}
		Ball ball=(Ball)object;
		if (ball.isEgg!=isEgg) {
			return false;
		}
		if (ball.mass!=mass || ball.midasTouchProbability != midasTouchProbability || (ball.bowlingBall==null)!=(bowlingBall==null) || (bowlingBall != null && !ObjectUtil.isEqual(ball.bowlingBall.getIdentifier(), bowlingBall.getIdentifier()))) {
			return false;
		}
		
		return super.equals(object);
	}

	protected CollisionObject[] ballCache;
	/**
	 * Lazily builds one single-element array holding this ball and reuses it for every contact
	 * query.
	 */
	protected CollisionObject[] getBalls() {
		if (ballCache == null) {
			ballCache = new CollisionObject[]{this};
		}
		return ballCache;
	}

	/**
	 * Returns 0 when Midas touch is off; otherwise the bitmask of pins rolled, or overridden, to
	 * gild this throw.
	 */
	public int getPinsToGild() {
		if (midasContactListener == null) {
			return 0;
		}
		return Pins.boolsToInt(midasContactListener.shouldGild);
	}

	public void setPinsToGild(int bitmask) {
		nextGildOverride = bitmask;
	}

	/**
	 * Sets the simulation field first, because setActionsAdded and the contact action read it.
	 */
	public void addToSimulationAfterLoading(BowlingSimulation simulation) {
		this.simulation = simulation;
		simulation.getWorld().addRigidBody(this);
		setActionsAdded(true, this.simulation);
	}

	public boolean activate() {
		return false;
	}

}
