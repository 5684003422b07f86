/*
 * Parses a dictionary into an expression once, and later evaluates it against a save game and game
 * context; any nonzero result means the trigger is met.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;

public class ChallengeTrigger {

	/**
	 * Shared by every trigger; evaluate overwrites both fields right before each evaluation.
	 */
	private static final ExpressionEvaluation.Context context = new ExpressionEvaluation.Context();
	private ExpressionEvaluation.Expression expression;
	
	public ChallengeTrigger(Dictionary dict) {
		expression = ExpressionEvaluation.parseExpression(dict);
	}
	
	/**
	 * @return true if the game context satisfies this trigger.
	 */
	public boolean evaluate(SaveGame saveGame, GameContext gameContext) {
		context.context = gameContext;
		context.saveGame = saveGame;
		return expression.evaluate(context) != 0;
	}
	
}
