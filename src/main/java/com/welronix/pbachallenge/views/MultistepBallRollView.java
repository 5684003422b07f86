package com.welronix.pbachallenge.views;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.welronix.pbachallenge.object.PowerAndAimArrow;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.JoystickUtils;
import com.welronix.ui.Director;
import com.welronix.ui.Window;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Random;

import java.util.EnumMap;

/**
 * Keyboard and gamepad ball roll done in steps. Place the ball, then set power and angle, then
 * stop the accuracy meter to throw. Each phase has its own key Handler, and setPhase switches
 * between them.
 */
public class MultistepBallRollView extends NonTouchScreenBallRollView
{

	/**
	 * Hold time before the first repeat. It is also the unit of the repeat speed-up: hold time
	 * divided by this, capped at 20.
	 */
	private static final int REPEAT_DELAY_MILLIS = 200;

	// the possible phases the user can be in
	private enum Phase
	{
		NONE, SET_POSITION, SET_POWER_AND_ANGLE, SET_ACCURACY
	}

	// the angle at which we roll the ball
	private float angle = 0;

	// the power with which we launch the ball
	private float power = .8f;

	// the current phase the user is in.
	private Phase phase = Phase.NONE;

	// the power and aim arrow
	private PowerAndAimArrow powerAndAimArrow;

	// map of different phases to their handlers
	private EnumMap<Phase, Handler> handlers = new EnumMap<MultistepBallRollView.Phase, Handler>(Phase.class);

