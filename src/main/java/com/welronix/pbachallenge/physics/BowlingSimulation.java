/*
 * Simulates one bowling lane as a rigid-body world holding the lane, two gutters, invisible side
 * and back planes, ten pins, the ball and a rake held by a slider constraint. Callers place the
 * ball with bowl and then advance time with update. A trigger action inside the world runs on each
 * step: it lowers the rake once the ball is finished or 20 seconds pass, and three seconds later
 * it counts the pins. Counting rematches pin objects to the spots they stand on by swapping array
 * slots, and each swap and the count itself post notifications. A separate rake action, started by
 * doRakeSweep, drives the rake back and forward and then takes it out of the world.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.shapes.BoxShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.collision.shapes.StaticPlaneShape;
import com.welronix.pbachallenge.bullet.collision.shapes.TriangleIndexVertexArray;
import com.welronix.pbachallenge.bullet.collision.shapes.TriangleMeshShape;
import com.welronix.pbachallenge.bullet.dynamics.constraintsolver.SliderConstraint;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.Units;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;

import java.util.Arrays;
import java.util.List;

public class BowlingSimulation implements PhysicsSimulation {
	
	public static final float FIXED_TIME_STEP = 1/60f;

	public static final int MAX_SUB_STEPS = 6;
	
	/**
	 * Maximum time to wait for the ball before lowering the rake
	 */
	public static final float MAX_SIMULATION_TIME = 20;
	
	/**
	 * dt never should be bigger than MAX_SUB_STEPS*FIXED_TIME_STEP
	 */
	public static final float MAX_DT = MAX_SUB_STEPS*FIXED_TIME_STEP;
	
	/**
	 * Delay between lowering the rake and counting the pins
	 */
	public static final float RAKE_LOWER_TO_PIN_COUNT_DELAY = 3;

	private static final float RAKE_MASS = 100;

	/**
	 * Sets how far behind the lane the back wall plane stands.
	 */
	private static final float PIN_PIT_LENGTH = Units.feetToM(3);
	
	private static final float GUTTER_WIDTH = Units.inchToM(9.5f);
	
	public static final float PIN_SPACING = Units.inchToM(12);	// Distance between pins
	/**
	 * Pins form equilateral triangles with a side of PIN_SPACING, so rows are 12·√3/2 ≈ 10.39
	 * inches apart.
	 */
	public static final float ROW_SPACING = 0.5f * PIN_SPACING * (float)Math.sqrt(3);
	public static final float PIN_Y = Pin.PIN_CENTER_OF_MASS_HEIGHT;
	/**
	 * Pin spots lie along negative z, the direction bowl sends the ball when the angle is 0.
	 */
	public static final float PIN_ZERO_Z = Units.feetToM(-60);
	private static final float RAKE_THICKNESS = Units.inchToM(1.5f);

	public static final String SWAPPED_PIN_1 = "pin1";
	public static final String SWAPPED_PIN_2 = "pin2";
	public static final String PINS_GILDED_NOTIFICATION = "PBBowlingSimulationPinsGilded";
	public static final String RAKE_ADDED_NOTIFICATION = "PBBowlingSimulationRakeAdded";
	public static final String RAKE_SWEEP_FINISHED_NOTIFICATION = "PBBowlingSimulationRakeSweepFinished";
	public static final String PINS_COUNTED_NOTIFICATION = "PBBowlingSimulationPinsCounted";
	public static final String PINS_SWAPPED_NOTIFICATION = "PBBowlingSimulationPinsSwapped";
	public static final String GUTTER_BALL_NOTIFICATION = "PBBowlingSimulationGutterBall";
	
	/**
	 * These scratch objects are static, so every instance shares them and each method overwrites
	 * them; no value in them survives from one call to the next.
	 */
	private static final Transform tempTransform = new Transform();
	private static final Quaternion tempQuaternion = new Quaternion();
	private static final Vector3 upVector = new Vector3(0, 1, 0);
	private static final Point3D tempPoint = new Point3D();
	private static final float[] tempMatrix = new float[16];
	private static final Vector3 tempVector = new Vector3();
	
	/*
	 * The rake rests at this z position and returns to it after each sweep.
	 */
	public static final float RAKE_SWEEP_FRONT = -17.83f;
	
	/**
	 * Static planes, put into and taken out of the world together by addWalls and removeWalls.
	 */
	private RigidBody leftBarrier;
	private RigidBody rightBarrier;
	private RigidBody backWall;
	
	private Ball ball;
	/**
	 * Indexed by spot. Pin counting swaps entries, so after a count, slot i holds the pin found
	 * standing on spot i whenever one was found.
	 */
	private Pin[] pins = new Pin[10];
	/**
	 * True while the pin's body is in the world; addPin, removePin, resetPin and loadSaveData keep
	 * it in step with the world.
	 */
	private boolean pinAdded[] = new boolean[10];
	/**
	 * Set by resetPin, steadyPin, setStandingPins and the pin count; read through getStandingPins
	 * as a bit mask.
	 */
	private boolean pinStanding[] = new boolean[10];
	
	private RakeTriggerAction rakeTriggerAction = new RakeTriggerAction();
	private RakeAction rakeAction = new RakeAction();
	private DiscreteDynamicsWorld world = new DiscreteDynamicsWorld();
	private Lane lane;
	private RigidBody rake;
	private SliderConstraint rakeConstraint;
	/**
	 * Cleared by each bowl and set at most once per bowl by bowledGutterBall.
	 */
	private boolean gutterBall;
	/**
	 * Counts trigger-action calls since the last bowl, so it counts fixed sub-steps rather than
	 * frames.
	 */
	private int totalUpdates;
	private boolean rakeAdded;
	private boolean wallsAdded;

	/**
	 * One ConstructionInfo is reused for every body, so each field change carries into all later
	 * bodies. Mass stays 0 until the rake is built, which makes the walls and gutters static.
	 */
	public BowlingSimulation() {
		/*
		 * Add invisible walls so ball(s) don't go over the lane or into the 
		 * pin pit, and add the gutters
		 */
		StaticPlaneShape planeShape = new StaticPlaneShape(1, 0, 0, 0);
		RigidBody.ConstructionInfo construction = new RigidBody.ConstructionInfo(0, null, planeShape);
		
		// The normal +x points back toward the lane, so the plane sits at the outer edge of the
		// left gutter and keeps the ball from leaving that side; the right plane mirrors it with
		// normal -x.
		construction.startTransform = new Transform(null, new Vector3(-0.5f*Lane.LANE_WIDTH - GUTTER_WIDTH, 0, 0));
		leftBarrier = new RigidBody(construction);

		construction.startTransform = new Transform(null, new Vector3(0.5f*Lane.LANE_WIDTH + GUTTER_WIDTH, 0, 0));
		planeShape = new StaticPlaneShape(-1, 0, 0, 0);
		construction.shape = planeShape;
		rightBarrier = new RigidBody(construction);
		
		construction.startTransform = new Transform(null, new Vector3(0, 0, -Lane.LANE_LENGTH - PIN_PIT_LENGTH));
		planeShape = new StaticPlaneShape(0, 0, 1, 0);
		construction.shape = planeShape;
		// Zero friction applies only to the back wall; it is restored to 0.5 right after the walls
		// are added, before the gutters and rake are built.
		construction.friction = 0;
		backWall = new RigidBody(construction);
		addWalls();
		construction.friction = 0.5f;
		
		TriangleIndexVertexArray gutterModel = TriangleIndexVertexArray.createFromModel("physics_gutter.cmdl");
		TriangleMeshShape gutterShape = new TriangleMeshShape(gutterModel, true);
		construction.shape = gutterShape;
		// Each gutter's centre is half a lane plus half a gutter from the middle, and the gutter
		// sits 1 mm below y = 0.
		construction.startTransform = new Transform(null, new Vector3(0.5f*(Lane.LANE_WIDTH+GUTTER_WIDTH), -0.001f, 0));
		RigidBody gutter = new RigidBody(construction);
		world.addRigidBody(gutter);
		
		construction.startTransform = new Transform(null, new Vector3(-0.5f*(Lane.LANE_WIDTH+GUTTER_WIDTH), -0.001f, 0));
		gutter = new RigidBody(construction);
		world.addRigidBody(gutter);

		
		/*
		 * Create the lane
		 */
		lane = new Lane();
		world.addRigidBody(lane);
		world.addAction(lane.getOilUpdateAction(this));		

		/*
		 * Create the pins
		 */
		for (int i = 0; i < pins.length; i++) {
			pins[i] = new Pin(null);
			pins[i].setPinIndex(i);
			// pinAdded starts false, so this first reset also adds each pin to the world, asleep
			// on its spot.
			resetPin(i);
		}
		
		CollisionShape rakeShape = new BoxShape(Lane.LANE_WIDTH+GUTTER_WIDTH, 100, RAKE_THICKNESS * 0.5f);
		construction.shape = rakeShape;
		construction.startTransform = new Transform(null, new Vector3(0, 0, RAKE_SWEEP_FRONT));
		// Mass and inertia are set only now, so the rake is the one dynamic body built from this
		// ConstructionInfo. It is kept out of the world until addRake.
		construction.mass = RAKE_MASS;
		rakeShape.calculateLocalInertia(RAKE_MASS, construction.localInertia.components);
		rake = new RigidBody(construction);

		Vector3 rotationAxis = tempVector;
		rotationAxis.set(0, 1, 0);
		// A quarter turn about y maps the frame's x axis onto z, the axis along which RakeAction
		// drives the rake.
		Quaternion rotation = new Quaternion(rotationAxis, -(float)(Math.PI/2));
		rotationAxis.setZero();
		Transform frameA = new Transform(rotation, rotationAxis);
		// Built once here; addRake and removeRake only add it to the world and take it out again.
		rakeConstraint = new SliderConstraint(rake, frameA, false);
		rakeConstraint.setLowerLinLimit(0);
		rakeConstraint.setUpperLinLimit(2.0f);
		
		// The trigger action stays in the world for the simulation's lifetime; bow and
		// resetRakeTrigger only reset its timers.
		world.addAction(rakeTriggerAction);
	}

	public void update(float dt) {
		// The trigger and lane oil actions run inside this call, once per fixed sub-step.
		world.stepSimulation(dt, MAX_SUB_STEPS, FIXED_TIME_STEP);
	}
	
	/**
	 * Only the reference changes. The trigger action calls methods on the ball at every step until
	 * the rake is lowered, so a ball must be set before the world is stepped.
	 */
	public void setPhysicsBall(Ball newBall) {
		if (newBall != ball) {
			ball = newBall;
		}
	}

	@Override
	public Ball getPhysicsBall() {
		return ball;
	}

	@Override
	public Pin getBowlingPin(int index) {
		return pins[index];
	}

	/**
	 * Puts a pin upright on its spot at rest and asleep. A null slot is skipped. The first call
	 * for a pin, or any call after removePin, adds the body to the world; later calls leave it in
	 * the world and reapply the world's gravity to it.
	 */
	public void resetPin(int index) {
		Pin pin = pins[index];
		
		if (pin != null) {
			pinStanding[index] = true;
			
			pins[index].setLinearVelocity(0, 0, 0);
			pins[index].setAngularVelocity(0, 0, 0);
			
			Point3D pos = tempPoint;
			Pins.getPinCenter(index, pos);
			Transform transform = tempTransform;
			transform.setOrigin(pos.x, pos.y, pos.z);
			
			Quaternion rotation = tempQuaternion;
			rotation.setRotation(upVector, 0f);
			transform.setRotation(rotation);
			
			pins[index].setCenterOfMassTransform(transform);
			
			// 2: island sleeping
			pins[index].forceActivationState(RigidBody.ISLAND_SLEEPING);

			if (!pinAdded[index]) {
				pinAdded[index] = true;
				world.addRigidBody(pins[index]);
			} else {
				pins[index].setGravity(world.getGravity(null));
			}
		}
	}
	
	@Override
	public void setPinsGold(int pins, boolean gold) {
		boolean anyChanged = false;
		
		for (int i = 0; i < 10; i++) {
			if (Pins.getPin(pins, i) && this.pins[i].isGilded() != gold) {
				this.pins[i].setGilded(gold);
				anyChanged = true;
			}
		}
		
		if (anyChanged) {
			NotificationCenter.getDefaultCenter().postNotification(PINS_GILDED_NOTIFICATION, this);
		}
	}
	
	/**
	 * Bit i is set when pin i is gilded; for example, gilded pins 0 and 2 return 5.
	 */
	public int getGildedPins() {
		int gildedPins = 0;
		
		for (int i = 0; i < 10; i++) {
			if (pins[i].isGilded()) {
				gildedPins |= 1 << i;
			}
		}
		
		return gildedPins;
	}

	/**
	 * removePin and addPin are idempotent through pinAdded.
	 */
	public void removePin(int index) {
		if (pinAdded[index]) {
			world.removeRigidBody(pins[index]);
			pinAdded[index] = false;
		}
	}
	
	public void addPin(int index) {
		if (!pinAdded[index]) {
			pinAdded[index] = true;
			world.addRigidBody(pins[index]);
		}
	}

	public boolean isPinAdded(int pin) {
		return pinAdded[pin];
	}

	/**
	 * Forces a pin to stay put. Pins tend to shift in place too much so we make them stand up and stay perfectly still for the count
	 * 
	 * @param pin index of the pin
	 */
	public void steadyPin(int pin) {
		pinStanding[pin] = true;
		pins[pin].setLinearVelocity(0, 0, 0);
		pins[pin].setAngularVelocity(0, 0, 0);
		MotionState motionState = pins[pin].getMotionState();
		
		Transform transform = tempTransform;
		motionState.getWorldTransform(transform);
		float[] matrix = tempMatrix;
		// The OpenGL matrix is column-major: elements 0–2 are the body's x axis, 4–6 its y axis,
		// 8–10 its z axis and 12–14 its position.
		transform.getOpenGLMatrix(matrix);
		
		Point3D pinCenter = Pins.getPinCenter(pin);
		// Dropping the y part of the x axis projects it onto the ground plane, which keeps only
		// the heading.
		matrix[1] = 0;
		
		float length2 = matrix[0]*matrix[0] + matrix[2]*matrix[2];
		
		// A squared length at or below 0.01, that is a projection shorter than 0.1, means the x
		// axis is nearly vertical. The heading is then undefined, so no turn is used.
		if (Math.abs(length2) > 0.01f) {
			float length = (float) Math.sqrt(length2);
			float scale = 1 / length;
			matrix[0] *= scale;
			matrix[2] *= scale;
		} else {
			matrix[0] = 1;
			matrix[2] = 0;
		}
		// Keep only the rotation around the up axis and put the pin on its spot
		matrix[3] = 0;
		matrix[4] = 0;
		matrix[5] = 1;
		matrix[6] = 0;
		matrix[7] = 0;
		// For a heading θ, m0 = cos θ and m2 = -sin θ, so the z axis (-m2, 0, m0) = (sin θ, 0, cos
		// θ) completes an upright rotation about y.
		matrix[8] = -matrix[2];
		matrix[9] = 0;
		matrix[10] = matrix[0];
		matrix[11] = 0;
		matrix[12] = pinCenter.x;
		matrix[13] = pinCenter.y;
		matrix[14] = pinCenter.z;
		matrix[15] = 1;
		pins[pin].setCenterOfMassTransform(matrix);

		// 2: island sleeping
		pins[pin].setActivationState(RigidBody.ISLAND_SLEEPING);
	}
	
	public Lane getLane() {
		return lane;
	}
	
	@Override
	public DiscreteDynamicsWorld getWorld() {
		return world;
	}
	
	public boolean isPinStanding(int pin) {
		return pinStanding[pin];
	}
	
	/**
	 * Returns the spot a pin stands on, or -1 when it is not in the world, is tilted, is spinning
	 * or is near no spot. Scratch storage is overwritten, so the result must be used before the
	 * next call.
	 */
	public int checkPinStanding(int index) {
		if (!pinAdded[index]) {
			return -1;
		}
		Pin pin = pins[index];
		float[] matrix = tempMatrix;
		pin.getCenterOfMassTransform(matrix);

		// Is the pin stuck at an angle (not knocked down or upright)?
		if (matrix[5] < 0.8f) {
			return -1;
		}

		/*
		 * Though it is upright, we still need to check if it's rolling...
		 */
		pin.getAngularVelocity(tempVector.components);
		// Comparing the squared length with 1 is the same as comparing the spin rate with 1 rad/s.
		if (tempVector.length2() > MAX_PIN_ANGULAR_VELOCITY) {
			return -1;
		}
		
		/*
		 * Pins knocked away (e.g. into the pit) must not be counted, so the 
		 * pin has to be within 4 inches of one of the pin spots
		 */
		for (int i = 0; i < 10; i++) {
			Point3D pinPos = tempPoint;
			Pins.getPinCenter(i, pinPos);
			float dx = pinPos.x - matrix[12];
			float dy = pinPos.y - matrix[13];
			float dz = pinPos.z - matrix[14];
			if (dx*dx + dy*dy + dz*dz < MAX_PIN_MOVE_DISTANCE_SQUARED) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public int getStandingPins() {
		int standingPins = 0;
		
		for (int i = 0; i < pinStanding.length; i++) {
			if (isPinStanding(i)) {
				standingPins |= (1 << i);
			}
		}
		
		return standingPins;
	}

	/**
	 * Only adds pins that are marked standing but missing from the world; pins whose bit is clear
	 * stay in the world.
	 */
	public void setStandingPins(int pins) {
		for (int i = 0; i < pinStanding.length; i++) {
			pinStanding[i] = Pins.getPin(pins, i);
			if (pinStanding[i] && !pinAdded[i]) {
				addPin(i);
			}
		}
	}

	/**
	 * Each selected pin goes back to its spot. The others are taken out of the world only when
	 * removePinsNotReset is true; otherwise they stay where they lie.
	 */
	public void resetStandingPins(int pins, boolean removePinsNotReset) {
		for (int i = 0; i < 10; i++) {
			if (Pins.getPin(pins, i)) {
				resetPin(i);
			} else if (removePinsNotReset) {
				removePin(i);
			}
		}
		Pins.intToBools(pins, pinStanding);
	}

	public boolean getGutterBall() {
		return gutterBall;
	}
	
	private void bowledGutterBall() {
		gutterBall = true;
		NotificationCenter.getDefaultCenter().postNotification(GUTTER_BALL_NOTIFICATION, this);
	}

	
	public void bowl(SaveGame save, Player player) {
		// Make sure the ball is in the world, any pending stuff happens
		synchronize();
		
		totalUpdates = 0;
		
		// Called even when no rake is present; removeRake takes it out unconditionally.
		removeRake();

		gutterBall = false;

		if (player instanceof RemotePlayer) {
			RemotePlayer remoteOpponent = (RemotePlayer)player;
			if (remoteOpponent.getForfeited()) {
				// A forfeited remote player's ball starts at the left lane edge at release height,
				// heading down the lane at 15 with 0.2 toward -x.
				ball.setCenterOfMassTransform(new Transform(new Quaternion(0, 0, 0, 1), new Vector3(-0.5f*Lane.LANE_WIDTH, Player.BALL_RELEASE_HEIGHT, 0)));
				ball.setLinearVelocity(-0.2f, 0, -15);
				ball.activate(true);
			} else {
				ball.setFromPhysicsState(remoteOpponent.getInitialBallPhysicsState());
				ball.bowlingStarted();
			}
		} else if (player instanceof ComputerPlayer && player.shouldMiss()) {
			// A computer player that should miss releases from x = 0 at fixed speed 12 with no
			// spin. With angle 0 the velocity is (0, 0, -12).
			Transform transform = tempTransform;
			transform.setOrigin(0, player.getBallReleaseHeight(), 0);
			
			Quaternion rotation = tempQuaternion;
			rotation.setRotation(upVector, 0f);
			transform.setRotation(rotation);
			
			ball.setCenterOfMassTransform(transform);
			float angle = player.getAngle();

			float speed = 12;
			// The angle turns the direction in the x–z plane; a positive angle adds a -x
			// component.
			ball.setLinearVelocity(-speed*(float)Math.sin(angle), 0, -speed*(float)Math.cos(angle));
			ball.setAngularVelocity(0, 0, 0);
			ball.activate(false);
			ball.bowlingStarted();
		} else {
			Transform transform = tempTransform;
			transform.setOrigin(player.getPosition(), player.getBallReleaseHeight(), 0);
			
			Quaternion rotation = tempQuaternion;
			rotation.setRotation(upVector, 0f);
			transform.setRotation(rotation);
			
			ball.setCenterOfMassTransform(transform);
			float speed = player.getSpeed();
			float angle = player.getAngle();
			ball.setLinearVelocity(-speed*(float)Math.sin(angle), 0, -speed*(float)Math.cos(angle));
			
			// Only humans get a -1 spin about x. The spin about z is the player's spin plus the
			// ball's innate spin.
			float ballSpin;
			if (player instanceof HumanPlayer) {
				ballSpin = -1;
			} else {
				ballSpin = 0;
			}
			ball.setAngularVelocity(ballSpin, 0, player.getInitialSpin() + player.getBowlingBall(save).getInnateSpin());
			ball.activate(false);
			ball.bowlingStarted();
		}
		synchronize();

		// Restarts the trigger timers so the 20-second limit and the count delay are measured from
		// this bowl.
		rakeTriggerAction.reset();		
	}

	public void finishBowl() {
		removeRake();
	}

	public void addRake() {
		// The flag keeps the rake from being added twice. It is reset only by removeRake.
		if (!rakeAdded) {
			rakeAdded = true;
			Vector3 pos = tempVector;
			pos.set(0, 0, RAKE_SWEEP_FRONT);
			rake.setCenterOfMassPosition(pos);

			pos.setZero();
			rake.setLinearVelocity(pos.components);
			// Group 1 with mask ~2 lets the rake collide with every group except those carrying
			// bit 2.
			int COL_RAKE = 1; 
			int BOWLING_MASK = ~2;
			world.addRigidBody(rake, (short)COL_RAKE, (short)BOWLING_MASK);
			// Gravity is zeroed after adding, because Bullet's addRigidBody gives dynamic bodies
			// the world gravity; this way the rake does not fall.
			rake.setGravity(pos);
			rake.clearForces();
			// 4: disable deactivation
			rake.setActivationState(RigidBody.DISABLE_DEACTIVATION);
			
			world.addConstraint(rakeConstraint, false);
			NotificationCenter.getDefaultCenter().postNotification(RAKE_ADDED_NOTIFICATION, this);
		}		
	}
	
	public void doRakeSweep() {
		// The rake must already be in the world through addRake; the sweep then starts from the
		// front rest position at zero speed.
		Vector3 pos = tempVector;
		pos.set(0, 0, RAKE_SWEEP_FRONT);
		rake.setCenterOfMassPosition(pos);

		pos.setZero();
		rake.setLinearVelocity(pos.components);

		rakeAction.reset();
		world.addAction(rakeAction);
	}

	public void endRakeSweep() {
		NotificationCenter.getDefaultCenter().postNotification(RAKE_SWEEP_FINISHED_NOTIFICATION, this);
	}
	
	public RigidBody getRake() {
		return rake;
	}
	
	/**
	 * Removes the action, the constraint and the body without checking rakeAdded.
	 */
	public void removeRake() {
		world.removeAction(rakeAction);
		world.removeConstraint(rakeConstraint);
		rakeAdded = false;
		world.removeRigidBody(rake);
	}

	public void addWalls() {
		if (!wallsAdded) {
			wallsAdded = true;
			world.addRigidBody(leftBarrier);
			world.addRigidBody(rightBarrier);
			world.addRigidBody(backWall);
		}
	}

	public void removeWalls() {
		if (wallsAdded) {
			wallsAdded = false;
			world.removeRigidBody(leftBarrier);
			world.removeRigidBody(rightBarrier);
			world.removeRigidBody(backWall);
		}
	}
	
	public void resetRakeTrigger() {
		rakeTriggerAction.reset();
	}
	
	/**
	 * pinStanding is copied into boxed Booleans entry by entry; the ball is stored only when one
	 * is set.
	 */
	public Dictionary getSaveData() {
		Dictionary data = new Dictionary();
		data.put("pins", pins);

		Boolean[] boolPins = new Boolean[10];
		for (int i = 0; i < 10; i++) {
			boolPins[i] = pinStanding[i];
		}
		data.put("pinStanding", boolPins);

		if (ball != null) {
			data.put("ball", ball);
		}
		
		Vector3 gravity = world.getGravity(new Vector3());
		data.putPoint3D("gravity", gravity.components[0], gravity.components[1], gravity.components[2]);
		return data;
	}
	
	/**
	 * Both lists need at least ten entries. Pins marked not standing are left out of the world, so
	 * pinAdded and pinStanding match after loading.
	 */
	public void loadSaveData(Dictionary data) {
		List pinsList = data.getList("pins");
		List standingList = data.getList("pinStanding");
		
		for (int i = 0; i < pins.length; i++) {
			world.removeRigidBody(pins[i]);
			pins[i] = (Pin)pinsList.get(i);
			pins[i].setPinIndex(i);
			pinAdded[i] = pinStanding[i] = (Boolean)standingList.get(i);
			if (pinStanding[i]) {
				world.addRigidBody(pins[i]);
			}
		}
		
		// Falls back to (0, -10, 0) when no gravity was saved.
		Point3D gravity = data.getPoint3D("gravity", 0, -10, 0);
		world.setGravity(gravity.x, gravity.y, gravity.z);
		
		Object loadedBall = data.get("ball");
		// A missing or wrong-typed entry leaves the current ball in place.
		if (loadedBall instanceof Ball) {
			setPhysicsBall((Ball)loadedBall);
		}
	}
	
	public void synchronize() {
		world.stepSimulation(0, 0, 0);
	}
	
	public int getTotalUpdates() {
		return totalUpdates;
	}
	
	public boolean criticalPhysicsPointReached() {
		// True from the step when the trigger lowered the rake until the next reset.
		return rakeTriggerAction.rakeAddedByTrigger;
	}
	
	private static final float MAX_PIN_ANGULAR_VELOCITY = 1;
	private static final float MAX_PIN_MOVE_DISTANCE_SQUARED = Units.inchToM(4)*Units.inchToM(4);

	/**
	 * Works in two stages: it waits for the ball to finish (or for time to run out) and lowers the
	 * rake, then waits RAKE_LOWER_TO_PIN_COUNT_DELAY and counts the pins once. After that it does
	 * nothing until reset.
	 */
	private class RakeTriggerAction implements DiscreteDynamicsWorld.Action {
		private float totalTime;
		private float timeToPinCount;
		private boolean pinsCounted;
		private boolean rakeAddedByTrigger;
		
		@Override
		public void updateAction(DiscreteDynamicsWorld world, float dt) {
			totalUpdates++;
			if (!rakeAddedByTrigger) {
				totalTime += dt;
				if (ball.isFinishedBowling() || totalTime > MAX_SIMULATION_TIME) {
					/*
					 * The ball is done (or time ran out), so lower the rake 
					 * before the pins get counted
					 */
					addRake();
					rakeAddedByTrigger = true;
				} else if (!gutterBall && ball.isGutterBall()) {
					bowledGutterBall();
				}
			} else if (!pinsCounted) {
				timeToPinCount += dt;
				
				// At 60 sub-steps a second, the count happens about 180 steps after the rake is
				// lowered.
				if (timeToPinCount >= RAKE_LOWER_TO_PIN_COUNT_DELAY) {
					pinsCounted = true;
					// The flags are rebuilt from scratch, so a pin that has fallen since the last
					// reset reads as down.
					Arrays.fill(pinStanding, false);
					for (int i = 0; i < 10; i++) {
						int whichPin = checkPinStanding(i);
						// A second pin on a spot already counted stays where it is; swapping it
						// back and forth with the counted one would never end.
						if (whichPin != -1 && !pinStanding[whichPin]) {
							pinStanding[whichPin] = true;
							// Example: the pin in slot 3 stands on spot 5, so slots 3 and 5 swap
							// their pins, indices and pinAdded flags, and spot 5 is marked.
							if (whichPin != i) {
								Pin tmpPin = pins[i];
								pins[i] = pins[whichPin];
								pins[i].setPinIndex(i);
								pins[whichPin] = tmpPin;
								tmpPin.setPinIndex(whichPin);
								boolean tmp = pinAdded[i];
								pinAdded[i] = pinAdded[whichPin];
								pinAdded[whichPin] = tmp;
								Dictionary dict = Dictionary.dictionaryWithObjectsAndKeys(Integer.valueOf(i), SWAPPED_PIN_1, Integer.valueOf(whichPin), SWAPPED_PIN_2);
								NotificationCenter.getDefaultCenter().postNotification(PINS_SWAPPED_NOTIFICATION, BowlingSimulation.this, dict);
								// Check the pin now in slot i as well.
								i--;
							}
						}
					}
					NotificationCenter.getDefaultCenter().postNotification(PINS_COUNTED_NOTIFICATION, BowlingSimulation.this);
				}
			}
		}

		public void reset() {
			totalTime = 0;
			timeToPinCount = 0;
			pinsCounted = false;
			rakeAddedByTrigger = false;
		}
		
	}
	
	/**
	 * The phases run in declared order. Each STOP phase brakes to rest before the next phase
	 * begins.
	 */
	private enum RakePhase {
		SWEEP_BACK,
		SWEEP_BACK_STOP,
		SWEEP_FORWARD,
		SWEEP_FORWARD_STOP,
	}
	
	/**
	 * Moves the rake along z under a speed limit and an acceleration limit. Reaching RAKE_SPEED
	 * takes 2.1097522/7.91157 ≈ 0.2667 s and covers 0.2813 m; braking takes the same. The 1.547151
	 * m gap between the two rest positions is therefore crossed in 0.2667 + 0.4667 + 0.2667 = 1 s.
	 */
	private class RakeAction implements DiscreteDynamicsWorld.Action {
		private RakePhase phase;
		
		private static final float SWEEP_TIME = 1;
		
		private static final float RAKE_SWEEP_BACK = -19.377151f;
		private static final float RAKE_SPEED = 2.1097522f;
		
		private static final float RAKE_ACCELERATION = 7.91157f;
		private static final float RAKE_ACCELERATION_TIME = 0.26666668f;

		@Override
		public void updateAction(DiscreteDynamicsWorld world, float dt) {
			rake.getCenterOfMassPosition(tempVector);
			// x holds the rake's z coordinate.
			float x = tempVector.components[2];
			
			rake.getLinearVelocity(tempVector.components);
			float velocity = tempVector.components[2];

			if (phase == RakePhase.SWEEP_BACK) {
				if (Math.abs(velocity) < RAKE_SPEED) {
					velocity = velocity - dt * RAKE_ACCELERATION;
					if (Math.abs(velocity) > RAKE_SPEED) {
						velocity = -RAKE_SPEED;
					}
				}
				// x is the predicted position after this tick.
				x += velocity * dt;
				
				float maxDist = RAKE_SWEEP_BACK - x;
				// Stopping with constant deceleration over a distance d from speed v takes t =
				// 2d/v, which needs a = v²/2d. Braking begins once that exceeds RAKE_ACCELERATION.
				float timeToStop = 2 * maxDist / velocity;
				float attemptedAccel = -velocity / timeToStop;
				
				if (Math.abs(attemptedAccel) > RAKE_ACCELERATION) {
					// Restores the speed read at the start of the tick, dropping this tick's
					// speed-up.
					velocity = tempVector.components[2];
					phase = RakePhase.SWEEP_BACK_STOP;
				}
			}
			
			if (phase == RakePhase.SWEEP_BACK_STOP) {
				float maxDist = RAKE_SWEEP_BACK - x;
				float timeToStop = 2 * maxDist / velocity;
				// Removes v/t of speed each tick, which keeps the deceleration that lands the rake
				// on target. Very short stop times snap the speed to zero.
				if (timeToStop > 0.001f) {
					velocity = velocity - velocity / timeToStop * dt;
				} else {
					velocity = 0;
				}
				
				if (Math.abs(velocity) < 0.001f) {
					phase = RakePhase.SWEEP_FORWARD;
					velocity = 0;
				}
			} else if (phase == RakePhase.SWEEP_FORWARD) {
				if (Math.abs(velocity) < RAKE_SPEED) {
					velocity = velocity + dt * RAKE_ACCELERATION;
					if (Math.abs(velocity) > RAKE_SPEED) {
						velocity = RAKE_SPEED;
					}
				}
				x += velocity * dt;
				
				float maxDist = RAKE_SWEEP_FRONT - x;
				float timeToStop = 2 * maxDist / velocity;
				float attemptedAccel = -velocity / timeToStop;
				
				if (Math.abs(attemptedAccel) > RAKE_ACCELERATION) {
					velocity = tempVector.components[2];
					phase = RakePhase.SWEEP_FORWARD_STOP;
				}
			}
			
			if (phase == RakePhase.SWEEP_FORWARD_STOP) {
				float maxDist = RAKE_SWEEP_FRONT - x;
				float timeToStop = 2 * maxDist / velocity;
				if (timeToStop > 0.001f) {
					velocity = velocity - velocity / timeToStop * dt;
				} else {
					velocity = 0;
				}
				
				if (Math.abs(velocity) < 0.001f) {
					// The sweep ends here: the action removes itself and takes the constraint and
					// rake out of the world before notifying.
					world.removeAction(this);
					world.removeConstraint(rakeConstraint);
					world.removeRigidBody(rake);
					endRakeSweep();
					velocity = 0;
				}
			}
			
			// The velocity is written only when z changed, and writing it also clears any x and y
			// drift.
			if (tempVector.components[2] != velocity) {
				tempVector.components[0] = tempVector.components[1] = 0;
				tempVector.components[2] = velocity;
				rake.setLinearVelocity(tempVector.components);
			}
			
		}
		
		public void reset() {
			phase = RakePhase.SWEEP_BACK;
		}
		
	}
	
}
