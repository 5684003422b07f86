/*
 * Applies the game rules for progressive-tournament games, where the human either plays a computer
 * opponent or must reach a pinfall target over a run of games. When added to a controller it loads
 * the tournament's allowed balls and may pick fixed balls for the computer. At game over,
 * didTransition either advances the tournament series or records a strike, and getGameEndedWell
 * judges the result from the series' current step. advanceAfterGameOver shows a dialog board whose
 * source comes from that same judgment. A forfeit flag makes the winner null and the finish reason
 * FORFEITED.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.ui.dialogs.ProgressiveDialogGameBoard;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.ui.Director;
import com.welronix.util.Assert;

import java.util.List;

public class ProgressiveGameRules extends GameRules {
	private List<BowlingBall> validBalls;
	private BowlingBall overrideStrikeBall;
	private BowlingBall overrideSpareBall;
	private boolean forfeit;

	@Override
	public void addedToController(GameController controller) {
		super.addedToController(controller);
		ProgressiveTournament tournament = controller.getGameState().getSeries().getProgressiveTournament();
		// Calling getValidBalls() here also fills the validBalls field, so the direct reads below
		// see a list. Each override ball is set only when the tournament's index is inside the
		// list; for example, 3 balls and a strike index of 3 leaves overrideStrikeBall null.
		if (tournament.getOverrideAIBalls() && getValidBalls() != null) {
			if (validBalls.size() > tournament.getAIStrikeBall()) {
				overrideStrikeBall = validBalls.get(tournament.getAIStrikeBall()).makeHollowCopy();
			}
			if (validBalls.size() > tournament.getAISpareBall()) {
				overrideSpareBall = validBalls.get(tournament.getAISpareBall()).makeHollowCopy();
			}
		}
		
		AdManager.startedProgressiveTournamentGame(controller.saveGame);
	}

	@Override
	public boolean playerCanEarn300Ring(Player player) {
		// Computer players can never earn the ring under these rules.
		return player instanceof HumanPlayer;
	}

	@Override
	public boolean getGameOverCrowdIsHappy() {
		return getGameEndedWell();
	}

	@Override
	public boolean getGameEndedWell() {
		Game game = getController().getGame();
		switch (game.getGameType()) {
		case ProgressiveVsAI:
			// getWinningPlayer returns the human when the base rules name no winner, so that case
			// counts as a good end, while a forfeit returns null and counts as a loss.
			return getWinningPlayer() == game.getHumanPlayer();
		case ProgressivePinfall:
			ProgressiveTournament.Step step = ((GameSeries.ProgressiveTournamentGameSeries) getController().getGameState().getSeries()).getCurrentStepValue();
			// Once didTransition has advanced the series after a win, the current step is the next
			// one (a reward or another game), and only a won game advances it.
			if (!(step instanceof ProgressiveTournament.GamePinfallStep)) {
				return true;
			}
			return pinfallGameEndedWell((ProgressiveTournament.GamePinfallStep) step);
		default:
			return true;
		}
	}
	private int getTotalScore(ProgressiveTournament.GameStep step) {
		int total = 0;
		// Sums stored results from the step's first game up to, but not including, the step's last game. For
		// example, firstGameIndex 2 and rounds 3 sum results 2 to 3. The last game's score is then
		// taken from the game in play.
		for (int i = step.getFirstGameIndex(); i < step.getFirstGameIndex() + step.getRounds() - 1; i++) {
			total += getController().getGameState().getSeriesData().getGameResult(i).getScores().getScoreThroughFrame(9);
		}
		Game game = getController().getGame();
		// The game in play has no stored result yet, so the human's score is read from the live
		// game through the same frame as the stored results.
		return total + game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
	}
	private boolean pinfallGameEndedWell(ProgressiveTournament.GamePinfallStep pinfallStep) {
		// gamesStarted includes the game in play. For example, firstGameIndex 2 and rounds 3 are
		// judged only once 5 games have started, and earlier games count as good so the step is
		// not lost partway.
		if (getController().getGameState().getSeries().gamesStarted() < pinfallStep.getFirstGameIndex() + pinfallStep.getRounds()) {
			// not done with all of the games yet
			return true;
		}
		return getTotalScore(pinfallStep) >= pinfallStep.getTargetScore();
	}
	
	@Override
	public Player getWinningPlayer() {
		if (forfeit) {
			return null;
		} else {
			Game game = getController().getGame();
			switch (game.getGameType()) {
			case ProgressivePinfall:
				// A pinfall game has no opponent to beat, so the human wins only by meeting the
				// target and otherwise nobody wins.
				return getGameEndedWell() ? game.getHumanPlayer() : null;
			default:
				Player player =  super.getWinningPlayer();
				return player == null ? game.getHumanPlayer() : player;
			}
		}
	}
	
	@Override
	protected GameState.GameFinishReason getFinishReason() {
		if (forfeit) {
			return GameState.GameFinishReason.FORFEITED;
		} else {
			return GameState.GameFinishReason.COMPLETED;
		}
	}
	
	@Override
	public void advanceAfterGameOver() {
		// The board is built and shown only inside the callback handed to AdManager. A good end
		// gives GameWin, a loss with the series back at its beginning gives SeriesLoss, and any
		// other loss gives GameLoss.
		AdManager.endedProgressiveTournamentGame(getController().saveGame, () -> {
			ProgressiveDialogGameBoard board = new ProgressiveDialogGameBoard(getController().saveGame,
					getController().getGameState());
			if (getGameEndedWell()) {
				board.setSource(ProgressiveDialogGameBoard.Source.GameWin);
			} else  if (((GameSeries.ProgressiveTournamentGameSeries) getController().getGameState().getSeries()).atBeginning()) {
				board.setSource(ProgressiveDialogGameBoard.Source.SeriesLoss);
			} else {
				board.setSource(ProgressiveDialogGameBoard.Source.GameLoss);
			}
			board.displayImmediate();
		});
	}
	
	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		super.didTransition(controller, oldState, newState);

		if (newState == GameController.GameControllerState.GAME_OVER) {
			// The series changes only once the step's last game has started, which is the same
			// test pinfallGameEndedWell uses. A good end then advances the step and a bad one
			// records a strike.
			Director.runOnMainThreadFirst("didTransition", () -> {
				// now need to check if they won or not.
				GameSeries.ProgressiveTournamentGameSeries tournamentSeries = (GameSeries.ProgressiveTournamentGameSeries) controller
						.getGameState().getSeries();
				// The cast assumes the current step is still a game step while its game is ending.
				ProgressiveTournament.GameStep gameStep = (ProgressiveTournament.GameStep) tournamentSeries.getCurrentStepValue();
				if (tournamentSeries.gamesStarted() >= gameStep.getFirstGameIndex() + gameStep.getRounds()) {
					if (getGameEndedWell()) {
						// won, advance
						tournamentSeries.advanceStep(controller.saveGame);
					} else {
						tournamentSeries.strike();
					}
				}
			});
		}
	}
	
	@Override
	public void canceledTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		// A transition to DISPOSED must never be canceled.
		Assert.isTrue(newState != GameController.GameControllerState.DISPOSED, "newState is DISPOSED for %s", this);
	}
	
	@Override
	public void forfeitGame() {
		// The flag is set before switching to GAME_OVER so that getWinningPlayer, getFinishReason
		// and the game-over handling in didTransition all see the forfeit.
		forfeit = true;
		getController().setState(GameController.GameControllerState.GAME_OVER);
	}
	
	@Override
	public boolean canUseBall(BowlingBall ball) {
		// An empty list rejects every ball.
		return getValidBalls().size() > 0 && getValidBalls().contains(ball);
	}
	
	@Override
	public List<BowlingBall> getValidBalls() {
		// The list is loaded from the tournament on first use and then kept for the life of these
		// rules.
		if (validBalls == null) {
			validBalls = getController().getGameState().getSeries().getProgressiveTournament().getValidBalls();
		}
		return validBalls;
	}
	
	@Override
	public boolean canUseSpecials() {
		return false;
	}
	
	@Override
	public boolean shouldReturnToMenuOnForfeit() {
		return false;
	}

	@Override
	public BowlingBall getOverrideAIStrikeBall() {
		return overrideStrikeBall;
	}

	@Override
	public BowlingBall getOverrideAISpareBall() {
		return overrideSpareBall;
	}
	
	@Override
	public String getYourTurnIndicatorText() {
		// While the human is still in the first frame, the indicator names the computer opponent
		// or the target score. Other game types fall through to the base text.
		if (getController().getGame().getScoresForPlayer(getController().getGame().getHumanPlayer()).getFrame() == 0) {
			GameSeries.ProgressiveTournamentGameSeries series = (GameSeries.ProgressiveTournamentGameSeries) getController().getGameState().getSeries();
			ProgressiveTournament.GameStep gameStep = (ProgressiveTournament.GameStep) series.getCurrentStepValue();
			switch (getController().getGame().getGameType()) {
			case ProgressiveVsAI:
				return "VS " + getController().getGame().getComputerPlayer().getName().toUpperCase() + "!";
			case ProgressivePinfall:
				return "SCORE " + ((ProgressiveTournament.GamePinfallStep)gameStep).getTargetScore() + "!";
			default:
				break;
			}
		}
		return super.getYourTurnIndicatorText();
	}
	
	@Override
	public boolean shouldShowTurnIndicator() {
		// The indicator is always shown during the human's first frame, matching the opening text
		// above.
		if (getController().getGame().getScoresForPlayer(getController().getGame().getHumanPlayer()).getFrame() == 0) {
			return true;
		} else {
			return super.shouldShowTurnIndicator();
		}
	}
}
