/*
 * Applies tournament rules to a single bowling game. When the game ends, it writes the real scores
 * into the tournament's simulated standings and finishes the tournament once its last game is
 * played. It also works out the rewards, the trophy, the crowd mood and whether the game went
 * well. addedToController must run first, since it caches the tournament that every other method
 * reads. prepareToFinishGame fills the gameOver fields, and the getters return them; a game that
 * does not end the tournament sets only the crowd mood and the went-well flag.
 * advanceAfterGameOver hands off to the ad manager, which later shows the tournament overview.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.ui.TournamentOverviewScreen;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Assert;

public class TournamentGameRules extends GameRules {

	Tournament tournament;
	
	private RewardType gameOverRewardTypes[];
	private int gameOverRewardAmounts[];
	private String gameOverUnlockedTrophy;
	private boolean gameOverCrowdIsHappy;
	private boolean gameEndedWell;
	
	public TournamentGameRules() {
	}
	
	@Override
	public void addedToController(GameController controller) {
		tournament = controller.getGameState().getTournament();
		
		AdManager.startedTournamentGame(controller.saveGame, tournament.getName());
		
		super.addedToController(controller);
	}
	
	@Override
	public boolean hasChallenge() {
		// A challenge exists only when the tournament gives a positive reward amount and also has
		// a reward type.
		return tournament.getChallengeRewardAmount() > 0 & tournament.getChallengeRewardType() != null;
	}
	
	@Override
	public boolean getChallengeCompleted() {
		return getController().saveGame.tournamentResults.getChallengeComplete(tournament.getIdentifier());
	}

	@Override
	public String getChallengeDescription() {
		return tournament.getChallengeDescription();
	}

	@Override
	public RewardType getChallengeRewardType() {
		return tournament.getChallengeRewardType();
	}

	@Override
	public int getChallengeRewardAmount() {
		// The amount reported is the adjusted one, not the raw amount that hasChallenge tests.
		return tournament.getAdjustedChallengeRewardAmount();
	}

	@Override
	protected boolean checkChallengeCompleted() {
		return tournament.checkChallengeCompleted(getController().getGameContext());
	}

	@Override
	protected void prepareToFinishGame() {
		Game game = getController().getGame();
		
		TournamentResult tournamentResult = getController().getGameContext().tournamentResult();
		
		int numPlayers = game.getPlayerCount();
		// Each player's total is read with getScoreThroughFrame(9), the same measure the loop
		// below writes into the standings.
		int playerScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
		int computerScore = 0;
		if (numPlayers > 1) {
			ComputerPlayer computerPlayer = game.getComputerPlayer();
			computerScore = game.getScoresForPlayer(computerPlayer).getScoreThroughFrame(9);
			// A tie counts as beating the computer, and only opponents with a quickplay order of
			// zero or more are unlocked.
			if (playerScore >= computerScore && computerPlayer.getQuickplayOrder() >= 0) {
				Unlockables.setLocked(this.getController().saveGame, Unlockables.Type.OPPONENT, computerPlayer.getPlayerID(), false, "earned");
			}
		}
		
		// The round count before simulating is the index of this game's round, whose simulated
		// scores the loop below overwrites with the real ones; the count after simulating is what
		// gets passed to saveResults.
		int tournamentResultRoundsPlayed = tournamentResult.getRoundsPlayed();
		tournament.simulateRound(tournamentResult);
		int afterRoundsPlayed = tournamentResult.getRoundsPlayed();
		
		
		for (int i = 0; i < game.getPlayerCount(); ++i) {
			Player player = game.getPlayer( i );
			int score = game.getScoresForPlayer( player ).getScoreThroughFrame(9);
			String identifier = player.getPlayerID();
			int index = tournamentResult.getPlayerIndex( identifier );
			// set simulated score of previous round to the number of pins the player actually knocked down
			tournamentResult.setScoreForPlayer( score, index, tournamentResultRoundsPlayed );
			// Scores are readjusted after each player's real score is written, so the standings
			// reflect every change made so far.
			tournamentResult.adjustScores();
		}
		
		// if that was the last game to be played, automatically finish tournament
		if (tournamentResult.finished()) {
			// This is read before saveResults stores this run, so it holds the best place from
			// earlier runs; the trophy check below treats 0 as no earlier place.
			int bestPlace = getController().saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
			
			// Any rounds left after this game are simulated so that final placings exist for every
			// player.
			while (tournamentResult.getRoundsPlayed() < tournamentResult.getTotalRounds() ) {
				tournament.simulateRound( tournamentResult );
			}
			
			GameSeries gameSeries = getController().getGameState().getSeries();
			if (gameSeries instanceof GameSeries.TournamentGameSeries) {
				((GameSeries.TournamentGameSeries) gameSeries).tournamentFinished();
			} else {
				Assert.isTrue(false, "Tournament game rules in use with non-tournament series: %s", gameSeries);
			}
			
			tournament.saveResults( getController().saveGame, tournamentResult, afterRoundsPlayed);
			
			// The human is looked up by the fixed identifier "human"; lower places are better, so
			// place <= 3 means a top-three finish.
			int place = tournamentResult.getPlaceForPlayer(tournamentResult.getPlayerIndex("human"));
			
			if (place <= 3) {
				Unlockables.setLocked(this.getController().saveGame, Unlockables.Type.OIL_PATTERN, tournament.getOilPattern().getName(), false, "earned");
				Unlockables.setLocked(this.getController().saveGame, Unlockables.Type.LOCATION, tournament.getVenue(), false, "earned");
			}
			
			
			Analytics.logEvent("Tournament Completed", tournament.getIdentifier(), "tournament", String.valueOf(place), "place");
			
			if ("league_2_league_qualify".equals(tournament.getIdentifier())) {
				Analytics.logEvent("League Qualifier Completed");
			}
			if ("proam_3_final".equals(tournament.getIdentifier())) {
				Analytics.logEvent("Pro-Am Final Completed");
			}
			
			// figure out crowd mood
			if (game.getPlayerCount() > 1) {
				// With an opponent present, the crowd mood follows the head-to-head result, ties
				// included; when bowling alone, it depends on finishing in an advancing place.
				gameOverCrowdIsHappy = playerScore >= computerScore;
			}
			else {
				Assert.isTrue(tournamentResult.finished(), "tournamentResult not finished");
				
				int numAdvancedPlayers = tournament.getNumberOfAdvancedPlayers();
				// A tournament reporting no advancing players is treated as advancing three, so
				// place 3 pleases the crowd and place 4 does not.
				if (numAdvancedPlayers == 0) numAdvancedPlayers = 3;
				
				gameOverCrowdIsHappy = place <= numAdvancedPlayers;
			}
			
			gameEndedWell = tournament.didHumanPlayerDoWellInLastGame( getController().getGameContext().tournamentResult() );
			
			// set game over rewards
			Tournament.Reward reward = tournament.getAppropriateReward(tournamentResult);
			
			// When no reward applies, the reward arrays keep whatever they held before, which is
			// null if they were never set.
			if (reward != null) {
				int gameOverRewardTickets = reward.getTickets(tournament);
				int gameOverRewardExp = reward.getExperience(tournament);
				// The arrays hold only the positive amounts, in parallel order: 50 tickets and 0
				// experience give amounts {50} with types {TICKETS}, while 50 and 20 give {50, 20}
				// with {TICKETS, EXP}.
				if (gameOverRewardTickets > 0 && gameOverRewardExp > 0) {
					gameOverRewardAmounts = new int[] {gameOverRewardTickets, gameOverRewardExp};
					gameOverRewardTypes = new RewardType[] {RewardType.TICKETS, RewardType.EXP};
				}
				else if (gameOverRewardTickets > 0 || gameOverRewardExp > 0) {
					gameOverRewardAmounts = new int[] {gameOverRewardTickets > 0 ? gameOverRewardTickets : gameOverRewardExp};
					gameOverRewardTypes = new RewardType[] {gameOverRewardTickets > 0 ? RewardType.TICKETS : RewardType.EXP};
				}
				else {
					gameOverRewardAmounts = new int[0];
					gameOverRewardTypes = new RewardType[0];
				}
			}
			
			// set unlocked trophy
			if (tournament.hasTrophyForPlace(place)){
				// The trophy is shown on a first recorded finish, or when the place beats the
				// earlier best and the trophy is not a participation one: a best of 3 followed by
				// place 1 unlocks it, while a best of 1 followed by place 2 does not.
				if (bestPlace == 0 || (place < bestPlace && !tournament.isTrophyForParticipation())) {
					gameOverUnlockedTrophy = tournament.getTrophyImage(place);
				}
			}
		} else {
			// Games in the middle of a tournament always leave the crowd happy and set no rewards
			// or trophy.
			gameOverCrowdIsHappy = true;
			gameEndedWell = tournament.didHumanPlayerDoWellInLastGame( getController().getGameContext().tournamentResult() );
		}
		
	}

	@Override
	public boolean playerCanEarn300Ring(Player player) {
		return player instanceof HumanPlayer;
	}

	@Override
	public void advanceAfterGameOver() {
		Runnable showOverview = new Runnable() {
			
			@Override
			public void run() {
				TournamentOverviewScreen overviewScreen = new TournamentOverviewScreen(getController().getGameState());
				getController().saveGame.gameScene.addSubview(overviewScreen);
			}
		};
		// The overview screen is added to the game scene only when the ad manager runs this
		// callback, so nothing is shown until it does.
		AdManager.endedTournamentGame(this.getController().saveGame, tournament.getName(), gameEndedWell, new Runnable() {
			@Override
			public void run() {
				showOverview.run();
			}
		});
	}

	@Override
	public RewardType[] getGameOverRewardTypes() {
		return gameOverRewardTypes;
	}

	@Override
	public int[] getGameOverRewardAmounts() {
		return gameOverRewardAmounts;
	}

	@Override
	public String getGameOverUnlockedTrophy() {
		return gameOverUnlockedTrophy;
	}

	@Override
	public boolean getGameOverCrowdIsHappy() {
		return gameOverCrowdIsHappy;
	}

	@Override
	public boolean getGameEndedWell() {
		return gameEndedWell;
	}

}
