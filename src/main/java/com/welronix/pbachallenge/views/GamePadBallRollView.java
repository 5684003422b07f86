/*
 * Lets a game pad aim and throw the ball. The X axis of either stick slides the ball each frame
 * while it is held. A throw is a flick of the left stick's Y axis: pushing it fully one way cocks
 * the throw, releasing it starts a timer, and pushing it fully the other way rolls the ball, with
 * accuracy set by how quickly this happened. The shoulder buttons cycle through favorite balls, X
 * picks the bomb ball, and Enter hands control to screen navigation.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.JoystickUtils;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;

/**
 * View for rolling the ball using the GamePad.
 */
public class GamePadBallRollView extends NonTouchScreenBallRollView {
	/**
	 * Set when the left stick's Y passes 0.99; uncocked marks that the stick has since left that
	 * extreme.
	 */
	private boolean cocked;
	private boolean uncocked;
	private long uncockedTime;
	/**
	 * Compared against differences between event timestamps.
	 */
	private long MAX_THROW_DURATION = 700;
	private long MIN_THROW_DURATION = 100;

	boolean inputActive;
	private GamePad lastGamePad;

	public GamePadBallRollView(SaveGame saveGame, AlleyView alley) {
		super(saveGame, alley);
	}

	@Override
	public boolean needsUpdates() {
		return inputActive || super.needsUpdates();
	}

	@Override
	public void update(float timeElapsed) {
		super.update(timeElapsed);
		if (inputActive) {
			float rLeft = JoystickUtils.readXLeftJoystick(lastGamePad) + JoystickUtils.readXRightJoystick(lastGamePad);
			// With both sticks fully right during a 0.016 s frame, the ball moves by 3.2.
			moveBall(rLeft * timeElapsed * 100);
		}
	}

	@Override
	public boolean keyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		// The mapped Enter key is consumed in every phase but acts only on press.
		if (KeyEvent.KEY_MAP.get(key) == KeyEvent.KEY_ENTER) {
			if (event.getPhase() == KeyEvent.Phase.PRESSED) {
				switchToScreenNavigation();
			}
			return true;
		}
		if (key == KeyEvent.KEY_BUTTON_L1 || key == KeyEvent.KEY_BUTTON_R1) {
			if (event.getPhase() == KeyEvent.Phase.PRESSED) {
				changeSelectedFavoriteBall(key == KeyEvent.KEY_BUTTON_L1);
			}
			return true;
		}
		if (key == KeyEvent.KEY_BUTTON_X && event.getPhase() == KeyEvent.Phase.PRESSED) {
			selectBombBall();
		}
		// A key whose map entry is 0 switches to the multistep roll view before the event is
		// passed on.
		if (KeyEvent.KEY_MAP.get(key) == 0) {
			delegate.changeToMultistepBallRollView();
		}
		return super.keyEvent(event);
	}

	private void changeSelectedFavoriteBall(boolean forward) {
		if (!saveGame.favorites.isSlotUnlocked(0)) {
			// nothing to switch between until the first slot is unlocked
			return;
		}
		// With five slots, adding 4 modulo 5 steps one slot back and adding 1 steps one slot
		// forward; L1 passes true.
		int increment = forward ? 4 : 1;
		int currentSlot = saveGame.favorites.getSlotForBall(delegate.getBall());
		int slot;
		int lastSlot;
		// When the ball is in no favorite slot, forward scans 4, 3, 2, 1, 0; otherwise, for a slot
		// of -1, scanning starts at 0.
		if (currentSlot < 0) {
			slot = forward ? 0 : currentSlot;
			lastSlot = forward ? 0 : 4;
		} else {
			slot = currentSlot;
			lastSlot = currentSlot;
		}
		do {
			slot = (slot + increment) % 5;
			BowlingBall ball = saveGame.favorites.getBallForSlot(slot);
			if (ball != null) {
				delegate.useBall(ball);
				break;
			}
		} while (slot != lastSlot);
	}

	private void selectBombBall() {
		if (BowlingBall.getBombBall().owned(saveGame)) {
			FocusableItem item = FocusManager.getSharedManager().getCurrentLayer().getFocusItem("specialball2"); //$NON-NLS-1$
			if (item != null) {
				((ButtonFocusLeaf) item).getButton().click();
			}
		}
	}

	@Override
	public boolean joystickEvent(JoystickEvent event) {
		lastGamePad = event.getGamePad();
		float accuracy;
		boolean wantUpdates = needsUpdates();
		inputActive = ((JoystickUtils.readXLeftJoystick(event) != 0) || (JoystickUtils.readXRightJoystick(event) != 0));
		if (wantUpdates != needsUpdates()) {
			// The flag has just flipped, so its new value is the opposite of wantUpdates.
			setNeedsUpdates(!wantUpdates);
		}
		final double leftTrigger = JoystickUtils.readYLeftJoystick(event);
		if (leftTrigger > 0.99) {
			cocked = true;
			uncocked = false;
		} else {
			if (cocked && !uncocked) {
				uncocked = true;
				uncockedTime = event.getTimestamp();
			}
		}
		if (cocked && uncocked) {
			long uptime = event.getTimestamp();
			if ((uptime - uncockedTime) > MAX_THROW_DURATION) {
				// already too long
				cocked = false;
				uncocked = false;
			} else {
				if (leftTrigger < -0.99) {
					SpinButtons.resetSpin();
					float a = JoystickUtils.readXLeftJoystick(event);
					// The signed square keeps the direction but softens small tilts: a = 0.5 gives
					// −0.25 × MAX_ANGLE.
					float rads = -Math.abs(a) * a * MAX_ANGLE;
					long duration = uptime - uncockedTime;

					// Divides by 600: a gap of 300 gives 0.5, and a gap of 100 gives about 0.83.
					accuracy = 1.0f - ((float) duration) / (MAX_THROW_DURATION - MIN_THROW_DURATION);
					delegate.ballRolled(accuracy, rads);

					arrowsView.hideArrows();
					cocked = false;
					uncocked = false;
				}
			}
		}
		return true;
	}

	@Override
	protected void cancelUpdates() {
		super.cancelUpdates();
		if (inputActive) {
			inputActive = false;
			// Updates are turned off only when the parent no longer needs them.
			if (!needsUpdates()) {
				setNeedsUpdates(false);
			}
		}
	}

	@Override
	public void updateCoordinates() {
		// The arrows are shown and attached before the parent does its coordinate work.
		arrowsView.showArrows();
		addSubview(arrowsView);
		super.updateCoordinates();
	}
}
