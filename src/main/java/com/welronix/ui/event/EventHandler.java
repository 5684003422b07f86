package com.welronix.ui.event;

/**
 * An object that receives touch, key and joystick events ahead of the nodes, once registered with
 * a Window or a Scene. Handlers are asked newest first; the first one to return <code>true</code>
 * stops the event. The unhandled methods are called only when no handler and no node took the
 * event.
 */
public interface EventHandler {
	/**
	 * Called with the touches of an event before they are dispatched to the touched nodes.
	 * @return <code>true</code> if the event was handled.
	 */
	boolean touchEvent(Touch[] touches, TouchEvent event);

	/**
	 * Called with the touches that no node handled.
	 * @return <code>true</code> if the event was handled.
	 */
	boolean unhandledTouchEvent(Touch[] touches, TouchEvent event);

	/**
	 * Called with a key event before it goes to the key event node.
	 * @return <code>true</code> if the event was handled.
	 */
	boolean keyEvent(KeyEvent event);

	/**
	 * Called with a key event that no handler and no node took.
	 * @return <code>true</code> if the event was handled.
	 */
	boolean unhandledKeyEvent(KeyEvent event);

	/**
	 * Called with a joystick event before it goes to the key event node. By default it is not
	 * handled.
	 * @return <code>true</code> if the event was handled.
	 */
	default boolean joystickEvent(JoystickEvent event) {
		return false;
	}

	/**
	 * Called with a joystick event that no handler and no node took. By default it is not handled,
	 * and the Window turns it into arrow key events.
	 * @return <code>true</code> if the event was handled.
	 */
	default boolean unhandledJoystickEvent(JoystickEvent event) {
		return false;
	}
}