	public MultistepBallRollView(SaveGame saveGame, AlleyView view)
	{
		super(saveGame, view);

		// The NONE handler ignores every key. The view sits in NONE after a throw until
		// updateCoordinates starts placement again.
		handlers.put(Phase.NONE, new Handler()); // No handling happens in the case we are not deciding anything

		// this is the phase where we are positioning the ball
		handlers.put(Phase.SET_POSITION, new Handler()
		{

			@Override
			public boolean repeatPress(KeyEvent event, float timeFactor)
			{
				switch (FocusDisplayer.NavigationType.fromKeyCode(event.getKeyCode()))
				{
					case LEFT:
						// One unit here is 0.005 of the lane width, so a single press moves the
						// ball 0.5% of the lane.
						moveBall(-timeFactor);
						return true;
					case RIGHT:
						moveBall(timeFactor);
						return true;
					case CONFIRM:
						setPhase(Phase.SET_POWER_AND_ANGLE);
						return true;
				}
				return super.repeatPress(event, timeFactor);
			}

			@Override
			public void setActive(boolean active)
			{
				if (active)
				{
					arrowsView.showArrows();
					addSubview(arrowsView);
				}
				else
				{
					arrowsView.hideArrows();
				}
				super.setActive(active);
			}
		});

		// this is the phase where we are adjusting the power and angle of the throw
		handlers.put(Phase.SET_POWER_AND_ANGLE, new Handler()
		{

			@Override
			public boolean repeatPress(KeyEvent event, float timeFactor)
			{
				switch (FocusDisplayer.NavigationType.fromKeyCode(event.getKeyCode()))
				{
					case UP:
						adjustPower(timeFactor);
						return true;
					case DOWN:
						adjustPower(-timeFactor);
						return true;
					case LEFT:
						// LEFT raises the angle and RIGHT lowers it.
						adjustAngle(timeFactor);
						return true;
					case RIGHT:
						adjustAngle(-timeFactor);
						return true;
					case CONFIRM:
						setPhase(Phase.SET_ACCURACY);
						return true;
				}
				return super.repeatPress(event, timeFactor);
			}

			@Override
			protected boolean cancelPressed(KeyEvent event)
			{
				setPhase(Phase.SET_POSITION);
				return true;
			}

			@Override
			public void setActive(boolean active)
			{
				if (active)
				{
					// Place the arrow at the current ball position before adding it, so it never
					// appears at a stale spot.
					getPowerAndAimArrow().setPositionPowerAndAngle(delegate.getBallPosition(), power, angle);
					saveGame.gameScene.getAlley().addObject3D(getPowerAndAimArrow());
				}
				else
				{
					getPowerAndAimArrow().removeFromParent();
				}
				super.setActive(active);
			}

			@Override
			protected boolean wantsCancelPresses()
			{
				return true;
			}

		});

		// this is the phase where we are adjusting the accuracy of the throw
		handlers.put(Phase.SET_ACCURACY, new Handler()
		{

			// Stopping the meter between PERFECT_MIN and PERFECT_MAX throws exactly the chosen
			// power and angle.
			private static final float PERFECT_MIN = .4f;

			private static final float PERFECT_MAX = .6f;

			AccuracyWidget accuracyWidget;

			boolean stopped = false;

			@Override
			public boolean press(KeyEvent event)
			{
				switch (FocusDisplayer.NavigationType.fromKeyCode(event.getKeyCode()))
				{
					case CONFIRM:
						// Guards against a second CONFIRM while the widget is stopping, which
						// would schedule a second roll. setActive resets it.
						if (!stopped)
						{
							stopped = true;
							SpinButtons.resetSpin();
							getAccuracyWidget().stop(event.getTimestamp(), new Runnable()
							{

								public void run()
								{
									// Leaves the accuracy phase before rolling, which removes the
									// widget and makes further keys do nothing.
									setPhase(Phase.NONE);
									// first save the current power and angle since we will be changing it to match the accuracy widget
									float originalPower = power;
									float originalAngle = angle;
									// Now perturb the power and angle based on accuracy widget state
									float position = accuracyWidget.getCurrentPosition();
									if (position > PERFECT_MAX)
									{
										// Maps (0.6, 1] onto (0, 1]. For example, 0.8 gives (0.8 -
										// 0.6) / 0.4 = 0.5, and the angle is lowered.
										perturbPowerAndAngle((position - PERFECT_MAX) / (1 - PERFECT_MAX), false);
									}
									else if (position < PERFECT_MIN)
									{
										// Maps [0, 0.4) onto (0, 1]. For example, 0.1 gives 0.75,
										// and the angle is raised.
										perturbPowerAndAngle((PERFECT_MIN - position) / PERFECT_MIN, true);
									}

									// now we are ready to roll the ball.
									delegate.ballRolled(power, angle);
									// now we reset the power and angle to what they originally were
									power = originalPower;
									// Restoring the values means the next throw starts from the
									// player's settings, not the perturbed ones.
									angle = originalAngle;
								}

								/**
								 * @param amount
								 *            The amount to perturb by (from 0 to 1)
								 * @param increaseAngle
								 *            Whether to increase the angle or decrease it.
								 */
								private void perturbPowerAndAngle(float amount, boolean increaseAngle)
								{
									// Power change = (gaussian - 2) * amount * 0.1. Power is
									// clamped at 0 but has no upper clamp here.
									float perturbance = (float)(Random.sharedRandom.nextGaussian() - 2);
									power += perturbance * amount * .1f;
									// prevent the power from going negative.
									if (power < 0)
									{
										power = 0;
									}
									float angleperturbance = Math.abs((float)Random.sharedRandom.nextGaussian()) + 2;
									// The angle magnitude is at least 2 * amount * 0.2 * limit.
									// For example, amount 0.5 gives at least 0.2 of the angle
									// limit.
									float angleChange = angleperturbance * amount * .2f * 0.07853982f;
									if (increaseAngle)
									{
										angle += angleChange;
									}
									else
									{
										angle -= angleChange;
									}
									// prevent the angle from going beyond the allowed values.
									if (angle > 0.07853982f)
									{
										angle = 0.07853982f;
									}
									if (angle < -0.07853982f)
									{
										angle = -0.07853982f;
									}

								}
							});
						}
						return true;
				}
				return super.press(event);
			}

			@Override
			protected boolean cancelPressed(KeyEvent event)
			{
				setPhase(Phase.SET_POWER_AND_ANGLE);
				return true;
			}

			@Override
			public void setActive(boolean active)
			{
				if (active)
				{
					stopped = false;
					getAccuracyWidget().reset();
					addSubview(accuracyWidget);
				}
				else
				{
					getAccuracyWidget().removeFromParent();
				}
				super.setActive(active);
			}

			private AccuracyWidget getAccuracyWidget()
			{
				if (accuracyWidget == null)
				{
					accuracyWidget = new AccuracyWidget();
					accuracyWidget.setPosition(AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, accuracyWidget.getSize(), Director.screenSize));
				}
				return accuracyWidget;
			}

			@Override
			protected boolean wantsCancelPresses()
			{
				return true;
			}

		});
	}

	@Override
	public boolean joystickEvent(JoystickEvent event)
	{
		if (JoystickUtils.readXLeftJoystick(event) != 0 || JoystickUtils.readXRightJoystick(event) != 0)
		{
			// Any horizontal stick input hands control to the gamepad roll view. Joystick events
			// are always consumed.
			delegate.changeToGamePadBallRollView();
		}
		return true;
	}

	@Override
	public void didMoveFromWindow(Window oldWindow)
	{
		super.didMoveFromWindow(oldWindow);
		// The arrow lives in the alley's 3D scene, not under this view, so it must be removed by
		// hand when the view leaves its window.
		if (getWindow() == null && powerAndAimArrow != null)
		{
			powerAndAimArrow.removeFromParent();
		}
	}

	/**
	 * Adjust the angle of the ball roll.
	 * 
	 * @param direction
	 *            The amount to change the angle by; the sign gives the direction
	 */
	private void adjustAngle(float direction)
	{
		float oldAngle = angle;
		// With factor 1, each step is 1% of the angle limit, so 100 steps go from centre to the
		// limit.
		angle += direction * .01f * 0.07853982f;
		if (angle > 0.07853982f)
		{
			angle = 0.07853982f;
		}
		else if (angle < -0.07853982f)
		{
			angle = -0.07853982f;
		}
		// When the angle is already at the clamp, the arrow is not redrawn.
		if (angle != oldAngle)
		{
			getPowerAndAimArrow().setPositionPowerAndAngle(delegate.getBallPosition(), power, angle);
		}
	}

	/**
	 * Adjust the power of the ball roll
	 * 
	 * @param direction
	 *            The amount to change the power by; positive is up, negative is down
	 */
	private void adjustPower(float direction)
	{
		float oldPower = power;
		// With factor 1, each step is 0.01. The default 0.8 reaches full power in 20 steps.
		power += direction * .01f;
		if (power > 1)
		{
			power = 1;
		}
		else if (power < 0)
		{
			power = 0;
		}
		if (power != oldPower)
		{
			getPowerAndAimArrow().setPositionPowerAndAngle(delegate.getBallPosition(), power, angle);
		}
	}

	private PowerAndAimArrow getPowerAndAimArrow()
	{
		if (powerAndAimArrow == null)
		{
			powerAndAimArrow = new PowerAndAimArrow();
		}
		return powerAndAimArrow;
	}

	@Override
	protected void cancelUpdates()
	{
		getHandler().cancelAllRepeats();
	}

	@Override
	public boolean keyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		// 96: gamepad button A; 19 / 20: d-pad up / down
		if (keyCode == KeyEvent.KEY_BUTTON_A
				|| (phase == Phase.SET_POSITION && (keyCode == KeyEvent.KEY_UP || keyCode == KeyEvent.KEY_DOWN)))
		{
			if (event.getPhase() == KeyEvent.Phase.PRESSED)
			{
				switchToScreenNavigation();
			}
			return true;
		}
		return getHandler().keyEvent(event);
	}

	public void setPhase(Phase phase)
	{
		// Deactivate the old handler before changing phase, so its repeats are cancelled and its
		// visuals removed. getHandler reads the phase field.
		getHandler().setActive(false);
		this.phase = phase;
		getHandler().setActive(true);
	}

	private Handler getHandler()
	{
		return handlers.get(phase);
	}

	/**
	 * Tracks keys per key code. It runs repeats for held direction keys and routes BACK to
	 * cancelPressed when the phase asks for it.
	 */
	private class Handler
	{
		private class KeyPressInfo
		{
			Object runReceipt;

			long initialDownTime;
		}

		private SparseArray<KeyPressInfo> keysPressed = new SparseArray<KeyPressInfo>();

		private SparseBooleanArray handledLastDown = new SparseBooleanArray();

		public boolean keyEvent(KeyEvent event)
		{
			switch (event.getPhase())
			{
				case DOWN:
					return keyDown(event);
				case PRESSED:
					return keyPressed(event);
				case UP:
					return keyUp(event);
				case CANCELED:
					return keyCanceled(event);
			}
			return false;
		}

		public boolean keyDown(final KeyEvent event)
		{
			int keyCode = event.getKeyCode();
			boolean handled;
			// A key that is already repeating gets no second press. It still counts as handled.
			if (keysPressed.get(keyCode) == null)
			{
				handled = press(event);
				if (handled && shouldRepeat(event))
				{
					final KeyPressInfo info = new KeyPressInfo();
					info.initialDownTime = SystemClock.elapsedRealtime();
					// The first repeat runs after the delay passed as REPEAT_DELAY_MILLIS / 1000f.
					// Each run then reschedules itself.
					info.runReceipt = Director.runOnMainThread("keyDown1", new Runnable()
					{

						private long lastTime;

						public void run()
						{
							long now = SystemClock.elapsedRealtime();
							long heldTime = now - info.initialDownTime;
							long elapsed;
							if (lastTime == 0)
							{
								// The first run has no previous time, so it assumes 17 ms, about
								// one frame.
								elapsed = 17;
							}
							else
							{
								elapsed = (now - lastTime);
							}
							lastTime = now;
							float adjustmentFactor = heldTime / (float)REPEAT_DELAY_MILLIS;
							if (adjustmentFactor > 20)
							{
								adjustmentFactor = 20;
							}
							// Example: held 1000 ms with 17 ms elapsed gives 5 * 1.02 = 5.1 units.
							// The hold factor reaches its cap of 20 at 4000 ms.
							repeatPress(event, adjustmentFactor * (elapsed * 0.06f));
							// Store the newest receipt so cancelRepeat cancels the run that is
							// actually pending.
							info.runReceipt = Director.runOnMainThread("keyDown2", this, 1 / 1000f);
						}
					}, REPEAT_DELAY_MILLIS / 1000f);
					keysPressed.put(keyCode, info);
				}
			}
			else
			{
				handled = true;
			}
			// 4: back key
			if (wantsCancelPresses() && KeyEvent.KEY_MAP.get(keyCode, keyCode) == KeyEvent.KEY_BACK)
			{
				handled = true;
			}

			if (handled)
			{
				handledLastDown.put(event.getKeyCode(), true);
				return true;
			}
			else
			{
				handledLastDown.delete(event.getKeyCode());
				return false;
			}
		}

		public boolean keyUp(KeyEvent event)
		{
			return cancelRepeat(event) || handledLastDown(event);
		}

		public boolean keyCanceled(KeyEvent event)
		{
			return cancelRepeat(event) || handledLastDown(event);
		}

		public boolean keyPressed(KeyEvent event)
		{
			int keyCode = event.getKeyCode();
			// Only keys whose DOWN this handler accepted are acted on at PRESSED.
			if (handledLastDown(event))
			{
				// 4: back key
				if (KeyEvent.KEY_MAP.get(keyCode, keyCode) == KeyEvent.KEY_BACK)
				{
					return cancelPressed(event);
				}
				return true;
			}
			return false;
		}

		/**
		 * The user has pressed some key. If this returns true then repeats will be scheduled,
		 * and each will call repeatPress.
		 * 
		 * @param event
		 *            The key event.
		 * @return true if we should schedule repeats.
		 */
		protected boolean shouldRepeat(KeyEvent event)
		{
			// Only direction keys repeat. CONFIRM and others act once.
			switch (FocusDisplayer.NavigationType.fromKeyCode(event.getKeyCode()))
			{
				case UP:
				case DOWN:
				case LEFT:
				case RIGHT:
					return true;
			}
			return false;
		}

		protected boolean press(KeyEvent event)
		{
			// The default press is one repeat step with factor 1.
			return repeatPress(event, 1);
		}

		protected boolean repeatPress(KeyEvent event, float timeFactor)
		{
			return false;
		}

		/**
		 * @return true if this view wants BACK to be processed as a cancel.
		 */
		protected boolean wantsCancelPresses()
		{
			return false;
		}

		private boolean cancelRepeat(KeyEvent event)
		{
			KeyPressInfo info = keysPressed.get(event.getKeyCode());
			if (info != null)
			{
				Director.cancelRunOnMainThread(info.runReceipt);
				keysPressed.remove(event.getKeyCode());
				return true;
			}
			return false;
		}

		private boolean handledLastDown(KeyEvent event)
		{
			Boolean value = handledLastDown.get(event.getKeyCode());
			if (value == null)
			{
				return false;
			}
			return value;
		}

		public void setActive(boolean active)
		{
			if (!active)
			{
				cancelAllRepeats();
			}
		}

		public void cancelAllRepeats()
		{
			// Each pass removes the entry at index 0, so the loop runs the starting count of times
			// and empties the map.
			for (int i = 0, count = keysPressed.size(); i < count; i++)
			{
				int keyCode = keysPressed.keyAt(0);
				KeyPressInfo info = keysPressed.get(keyCode);
				if (info.runReceipt != null)
				{
					Director.cancelRunOnMainThread(info.runReceipt);
				}
				keysPressed.remove(keysPressed.keyAt(0));
				handledLastDown.delete(keyCode);
			}
		}

		protected boolean cancelPressed(KeyEvent event)
		{
			return true;
		}

	}

	@Override
	public void updateCoordinates()
	{
		// Start in placement the first time, and again after a throw has left the phase at NONE.
		if (phase == Phase.NONE)
		// we will start out in the set position phase.
		{
			setPhase(Phase.SET_POSITION);
		}
		super.updateCoordinates();
	}

}
