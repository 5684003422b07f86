package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

/**
 * Base class for timed actions. It holds only the done flag; subclasses save and load their own
 * fields.
 */
public abstract class Action implements PLSavable {
	
	private boolean isDone;
	
	public Action() {
	}
	
	/**
	 * Does nothing; the state is restored in initWithStateLoader.
	 */
	protected Action(PLStateLoader loader) {
	}
	
	/**
	 * Get the amount of time the action has been running, in seconds.
	 * @return the amount of elapsed time.
	 */
	public abstract float getElapsed();
	
	/**
	 * Check if the action is finished.
	 * @return True if the action is finished.
	 */
	public boolean isDone() {
		return isDone;
	}
	
	protected void setDone() {
		isDone = true;
	}
	
	/**
	 * Return an action to its intial conditions.
	 */
	public void rewind() {
		isDone = false;
	}
	
	/**
	 * Get the amount of time the action will run for, in seconds.
	 * @return the total action duration.
	 */
	public abstract float getDuration();
	
	/**
	 * Update the action. Called by the action runner.
	 * @param delta the amount to advance by.
	 */
	public abstract void update(float delta);
	
	/**
	 * Skip ahead to the end state of this action by updating it by its
	 * whole duration and marking it done.
	 */
	public void finish() {
		// Passes the whole duration even if some time has already elapsed, so an update that does
		// not clamp to the duration would overshoot.
		update(getDuration());
		setDone();
	}
	
	/**
	 * Create an action that runs this action followed by the next one.
	 * @param next An action to follow this one.
	 * @return A sequence of this action and the next one.
	 */
	public SequenceAction then(Action next) {
		return new SequenceAction(this, next);
	}
	
	public SequenceAction thenWait(float duration) {
		return then(new WaitAction(duration));
	}
	
	public SequenceAction thenRun(Runnable runnable) {
		return then(new CallFunctionAction(runnable));
	}
	
	public SequenceAction thenRun(Object target, String methodName) {
		return then(new CallFunctionAction(target, methodName));
	}
	
	/**
	 * Create an action that combines this action and next.
	 * @param next An action to perform in parallel with this one.
	 * @return A new action, composed of this and next.
	 */
	public CompositeAction and(Action next) {
		return new CompositeAction(this, next);
	}
	
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putBoolean("isDone", isDone);
	}

	/**
	 * Loads the common Action properties. Subclasses are responsible for
	 * loading their own properties. 
	 */
	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		isDone = loader.getBoolean("isDone");
	}
	
	
	/**
	 * A value that is not PLSavable is only logged, not saved. A null value fails at getClass().
	 */
	protected void saveObject(PLStateSaver saver, String key, Object value) throws StateSaverException {
		if (value instanceof PLSavable) {
			saver.putSavable(key, (PLSavable)value);
		} else {
			Log.tagD("Action", "Cannot save object of type %s under key %s",
					value.getClass().getSimpleName(), key);
		}
	}
}
