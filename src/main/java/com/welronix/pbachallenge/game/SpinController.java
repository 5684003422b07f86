/*
 * Turns player steering input into spin on the bowling ball while it travels down the lane. The
 * class registers itself as a physics world action, and on each update it sums three inputs:
 * filtered accelerometer tilt, the left joystick X axis and a decaying button intent. It clamps
 * the sum to [-1, 1] and applies it as a torque impulse about the Z axis. Control lasts while the
 * ball accepts spin and its Z position stays beyond responseLength. When control ends it posts
 * SPIN_CONTROL_ENDED and removes itself from the world. Call configureForBall before bowling;
 * beginBowling then starts control.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.pbachallenge.util.JoystickUtils;
import com.welronix.system.Preferences;
import com.welronix.system.sensors.Accelerometer;
import com.welronix.system.sensors.AccelerometerDataProvider;
import com.welronix.system.sensors.RotationFilter;
import com.welronix.ui.event.GamePad;
import com.welronix.util.Assert;
import com.welronix.util.NotificationCenter;

public class SpinController implements DiscreteDynamicsWorld.Action {
	/** The spin will reach 1.0 at this distance from the foul line */
	private static final float MAX_FULL_RESPONSE_LENGTH = BowlingSimulation.PIN_ZERO_Z * 0.7f;
	/**
	 * Because this is zero, fullResponseLength works out to 0.7 * PIN_ZERO_Z * RESPONSE.
	 */
	private static final float MIN_FULL_RESPONSE_LENGTH = BowlingSimulation.PIN_ZERO_Z * 0.0f;

	private GameContext context;

	/**
	 * Each update multiplies the button intent by this factor, so an intent of 10 falls to about
	 * 0.8 after 100 updates.
	 */
	private static final float NON_TILT_SPIN_INTENT_DECAY = 0.975f;
	private static final float NON_TILT_ZERO_POINT = 0.5f;
	private static final float NON_TILT_ONE_POINT = 10.0f;
	private static final float ACCELEROMETER_SAMPLE_RATE = 0.03f; // 30 ms is about 33 samples/second

	private static final float ZERO_POINT = 0.25f;
	private static final float ONE_POINT = 1.0f;

	// TOOD: Move spin strength data into the ball
	/** Speed at which the spin effect is at full strength */
	private static final float SPIN_CALIBRATION_SPEED = -14.0f;

	private BowlingSimulation sim;

	/** Limit on the angular velocity for applying spin; set from the ball's hook and mass */
	private static float MAX_SPIN = 10.0f;

	/**
	 * Value between 0 and 1 that represents the user's control. 0 is least responsive spin vs. hook; 1 is most
	 * responsive.
	 */
	private static float RESPONSE = 1.0f;

	/**
	 * Static scratch vector shared by every instance; applySpin copies each reading into locals
	 * before the next call overwrites it.
	 */
	private static final Vector3 tempVector = new Vector3();
	private boolean live;
	public static final String SPIN_CONTROL_ENDED = "PBSpinControllerControlEnded";

	private static final float TORQUE_IMPULSE_FACTOR = -0.0050000004f;

	private AccelerometerDataProvider accelerometerSpinProvider;
	private float buttonSpinIntent;
	float responseLength;
	float fullResponseLength;

	// Values of the last spin input and the spin actually applied.
	private float lastSpinFactor;
	private float lastSpinInput;
	private boolean paused;

	private boolean inputSetup;

	/**
	 * Both bounds are equal, so responseLength is always PIN_ZERO_Z whatever RESPONSE is.
	 */
	private static final float MAX_RESPONSE_LENGTH = BowlingSimulation.PIN_ZERO_Z;
	private static final float MIN_RESPONSE_LENGTH = BowlingSimulation.PIN_ZERO_Z;

	public SpinController(BowlingSimulation sim, GameContext context) {
		this.context = context;
		this.sim = sim;
		if (Accelerometer.isSupported())
			accelerometerSpinProvider = Accelerometer.getFilteredDataProvider(ACCELEROMETER_SAMPLE_RATE,
					new RotationFilter());
	}

	/**
	 * Clears leftover button intent only on the transition to live, so a second call during a roll
	 * keeps the current intent.
	 */
	public void beginBowling() {
		if (!live) {
			buttonSpinIntent = 0;
			setLive(true);
		}
	}

	/**
	 * Sets the static tuning shared by all instances; for example, hook 1.0 and mass 5 give
	 * MAX_SPIN = (1 + 0.9) * 5 = 9.5.
	 */
	public void configureForBall(BowlingBall ball) {
		RESPONSE = ball.getEffectiveControl() * .1f;
		MAX_SPIN = (1.0f + ball.getEffectiveHook() * 0.9f) * ball.getMass();
		fullResponseLength = MIN_FULL_RESPONSE_LENGTH + (MAX_FULL_RESPONSE_LENGTH - MIN_FULL_RESPONSE_LENGTH)
				* RESPONSE;
		responseLength = MIN_RESPONSE_LENGTH + (MAX_RESPONSE_LENGTH - MIN_RESPONSE_LENGTH) * RESPONSE;
	}

	/**
	 * Maps a raw value to [-1, 1] with a dead zone; for example, tilt 0.625 with zero 0.25 and one
	 * 1.0 gives (0.625 - 0.25) / 0.75 = 0.5, and anything under 0.25 in magnitude gives 0.
	 */
	private float getDeadzonedTiltValue(float tilt, float zeroPoint, float onePoint) {
		if (Math.abs(tilt) < zeroPoint)
			return 0;

		if (Math.abs(tilt) > onePoint) {
			if (tilt > 0)
				return 1;
			return -1;
		}

		if (tilt > 0)
			tilt -= zeroPoint;
		else
			tilt += zeroPoint;

		return tilt / (onePoint - zeroPoint);
	}

	/**
	 * Runs once per physics step; while live it recomputes both response lengths, so changes to
	 * RESPONSE take effect on the next step.
	 */
	@Override
	public void updateAction(DiscreteDynamicsWorld world, float deltaTimeInSeconds) {
		if (live) {
			Ball ball = sim.getPhysicsBall();

			Vector3 position = tempVector;
			ball.getCenterOfMassPosition(position);

			float distanceDown = position.components[2];
			fullResponseLength = MIN_FULL_RESPONSE_LENGTH + (MAX_FULL_RESPONSE_LENGTH - MIN_FULL_RESPONSE_LENGTH)
					* RESPONSE;
			responseLength = MIN_RESPONSE_LENGTH + (MAX_RESPONSE_LENGTH - MIN_RESPONSE_LENGTH) * RESPONSE;

			// Leaving this range ends control permanently for the roll, and a later beginBowling
			// is needed to resume.
			if (ball.spinCanBeApplied() && distanceDown > responseLength) {
				float input = 0;
				if (accelerometerSpinProvider != null) {
					Assert.isFalse(this.paused, "SpinController %s not paused", this);
					if (accelerometerSpinProvider != null)
						input = accelerometerSpinProvider.getX();
					else
						input = 0;

					input = getDeadzonedTiltValue(input, ZERO_POINT, ONE_POINT);
				}

				// The three sources add together; a button intent of 5.25 contributes (5.25 - 0.5)
				// / 9.5 = 0.5.
				input += JoystickUtils.readXLeftJoystick(GamePad.getDefaultGamePad());
				input += getDeadzonedTiltValue(buttonSpinIntent, NON_TILT_ZERO_POINT, NON_TILT_ONE_POINT);
				buttonSpinIntent *= NON_TILT_SPIN_INTENT_DECAY;

				if (input < -1.0f)
					input = -1.0f;
				else if (input > 1.0f)
					input = 1.0f;

				applySpin(input, true);
			} else {
				// setLive(false) already removes the action when input was set up, and the
				// explicit removal below also covers the case where it was not.
				setLive(false);
				lastSpinInput = 0;
				NotificationCenter.getDefaultCenter().postNotification(SPIN_CONTROL_ENDED, this);
				sim.getWorld().removeAction(this);
			}
		}
	}

	public boolean isLive() {
		return this.live;
	}

	/**
	 * Scales the input by how far down the lane the ball is, then applies a Z torque only if spin
	 * is allowed. It returns the scaled value and stores it for getEffectiveSpinInput.
	 */
	public float applySpin(float input, boolean setSpinUsed) {
		lastSpinFactor = input;
		Ball ball = sim.getPhysicsBall();

		Vector3 position = tempVector;
		ball.getCenterOfMassPosition(position);
		float distanceDown = position.components[2];

		// TODO: replace this with dot products
		ball.getAngularVelocity(position.components);
		float angularVelocityZ = position.components[2];

		ball.getLinearVelocity(position.components);
		float velocityX = position.components[0];
		float velocityZ = position.components[2];

		// At a Z velocity of -14 the ratio is 1, and at -7 it is 0.5, so slower balls receive
		// proportionally weaker torque.
		float powerRatio = velocityZ / SPIN_CALIBRATION_SPEED;
		float originalVelocityX = -velocityX / Ball.BALL_RADIUS;

		boolean spinInputMatchesVelocity = angularVelocityZ < 0 == input < 0;
		// Linear in Z: intensity is 1 at fullResponseLength and 0 at responseLength, with only the
		// upper end capped.
		float intensity = 1.0f - (distanceDown - fullResponseLength) / (responseLength - fullResponseLength);
		intensity = Math.min(intensity, 1.0f);

		input *= intensity;

		// The raw input must be non-zero, and either point the same way as the current Z spin or
		// keep the gap to the rolling spin under MAX_SPIN * powerRatio.
		if (lastSpinFactor != 0 && (spinInputMatchesVelocity || Math.abs(angularVelocityZ - originalVelocityX) < MAX_SPIN
				* powerRatio)) {
			position.set(0, 0, TORQUE_IMPULSE_FACTOR * input * (0.5f + MAX_SPIN * 0.1f) * powerRatio);
			if (setSpinUsed) {
				context.gameData().setSpinUsed(true);
			}

			ball.applyTorqueImpulse(position);
		}

		lastSpinInput = input;
		return input;
	}

	/**
	 * Returns the intensity-scaled value, whereas getSpinInput returns the raw clamped input.
	 */
	public float getEffectiveSpinInput() {
		return lastSpinInput;
	}

	public void addSpinIntent(float intent) {
		this.buttonSpinIntent += intent;
	}

	/**
	 * Input devices are set up only while the controller is both live and unpaused.
	 */
	public void setPaused(boolean paused) {
		if (this.paused != paused) {
			this.paused = paused;
			setInputSetup(live && !paused);
		}
	}

	private void setLive(boolean live) {
		if (this.live != live) {
			this.live = live;
			setInputSetup(live && !paused);
		}
	}

	/**
	 * With hook method 0 and an accelerometer present, the accelerometer is opened. Otherwise the
	 * spin buttons are shown unless focus navigation is active. Either way the controller joins
	 * the world's actions, and teardown reverses all of it.
	 */
	private void setInputSetup(boolean setup) {
		if (this.inputSetup != setup) {
			this.inputSetup = setup;

			if (setup) {
				if (Preferences.getSharedPreferences().getInt("controlsHookMethod") == 0
						&& accelerometerSpinProvider != null)
					accelerometerSpinProvider.open();
				else {
					SpinButtons.setSpinButtonsVisible(context.state().saveGame.gameScene,
							!MainApplication.getMainApplication().hasFocusNavigation());
					SpinButtons.setSpinController(this);
				}
				sim.getWorld().addAction(this);
			} else {
				if (accelerometerSpinProvider != null)
					accelerometerSpinProvider.close();
				SpinButtons.setSpinButtonsVisible(null, false);
				SpinButtons.setSpinController(null);
				sim.getWorld().removeAction(this);
			}
		}
	}

	public float getSpinInput() {
		return lastSpinFactor;
	}

}
