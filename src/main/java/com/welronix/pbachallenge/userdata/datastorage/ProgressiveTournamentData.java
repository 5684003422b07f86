/*
 * Stores progress for progressive tournaments in a Dictionary keyed by tournament identifier, one
 * nested Entry per tournament. Each Entry holds the furthest step reached, a failure count, an
 * instance id and reward totals. getData creates and stores an Entry the first time a tournament
 * is looked up, so callers change the returned object in place. The loader constructor does not
 * create the dictionary, and validate replaces a null dictionary with an empty one.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

public class ProgressiveTournamentData extends ReflectionPLSavable {
	/**
	 * As the largest int, this sentinel is at least as large as any other maxStep value, so a test
	 * of maxStep against a step number holds for it.
	 */
	public static final int COMPLETED_STEP = Integer.MAX_VALUE;
	public class Entry extends ReflectionPLSavable{
		public int maxStep;
		public int failures;
		public int instanceID;
		@OptionalField public int pinsWon;
		@OptionalField public int ticketsWon;
		@OptionalField public int expWon;
		@OptionalField public int energyWon;
		public Entry(PLStateLoader loader) {
			super(loader);
		}

		public Entry() {
			super(null);
		}
		

		/**
		 * Clears progress and reward totals but keeps instanceID.
		 */
		public void reset() {
			maxStep = 0;
			failures = 0;
			pinsWon = 0;
			ticketsWon = 0;
			expWon = 0;
			energyWon = 0;
		}
	}
	
	private Dictionary entries;
	
	public ProgressiveTournamentData(){
		super(null);
		entries = new Dictionary();
	}

	public ProgressiveTournamentData(PLStateLoader loader) {
		super(loader);
	}

	public boolean hasNontrivialData() {
		for (String id: entries.keySet()){
			Entry entry = (Entry)entries.get(id);
			// Only maxStep and failures make an entry count; reward totals alone do not.
			if (entry.maxStep > 0 || entry.failures > 0) return true;
		}
		return false;
	}

	public boolean validate() {
		if (entries == null)
			entries = new Dictionary();
		return true;
	}

	public boolean differsFrom(ProgressiveTournamentData other) {
		// Checking sizes first means the loop over our keys also catches keys that exist only in
		// other: ours {a} against theirs {a, b} gives 1 != 2 and returns true.
		if (other.entries.size() != entries.size()) return true;
		for (String id: entries.keySet()){
			if (!other.entries.containsKey(id)) return true;
			Entry ourEntry = (Entry)entries.get(id);
			Entry theirEntry = (Entry)other.entries.get(id);
			if (ourEntry.instanceID!=theirEntry.instanceID || ourEntry.failures != theirEntry.failures
					|| ourEntry.maxStep != theirEntry.maxStep || ourEntry.pinsWon != theirEntry.pinsWon
					|| ourEntry.ticketsWon != theirEntry.ticketsWon || ourEntry.expWon != theirEntry.expWon
					|| ourEntry.energyWon != theirEntry.energyWon) return true;
		}
		return false;
	}

	
	public Entry getData(ProgressiveTournament tournament) {
		// A plain lookup also inserts an empty Entry, which then counts toward the sizes compared
		// in differsFrom.
		Entry result = (Entry)entries.get(tournament.getIdentifier());
		if (result == null) {
			result = new Entry();
			entries.put(tournament.getIdentifier(), result);
		}
		return result;
	}

	public void reset() {
		entries.clear();
	}
}
