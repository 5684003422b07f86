/*
 * Builds a new SaveGame by copying progress out of the older global stores: currency managers,
 * unlockables, cloud preferences, favorites, the shared human player, per-ball user data, static
 * multiplayer fields, tournament results, statistics and the current game state. A single static
 * method starts from empty GameData, DiscardableData and MergeableData and fills each section in
 * turn. Items and balls are recorded by numeric identifier, and a missing or unknown ball is
 * stored as ID 0.
 */
package com.welronix.pbachallenge.userdata.legacy;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.CloudPreferences;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.CurrencyManager;
import com.welronix.pbachallenge.game.EnergyManager;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.TournamentData;
import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.pbachallenge.userdata.FavoritesManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.GameStateManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.userdata.datastorage.DailySpinData;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.InventoryData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.pbachallenge.userdata.datastorage.MultiplayerData;
import com.welronix.pbachallenge.userdata.datastorage.PreferencesData;
import com.welronix.pbachallenge.userdata.datastorage.TournamentResultData;
import com.welronix.system.saving.StateSaverException;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Map;

public class SaveGameUpgrading {
	
	@SuppressWarnings("deprecation")
	public static SaveGame loadSaveGameFromOldDataStructures() {
		SaveGame saveGame = new SaveGame(new GameData(), new DiscardableData(),
				new MergeableData());

		// Statistics are pulled in by the stats object itself rather than copied field by field
		// here.
		saveGame.gameData.stats.updateDataFromStatistics();
		saveGame.gameData.currency.basicEarned.set(CurrencyManager
				.getTickets());
		saveGame.gameData.currency.premiumEarned.set(CurrencyManager
				.getPins());
		int tapjoy=CurrencyManager.getPreviouslyReportedTapjoyPins();
		// A negative previously reported total means no value, so the mergeable data keeps its
		// default; zero is still copied.
		if (tapjoy >= 0) {
			saveGame.mergeableData.setTapjoyTotal(tapjoy);
		}
		int ironSource=CurrencyManager.getPreviouslyReportedIronSourcePins();
		if (ironSource >= 0) {
			saveGame.mergeableData.setIronSourceTotal(ironSource);
		}
		{

		
			// Every owned ball and each unlocked location, oil pattern and opponent is recorded as
			// earned with a count of 1, keyed by its numeric identifier.
			InventoryData inventoryData = saveGame.gameData.inventory;
			BowlingBall[] allBalls = BowlingBall.getBowlingBalls();
			
			for (BowlingBall ball : allBalls) {
				if (ball.owned())
					inventoryData.setEarned(ball.getNumericIdentifier(), 1);
			}
			
			for (String unlockedItem : Unlockables.getUnlockedItems(Unlockables.Type.LOCATION)) {
				// Each name returned by Unlockables must resolve, since the lookup result is
				// dereferenced directly.
				inventoryData.setEarned(Location.getLocation(unlockedItem).getNumericIdentifier(), 1);
			}
			
			for (String unlockedItem : Unlockables.getUnlockedItems(Unlockables.Type.OIL_PATTERN)) {
				inventoryData.setEarned(OilPattern.oilPatternNamed(unlockedItem).getNumericIdentifier(), 1);
			}
			for (String unlockedItem : Unlockables.getUnlockedItems(Unlockables.Type.OPPONENT)) {
				inventoryData.setEarned(ComputerPlayer.getPlayer(unlockedItem).getNumericIdentifier(), 1);
			}
			
			// item 1: favorite slots, item 2: bonus max energy
			inventoryData.setEarned(1, FavoritesManager.getInstance().getUnlockedFavoriteSlots());
			// Unlike the items above, these two record counts rather than a flag of 1.
			inventoryData.setEarned(2, EnergyManager.getBonusMaxEnergy());
		}
		{

			PreferencesData data = saveGame.gameData.preferences;
			
			// One entry per circuit type key, storing how many circuits of that type were seen.
			Dictionary circuitsSeen = CloudPreferences.getCircuitsSeenByType();
			for (String key : circuitsSeen.keySet()) {
				data.setNumberOfCircuitsSeen(circuitsSeen.getInt(key), key);
			}
			
			// The argument false selects the practice quickplay settings and true the multiplayer
			// ones; location, oil and opponent IDs are copied from each.
			CloudPreferences.QuickplaySettings quickplay = CloudPreferences.getQuickplaySettings(false);
			data.practiceSettings.locationID = quickplay.locationID;
			data.practiceSettings.oilID = quickplay.oilID;
			data.practiceSettings.opponentID = quickplay.opponentID;
			
			CloudPreferences.QuickplaySettings multiplayerQuickplay = CloudPreferences.getQuickplaySettings(true);
			data.multiplayerSettings.locationID = multiplayerQuickplay.locationID;
			data.multiplayerSettings.oilID = multiplayerQuickplay.oilID;
			data.multiplayerSettings.opponentID = multiplayerQuickplay.opponentID;
			
			// Every one of the NUMBER_OF_FAVORITES_SLOTS slots is written, with an empty slot
			// stored as ID 0.
			for (int i = 0; i < FavoritesManager.NUMBER_OF_FAVORITES_SLOTS; i++) {

				BowlingBall ball = FavoritesManager.getInstance().getBallForSlot(i);
				int favoriteBallID = (ball == null) ? 0 : ball.getNumericIdentifier();
				data.favoriteBalls.setFavorite(i, favoriteBallID);
			}
			// Legacy ball names resolve through getBowlingBallID, so an unknown name gives 0
			// instead of failing.
			data.setBallID(getBowlingBallID(HumanPlayer.getSharedHumanPlayer().getBowlingBallLegacy()));
			data.setNonspecialBallID(getBowlingBallID(HumanPlayer.getSharedHumanPlayer().getNonspecialBowlingBallLegacy()));
		}
		{
		
		saveGame.gameData.playerAttributes.experience = HumanPlayer.getSharedHumanPlayer()
					.getExperience();
		}
		
		//Bowling Balls

		for (BowlingBall ball : BowlingBall.getBowlingBalls()) {
			if (ball instanceof SpecialBall) { // special balls are skipped
				continue;
			}
			// The unlock flag and the two last-viewed states move from the ball's old user data
			// into the entry for its numeric identifier; ownership was already handled in the
			// inventory loop.
			BowlingBallUserData oldData = ball.getUserData();
			BowlingBallData newData = saveGame.gameData.bowlingBalls
						.getBowlingBallData(ball.getNumericIdentifier());
			newData.specialUnlockConditionSatisfied = oldData.unlocked();
			newData.ballStateOnDetailLastViewed = oldData
						.getBallStateOnDetailLastViewed();
			newData.ballStateOnProShopLastViewed = oldData
						.getBallStateOnProShopLastViewed();
		}
		
		//Daily Spin
		{
			// Daily spin state moves over unchanged from cloud preferences, with counters written
			// through set and flags assigned directly.
			DailySpinData data = saveGame.gameData.dailySpin;
			data.canSpinAgain = CloudPreferences.getDailySpinCanSpinAgain();
			data.consecutiveSpunDays
					.set(CloudPreferences.getDailySpinConsecutiveSpunDays());
			data.lastSpunDay = CloudPreferences.getDailySpinLastSpunDay();
			data.spinCount.set(CloudPreferences.getDailySpinCount());
		}
		
		//Multiplayer data
		{
			MultiplayerData data = saveGame.gameData.multiplayer;
			// Values come from the static legacy MultiplayerData class of the same simple name;
			// reference fields are shared, except invitedPlayerIDs, which is copied into a new
			// list only when not null so the new data otherwise keeps its default.
			data.challengeCompleted = com.welronix.pbachallenge.game.data.MultiplayerData.challengeCompleted;
			data.challengeData = com.welronix.pbachallenge.game.data.MultiplayerData.challengeData;
			data.challengeRewardAmounts = com.welronix.pbachallenge.game.data.MultiplayerData.challengeRewardAmounts;
			data.challengeRewardTypes = com.welronix.pbachallenge.game.data.MultiplayerData.challengeRewardTypes;
			data.consecutiveChallengesCompleted = com.welronix.pbachallenge.game.data.MultiplayerData.consecutiveChallengesCompleted;
			data.dailyChallengeExpireTime = com.welronix.pbachallenge.game.data.MultiplayerData.dailyChallengeExpireTime;
			if (com.welronix.pbachallenge.game.data.MultiplayerData.invitedPlayerIDs != null) {
				data.invitedPlayerIDs = new ArrayList<>(
						com.welronix.pbachallenge.game.data.MultiplayerData.invitedPlayerIDs);
			}
			data.multiplayerWinsToday = com.welronix.pbachallenge.game.data.MultiplayerData.multiplayerWinsToday;
		}
		
		//Tournament data
		{
			// Each legacy tournament entry is copied field by field into the entry that
			// tournamentResults returns for the same key.
			TournamentResultData tournamentResults = saveGame.gameData.tournamentResults;
			Map<String, TournamentData> allSavedTournamentInfo = TournamentData
						.getResults();
			for (String key : allSavedTournamentInfo.keySet()) {
				TournamentData sourceTournamentData = allSavedTournamentInfo.get(key);
				com.welronix.pbachallenge.userdata.datastorage.TournamentData targetTournamentData = tournamentResults.getData(key);
				targetTournamentData.achievementSubmitted = sourceTournamentData.achievementSubmitted;
				targetTournamentData.bestPlace = sourceTournamentData.bestPlace;
				targetTournamentData.bestRounds = sourceTournamentData.bestRounds;
				targetTournamentData.bestScore = sourceTournamentData.bestScore;
				targetTournamentData.challengeComplete = sourceTournamentData.challengeComplete;
				targetTournamentData.newCleared = sourceTournamentData.newCleared;
				targetTournamentData.scoreSubmitted = sourceTournamentData.scoreSubmitted;
			}
		}
		GameState currentState=GameStateManager.getInstance().getCurrentState();
		if (currentState!=null){
			try {
				// The current state round-trips through toData so the save holds a separate
				// GameState rebuilt from bytes.
				GameState gameState = new GameState(currentState.toData());
				saveGame.gameData.addState(gameState);
			} catch (StateSaverException e) {
				// On a serialization failure the state is left out and the rest of the save is
				// still returned.
				e.printStackTrace();
			}
		}
		{
		// The first build number and the legacy purchase flag go into mergeable data.
		saveGame.mergeableData.firstBuildNumber=Statistics.getFirstBuildNumber();
		saveGame.mergeableData.madeLegacyInAppPurchase = Statistics.hasMadeInAppPurchase;
		}
		return saveGame;
	}

	private static int getBowlingBallID(String bowlingBallLegacy) {
		// Resolves the legacy ball name to a ball, then uses the overload below, so an unknown
		// name yields 0.
		return getBowlingBallID(BowlingBall.getBowlingBall(bowlingBallLegacy));
	}

	private static int getBowlingBallID(BowlingBall bowlingBall) {
		// A null ball maps to 0, matching how empty favorite slots are stored.
		return bowlingBall == null ? 0 : bowlingBall.getNumericIdentifier();
	}
}
