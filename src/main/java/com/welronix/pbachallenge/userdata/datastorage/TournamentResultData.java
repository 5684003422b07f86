/*
 * Maps tournament id strings to TournamentData records in a Dictionary, creating a record the
 * first time an id is looked up. hasNontrivialData, differsFrom and validate each walk the records
 * and delegate to the matching TournamentData method. A single nontrivial, differing or invalid
 * record therefore decides each answer.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

import java.util.Collection;

public class TournamentResultData extends  ReflectionPLSavable {
	private Dictionary tournamentData;
	
	public TournamentResultData(){
		super(null);
		tournamentData = new Dictionary();
	}
	
	public TournamentResultData(PLStateLoader loader){
		super(loader);
	}

	public TournamentData getData(String tournamentID) {
		// Reading an unknown id adds an empty record, which changes the size compared in
		// differsFrom but not the result of hasNontrivialData.
		TournamentData result = (TournamentData)tournamentData.get(tournamentID);
		if (result == null){
			result = new TournamentData();
			tournamentData.put(tournamentID, result);
		}
		return result;
	}

	public boolean hasNontrivialData() {
		for (String key : tournamentData.keySet()){
			TournamentData data = (TournamentData)tournamentData.get(key);
			if (data.hasNontrivialData()) return true;
		}
		return false;
	}

	public boolean differsFrom(TournamentResultData other) {
		// Equal sizes together with a match for every one of our keys guarantees that other has no
		// extra keys.
		if (tournamentData.size() != other.tournamentData.size()) return true;
		for (String key: tournamentData.keySet()){
			TournamentData data = (TournamentData)tournamentData.get(key);
			TournamentData otherData = (TournamentData)other.tournamentData.get(key);
			// A null lookup means other lacks this id.
			if (otherData == null || data.differsFrom(otherData)) return true;
		}
		return false;
	}

	public boolean validate() {
		// The double cast through a raw Collection lets the untyped dictionary values be iterated
		// as TournamentData. Validating each record also decodes its cached result.
		for (TournamentData data : (Collection<TournamentData>)(Collection)tournamentData.values()){
			if (!data.validate()) return false;
		}
		return true;
	}
	
}
