/*
 * Keeps two on-screen hook buttons whose presses add spin intents to whichever SpinController was
 * last registered. The buttons are built lazily once and shared statically: setSpinButtonsVisible
 * parents them in a GameScene, forwardTouch routes raw touches to one of them, and keyEvent
 * presses them from D-pad keys. Each firing calls the private left or right method. The TV variant
 * never shows the buttons, though keys still toggle their clicked state.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.SpinController;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

public class SpinButtons {
	private static boolean buttonsVisible;
	private static SpinButtons instance;
	private static RepeatingButton[] buttons;
	/**
	 * The button captured by a touch-down, so later MOVE, UP and CANCEL phases reach the same
	 * button even if the finger crosses the middle; null while no touch is tracked.
	 */
	private static RepeatingButton touchForwardButton;
	
	private static final int LEFT = 0, RIGHT = 1;
	private static final float REPEAT_INTERVAL = 0.1f;
	
	private static SpinController currentSpinController;
	/**
	 * Held state per LEFT/RIGHT index, so repeated key-down events press a button only once.
	 */
	private static boolean down[]=new boolean[2];
	private static float clickIntensity = 1;
	
	private SpinButtons() {
	}
	
	public static void setSpinButtonsVisible(GameScene scene, boolean visible) {
		if (MainApplication.getMainApplication().isTVVariant()) {
			visible = false;
		}
		if (buttonsVisible != visible) {
			// Set before the buttons are created so makeButtonsIfNecessary sees them as visible
			// and skips its own hide call.
			buttonsVisible = visible;
			if (buttonsVisible) {
				makeButtonsIfNecessary();
				scene.addSubview(buttons[LEFT]);
				scene.addSubview(buttons[RIGHT]);
			} else {
				buttons[LEFT].removeFromParent();
				buttons[RIGHT].removeFromParent();
			}
		}
	}
	
	public static boolean pointWouldHitSpinButtons(Point p) {
		if (Preferences.getSharedPreferences().getInt("controlsHookMethod") != 1)
			return false;
		makeButtonsIfNecessary();
		for (RepeatingButton button:buttons) {
			if (button.getBoundingBox().contains(p))
				return true;
		}
		return false;
	}

	public static void forwardTouch(Touch touch, TouchEvent event) {
		if (event.getPhase() != TouchEvent.TouchPhase.DOWN && touchForwardButton == null)
			return;
		switch (event.getPhase()) {
		case DOWN:
			// Only touches strictly right of centre go right: on an 800-wide screen x 400 goes
			// left and x 401 goes right. The buttons must already exist here.
			if (touch.getPosition().x > Director.screenSize.width*0.5f)
				touchForwardButton = buttons[RIGHT];
			else
				touchForwardButton = buttons[LEFT];
			touchForwardButton.touchBegan(touch, event);
			break;
		case UP:
			touchForwardButton.touchEnded(touch, event);
			touchForwardButton = null;
			break;
		case CANCEL:
			touchForwardButton.touchCanceled(touch, event);
			touchForwardButton = null;
			break;
		case MOVE:
			touchForwardButton.touchMoved(touch, event);
			break;
		}
	}
	
	public static void setSpinController(SpinController spinController) {
		currentSpinController = spinController;
	}
	
	private static void makeButtonsIfNecessary() {
		if (buttons != null)
			return;
		
		buttons = new RepeatingButton[2];
		// The instance serves only as the target whose left and right methods the buttons invoke.
		instance = new SpinButtons();
		class SpinButton extends RepeatingButton implements GameScene.GameSceneView {
			public SpinButton(String imagePath) {
				super(imagePath);
			}

			@Override
			public GameScene.GameSceneLayers getGameSceneLayer() {
				return GameScene.GameSceneLayers.SPIN_BUTTONS;
			}
		}
		buttons[LEFT] = new SpinButton("button_hookL.animation");
		buttons[RIGHT] = new SpinButton("button_hookR.animation");
		
		MainApplication.getMainApplication().addIgnoredHapticButton(buttons[LEFT]);
		MainApplication.getMainApplication().addIgnoredHapticButton(buttons[RIGHT]);
		
		buttons[LEFT].setTarget(instance, "left");
		buttons[RIGHT].setTarget(instance, "right");
		
		buttons[LEFT].setRepeatIntervals(REPEAT_INTERVAL, REPEAT_INTERVAL);
		buttons[RIGHT].setRepeatIntervals(REPEAT_INTERVAL, REPEAT_INTERVAL);
		
		float top = TopBar.getSharedTopBar().getHeight();
		// Centres the buttons in the area below the top bar: screen 720, bar 80 and button 160
		// give (720-160-80)*0.5+80 = 320.
		int y = (int) ((Director.screenSize.height-buttons[LEFT].getHeight()-top)*0.5f+top);
		buttons[LEFT].setY(y);
		buttons[RIGHT].setPosition(Director.screenSize.width-buttons[RIGHT].getWidth(), y);
		
		if (!buttonsVisible) {
			buttonsVisible = true;
			// Marking them visible first makes this call take the hide branch, which never uses
			// the scene, so null is accepted and new buttons stay unparented.
			setSpinButtonsVisible(null, false);
		}
	}
	
	private void left() {
		// With the intensity of 1 passed by every shown caller, each firing adds -2; nothing
		// happens without a controller.
		if (currentSpinController!=null) currentSpinController.addSpinIntent(-2 * clickIntensity);
	}

	private void right() {
		if (currentSpinController!=null) currentSpinController.addSpinIntent(2 * clickIntensity);
	}
	
	/** Handles D-pad left and right keys.
	 * 
	 * @param event the key event
	 * @return true if the key was handled
	 */
	public static boolean keyEvent(KeyEvent event) {
		// The left and right keys are consumed for every phase, including ones not handled here.
		if (event.getKeyCode() == KeyEvent.KEY_LEFT) {
			switch (event.getPhase()) {
			case DOWN:
				setDown(LEFT, true, 1f);
				break;
			case UP:
			case CANCELED:
				setDown(LEFT, false, 1f);
				break;
			}
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEY_RIGHT) {
			switch (event.getPhase()) {
			case DOWN:
				setDown(RIGHT, true, 1f);
				break;
			case UP:
			case CANCELED:
				setDown(RIGHT, false, 1f);
				break;
			}
			return true;
		}
		return false;
	}
	
	public static void resetSpin() {
		if (buttons != null) {
			setDown(LEFT, false, 1f);
			setDown(RIGHT, false, 1f);
		}
	}
	
	private static void setDown(int index, boolean isDown, float intensity) {
		clickIntensity = intensity;
		
		// Only a change of state reaches the button; clickIntensity is updated either way.
		if (down[index] != isDown) {
			down[index] = isDown;
			makeButtonsIfNecessary();
			buttons[index].setClicked(isDown);
		}
	}
}
