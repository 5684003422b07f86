/*
 * Stores an int as 127 minus the value and converts it back on read; only that transformed number
 * is saved under "raw" and compared in equals and hashCode.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class SecureValue implements PLSavable {

	private Integer raw;

	/**
	 * For example, set(5) stores 122 and get returns 127 - 122 = 5. Int wraparound keeps the round
	 * trip exact for every int.
	 */
	public int get() {
		return 127 - raw;
	}

	public void set(int value) {
		raw = 127 - value;
	}

	public SecureValue() {
		set(0);
	}

	public SecureValue(int value) {
		set(value);
	}

	public SecureValue(PLStateLoader stateLoader) {
		raw = stateLoader.getInt("raw");
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		stateSaver.put("raw", raw);
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SecureValue) {
			return raw.equals(((SecureValue)o).raw);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return raw.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(get());
	}

	public void add(int number) {
		set(get() + number);
	}
}
