/*
 * Keeps one tournament's best score, rounds and place, several status flags and the most recent
 * result. That result is stored twice: once as saved bytes and once as a decoded TournamentResult
 * cache that is not saved. setMostRecentResult updates both forms together. getMostRecentResult
 * rebuilds the cache from the bytes on first use after loading, and validate triggers that
 * rebuild.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

import java.util.Arrays;

public class TournamentData extends ReflectionPLSavable{
	public int bestScore;
	public boolean scoreSubmitted;
	public int bestRounds;
	public int bestPlace;
	public boolean newCleared;
	public boolean achievementSubmitted;
	public boolean challengeComplete;
	/**
	 * The byte form is the only copy of the result that is saved.
	 */
	@OptionalField private byte[] mostRecentResult;
	@NonSerialized private TournamentResult result;
	
	public TournamentData(){
		super(null);
	}
	
	public TournamentData(PLStateLoader loader){
		super(loader);
	}
	
	public TournamentResult getMostRecentResult(){
		// Decodes only when the cache is empty and bytes exist; with neither, the result is null.
		if (result == null && mostRecentResult != null){
			result = TournamentResult.fromData(mostRecentResult);
		}
		return result;
	}
	
	public void setMostRecentResult(TournamentResult result){
		this.result = result;
		if (result == null){
			mostRecentResult = null;
		} else{
			// The bytes are encoded when this is called, so they match the result as it was passed
			// in.
			mostRecentResult = result.toData();
		}
	}

	public boolean differsFrom(TournamentData other) {
		// The result is compared by its saved bytes rather than by the cache, so two records match
		// even if only one of them has decoded its result yet.
		return bestScore != other.bestScore
			|| scoreSubmitted != other.scoreSubmitted
			|| bestRounds != other.bestRounds
			|| bestPlace != other.bestPlace
			|| newCleared != other.newCleared
			|| achievementSubmitted != other.achievementSubmitted
			|| challengeComplete != other.challengeComplete
			|| !Arrays.equals(mostRecentResult,other.mostRecentResult);
	}

	public boolean validate() {
		getMostRecentResult();
		return true;
	}

	public boolean hasNontrivialData() {
		// newCleared is left out here although differsFrom compares it, and an empty byte array
		// counts as no result.
		return bestScore > 0	|| scoreSubmitted || bestRounds > 0 || bestPlace > 0 || achievementSubmitted
			|| challengeComplete || (mostRecentResult != null && mostRecentResult.length > 0);
	}
	
	
	
}
