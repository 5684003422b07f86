package com.welronix.ui.action;

import com.welronix.ui.Node;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.IterableList;

/**
 * Runs a queue of actions, either one after another or in parallel,
 * by attaching an update action to a node. In sequence, any remaining
 * time from a finished action is passed on to the next one.
 * <br/><br/>
 * When the runner is finishable, touching the screen finishes all
 * actions up to the next break point.
 */
public class ActionRunner extends EventHandlerAdapter {
	
	private Node activeNode;
	private IterableList<Action> actions;
	private boolean finishable;
	private boolean runInParallel;
	
	/**
	 * Infinite duration, so this action never ends by itself. The runner removes it from the node
	 * when the queue empties, and finishing it finishes to the next break point instead.
	 */
	private DurationAction updateAction = new DurationAction(Float.POSITIVE_INFINITY) {
		@Override
		public void update(float delta) {
			ActionRunner.this.update(delta);
		}
		
		@Override
		public void finish() {
			finishToNextBreakPoint();
		}
	};
	
	public ActionRunner() {
		this(false);
	}
	
	public ActionRunner(boolean runInParallel) {
		actions = new IterableList<Action>(Action.class);
		this.runInParallel = runInParallel;
	}
	
	/**
	 * Check if the queued actions can be finished by
	 * touching the screen.
	 * 
	 * @return true if the actions can be finished.
	 */
	public boolean isFinishable() {
		return finishable;
	}
	
	/**
	 * Set if the queued actions can be finished by touching 
	 * the screen. The default is false.
	 * @param value false if the actions should not be
	 * finished by touching the screen.
	 */
	public void setFinishable(boolean value) {
		finishable = value;
	}
	
	public int getActionCount() {
		return actions.size();
	}
	
	/**
	 * Add an action to the queue.
	 * @param action the action to run.
	 */
	public void addAction(Action action) {
		actions.add(action);
		// Reattaches updateAction, which update detaches once the queue is empty.
		addToNode(activeNode);
	}
	
	public CallFunctionAction addRunnableAction(Runnable function) {
		CallFunctionAction action = new CallFunctionAction(function);
		addAction(action);
		return action;
	}
	
	public CallFunctionAction addRunnableAction(Object target, String function) {
		CallFunctionAction action = new CallFunctionAction(target, function);
		addAction(action);
		return action;
	}
	
	public WaitAction addWaitAction(float duration) {
		WaitAction action = new WaitAction(duration);
		addAction(action);
		return action;
	}
	
	/**
	 * Adds no break point on an empty queue or directly after another break point, and returns
	 * null in that case.
	 */
	public Action addBreakPoint() {
		if (actions.size() > 0 && !(actions.last() instanceof BreakPointAction)) {
			BreakPointAction action = new BreakPointAction();
			addAction(action);
			addToNode(activeNode);
			return action;
		} else {
			return null;
		}
	}
	
	/**
	 * updateAction stays on the node until the next update finds the queue empty.
	 */
	public boolean removeAction(Action action) {
		return actions.remove(action);
	}
	
	public void removeAllActions() {
		actions.clear();
	}
	
	public Action getFirstAction() {
		Action action = null;
		if (actions.size() > 0) {
			action = actions.get(0);
		}
		return action;
	}
	
	/**
	 * Removes and finishes actions from the front, through the first break point inclusive, or all
	 * of them if there is none. Returns false when not finishable or empty, and touchesBegan then
	 * reports the touch as not handled.
	 */
	public boolean finishToNextBreakPoint() {
		boolean successfullyFinished = false;
		if (actions.size() > 0 && finishable) {
			while (actions.size() > 0) {
				Action action = actions.get(0);
				actions.remove(0);
				action.finish();
				if (action instanceof BreakPointAction) {
					break;
				}
			}
			successfullyFinished = true;
		}
		return successfullyFinished;
	}

	@Override
	public boolean touchesBegan(Touch[] touches, TouchEvent event) {
		return finishToNextBreakPoint();
	}
	
	/**
	 * Moves updateAction from the previous node. It is attached only while actions are queued.
	 */
	public void addToNode(Node node) {
		if (activeNode != null) {
			activeNode.removeAction(updateAction);
		}
		activeNode = node;
		if (activeNode != null && actions.size() > 0) {
			activeNode.addAction(updateAction);
		}
	}
	
	public void removeFromNode() {
		if (activeNode != null) {
			activeNode.removeAction(updateAction);
		}
		activeNode = null;
	}
	
	public void update(float delta) {
		if (actions.size() > 0) {
			if (!runInParallel) {
				/* The count is clamped to the queue size in case an action
				 * removed other actions while running.
				 */
				for (int count = actions.size(); count > 0; count--, count = Math.min(count, actions.size())) {
					Action action = actions.get(0);
					float duration = action.getDuration();
					// A zero or negative delta lets only zero-duration actions run; a timed action
					// waits for a positive delta.
					if (!(delta <= 0.0f && duration > 0.0f)) {
						float elapsed = action.getElapsed();
						action.update(delta);
						if (action.isDone()) {
							// Leftover time carries to the next action. Example: duration 1.0,
							// elapsed 0.8, delta 0.5 leaves 0.3 for the next.
							delta -= (duration - elapsed);
							actions.remove(action);
						} else {
							// The first unfinished action holds back the rest of the sequence.
							break;
						}
					} else {
						break;
					}
				}
			} else {
				int index = 0;
				// Iterates the array from safeEnumerate and removes finished actions by index as
				// it goes. finishIteration ends the pass.
				IterableList.FastIterator<Action> actions = this.actions.safeEnumerate();
				Action[] actionArray = actions.get();
				for (Action action : actionArray) {
					action.update(delta);
					if (action.isDone()) {
						this.actions.remove(action, index);
					}
					index++;
				}
				actions.finishIteration();
			}
		}
		if (actions.size() == 0 && activeNode != null) {
			activeNode.removeAction(updateAction);
		}
	}
	
	/**
	 * Zero duration, so it passes even on a zero delta. It only marks where finishToNextBreakPoint
	 * stops.
	 */
	private static class BreakPointAction extends DurationAction {

		public BreakPointAction() {
			super(0.0f);
		}
	}
}
