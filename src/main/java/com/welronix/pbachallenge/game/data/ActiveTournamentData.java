/*
 * Keeps one game record per tournament game in an ordered list and combines them. Challenge
 * counters are summed across games, and spin use and non-bomb pin blow-ups count if any game has
 * them. The starting level and ball count come from the first game. Games are appended or replaced
 * by index, the last can be dropped, and the whole list is saved and restored as one encoded list.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActiveTournamentData implements PLSavable {
	private List<ActiveGameData> gameResults;
	
	/**
	 * Leaves gameResults null, so initWithStateLoader must run before any other method is called.
	 */
	private ActiveTournamentData(PLStateLoader loader) {}
	
	public ActiveTournamentData() {
		gameResults = new ArrayList<ActiveGameData>();
	}
	
	public ActiveGameData getGameResult(int index) {
		if (index < gameResults.size() && index >= 0)
			return gameResults.get(index);
		else
			return null;
	}
	
	/**
	 * Null entries and games that never set the key add zero, so a key no game set gives 0.
	 */
	public int getChallengeInfo(String key) {
		int ret = 0;
		Iterator<ActiveGameData> i = gameResults.iterator();
		while (i.hasNext()) {
			ActiveGameData data = i.next();
			ret += (data == null) ? 0 : data.getChallengeInfo(key);
		}
		return ret;
	}
	
	public int getNumberOfGames() {
		return gameResults.size();
	}
	
	public void setGameResult(ActiveGameData data, int index) {
		boolean indexInBounds = index <= gameResults.size() && index >= 0;
		Assert.isTrue(indexInBounds, "Array index %d out of bounds (%d)", index, gameResults.size());
		// An index equal to the size appends; for example, with 3 games index 3 adds a fourth,
		// while smaller indexes replace.
		if (index < gameResults.size())
			gameResults.set(index, data);
		else if (index == gameResults.size() || !indexInBounds)
			gameResults.add(data);
	}
	
	/**
	 * Needs at least one game, since the first game's value stands for the whole tournament.
	 */
	public int getStartingLevel() {
		return gameResults.get(0).getStartingLevel();
	}
	
	public int getStartingBallCount() {
		return gameResults.get(0).getStartingBallCount();
	}
	
	public boolean getSpinUsed() {
		Iterator<ActiveGameData> i = gameResults.iterator();
		while (i.hasNext()) {
			ActiveGameData data = i.next();
			if (data != null && data.getSpinUsed())
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true for a blown-up ball whose recorded name is not "bomb", and this includes a null
	 * name.
	 */
	public boolean getNonBombBallUsedToBlowUpPins() {
		for (ActiveGameData data : gameResults) {
			for (int frame = 0; frame < 10; frame++)
				for (int ball = 0; ball < (frame < 9 ? 2 : 3); ball++)
					if (data.getPinsBlownUp(frame, ball) && !"bomb".equals(data.getBallUsed(frame, ball)))
						return true;
		}
		return false;
	}
	
	/**
	 * Drops the most recent game and needs a non-empty list.
	 */
	public void rewindGame() {
		gameResults.remove(gameResults.size() - 1);
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putEncodedList("games", gameResults);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		gameResults = loader.getList("games");
		// A save without the "games" key restores as an empty tournament.
		if (gameResults == null)
			gameResults = new ArrayList<ActiveGameData>();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ActiveTournamentData))
			return false;
		if (obj == this)
			return true;
		
		ActiveTournamentData data = (ActiveTournamentData) obj;
		return gameResults.equals(data.gameResults);
	}
}
