/*
 * Supplies the default rules a GameController consults as one of its components. It can veto the
 * move to PINS_COUNTED to offer a mulligan after a long strike streak, decides which pins are kept
 * and re-racked after each roll, steps the controller from ADVANCE_AFTER_BOWLING to SETUP or
 * GAME_OVER, and settles rewards when the game ends. The transition hooks share state in order:
 * shouldTransition may raise the mulligan dialog, the dialog's answer sets choseMulligan, and
 * willTransition into PINS_COUNTED either discards the throw or records it and fills pinsToSave
 * and pinsToReset. Most challenge, reward and ball hooks return neutral defaults here that
 * subclasses can override.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.dialogs.MulliganDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.GameState.GameFinishReason;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.List;

public class GameRules extends GameController.GameComponentAdapter {
	/**
	 * Posted, with this rules object as sender, the first time doCheckChallengeCompleted finds the
	 * challenge done, just before the reward is awarded.
	 */
	public static final String CHALLENGE_COMPLETED_NOTIFICATION = "PBAGameRulesChallengeCompleted";

	/**
	 * Pin set to rack for the next roll, in the Pins encoding; ALL_PINS means a full fresh rack.
	 */
	protected int pinsToReset;
	/**
	 * Pins left standing that carry into the next roll; 0 after a strike, after a mulligan, or
	 * when the game does not save pins.
	 */
	protected int pinsToSave;

	private GameController controller;

	private boolean challengeCompleted;
	private int minimumMulliganStrikes;
	private float hoursBetweenPrompts;

	private MulliganDialog mulliganDialog;
	/**
	 * Set by the dialog's yes answer and consumed by the next willTransition into PINS_COUNTED;
	 * promptedMulligan lets that same transition pass once the prompt has been shown.
	 */
	private boolean choseMulligan;
	private boolean promptedMulligan;
	
	public boolean canUseBall(BowlingBall ball) {
		return true;
	}
	
	public boolean canUseSpecials() {
		return true;
	}
	
	public String getYourTurnIndicatorText() {
		return "YOUR TURN!";
	}
	
	public boolean shouldShowTurnIndicator() {
		return controller.getGame().getPlayerCount()> 1;
	}
	
	protected GameController getController() {
        return controller;
    }

	@Override
	public void addedToController(GameController controller) {
		this.controller = controller;

		// Missing keys fall back to 5 strikes and 24 hours between prompts.
		Dictionary mulliganData = StoreData.getStoreData().getDictionary("mulligan", true);
		minimumMulliganStrikes = mulliganData.getInt("minimumStrikes", 5);
		hoursBetweenPrompts = mulliganData.getFloat("hoursBetweenPrompts", 24);
	}

	@Override
	public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Only the move into PINS_COUNTED can be vetoed, once per roll, for a local human whose
		// mulligan cooldown has run out.
		if (newState == GameControllerState.PINS_COUNTED &&
				!promptedMulligan &&
				controller.getBowlingPlayer().isLocalHuman() &&
				canMulliganBadThrow(controller)) {
			choseMulligan = false;
			int pinsStanding = controller.getSimulation().getSimulation().getStandingPins();
			// A strike leaves nothing to retry, so no prompt is shown when no pins stand.
			if (pinsStanding != 0) {
				Scores scores = controller.getGame().getScoresForPlayer(controller.getBowlingPlayer());

				boolean showMulliganPrompt = controller.getGame().shouldSavePins() || scores.isStrike(9, 1);

				if (showMulliganPrompt) {
					int strikeCount = 0;

					// In the tenth frame, the balls already thrown in it count toward the streak.
					if (scores.getFrame() == 9)
						strikeCount = scores.getBalls();

					// Count the unbroken run of strikes in the frames before this one
					for (int frame = scores.getFrame() - 1; frame >= 0 && strikeCount < minimumMulliganStrikes && scores.isStrike(frame, 0); frame--, strikeCount++)
						;

					// Example: in frame index 6 after strikes in frames 0 through 5, the loop
					// counts frames 5 down to 1 and stops when strikeCount reaches 5, so with the
					// default minimum the prompt appears unless this is the TV variant or
					// AdManager reports its limit.
					if (strikeCount >= minimumMulliganStrikes &&
							!MainApplication.getMainApplication().isTVVariant() &&
							!AdManager.reachedLimit()) {
						promptMulligan(controller, pinsStanding);
						// Vetoing holds the controller in place; the dialog's answer resumes the
						// move later.
						return false;
					}
				}
			}
		}

		return true;
	}

	private void promptMulligan(GameController controller, int pinsStanding) {
		// The date is stamped when the prompt is shown, so the cooldown in canMulliganBadThrow
		// starts whether or not the player accepts.
		controller.saveGame.gameData.mulligan.lastBadThrowMulliganDate = TimeUtils.currentDate();
		promptedMulligan = true;

		String message;
		// A split takes priority over the pin count, and all pins standing means a miss.
		// Otherwise, for example, two standing pins give "So Close!" and four or more give
		// "Whoops!".
		if (Pins.isSplit(pinsStanding))
			message = "A Split!";
		else if (pinsStanding == Pins.ALL_PINS)
			message = "Missed!";
		else {
			int pinCount = Pins.countPins(pinsStanding);
			message = pinCount == 1 ? "One Pin!?" :
					pinCount == 2 ? "So Close!" :
						pinCount == 3 ? "Close!" :
							"Whoops!";
		}

		final GameController finalController = controller;

		mulliganDialog =  new MulliganDialog(controller.saveGame,
				message,
				"...and you were doing so well!",
				"Retry that throw to get a strike!",
				"No",
				new MulliganDialog.MulliganDialogCallback() {
					@Override
					public void run(boolean chose) {
						if (chose) {
							resolveMulligan(finalController);
						} else {
							// Declining resumes the vetoed move. promptedMulligan is now true, so
							// shouldTransition lets it pass and the roll is recorded normally.
							finalController.setState(GameControllerState.PINS_COUNTED);
						}
					}
				});
		mulliganDialog.display();
	}

	private void resolveMulligan(GameController controller) {
		choseMulligan = true;
		// Accepting only flags the choice. If the controller already sits in RAKE_ADDED, the move
		// to PINS_COUNTED happens now; otherwise didTransition makes it when RAKE_ADDED is reached
		// from RAKE_ADDED_PAUSED.
		if (controller.getState() == GameControllerState.RAKE_ADDED)
			controller.setState(GameControllerState.PINS_COUNTED);
	}

	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		if (oldState == GameControllerState.SETUP && newState == GameControllerState.BOWLING) {
			// Ball usage is recorded per frame and ball only for human bowlers.
			if (controller.getBowlingPlayer() instanceof HumanPlayer) {
				controller.getGameContext().gameData().setBallUsed(controller.getFrame(),
						controller.getBall(), controller.getBallController().getCurrentBall().getIdentifier());
			}
		} else if (newState == GameControllerState.ADVANCE_AFTER_BOWLING) {
			// ADVANCE_AFTER_BOWLING is passed straight on, either to GAME_OVER after
			// prepareToFinishGame or back to SETUP for the next roll.
			if (checkGameOver()) {
				prepareToFinishGame();
				controller.setState(GameControllerState.GAME_OVER);
			} else {
				controller.setState(GameControllerState.SETUP);
			}
		} else if (newState == GameControllerState.GAME_OVER) {
			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Game Over");
			
			finishGame();
		} else if (newState == GameControllerState.AFTER_GAME_OVER) {
			// AFTER_GAME_OVER leads on to DISPOSED, and that particular step then runs
			// advanceAfterGameOver.
			controller.setState(GameControllerState.DISPOSED);
		} else if (oldState == GameControllerState.AFTER_GAME_OVER && newState == GameControllerState.DISPOSED) {
			advanceAfterGameOver();
		} else if (newState == GameControllerState.RAKE_ADDED && oldState == GameControllerState.RAKE_ADDED_PAUSED && promptedMulligan) {
			controller.setState(GameControllerState.PINS_COUNTED);
		}
	}

	@Override
	public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Any state change closes a pending mulligan dialog, including the change its own answer
		// triggers.
		if (mulliganDialog != null) {
			mulliganDialog.removeFromParent();
			mulliganDialog = null;
		}

		if (newState == GameControllerState.PINS_COUNTED) {
			// Clearing the flag re-arms the prompt for the next roll.
			promptedMulligan = false;

			// An accepted mulligan discards the throw: a full rack is reset, nothing is saved, and
			// no stats, score or pin result are recorded for it.
			if (choseMulligan) {
				pinsToSave = 0;
				pinsToReset = Pins.ALL_PINS;
				choseMulligan = false;
			} else {
				boolean savePins = controller.getGame().shouldSavePins();
				int pinsStanding = controller.getSimulation().getSimulation().getStandingPins();
				// Example: if three pins stand, that same set is both saved and re-racked; a
				// strike leaves 0, so ALL_PINS is reset instead.
				if (savePins) {
					pinsToSave = pinsStanding;
					if (pinsStanding == 0)
						pinsToReset = Pins.ALL_PINS;
					else
						pinsToReset = pinsStanding;
				} else {
					pinsToSave = 0;
					pinsToReset = Pins.ALL_PINS;
				}
				
				controller.saveGame.
				  gameData.stats.recordStatsForRoll(controller.getGameContext(), 
				  controller.getBowlingPlayer(), pinsStanding, 
				  controller.getSimulation().getSimulation().getGutterBall());
		
				controller.getGame().updateGameForPinsStanding(pinsStanding);
				
				if (controller.getBowlingPlayer() instanceof HumanPlayer) {
					controller.getGameContext().gameData().setPinConfigurationResult(controller.getFrame(), controller.getBall(), pinsStanding);
				}
			}
			Log.i("Game updated: (game = %s",controller.getGame());
		}
	}

	/**
	 * Once challengeCompleted latches true, later calls do nothing, so the notification and the
	 * reward each happen only once.
	 */
	void doCheckChallengeCompleted() {
		if (!getChallengeCompleted()) {
			challengeCompleted = checkChallengeCompleted();
			if (challengeCompleted) {
				NotificationCenter.getDefaultCenter().postNotification(CHALLENGE_COMPLETED_NOTIFICATION, this);
				awardChallengeReward();
			}
		}
	}

	private void awardChallengeReward() {
		RewardType rewardType = getChallengeRewardType();
		if (rewardType == null) return;
		
		GameState gameState = controller.getGameState();
		Tournament tournament = gameState.getTournament();
		// The source tag holds the tournament identifier, or the text null outside a tournament.
		String source = "challengeReward:" + (tournament != null ? tournament.getIdentifier() : null);
		rewardType.award(controller.saveGame, getChallengeRewardAmount(), source);
	}

	protected boolean checkGameOver() {
		return controller.getGame().isGameOver();
	}

	public boolean getChallengeCompleted() {
		return challengeCompleted;
	}

	protected boolean checkChallengeCompleted() {
		return false;
	}

	public boolean hasChallenge() {
		return false;
	}

	public String getChallengeDescription() {
		return null;
	}

	public int getChallengeRewardAmount() {
		return 0;
	}

	public RewardType getChallengeRewardType() {
		return null;
	}

	public int getPinsToSave() {
		return pinsToSave;
	}

	public int getPinsToReset() {
		return pinsToReset;
	}

	public Player getWinningPlayer() {
		// Only the first two players are compared, on their score through frame index 9. A tie, a
		// single player or an unfinished game gives null.
		Game game = controller.getGame();
		if (game.getPlayerCount() > 1 &&
				game.isGameOver()) {
			Player player1 = game.getPlayer(0);
			Player player2 = game.getPlayer(1);

			int score1 = game.getScoresForPlayer(player1).getScoreThroughFrame(9);
			int score2 = game.getScoresForPlayer(player2).getScoreThroughFrame(9);

			if (score1 > score2) {
				return player1;
			} else if (score1 < score2) {
				return player2;
			}
		}
		return null;
	}

	public boolean getGameEndedWell() {
		return true;
	}

	public String getGameOverUnlockedTrophy() {
		return null;
	}

	public void advanceAfterGameOver() {
		// The base version flags itself through Assert and then puts the main menu on screen with
		// a new MenuController.
		Assert.isTrue(false, "Advancing after game over in a generic GameRules");
		controller.saveGame.gameScene.getMainMenu().setOnScreen(true);
		controller.saveGame.gameScene.setController(new MenuController(controller.saveGame));
	}

	public boolean shouldReturnToMenuOnForfeit() {
		return true;
	}
	
	protected GameFinishReason getFinishReason() {
		return GameFinishReason.COMPLETED;
	}

	protected void prepareToFinishGame() {
	}
	
	protected void finishGame() {
		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Game Over");
		FirebaseCrashlytics.getInstance().log("Game Over");

		Game game = controller.getGame();
		// A score of 300 through frame index 9 is a perfect game, but it counts toward stats only
		// where playerCanEarn300Ring allows, and the base rules never allow it.
		for (int i=0; i<game.getPlayerCount(); i++) {
			Player player = game.getPlayer(i);
			if (game.getScoresForPlayer(player).getScoreThroughFrame(9) == 300) {
				if (playerCanEarn300Ring(player))
					controller.saveGame.gameData.stats.playedPerfectGame();
			}
		}
		
		GameState gameState = controller.getGameState();
		gameState.finishCurrentGame(getFinishReason());

		RewardType[] rewardTypes = getGameOverRewardTypes();
		int[] rewardAmounts = getGameOverRewardAmounts();
		
		// Reward types and amounts are paired by index. Equal lengths are asserted, and the loop
		// also stops at the shorter array. PINS rewards are rejected by assertion, a null entry is
		// flagged instead of awarded, and if both arrays are null nothing is awarded.
		if (rewardTypes != null && rewardAmounts != null) {
			Assert.isSame(rewardAmounts.length, rewardTypes.length);
		
			for (int i = 0, count = Math.min(rewardTypes.length, rewardAmounts.length); i < count; i++) {
				int amount = rewardAmounts[i];
				RewardType rewardType = rewardTypes[i];
				Assert.isTrue(rewardType != RewardType.PINS, "Before you use this, make sure amount is encoded properly before being fetched");
				
				if (rewardType == null)
					Assert.isTrue(false, "No reward type set (at %d of %d): %s", i, rewardTypes.length, rewardType);
				else {
					Tournament tournament = gameState.getTournament();
					String source = "finishGameAward:" + (tournament != null ? tournament.getIdentifier() : null);
					rewardType.award(controller.saveGame, amount, source);
				}
			}
		} else {
			Assert.isTrue(rewardTypes == null && rewardAmounts == null, "Only one of Reward Types (%s) and Reward Amounts (%s) is null", rewardTypes, rewardAmounts);
		}
	}

	protected boolean canMulliganBadThrow(GameController controller) {
		// No mulligan is offered until server time is available.
		if (!TimeUtils.hasServerTime())
			return false;

		Date lastUpdated = controller.saveGame.gameData.mulligan.lastBadThrowMulliganDate;
		// A missing or epoch date means no prompt has been recorded yet, so the first one is
		// allowed.
		if (lastUpdated == null || lastUpdated.getTime() == 0)
			return true;

		long then = lastUpdated.getTime();
		long diff = TimeUtils.currentTime() - then;
		// Example: with the default 24 hours, the gap must exceed 86,400,000 ms.
		return diff > hoursBetweenPrompts * (60 * 60 * 1000);
	}

	public void forfeitGame() {
		// Forfeiting ends the whole series as FORFEITED, disposes the controller and clears it
		// from the application.
		controller.saveGame.gameStates.finishGameSeries(controller.getGameState(), GameState.GameFinishReason.FORFEITED);
		controller.setState(GameController.GameControllerState.DISPOSED);
		MainApplication.getMainApplication().setCurrentGameController(null);
	}

	public RewardType[] getGameOverRewardTypes() {
		return null;
	}

	public boolean getGameOverCrowdIsHappy() {
		return true;
	}

	public int[] getGameOverRewardAmounts() {
		return null;
	}

	/**
	 * This method is to be implemented by subclasses if they want to touch the array of valid balls to be received.
	 */
	public List<BowlingBall> getValidBalls() {
		return null;
	}

	/**
	 * This method should be used to override what the AI perceives as a spare ball.
	 */
	public BowlingBall getOverrideAISpareBall() {
		return null;
	}

	/**
	 * This method should be used to override what the AI perceives as its strike ball.
	 */
	public BowlingBall getOverrideAIStrikeBall() {
		return null;
	}
	
	public boolean playerCanEarn300Ring(Player player) {
		return false;
	}

	@Override
	public Dictionary save(GameController controller) {
		// Only the pin carry-over is persisted. On load, missing keys mean nothing is saved and a
		// full rack is reset.
		return Dictionary.dictionaryWithObjectsAndKeys(pinsToSave, "pinsToSave", pinsToReset, "pinsToReset");
	}

	@Override
	public void load(GameController controller, Dictionary data) {
		pinsToSave = data.getInt("pinsToSave", 0);
		pinsToReset = data.getInt("pinsToReset", Pins.ALL_PINS);
	}
}
