/*
 * Queues and shows reward animations in a RewardView as a bowling game moves through controller
 * states: strikes, spares, perfect-game rings and payouts, level-ups, completed challenges,
 * unlocked balls and a game-over summary. Notifications feed in completed challenges and bonuses,
 * controller transitions trigger the game-over queue, and queueRewardsForCurrentPlayer queues
 * per-ball rewards when called from outside. Whether the view should be visible is kept in a flag,
 * and the view is displayed only while the controller is sweeping pins or at game over. While
 * animations are queued and visible, shouldTransition holds back the next state, and the view's
 * finished notification then moves the controller on.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.LocalPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.pbachallenge.views.RewardView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;

import java.util.List;
import java.util.Map;

public class RewardAnimationsComponent extends GameComponentAdapter
{
	/**
	 * Level that last got a level-up animation; -1 means unset, and the first queuing seeds it
	 * with the current level so no earlier level-ups are shown.
	 */
	private static int lastRewardedLevel = -1;
	private GameController controller;
	private RewardView rewardView;
	/**
	 * Set by the rules' challenge-completed notification and cleared once the challenge animation
	 * is queued, so each completion is queued once.
	 */
	private boolean challengeCompletedNeedsDisplay;
	/**
	 * Best place saved for this tournament when the component was added; queueGameOverAnimation
	 * treats 0 as no earlier result.
	 */
	private int previousBestPlace;
	/**
	 * Wanted visibility only; refreshRewardViewVisible decides whether the view is actually
	 * displayed, given the controller state.
	 */
	private boolean rewardViewShouldBeVisible;
	
	public RewardAnimationsComponent(SaveGame saveGame)
	{
		this.rewardView = new RewardView(saveGame);

		// The second argument matches the handler method's name, so rewardAnimationsFinished must
		// keep that name and its Notification parameter.
		NotificationCenter.getDefaultCenter().addObserver(this, "rewardAnimationsFinished", "PBRewardViewAnimationsFinished", null);
	}
	
	@Override
	public void addedToController(GameController controller)
	{
		this.controller = controller;
		// Challenge completion is only taken from this controller's rules object, while bonus
		// notifications are accepted from any sender.
		NotificationCenter.getDefaultCenter().addObserver(this, "challengeCompleted", "PBAGameRulesChallengeCompleted", controller.getRules());
		NotificationCenter.getDefaultCenter().addObserver(this, "bonusAwarded", "PBBonusAwarded", null);
		
		Tournament t = controller.getGameContext().tournament();
		if ( t != null )
		{
			this.previousBestPlace = controller.saveGame.tournamentResults.getBestPlace(t.getIdentifier());
		}
	}
	
	@Override
	public void removedFromController(GameController controller)
	{
		// Drops every subscription of this component, then hides the view so nothing stays on
		// screen after removal.
		NotificationCenter.getDefaultCenter().removeObserver(this);
		
		setRewardViewShouldBeVisible(false);
	}
	
	void challengeCompleted(Notification n)
	{
		challengeCompletedNeedsDisplay = true;
	}

	@Override
	public void skipAnimations(GameController controller)
	{
		// Skipping only acts while the view is on screen.
		if (rewardView.isVisibleOnScreen())
			rewardView.skipAnimation();
	}

	@Override
	public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState)
	{	
	    //Due to how this works we dont want this to let anything go when were awarding stuff or have other animations.
		if(newState == GameControllerState.ADVANCE_AFTER_BOWLING || newState == GameControllerState.AFTER_GAME_OVER)
		{
			// Holds the controller in its current state; rewardAnimationsFinished later sets the
			// held-back state itself once the view reports it is done.
			if(rewardView.hasAnimationsQueued() && rewardView.isVisible())
				return false;
			
		}
		return true;		
	}


	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState)
	{
		if (newState == GameControllerState.GAME_OVER)
		{
			// Coming straight from ADVANCE_AFTER_BOWLING, level-ups, a completed challenge and
			// ball unlocks are queued here, ahead of the summary.
			if (oldState == GameControllerState.ADVANCE_AFTER_BOWLING)
				queueCommonRewardAnimations();
			// Online tournament series get no game-over summary, and the view is hidden.
			if (!(controller.getGameState().getSeries() instanceof GameSeries.OnlineTournamentGameSeries))
			{
				queueGameOverAnimation();
				// Wanted visible only if something ended up queued.
				setRewardViewShouldBeVisible(rewardView.hasAnimationsQueued());
			}
			else
			{
				setRewardViewShouldBeVisible(false);
			}
		}
		else if (newState == GameControllerState.DISPOSED)
		{
			setRewardViewShouldBeVisible(false);
		}
		
		// Pause follows every transition, and the explicit refresh re-checks visibility against
		// the new state even when the wanted flag did not change.
		rewardView.setPaused(newState.isInactive() || newState.isPaused());
		refreshRewardViewVisible();
	}
	
	void bonusAwarded(Notification n)
	{
		Map<String, ?> userInfo = n.getUserInfo();
		RewardType bonusType = (RewardType) userInfo.get("bonusType");
		// A missing amount uses 0 as the fallback, and String.valueOf turns a missing style or
		// fortune into the text "null".
		int amount = PropertyListFetcher.convertToInt(userInfo.get("amount"), 0);
		String animation = String.valueOf(userInfo.get("style"));
		String sound = String.valueOf(userInfo.get("fortune"));
		
		rewardView.queuePayoutAnimation(bonusType, amount, animation, sound);
		
		GameControllerState state = controller.getState();
		// A bonus is displayed at once only during pin sweeping or at game over, the same test
		// refreshRewardViewVisible uses; otherwise it stays queued.
		if (state.getStatePaused(false) == GameControllerState.SWEEP_PINS || state == GameControllerState.GAME_OVER)
		{
			setRewardViewShouldBeVisible(true);
			refreshRewardViewVisible();
		}
	}
	
	private void queueCommonRewardAnimations()
	{
		
		// Example: last rewarded 3 and level 8 makes 3 < 6 true, so it jumps to 7 and the loop
		// queues one level-up; last 6 and level 8 skips the jump and queues two.
		int level = controller.saveGame.experienceManager.getLevel();
		if (lastRewardedLevel == -1)
			lastRewardedLevel = level;
		if (lastRewardedLevel < level - 2)
			lastRewardedLevel = level - 1; // don't queue more than 2 level ups in a row
		while (lastRewardedLevel < level)
		{
			lastRewardedLevel += 1;
			rewardView.queueLevelUpAnimation();
		}
		
		if (challengeCompletedNeedsDisplay)
		{
			challengeCompletedNeedsDisplay = false;
			GameRules rules = controller.getRules();
			rewardView.queueChallengeCompleted(rules.getChallengeDescription(), rules.getChallengeRewardType(), rules.getChallengeRewardAmount());
		}
		
		// A null list means there is nothing to show; each listed ball gets its own unlock
		// animation.
		List<BowlingBall> ballsToDisplay = controller.getBallController().getUnlockedBowlingBallsNeedingDisplay();
		if (ballsToDisplay != null)
		{
			for(BowlingBall ball : ballsToDisplay)
			{
				rewardView.queueUnlockAnimation(ball.getName(), ball.getIconName(), false, true, true);
			}
		}
	}
	
	public static void resetLastRewardedLevel(int level) {
		// static so the last rewarded level is remembered between components of different games
		lastRewardedLevel = level;
	}
	
	public void queueRewardsForCurrentPlayer()
	{
		// Asserts and returns without queuing anything if there is no bowling player or no scores
		// for them.
		Player bowlingPlayer = controller.getBowlingPlayer();
		if (bowlingPlayer == null)
		{
			Assert.isTrue(false, "current player null");
			return;
		}
		
		int frameNumber = controller.getFrame();
		int setNumber = controller.getBall();
		
		Scores scores = controller.getGame().getScoresForPlayer(bowlingPlayer);
		if (scores == null)
		{
			Assert.isTrue(false, "No scores in game %s for player %s", controller.getGame(), bowlingPlayer);
			return;
		}
		
		// Counts the strike streak ending at this frame and ball; a streak takes priority over a
		// spare, and 12 in a row is handled as a perfect game below.
		int strikeLevel = scores.countConsecutiveStrikesThrough(frameNumber, setNumber);
		
		if (strikeLevel > 0)
		{
			rewardView.queueStrikeAnimation(strikeLevel, controller.getBallController().getCurrentBall().getStrikeText(controller.getGameContext()), controller.getGame().getLocation().getStrikeSounds());
		}
		else if (scores.isSpare(frameNumber, setNumber))
		{
			rewardView.queueSpareAnimation(controller.getBallController().getCurrentBall().getSpareText(controller.getGameContext()));
		}
		
		if (strikeLevel == 12)
		{
			if (controller.getRules().playerCanEarn300Ring(bowlingPlayer))
			{
				int gamesWith300 = controller.saveGame.gameData.stats.getPBA300Games();
				// Example: 13 perfect games give repetition 1, ringNum 12 and which 1, so
				// "300ring1.ctx" is unlocked; 5 games give ringNum 4 and the ring animation; 0
				// games give which 0 and "300ring.ctx".
				int ringRepetition = (int) Math.ceil( (float) gamesWith300 / 13f );
				int ringNum = Math.max(0, gamesWith300 - 1 ) % 13;
				int which = ringRepetition % 6;
				
				// Every 13th perfect game, or a count of zero, unlocks a new ring instead of showing the ring animation.
				if(ringNum == 12 || gamesWith300 == 0)
				{
					rewardView.queueUnlockAnimation("300 Ring", which == 0 ? "300ring.ctx" : "300ring" + which + ".ctx", false, false, false);
				}
				else
				{
					rewardView.queueRingAnimation(gamesWith300);
				}
			}
			
			Dictionary storeData = StoreData.getStoreData();
			
			// The payout comes from store economy data with 0 as the default; a non-positive value
			// skips both the animation and the premium currency award.
			int perfectGamePayout = storeData.getDictionary("economyAdjustments", true).getInt("perfectGamePayout", 0);
			
			if (perfectGamePayout > 0)
			{
				rewardView.queuePayoutAnimation(RewardType.PINS, perfectGamePayout, null, null);
				controller.saveGame.currency.premium.awardInGame(perfectGamePayout, "reward:perfectGame");
			}
		}
		
		queueCommonRewardAnimations();
		
		// Wanted visible only if this call or earlier ones left animations queued.
		setRewardViewShouldBeVisible(rewardView.hasAnimationsQueued());
	}
	
	private void queueGameOverAnimation()
	{
		Game game = controller.getGame();
		Tournament tournament = controller.getGameContext().tournament();
		TournamentResult tournamentResult = controller.getGameContext().tournamentResult();
		// Starts from the human player's score through frame 9; progressive series add the step's
		// earlier games to it below.
		int totalNormalScore = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
		String finishReason = null;
		
		boolean doesntQualify = false;
		boolean congrats = false;
		String resultText = null;
		String scoreText = "Score";
		String secondScoreText = null;
		int secondScore = -1;
		String trophyImage = null;
		int place = 0;
		
		
		if (tournament != null)
		{
			// Place of the human entry in the tournament result, also passed on to the view.
			place = tournamentResult.getPlaceForPlayer(tournamentResult.getPlayerIndex("human"));
			if (tournamentResult.finished())
			{
				scoreText = "Round " + tournamentResult.getRoundsPlayed() + " Score";
				
				int advancing = tournament.getNumberOfAdvancedPlayers();
				// The advance message applies while the player has no previous best or has not yet
				// placed within the advancing spots; otherwise the cutoff is advancing, or 3 when
				// advancing is 0. Example: advancing 0 and place 4 gives "Better luck next time!".
				if (advancing > 0 && (previousBestPlace > advancing || previousBestPlace == 0))
				{
					if (place > advancing)
					{
						resultText = "Place " + advancing + StringUtils.getOrdinalSuffix(advancing) + " to advance to the next tournament";
						doesntQualify = true;
					}
					else
					{
						resultText = "You advance to the next tournament!";
						congrats = true;
					}
				}
				else
				{
					if (place > (advancing == 0 ? 3 : advancing))
					{
						resultText = "Better luck next time!";
						doesntQualify = true;
					}
					else
					{
						resultText = "Well done!";
						congrats = true;
					}
				}
				// A trophy is shown on a first result, or on a better place than before unless the
				// trophy is for participation.
				if (tournament.hasTrophyForPlace(place) && (previousBestPlace == 0 || (place < previousBestPlace && !tournament.isTrophyForParticipation())))
				{
					trophyImage = tournament.getTrophyImage(place);
				}
			}
			else
			{
				finishReason = "Round " + tournamentResult.getRoundsPlayed() + " Over";
				// Example: 4 total rounds with 1 played gives "... - 3 rounds left".
				int rounds = tournamentResult.getTotalRounds() - tournamentResult.getRoundsPlayed();
				scoreText = "Round " + tournamentResult.getRoundsPlayed() + " Score";
				secondScoreText = null;
				secondScore = -1;
				resultText = place + StringUtils.getOrdinalSuffix(place) + " Place - " + rounds + (rounds == 1 ? " round left" : " rounds left");
			}
		}
		else if (game.isOnlineMultiplayer())
		{
			finishReason = "Game Over";
			resultText = "Unlock more options in career mode.";
		}
		else if (game.isLocalMultiplayer())
		{
			finishReason = "Game Over";
			resultText = "Unlock more options in career mode.";
			secondScore = game.getScoresForPlayer(LocalPlayer.getSharedLocalPlayer()).getScoreThroughFrame(9);
			scoreText = "P1 Score";
			secondScoreText = "P2 Score";
		}
		else if (controller.getGameState().getSeries() instanceof GameSeries.ProgressiveTournamentGameSeries)
		{
			GameSeries.ProgressiveTournamentGameSeries progSeries = (GameSeries.ProgressiveTournamentGameSeries) controller.getGameState().getSeries();
			ProgressiveTournament.GameStep gameStep = (ProgressiveTournament.GameStep) progSeries.getCurrentStepValue();
			int gameStepNumber = gameStep.getGameStepIndex();
			
			int round = progSeries.gamesStarted() - gameStep.getFirstGameIndex(); // this counts the game that just finished
			int rounds = gameStep.getRounds();
			int roundsLeft = rounds - round;
			
			boolean gameEndedWell = controller.getRules().getGameEndedWell();
			// Advances only on a game that ended well and completes the step's rounds.
			boolean advancing = gameEndedWell && (progSeries.gamesStarted() >= gameStep.getFirstGameIndex() + gameStep.getRounds());
			
			// Adds the step's earlier games, stopping before the last started game, whose score is
			// already in totalNormalScore. Example: first index 2 with 5 games started adds games
			// 2 and 3, and round is 3.
			for(int x = gameStep.getFirstGameIndex(); x < progSeries.gamesStarted() - 1; x++) {
				
		    	totalNormalScore += controller.getGameState().getSeriesData().getGameResult(x).getScores().getScoreThroughFrame(9);
		    }
			
			
			if (advancing)
			{
				// Advancing from the tournament's last game step wins the event and shows its
				// trophy.
				if (gameStepNumber == progSeries.getProgressiveTournament().getGameCount() - 1)
				{	
					resultText = "You won the event!";
					trophyImage = progSeries.getProgressiveTournament().getTrophy().image;
					congrats = true;
				}
				else
				{
					resultText = "You advance to the next game!";
					congrats = true;
				}
			}
			else
			{
				if (gameEndedWell)
				{
					finishReason = "Round " + round + " over";
					switch (game.getGameType())
					{
						case ProgressivePinfall:
						{
							int target = ((ProgressiveTournament.GamePinfallStep) gameStep).getTargetScore();
							resultText = "Target: " + target + " - " + roundsLeft + (roundsLeft == 1 ? " round left" : " rounds left");
							break;
						}
						default:
							resultText = roundsLeft == 1 ? "1 round left" : roundsLeft + " rounds left";
					}
				}
				else
				{
					// They lost
					int strike = progSeries.getStrikes() + 1;
					// Counts this loss; with 1 earlier strike and a maximum of 2, the player is
					// eliminated.
					int maxStrikes = progSeries.getProgressiveTournament().getMaxStrikes();
					boolean eliminated = strike == maxStrikes;
					
					if(controller.getRules().getFinishReason() == GameState.GameFinishReason.FORFEITED) {
						// A forfeit is not flagged as failing, so the "Forfeit" heading is not
						// overwritten by "Try Again" below.
						doesntQualify = false;
						finishReason = "Forfeit";
					} else {
						doesntQualify = true;
					}
					if (eliminated)
					{
						resultText = "You lost the event.";
					}
					else
					{
						switch (game.getGameType())
						{
							case ProgressiveVsAI:
							{
								resultText = "Place 1st to advance";
								break;
							}
							case ProgressivePinfall:
							{							
								int target = ((ProgressiveTournament.GamePinfallStep) gameStep).getTargetScore();
								if (rounds == 1)
									resultText = "Score at least " + target + " to advance";
								else
									resultText = "Score at least " + target + " over " + rounds + " rounds to advance";
								break;
							}
							default:
								resultText = "Loss " + strike + " of " + maxStrikes;
						}
					}
				}
			}
			// On the step's last round the heading names the game; before that, the shown score is
			// the running total for the step.
			if (round == rounds)
			{
				scoreText = "Game " + (gameStepNumber + 1) + " Score";
			}
			else
			{
				scoreText = "Current Total";
			}
		}
		else
		{   
			finishReason = "Game Over";
            scoreText = "Score";
			resultText = "Unlock more options in career mode.";
		}
		
		RGBAColor rgba=new RGBAColor(255/255.0f, 255/255.0f,255/255.0f,1f);
		
		// Both flags override any heading set above and change its color.
		if (congrats) {
			rgba = new RGBAColor(0xFFFBBE00);
			finishReason = "Congratulations";
		}
		else if (doesntQualify) {
			rgba = new RGBAColor(0xFFFF1600);
			finishReason = "Try Again";
		}
		
		RewardType rewardType = null;
		
		int amount = 0;

		int[] amounts = controller.getRules().getGameOverRewardAmounts();
		RewardType[] rewardTypes = controller.getRules().getGameOverRewardTypes();
		if (amounts != null && rewardTypes != null)
		{
			Assert.isSame(amounts.length, rewardTypes.length);
			// Keeps the highest-ranked type by rewardValue together with its amount; ties keep the
			// earlier entry, and types ranked 0 are never chosen. Example: EXP 50 and PINS 10 give
			// PINS 10.
			for (int i = 0, count = Math.min(amounts.length, rewardTypes.length); i < count; i++)
			{
				RewardType t = rewardTypes[i];
				if (rewardValue(t) > rewardValue(rewardType))
				{
					rewardType = rewardTypes[i];
					amount = amounts[i];
				}
			}
		}
		
		rewardView.queueGameOverAnimation(finishReason, rgba, resultText, place, scoreText, totalNormalScore, secondScoreText, secondScore, rewardType, amount, trophyImage);
	}
	
	/**
	 * Ranks reward types for the summary: PINS over TICKETS over ENERGY over EXP.
	 */
	private int rewardValue(RewardType rewardType)
	{
		if (rewardType == null)
			return 0;
		if (rewardType == RewardType.EXP)
			return 1;
		if (rewardType == RewardType.TICKETS)
			return 3;
		if (rewardType == RewardType.PINS)
			return 4;
		if (rewardType == RewardType.ENERGY)
			return 2;
		return 0; // don't do any other types
	}

	void rewardAnimationsFinished(Notification n)
	{	
		// Hides the view first, then sets the state that shouldTransition held back.
		setRewardViewShouldBeVisible(false);
		
		if (controller.getState() == GameControllerState.SWEEP_PINS)
		{
			controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
		}
		
		if (controller.getState() == GameControllerState.GAME_OVER)
		{
			controller.setState(GameControllerState.AFTER_GAME_OVER);
		}
	}
	
	private void setRewardViewShouldBeVisible(boolean rewardViewShouldBeVisible)
	{
		// Refreshes only when the flag actually changes.
		if (rewardViewShouldBeVisible != this.rewardViewShouldBeVisible)
		{
			this.rewardViewShouldBeVisible = rewardViewShouldBeVisible;
			refreshRewardViewVisible();
		}
	}
	private void refreshRewardViewVisible()
	{

		GameControllerState state = controller.getState();
		// Displayed over the game scene with the top bar and score card only during pin sweeping
		// or at game over; in every other case the view is detached.
		if (rewardViewShouldBeVisible && (state.getStatePaused(false) == GameControllerState.SWEEP_PINS || state == GameControllerState.GAME_OVER))
		{
			rewardView.display(controller.saveGame.gameScene, TopBar.getSharedTopBar(), controller.getScoreCard().getScoreCard());
		}
		else
		{
			rewardView.removeFromParent();
		}
	}

    public boolean getHasAnimationsQueued()
    {
        return rewardView.hasAnimationsQueued();
    }
}
