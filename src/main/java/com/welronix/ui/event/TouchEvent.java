/*
 * Converts Android motion events into touch events, keeping the live touches in a static array of
 * eight slots that every event shares. Each constructor path finds or creates a Touch by pointer
 * id, queues a phase or position on it, and records the whole live set plus the subset changed by
 * this event. dispatch later drains those queued updates, frees slots whose touch reports done,
 * and passes the remaining changed touches to a node. Multitouch handling depends on a static
 * flag, which can only be set when the device reports more than one touch or support is
 * overridden. Because the slots are static, each constructor call changes the state the next one
 * sees.
 */
package com.welronix.ui.event;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Node;
import com.welronix.util.Log;

import java.util.HashSet;
import java.util.Vector;

public class TouchEvent extends Event {
	public static enum TouchPhase {
		DOWN,
		UP,
		CANCEL,
		MOVE;

		/**
		 * Pointer down and up are folded into DOWN and UP, and any action not listed here falls
		 * back to DOWN.
		 */
		public static TouchPhase getTouchPhase(int action) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					return TouchPhase.DOWN;
				case MotionEvent.ACTION_MOVE:
					return MOVE;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					return TouchPhase.UP;
				case MotionEvent.ACTION_CANCEL:
					return TouchPhase.CANCEL;
			}
			return DOWN;
		}
	}

	/**
	 * Sets the number of slots, so a ninth simultaneous new pointer finds no free slot and is
	 * skipped with a warning.
	 */
	private static final int MAX_MULTI_TOUCHES = 8;

	/**
	 * Whether multitouch is currently enabled.
	 */
	private static boolean multitouchEnabled = false;

	/**
	 * When set, isMultitouchSupported and minTouchCount report at least two touches whatever the
	 * hardware reports.
	 */
	private static boolean overrideMultitouch = false;

	/**
	 * Whether multitouch is currently enabled.
	 * @return true if multitouch is enabled
	 */
	public static boolean isMultitouchEnabled() {
		return multitouchEnabled;
	}

	/**
	 * Enables multitouch, if it is supported by the device.
	 * @param enabled if multitouch should be enabled
	 */
	public static void setMultitouchEnabled(boolean enabled) {
		// Enabling is silently refused on devices reporting a single touch, so read
		// isMultitouchEnabled back to learn the result.
		multitouchEnabled = enabled && isMultitouchSupported();
	}

	/**
	 * @return true if the device supports more than one touch or multitouch support is overridden
	 */
	public static boolean isMultitouchSupported() {
		return overrideMultitouch || minTouchCount() > 1;
	}

	/**
	 * Returns five when the package manager reports the named feature, checked before anything
	 * else. Otherwise it returns two when distinct pointers are reported, the device is in the
	 * listed builds, or the override is set, and one in every other case.
	 */
	public static int minTouchCount() {
		PackageManager pm = ConcreteApplication.getConcreteApplication().getPackageManager();
		boolean hasTwoDistinctPointers = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)
				|| doesntReportTwoDistinctTouchesButHasTwoDistinctTouches();
		if (pm.hasSystemFeature("android.hardware.touchscreen.multitouch.jazzhand")) {
			return 5;
		}
		return hasTwoDistinctPointers || overrideMultitouch ? 2 : 1;
	}

	/**
	 * Lists device builds that are treated as having two distinct pointers even though the feature
	 * query says otherwise.
	 */
	private static boolean doesntReportTwoDistinctTouchesButHasTwoDistinctTouches() {
		return Build.DEVICE.equals("zoom2") || Build.DEVICE.equals("blaze");
	}

	/**
	 * Forces multitouch to be reported as supported. This may be useful for testing.
	 * @param override true to report multitouch as supported regardless of the device
	 */
	public static void overrideSupportsMultitouch(boolean override) {
		overrideMultitouch = override;
	}


	/**
	 * Builds a CANCEL event only if some slot holds an unfinalized touch, and the private
	 * constructor then queues CANCEL on each of those touches. Returns null when nothing is live,
	 * so callers must check for it.
	 */
	public static TouchEvent cancelAllTouches() {
		for (int i = 0; i < activeTouches.length; i++) {
			if (activeTouches[i] != null && !activeTouches[i].finalized) {
				return new TouchEvent(TouchPhase.CANCEL);
			}
		}
		return null;
	}

	/**
	 * A slot is cleared by dispatch when its touch's dequeue returns true, and the multitouch
	 * constructor shifts occupied slots toward index zero.
	 */
	private static final Touch[] activeTouches = new Touch[MAX_MULTI_TOUCHES];

	private TouchPhase phase;
	private Touch[] touches; // Keeps track of everything that is currently touched
	private Touch[] changedTouches; // A subset of above that only includes the ones changed in this event

	/**
	 * Every live touch goes into both arrays, since a cancel changes all of them.
	 */
	private TouchEvent(TouchPhase phase) {
		super(SystemClock.uptimeMillis());
		this.phase = phase;
		Vector tempTouches = new Vector();
		for (int i = 0; i < activeTouches.length; i++) {
			if (activeTouches[i] != null && !activeTouches[i].finalized) {
				activeTouches[i].queuePhase(phase);
				tempTouches.addElement(activeTouches[i]);
			}
		}
		touches = new Touch[tempTouches.size()];
		changedTouches = new Touch[tempTouches.size()];
		tempTouches.copyInto(touches);
		tempTouches.copyInto(changedTouches);
	}
	
	/**
	 * Sets only the time, and createFakeEvent fills the other fields itself; the boolean exists
	 * only to tell this constructor apart from the others.
	 */
	private TouchEvent(boolean nothing, long time) {
		super(time);
	}

	public TouchEvent(MotionEvent event) {
		super(event.getEventTime());

		// We have special handling for multitouch
		if (multitouchEnabled) {
			phase = TouchPhase.getTouchPhase(event.getActionMasked());
			try {
				// Set when a non-DOWN pointer has no active touch, leaving a gap in changedTouches
				boolean skippedTouch = false;
				int startAt;
				int pointerCount;
				// For DOWN and UP only the pointer at the action index changed, so the loop runs
				// once. For example, action index 2 gives startAt 2 and pointerCount 3. MOVE and
				// CANCEL walk every pointer.
				if (phase == TouchPhase.DOWN || phase == TouchPhase.UP) {
					startAt = event.getActionIndex();
					pointerCount = startAt + 1;
					changedTouches = new Touch[1];
				} else {
					startAt = 0;
					pointerCount = event.getPointerCount();
					changedTouches = new Touch[pointerCount];
				}
				for (int idx = startAt; idx < pointerCount; idx++) {
					int pointerID = event.getPointerId(idx);
					
					Touch touch = null;
					for (int i = 0; i < activeTouches.length; i++) {
						if (activeTouches[i] != null && activeTouches[i].pointerID == pointerID) {
							// A DOWN for a pointer id that already has a slot replaces the old
							// touch in that slot instead of taking a new one.
							if (phase == TouchPhase.DOWN) {
								Log.tagW("TouchEvent", "Found stale touch in activeTouches.");
								touch = new Touch(event, idx);
								activeTouches[i] = touch;
								break;
							}
							touch = activeTouches[i];
							break;
						}
					}
					// A non-DOWN pointer with no slot leaves its changedTouches entry null, and
					// the compaction below drops it.
					if (touch == null) {
						if (phase != TouchPhase.DOWN) {
							skippedTouch = true;
							continue;
						}

						touch = new Touch(event, idx);
						int location = -1;
						for (int i = 0; i < activeTouches.length; i++) {
							// Slots whose touch is marked finalizing count as free and are
							// overwritten.
							if (activeTouches[i] == null || activeTouches[i].finalizing) {
								location = i;
								break;
							}
						}
						if (location == -1) { // Oops, too many touches why'd we fail so hard?
                            Log.tagW("TouchEvent", "Too many touches. Either there is a bug in TouchEvent, or you need to increase the value of MAX_MULTI_TOUCHES");
							continue;
						}
						activeTouches[location] = touch;
					}

					// DOWN needs nothing queued because the new Touch was built from this event;
					// MOVE queues the position, and UP and CANCEL queue the phase.
					switch (phase) {
						case DOWN:
							break;
						case MOVE:
							touch.queuePosition(event, idx);
							break;
						default: touch.queuePhase(phase);
					}

					if (phase == TouchPhase.UP || phase == TouchPhase.DOWN) {
						changedTouches[0] = touch;
					} else {
						// Here startAt is zero, so the changedTouches index matches the pointer
						// index.
						changedTouches[idx] = touch;
					}
				}


				// For example, three MOVE pointers where the second has no slot give [a, null, c],
				// which becomes [a, c].
				if (skippedTouch) {
					int numTouches = 0;
					for (int i = 0; i < changedTouches.length; i++)
						if (changedTouches[i] != null)
							numTouches++;

					Touch[] newTouches = new Touch[numTouches];
					int r = 0;
					for (int i = 0; i < changedTouches.length; i++) {
						if (changedTouches[i] != null) {
							newTouches[r] = changedTouches[i];
							r++;
						}
					}
					changedTouches = newTouches;
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

			// Rebuilds touches from every non-null slot, finalized or not, and shifts those slots
			// down at the same time. For example, slots [null, a, null, b] become [a, b, null,
			// null] and touches becomes [a, b].
			int numTouches = 0;
			for (int i = 0; i < activeTouches.length; i++) {
				if (activeTouches[i] != null)
					numTouches++;
			}

			touches = new Touch[numTouches];
			int r = 0;
			for (int i = 0; i < numTouches; i++) {
				while (activeTouches[r] == null)
					r++;

				touches[i] = activeTouches[r];
				if (r != i) {
					activeTouches[i] = activeTouches[r];
					activeTouches[r] = null;
				}

				r++;
			}

			return;
		}

		//
		// Single touch event handling code continues below
		//

		Touch touch = null; // This is the touched being edited/created


		phase = TouchPhase.getTouchPhase(event.getAction());

		Touch activeTouch = activeTouches[0];
		// A new touch is made only when slot zero is empty. Otherwise only a non-DOWN event from
		// the same pointer id updates it, so a DOWN while a touch is live gives an event with no
		// touches.
		if (activeTouch == null || phase != TouchPhase.DOWN && activeTouch.pointerID == event.getPointerId(0)) {
			switch (phase) {
				case DOWN:
					touch = new Touch(event, 0);
					activeTouches[0] = touch;
					break;
				case MOVE:
					if (activeTouch != null)
						activeTouch.queuePosition(event, 0);
					touch = activeTouch;
					break;
				default:
					if (activeTouch != null)
						activeTouch.queuePhase(phase);
					touch = activeTouch;
					break;
			}
		}
		if (touch != null) {
			// In single-touch mode both fields share one array.
			touches = changedTouches = new Touch[1];
			changedTouches[0] = touch;
		} else {
			touches = changedTouches = new Touch[0];
		}
	}
	
	public TouchPhase getPhase() {
		return phase;
	}

	public Touch[] getTouches() {
		return touches;
	}

	/**
	 * Counts first and then copies, so the result is sized exactly; nodes are matched by identity.
	 */
	public Touch[] getTouchesForNode(Node node) {
		int count = 0;
		for (int i = 0; i < touches.length; i++) {
			if (touches[i].getTouchedNode() == node)
				count++;
		}
		Touch[] nodeTouches = new Touch[count];
		for (int i = 0, o = 0; i < touches.length; i++) {
			if (touches[i].getTouchedNode() == node) {
				nodeTouches[o] = touches[i];
				o++;
			}
		}
		return nodeTouches;
	}

	@Override
	public boolean dispatch(Node node) {
		HashSet<Touch> finalizedSet = null;
		for(Touch touch : changedTouches) {
			if(touch == null)
				continue;
			if(touch.finalized) {
				if(finalizedSet == null)
					finalizedSet = new HashSet<Touch>();
				finalizedSet.add(touch);
			}

			if(touch.dequeue()) {
				for(int j = 0; j<activeTouches.length; j++) {
					if(activeTouches[j] == touch) {
						activeTouches[j] = null;
						break;
					}
				}
			}
		}

		Touch[] touchesToDispatch = changedTouches;
		if(finalizedSet != null) {
			int count = changedTouches.length - finalizedSet.size();
			if(count == 0)
				return false;
			touchesToDispatch = new Touch[count];
			int j = 0;
			for(Touch touch : changedTouches)
				if(!finalizedSet.contains(touch))
					touchesToDispatch[j++] = touch;
		}
		return node.touchEvent(touchesToDispatch, this);
	}
	
	/**
	 * Builds an event from caller-supplied touches and time without reading or changing the static
	 * slots; both arrays get the touches in the given order.
	 */
	public static TouchEvent createFakeEvent(long eventTimeMS, Touch[] touches, TouchPhase phase) {
		TouchEvent event = new TouchEvent(true, eventTimeMS);
		
		event.phase = phase;
		Vector tempTouches = new Vector();
		for (int i = 0; i < touches.length; i++) {
			tempTouches.addElement(touches[i]);
		}
		event.touches = new Touch[tempTouches.size()];
		event.changedTouches = new Touch[tempTouches.size()];
		tempTouches.copyInto(event.touches);
		tempTouches.copyInto(event.changedTouches);
		return event;
	}
}
