package com.welronix.pbachallenge.game.data;

import static org.junit.Assert.assertEquals;

import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import org.junit.Test;

/**
 * A game's challenge counters survive a save and a load, and the loaded game equals the saved one.
 */
public class ActiveGameDataTest {
	@Test
	public void challengeInfoSurvivesSaveAndLoad() throws Exception {
		ActiveGameData game = new ActiveGameData((SaveGame) null);
		game.setScores(new Scores());
		game.setChallengeInfo("strikes", 3);

		ActiveGameData loaded = PLStateLoader.decodeObjectWithData(PLStateSaver.encodedDataWithRootObject(game));

		assertEquals(3, loaded.getChallengeInfo("strikes"));
		assertEquals(game, loaded);
	}
}
