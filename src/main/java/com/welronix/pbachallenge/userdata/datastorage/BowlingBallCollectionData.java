/*
 * Holds per-ball records in two SparseArrays keyed by int resource id, one for standard balls and
 * one for special balls. Both getters create and store an empty record the first time an id is
 * asked for. Nontrivial data, validation and comparison all walk both arrays by index.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseArray;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class BowlingBallCollectionData extends ReflectionPLSavable {
	public BowlingBallCollectionData() {
		super(null);
		ballData = new SparseArray<BowlingBallData>();
		specialData = new SparseArray<SpecialBowlingBallData>();
	}

	public BowlingBallCollectionData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * A lookup alone inserts a record, so it changes ballData's size and can make differsFrom
	 * report a difference even if nothing was set.
	 */
	public BowlingBallData getBowlingBallData(int resourceID) {
		BowlingBallData data = ballData.get(resourceID);
		if (data == null) {
			data = new BowlingBallData();
			ballData.put(resourceID, data);
		}
		return data;
	}

	public SpecialBowlingBallData getSpecialBowlingBallData(int resourceID) {
		SpecialBowlingBallData data = specialData.get(resourceID);
		if (data == null) {
			data = new SpecialBowlingBallData();
			specialData.put(resourceID, data);
		}
		return data;
	}

	public boolean hasNontrivialData() {
		for (int i = 0, n = ballData.size(); i < n; i++) {
			if (ballData.valueAt(i).hasNontrivialData()) {
				return true;
			}
		}
		for (int i = 0, n = specialData.size(); i < n; i++) {
			if (specialData.valueAt(i).hasNontrivialData()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * SparseArray keeps its keys sorted ascending, so two arrays holding the same ids line up
	 * index by index. For example, two one-entry arrays keyed 5 and 7 differ at index 0 and return
	 * true before their values are compared.
	 */
	public boolean differsFrom(BowlingBallCollectionData data) {
		int sz = ballData.size();
		if (sz != data.ballData.size()) {
			return true;
		}
		for (int i = 0; i < sz; i++) {
			if (ballData.keyAt(i) != data.ballData.keyAt(i)
					|| ballData.valueAt(i).differsFrom(data.ballData.valueAt(i))) {
				return true;
			}
		}
		sz = specialData.size();
		if (sz != data.specialData.size()) {
			return true;
		}
		for (int i = 0; i < sz; i++) {
			if (specialData.keyAt(i) != data.specialData.keyAt(i)
					|| specialData.valueAt(i).differsFrom(data.specialData.valueAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fails as soon as any record in either array fails its own check, and an empty collection is
	 * valid.
	 */
	public boolean validate() {
		for (int i = 0, n = ballData.size(); i < n; i++) {
			if (!ballData.valueAt(i).validate()) return false;
		}
		for (int i = 0, n = specialData.size(); i < n; i++) {
			if (!specialData.valueAt(i).validate()) return false;
		}
		return true;
	}

	/**
	 * Created empty by the no-arg constructor, and not assigned by the loader constructor here.
	 */
	private SparseArray<BowlingBallData> ballData;
	private SparseArray<SpecialBowlingBallData> specialData;
}
