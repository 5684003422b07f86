package com.welronix.system.saving.ordered;

/**
 * An object that writes its fields in a fixed order to an OrderedStateSaver. It is read back in the
 * same order from an OrderedStateLoader, usually by a constructor taking one.
 */
public interface OrderedSavable {
	void saveState(OrderedStateSaver saver);
}
