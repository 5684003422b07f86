package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * Does nothing for its duration. In a sequence it delays the actions after it.
 */
public class WaitAction extends DurationAction {
	/**
	 * @param duration the time to wait, in seconds.
	 */
	public WaitAction(float duration) {
		super(duration);
	}

	/*
	 * Called from the state loader to restore from an archive
	 */
	protected WaitAction(PLStateLoader stateLoader) {
		super(stateLoader);
	}
}
