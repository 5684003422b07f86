/*
 * Extends TrackedEventData with completedUniques, a SparseArray mapping an int key to a list of
 * objects. After the superclass loads its state, initWithStateLoader turns each Object[] value
 * into an ArrayList, because the loader returns arrays where lists were saved. Any other value is
 * logged as a warning. validate also requires the map to be present, and equals and hashCode look
 * only at completedUniques.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseArray;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class UniqueTrackedEventData extends TrackedEventData {
	public SparseArray<List<Object>> completedUniques;

	public UniqueTrackedEventData(PLStateLoader loader) {
		super(loader);
	}

	public UniqueTrackedEventData() {
		super(null);
		completedUniques = new SparseArray<List<Object>>();
	}

	@Override
	public boolean validate() {
		return super.validate() && completedUniques != null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		// The exact class check means a subclass instance is never equal to this one.
		if (obj.getClass() != UniqueTrackedEventData.class)
			return false;

		UniqueTrackedEventData td = (UniqueTrackedEventData) obj;

		int count = completedUniques.size();

		if (td.completedUniques.size() != count)
			return false;

		for (int i = 0; i < count; ++i) {
			// Index-by-index comparison is valid because SparseArray keeps keys in ascending
			// order.
			if (completedUniques.keyAt(i) != td.completedUniques.keyAt(i))
				return false;
			if (!ObjectUtil.isEqual(completedUniques.valueAt(i), td.completedUniques.valueAt(i)))
				return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		int count = completedUniques.size();

		for (int i = 0; i < count; ++i) {
			hash = 31 * hash + completedUniques.keyAt(i);
			// Wrapping the value in a one-element array lets deepHashCode handle null values and
			// nested arrays.
			hash = 31 * hash + java.util.Arrays.deepHashCode(new Object[] { completedUniques.valueAt(i) });
		}

		return hash;
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);

		// This relies on the superclass load having filled completedUniques.
		SparseArray<List<Object>> arr = completedUniques;
		int count = arr.size();

		for (int i = 0; i < count; ++i){
			Object loadedValue = arr.valueAt(i);
			// While loading the state, the loader does not distinguish between an array and an arraylist
			// Thus, we gotta convert them here
			if (loadedValue instanceof Object[]) {
				List<Object> newVal = new ArrayList<Object>();
				for (Object element : ((Object[]) loadedValue))
					newVal.add(element);
				// setValueAt replaces the value without touching the keys, so the indexes in this
				// loop stay valid.
				arr.setValueAt(i, newVal);
			} else {
				// Values that are not arrays are left as they are and only logged.
				Log.tagW("UniqueTrackedEventData", "Expected an array, but got: %s", loadedValue);
			}
		}

	}
}
