package com.welronix.pbachallenge.game.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.pbachallenge.gameservices.local.LocalServicesManager;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a career tournament rests on, for the bonus circuit's tournament of data.plist against
 * its computer bowlers, with the local game services and a new save game as the save manager makes
 * them: the energy fee, the place a result gives with its payout, best place and stars, and
 * buying the locked circuit.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentRulesTest {
	private SaveGame saveGame;
	private Tournament tournament;

	@Before
	public void start() {
		Robolectric.buildActivity(MainApplication.class);
		StoreBehindCheck.handOn(StoreBehindCheck.STORE_DATA);
		LocalServicesManager.initialize();
		Location.initStatics();
		saveGame = new SaveGame(new GameData(), new DiscardableData(), new MergeableData());
		tournament = Tournament.getTournament("t207");
	}

	@Test
	public void theEnergyFeeIsRefusedWhenShortAndSpentOtherwise() {
		int fee = tournament.getEnergyFee();
		assertEquals(10, fee);
		saveGame.energy.energy.setEnergy(fee - 1);
		assertFalse(saveGame.energy.spendEnergy(fee));
		assertEquals(fee - 1, saveGame.energy.getEnergy());

		saveGame.energy.energy.setEnergy(fee + 5);
		assertTrue(saveGame.energy.spendEnergy(fee));
		assertEquals(5, saveGame.energy.getEnergy());
	}

	@Test
	public void thePlaceSetsThePayoutTheBestPlaceAndTheStars() {
		String[] players = tournament.getPlayerList(saveGame);
		assertEquals(4, players.length);
		assertEquals("human", players[3]);
		assertEquals(StarState.INCOMPLETE, tournament.getStarState(saveGame));

		TournamentResult second = result(players, 180, 210, 150, 200);
		assertEquals(2, second.getPlaceForPlayer(second.getPlayerIndex("human")));
		assertEquals(150, tournament.getAppropriateReward(second).getTickets(tournament));
		assertEquals(200, tournament.getAppropriateReward(second).getExperience(tournament));
		tournament.saveResults(saveGame, second, 1);
		assertEquals(StarState.SILVER, tournament.getStarState(saveGame));

		TournamentResult last = result(players, 180, 210, 150, 120);
		assertEquals(4, last.getPlaceForPlayer(last.getPlayerIndex("human")));
		assertEquals(50, tournament.getAppropriateReward(last).getTickets(tournament));
		assertEquals(100, tournament.getAppropriateReward(last).getExperience(tournament));
		assertFalse(tournament.hasTrophyForPlace(4));
		tournament.saveResults(saveGame, last, 1);
		assertEquals(2, tournament.getBestPlace(saveGame));

		TournamentResult first = result(players, 180, 210, 150, 245);
		assertEquals(300, tournament.getAppropriateReward(first).getTickets(tournament));
		assertEquals("trophy_gold.ctx", tournament.getTrophyImage(1));
		tournament.saveResults(saveGame, first, 1);
		assertEquals(StarState.GOLD, tournament.getStarState(saveGame));
	}

	/**
	 * A locked bonus circuit is bought as BuyCircuit buys it: the cost is spent in the circuit's
	 * currency and the circuit unlocked; short of it, nothing is spent and it stays locked.
	 */
	@Test
	public void aBonusCircuitIsBoughtWithItsCurrencyAndRefusedWhenShort() {
		Circuit bonusCircuit = Circuit.getCircuitByName("Bonus Circuit");
		Circuit proCircuit = Circuit.getCircuitByName("Pro Circuit");
		assertEquals(Circuit.CircuitType.BONUS, bonusCircuit.getType());
		assertFalse(bonusCircuit.isUnlocked(saveGame));
		assertFalse(proCircuit.isUnlocked(saveGame));

		assertEquals(5, saveGame.currency.premium.getBalance());
		assertTrue(proCircuit.getUnlockIsPremium());
		assertEquals(Currency.CurrencyResult.INSUFFICIENT_AMOUNT, saveGame.currency.premium.spend(proCircuit.getUnlockCost(), "circuit", proCircuit.getName(), "circuit"));
		assertEquals(5, saveGame.currency.premium.getBalance());
		assertFalse(proCircuit.isUnlocked(saveGame));

		assertFalse(bonusCircuit.getUnlockIsPremium());
		assertEquals(Currency.CurrencyResult.SUCCESS, saveGame.currency.basic.spend(bonusCircuit.getUnlockCost(), "circuit", bonusCircuit.getName(), "circuit"));
		bonusCircuit.unlock(saveGame);
		assertEquals(50, saveGame.currency.basic.getBalance());
		assertTrue(bonusCircuit.isUnlocked(saveGame));
		assertSame(bonusCircuit, Circuit.getCircuitContainingTournament(tournament));
	}

	/** A finished one-game result with the players' scores, in the order of the player list. */
	private static TournamentResult result(String[] players, int... scores) {
		TournamentResult result = new TournamentResult(1, players, Tournament.Type.SCORE);
		for (int i = 0; i < scores.length; i++) {
			result.setScoreForPlayer(scores[i], i, 0);
		}
		result.setRoundsPlayed(1);
		return result;
	}
}
