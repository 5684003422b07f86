package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;

/**
 * An object that PLStateSaver can write into a property list and PLStateLoader can rebuild. The
 * loader builds it through a constructor taking a PLStateLoader, or else a no-argument one, and
 * then calls initWithStateLoader.
 */
public interface PLSavable {
	/**
	 * Reads back the state that saveState wrote.
	 */
	void initWithStateLoader(PLStateLoader loader) throws StateSaverException;

	/**
	 * Writes this object's state into the saver.
	 */
	void saveState(PLStateSaver saver) throws StateSaverException;

	/**
	 * A savable that may be swapped for another object when it is loaded, such as a shared
	 * instance.
	 */
	interface Replaceable extends PLSavable {
		/**
		 * Returns the object to use in place of this one, already complete: initWithStateLoader is
		 * not called on it. Returning null or this keeps this object, which is then initialised
		 * as usual.
		 */
		PLSavable replacementObject(PLStateLoader loader) throws StateSaverException;
	}
}
