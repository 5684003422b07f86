package com.welronix.ui.event;

import com.welronix.ui.Node;

/**
 * Base of the input events (touches, keys, joysticks) that the Director queues on the UI thread
 * and dispatches to the key window on its main thread.
 */
public abstract class Event {
	private final long timestamp;

	/**
	 * @param timestamp The time of the event in milliseconds, on the
	 *            <code>SystemClock.uptimeMillis()</code> time base.
	 */
	protected Event(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Get the time at which this event happened.
	 * @return the time in milliseconds, on the <code>SystemClock.uptimeMillis()</code> time base.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Deliver this event to the receiver's handler for this kind of event.
	 * @param receiver The node to receive the event, normally the key window.
	 * @return <code>true</code> if the event was handled.
	 */
	public abstract boolean dispatch(Node receiver);
}
