/*
 * Splits the touch, key and joystick events that arrive through the EventHandler interface into
 * finer callbacks chosen by phase. Each callback returns false here, meaning not handled, so a
 * subclass overrides only the ones it needs. Touch events go to the multi-touch callbacks first
 * and, only when those decline, to single-touch callbacks that follow one tracked touch from its
 * DOWN to its UP or CANCEL. Key PRESSED events are also passed through KeyEvent.KEY_MAP to reach
 * the enter, menu and escape callbacks, and the unhandled* methods repeat the same routing for
 * events that no handler took.
 */
package com.welronix.ui.event;

import com.welronix.util.CollectionUtil;

/**
 * A simplified EventHandler implementation. Default implementations of the
 * touch and key event handling methods are provided.
 */
public class EventHandlerAdapter implements EventHandler {
	/**
	 * The touch that touchBegan accepted, which is then passed to touchMoved, touchEnded and
	 * touchCanceled in place of the array's first element; null when no single touch is being
	 * followed.
	 */
	protected Touch singleTouch;

	@Override
	public boolean touchEvent(Touch[] touches, TouchEvent event) {

		// The multi-touch callbacks get the first chance, and if one returns true the single-touch
		// callbacks are skipped for this event.
		boolean handledMulti = tryMultiTouchEvent(touches, event);
		// The single-touch path runs only for events that include the tracked touch, or for a new
		// DOWN with exactly one touch; for example, a two-touch DOWN without the tracked touch
		// reaches neither branch and returns handledMulti.
		if (!handledMulti
				&& ((touches.length > 0 && CollectionUtil.arrayContainsInstance(touches, singleTouch)) || (touches.length == 1 && event.getPhase() == TouchEvent.TouchPhase.DOWN))) {
			switch (event.getPhase()) {
			case DOWN:
				// A DOWN that still contains the tracked touch is refused, and so is one that
				// touchBegan rejects; in both cases singleTouch keeps its old value.
				if ((singleTouch != null && CollectionUtil.arrayContainsInstance(touches, singleTouch))
						|| !touchBegan(touches[0], event)) {
					return false;
				}
				// Recorded only after touchBegan returns true, so later MOVE and UP events are
				// forwarded only for a touch that a subclass claimed.
				singleTouch = touches[0];
				return true;
			case MOVE:
				return touchMoved(singleTouch, event);
			case UP: {
				boolean handled = touchEnded(singleTouch, event);
				// Cleared after the callback so that touchEnded still receives the touch and the
				// next single DOWN can start tracking again.
				singleTouch = null;
				return handled;
			}
			case CANCEL: {
				boolean handled = touchCanceled(singleTouch, event);
				singleTouch = null;
				return handled;
			}
			}
		}
		return handledMulti;
	}

	protected boolean tryMultiTouchEvent(Touch[] touches, TouchEvent event) {
		switch (event.getPhase()) {
		case DOWN:
			return touchesBegan(touches, event);
		case MOVE:
			return touchesMoved(touches, event);
		case UP:
			return touchesEnded(touches, event);
		case CANCEL:
			return touchesCanceled(touches, event);
		}
		return false;
	}

	@Override
	public boolean unhandledTouchEvent(Touch[] touches, TouchEvent event) {
		switch (event.getPhase()) {
		case DOWN:
			return unhandledTouchesBegan(touches, event);
		case MOVE:
			return unhandledTouchesMoved(touches, event);
		case UP:
			return unhandledTouchesEnded(touches, event);
		case CANCEL:
			return unhandledTouchesCanceled(touches, event);
		}
		return false;
	}

	@Override
	public boolean keyEvent(KeyEvent event) {
		switch (event.getPhase()) {
		case DOWN:
			return keyDown(event);
		case UP:
			return keyUp(event);
		case CANCELED:
			return keyCanceled(event);
		case PRESSED:
			return keyPressed(event);
		}
		return false;
	}

	/**
	 * Normalizes the key code through KEY_MAP, defaulting to the code itself, before choosing a
	 * callback. KEY_BUTTON_A (96) becomes KEY_ENTER and calls enterPressed, KEY_ESCAPE (111)
	 * becomes KEY_BACK and calls escapePressed, KEY_MENU has no entry and calls menuPressed, and
	 * any other code returns false.
	 */
	public boolean keyPressed(KeyEvent event) {
		int button = event.getKeyCode();
		button = KeyEvent.KEY_MAP.get(button, button);

		switch (button) {
		case KeyEvent.KEY_ENTER:
			return enterPressed(event);
		case KeyEvent.KEY_MENU:
			return menuPressed(event);
		case KeyEvent.KEY_BACK:
			return escapePressed(event);
		}
		return false;
	}
	
	@Override
	public boolean unhandledKeyEvent(KeyEvent event) {
		switch (event.getPhase()) {
		case DOWN:
			return unhandledKeyDown(event);
		case UP:
			return unhandledKeyUp(event);
		case CANCELED:
			return unhandledKeyCanceled(event);
		case PRESSED:
			return unhandledKeyPressed(event);
		}
		return false;
	}

	public boolean unhandledKeyPressed(KeyEvent event) {
		int button = event.getKeyCode();
		button = KeyEvent.KEY_MAP.get(button, button);

		switch (button) {
		case KeyEvent.KEY_ENTER:
			return unhandledEnterPressed(event);
		case KeyEvent.KEY_MENU:
			return unhandledMenuPressed(event);
		case KeyEvent.KEY_BACK:
			return unhandledEscapePressed(event);
		}
		return false;
	}
	
	public boolean enterPressed(KeyEvent event) {
		return false;
	}
	
	public boolean escapePressed(KeyEvent event) {
		return false;
	}

	@Override
	public boolean joystickEvent(JoystickEvent event) {
		return false;
	}

	public boolean keyCanceled(KeyEvent event) {
		return false;
	}

	public boolean keyDown(KeyEvent event) {
		return false;
	}

	public boolean keyUp(KeyEvent event) {
		return false;
	}

	public boolean menuPressed(KeyEvent event) {
		return false;
	}
	
	public boolean touchBegan(Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchCanceled(Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchEnded(Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchMoved(Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchesBegan(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchesCanceled(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchesEnded(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchesMoved(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean unhandledEnterPressed(KeyEvent event) {
		return false;
	}

	public boolean unhandledEscapePressed(KeyEvent event) {
		return false;
	}

	@Override
	public boolean unhandledJoystickEvent(JoystickEvent event) {
		return false;
	}

	public boolean unhandledKeyCanceled(KeyEvent event) {
		return false;
	}

	public boolean unhandledKeyDown(KeyEvent event) {
		return false;
	}

	public boolean unhandledKeyUp(KeyEvent event) {
		return false;
	}

	public boolean unhandledMenuPressed(KeyEvent event) {
		return false;
	}

	public boolean unhandledTouchesBegan(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean unhandledTouchesCanceled(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean unhandledTouchesEnded(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean unhandledTouchesMoved(Touch[] touches, TouchEvent event) {
		return false;
	}

}
