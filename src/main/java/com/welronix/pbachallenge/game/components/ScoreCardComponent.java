/*
 * Keeps a ScoreCard in step with the game controller's state: it highlights the current frame
 * while pins are swept, shows the card when paused, sweeping or at game over, and sets the
 * tournament standings button and end-of-game marks.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.ScoreCard;

public class ScoreCardComponent extends GameComponentAdapter
{
	private ScoreCard scoreCard;
	private boolean scoreCardVisible;
	private GameController controller;
	
	
	public ScoreCardComponent()
	{
		scoreCard = new ScoreCard();
	}

	@Override
	public void addedToController(GameController controller)
	{
		scoreCard.setGameContext(controller.getGameContext());
		this.controller = controller;
	}
	
	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState)
	{
		
		if(newState == GameControllerState.SWEEP_PINS || newState == GameControllerState.SWEEP_PINS_PAUSED)
		{
			int playerIndex = controller.getGame().getPlayerIndex(controller.getBowlingPlayer());
			// The highlight goes to the bowling player's row at the current frame; any other state
			// clears it with -1, -1.
			scoreCard.setFlashyScore(playerIndex, controller.getFrame());
		}
		else
		{
			scoreCard.setFlashyScore(-1, -1);
		}
		
		setScoreCardVisible(newState.isPaused() || newState == GameControllerState.SWEEP_PINS || newState == GameControllerState.GAME_OVER);
		
		// The standings button appears only in a tournament while paused.
		scoreCard.setTournamentStandingsButtonVisible(controller.getGameContext().tournament() != null && newState.isPaused());
		if (newState == GameControllerState.GAME_OVER)
		{
			// The you-win mark shows when the rules' winning player is the human player.
			scoreCard.setYouWinVisible(controller.getRules().getWinningPlayer() == controller.getGame().getHumanPlayer());
			scoreCard.updateStarImage(controller.getGameContext().tournament());
		}
	}
	
	private void setScoreCardVisible(boolean scoreCardVisible)
	{
		// A false CheatCodes.scoreCardVisible keeps the card hidden in every state.
		if (!CheatCodes.scoreCardVisible)
			scoreCardVisible = false;
		
		// Only a change adds or detaches the card, so repeated calls do nothing.
		if (this.scoreCardVisible != scoreCardVisible)
		{
			this.scoreCardVisible = scoreCardVisible;
			if (scoreCardVisible)
			{
				scoreCard.displayAtBottom(controller.saveGame.gameScene);
			}
			else
			{
				scoreCard.removeFromParent();
			}
		}
	}	

	
	public ScoreCard getScoreCard()
	{
		return scoreCard;
	}
}
