package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * Saved progress of one tracked quest event, stored in QuestData under the event's milestone ID.
 * Subclasses add the fields their kind of event tracks.
 */
public class TrackedEventData extends ReflectionPLSavable {

	public TrackedEventData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * True when the loaded data is usable.
	 */
	public boolean validate() {
		return true;
	}
}
