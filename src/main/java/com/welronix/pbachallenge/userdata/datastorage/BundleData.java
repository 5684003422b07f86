/*
 * Maps each bundle's identifier to an Entry holding an end date, an instance id and an expired
 * flag, stored in a Dictionary. getData creates and stores an empty Entry on first use. Nontrivial
 * data means at least one entry is not expired.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.game.Bundle;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

import java.util.Date;

public class BundleData extends ReflectionPLSavable {
	/**
	 * Entry is an inner, non-static class, so each instance is tied to the BundleData that created
	 * it.
	 */
	public class Entry extends ReflectionPLSavable {
		public Date endDate;
		public int instanceID;
		public boolean expired;
		
		public Entry(PLStateLoader loader) { super(loader); }
		public Entry() { super(null); }

		/**
		 * Clears the end date and expired flag but keeps instanceID.
		 */
		public void reset() {
			endDate = null;
			expired = false;
		}
    }

    private Dictionary entries;
	
	public BundleData() {
		super(null);
		entries = new Dictionary();
	}
	
	public BundleData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * An empty dictionary, or one where every entry is expired, returns false.
	 */
	public boolean hasNontrivialData() {
		for (String identifier : entries.keySet()) {
			if (!((Entry) entries.get(identifier)).expired) return true;
		}
		return false;
	}

	/**
	 * Repairs a missing dictionary with an empty one instead of failing, so this check always
	 * passes.
	 */
	public boolean validate() {
		if (entries == null) {
			entries = new Dictionary();
		}
		return true;
	}

	/**
	 * Compares sizes, then checks that each of our keys exists in the other, then compares fields.
	 * The null end-date branch keeps equals from being called on null and treats theirs as
	 * different if it has a date.
	 */
	public boolean differsFrom(BundleData data) {
		if (data.entries.size() != entries.size()) {
			return true;
		}
		for (String identifier : entries.keySet()) {
			if (!data.entries.containsKey(identifier)) return true;
			Entry ourEntry = (Entry) entries.get(identifier);
			Entry theirEntry = (Entry) data.entries.get(identifier);
			if (ourEntry.endDate == null) {
				if (ourEntry.instanceID != theirEntry.instanceID 
						|| theirEntry.endDate != null
						|| ourEntry.expired != theirEntry.expired) return true;
			}
			else {
				if (ourEntry.instanceID != theirEntry.instanceID 
						|| !ourEntry.endDate.equals(theirEntry.endDate)
						|| ourEntry.expired != theirEntry.expired) return true;
			}
		}
		return false;
	}

	public Entry getData(Bundle bundle) {
		Entry result = (Entry) entries.get(bundle.getIdentifier());
		if (result == null) {
			result = new Entry();
			entries.put(bundle.getIdentifier(), result);
		}
		return result;
	}
	
	/**
	 * Clears all entries, unlike Entry.reset, which keeps instance ids.
	 */
	public void reset() {
		// Just clears out the entries altogether.
		entries.clear();
	}
	
	/**
	 * Builds a text dump in the form "identifier: instanceID; endDate; expired. " for each entry,
	 * printing "<null>." for an entry that is null.
	 */
	public String getAllDataAsString() {
		StringBuilder result = new StringBuilder();
		for (String identifier : entries.keySet()) {
			result.append(identifier);
			result.append(": ");
			Entry entry = (Entry) entries.get(identifier);
			if (entry == null) result.append("<null>.");
			else {
				result.append(entry.instanceID);
				result.append("; ");
				result.append(entry.endDate);
				result.append("; ");
				result.append(entry.expired);
				result.append(". ");
			}
		}
		return result.toString();
	}
	
}
