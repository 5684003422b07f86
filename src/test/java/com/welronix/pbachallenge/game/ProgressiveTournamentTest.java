package com.welronix.pbachallenge.game;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.ProgressiveTournamentData;
import com.welronix.util.Dictionary;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The event that events.plist ships, played through its series as the game board and the rules
 * do: the pinfall game won moves it to its prize, the prize claimed pays its pins, and the last
 * step completes the event with its trophy, all kept in the save's progress entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressiveTournamentTest {
	@Test
	public void aStepWonAndThePrizeClaimedAreSaved() {
		BehindTheCheck.start();
		SaveGame save = newSaveGame();
		onMain(() -> {
			ProgressiveTournament event = ProgressiveTournament.getTournament("firstevent");
			assertTrue(ProgressiveTournament.getVisibleTournaments(save).contains(event));
			assertTrue(event.getTiming().isActive());
			assertTrue(event.getStep(0) instanceof ProgressiveTournament.GamePinfallStep);
			ProgressiveTournament.RewardStep prize = (ProgressiveTournament.RewardStep) event.getStep(1);
			assertEquals(RewardType.PINS, prize.getType());

			GameSeries.ProgressiveTournamentGameSeries series = new GameSeries.ProgressiveTournamentGameSeries(event, save.gameData.progressiveTournaments);
			int pins = save.currency.getCurrency(CurrencyType.PINS).getBalance();
			assertTrue(series.advanceStep(save));
			assertEquals(1, event.getCurrentMaxStep(save));
			assertTrue(series.getCurrentStepValue().isRewardStep());

			assertFalse(series.advanceStep(save));
			prize.applyAward(save);
			ProgressiveTournamentData.Entry entry = save.gameData.progressiveTournaments.getData(event);
			assertEquals(100, entry.pinsWon);
			assertEquals(pins + 100, save.currency.getCurrency(CurrencyType.PINS).getBalance());
			assertTrue(event.isCurrentlyCompleted(save));
			assertEquals(1, save.gameData.stats.getNumberOfEventTrophies(event.getTrophy()));

			// The board opened again makes a new series: the won instance has no step left to play.
			GameSeries.ProgressiveTournamentGameSeries again = new GameSeries.ProgressiveTournamentGameSeries(event, save.gameData.progressiveTournaments);
			assertNull(again.getCurrentStepValue());
			assertFalse(again.canStartNewGameInSeries());
			return null;
		});
	}

	/**
	 * The event with a second pinfall step (target 200) put before its prize: that step counts only
	 * its own games, so a 300 in the first step's game does not carry a scoreless game past it.
	 */
	@Test
	public void aLaterPinfallStepCountsOnlyItsOwnGames() {
		BehindTheCheck.start();
		SaveGame save = BehindTheCheck.currentSaveGame();
		try {
			GameController controller = onMain(() -> {
				Dictionary events = Dictionary.getDictionaryNamed("events.plist");
				List<Dictionary> steps = events.getDictionary("tournaments").getDictionary("firstevent").getList("steps");
				Dictionary second = new Dictionary(steps.get(0));
				second.putInt("targetScore", 200);
				steps.add(1, second);
				ProgressiveTournament.Reinitialize(events, true);
				ProgressiveTournament event = ProgressiveTournament.getTournament("firstevent");
				GameSeries.ProgressiveTournamentGameSeries series = new GameSeries.ProgressiveTournamentGameSeries(event, save.gameData.progressiveTournaments);
				GameState state = new GameState(save, series);
				save.gameStates.addCurrentState(state);
				state.startNextGame();
				Game first = state.getCurrentGameContext().game();
				while (!first.isGameOver()) {
					first.updateGameForPinsStanding(0);
				}
				state.finishCurrentGame(GameState.GameFinishReason.COMPLETED);
				assertTrue(series.advanceStep(save));
				state.startNextGame();
				return GameControllerFactory.makeController(state);
			});
			assertEquals(300, onMain(() -> controller.getGameState().getSeriesData().getGameResult(0).getScores().getScoreThroughFrame(9)).intValue());
			assertFalse(onMain(() -> controller.getRules().getGameEndedWell()));
		} finally {
			onMain(() -> {
				ProgressiveTournament.Reinitialize(Dictionary.getDictionaryNamed("events.plist"), true);
				return null;
			});
		}
	}
}
