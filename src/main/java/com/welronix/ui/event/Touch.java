package com.welronix.ui.event;

import android.view.MotionEvent;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.LinkedList;

/**
 * Represents a single touch on the screen of the device.
 */
public class Touch {

	/**
	 * Pointer id from the MotionEvent.
	 */
	public final int pointerID;
	private Node touchedNode = null;
	/**
	 * finalizing is set once UP or CANCEL is queued; finalized is set once such a state is
	 * dequeued.
	 */
	boolean finalized = false;
	boolean finalizing = false;

	private TouchState state;
	private TouchState previousState;
	private LinkedList<TouchState> queuedStates;
	private TouchState lastQueuedState;

	Touch(MotionEvent event, int index) {
		pointerID = event.getPointerId(index);
		// The DOWN state is both current and queued as the same object, so the first dequeue
		// yields DOWN again. previousState is a copy so the previous position is valid before any
		// dequeue.
		state = createTouchState(event, index, TouchEvent.TouchPhase.DOWN);
		previousState = new TouchState(state);
		queuedStates = new LinkedList<TouchState>();
		queueState(state);
	}

	public Point getPosition() {
		return state.position;
	}

	public Point getPreviousPosition() {
		return previousState.position;
	}

	synchronized void queuePosition(MotionEvent event, int index) {
		queueState(createTouchState(event, index,
				TouchEvent.TouchPhase.MOVE));
	}

	synchronized void queuePhase(TouchEvent.TouchPhase phase) {
		if(phase == TouchEvent.TouchPhase.UP || phase == TouchEvent.TouchPhase.CANCEL){
			finalizing = true;
		}
		// Copies the last queued state so the phase change keeps the latest position and size. The
		// Point is shared by the copies, not duplicated.
		queueState(new TouchState(lastQueuedState).setPhase(phase));
	}
	
	private TouchState createTouchState(MotionEvent event, int index, TouchEvent.TouchPhase phase) {
		// The Director touch offset is added to every sampled position.
		float x = event.getX(index) + Director.touchOffsetX();
		float y = event.getY(index) + Director.touchOffsetY();
		float majorSize = event.getTouchMajor(index);
		float minorSize = event.getTouchMinor(index);
		float orientation = event.getOrientation(index);
		return new TouchState(new Point(x, y), phase , majorSize, minorSize, orientation);
	}

	/**
	 * Called only from the constructor and synchronized methods.
	 */
	private void queueState(TouchState state){
		lastQueuedState = state;
		queuedStates.add(lastQueuedState);
	}

	/**
	 * Call only when a state is queued: poll returns null on an empty queue and state.phase would
	 * then throw. Returns true when the dequeued state ends the touch.
	 */
	synchronized boolean dequeue(){
		previousState = state;
		state = queuedStates.poll();
		if(state.phase == TouchEvent.TouchPhase.CANCEL || state.phase == TouchEvent.TouchPhase.UP){
			finalized = true;
			return true;
		}
		return false;
	}

	public TouchEvent.TouchPhase getPhase() {
		return state.phase;
	}

	public void setPhaseInternal(TouchEvent.TouchPhase phase) {
		// Changes only the current state; queued states keep their own phases.
		state.setPhase(phase);
	}

	public void setFakePosition(Point p) {
		state.position = p;
	}

	public Node getTouchedNode() {
		return touchedNode;
	}

	public void setTouchedNode(Node touchedNode) {
		this.touchedNode = touchedNode;
	}

	/**
	 * Convert this touch's position from key window coordinates to coordinates local to a View.
	 * 
	 * @param view The view to convert to.
	 * @param result If not null, the point to store the result in.
	 * @return The position relative to view. If result was not null, this returns the same object.
	 */
	public Point getPositionInView(View view, Point result) {
		return View.convertPoint(state.position, Director.getKeyWindow(), view, result);
	}

	/**
	 * Convert this touch's previous position from key window coordinates to coordinates local to a View.
	 * 
	 * @param view The view to convert to.
	 * @param result If not null, the point to store the result in.
	 * @return The position relative to view. If result was not null, this returns the same object.
	 */
	public Point getPreviousPositionInView(View view, Point result) {
		if (result == null) {
			result = new Point(previousState.position);
		}
		// The previous position is converted from the key window, as in getPositionInView.
		return View.convertPoint(previousState.position, Director.getKeyWindow(), view, result);
	}

	public float getMajorSize() {
		return state.majorSize;
	}

	public float getMinorSize() {
		return state.minorSize;
	}

	public float getOrientation() {
		return state.orientation;
	}

	public Rect calculateBounds(Rect result) {
		if (result == null) {
			result = new Rect();
		}

		float width;
		float height;

		// This is the axis-aligned box around the contact rotated by orientation in radians. For
		// example, minor 10, major 20 and orientation π/2 give width 20 and height 10.
		if (state.orientation != 0 && state.majorSize != state.minorSize) {
			width = (float)(Math.abs(Math.cos(state.orientation)) * state.minorSize + Math.abs(Math.sin(state.orientation)) * state.majorSize);
			height = (float)(Math.abs(Math.cos(state.orientation)) * state.majorSize + Math.abs(Math.sin(state.orientation)) * state.minorSize);
		} else {
			width = state.minorSize;
			height = state.majorSize;
		}

		// The box is centred on the touch position.
		result.set(state.position.x - width / 2, state.position.y - height / 2, width, height);
		return result;
	}

	public Rect calculateBoundsInView(View view, Rect result) {
		if (result == null) {
			result = new Rect();
		}
		// result is filled in key window coordinates and then converted in place.
		return View.convertRect(calculateBounds(result), Director.getKeyWindow(), view, result);
	}

	private static class TouchState {

		Point position;
		TouchEvent.TouchPhase phase;
		float majorSize;
		float minorSize;
		float orientation;

		public TouchState(Point position, TouchEvent.TouchPhase phase, float majorSize, float minorSize, float orientation) {
			this.position = position;
			this.phase = phase;
			this.majorSize = majorSize;
			this.minorSize = minorSize;
			this.orientation = orientation;
		}

		public TouchState(TouchState old){
			position = old.position;
			phase = old.phase;
			majorSize = old.majorSize;
			minorSize = old.minorSize;
			orientation = old.orientation;
		}

		public TouchState setPhase(TouchEvent.TouchPhase phase){
			this.phase = phase;
			return this;
		}
	}
}
