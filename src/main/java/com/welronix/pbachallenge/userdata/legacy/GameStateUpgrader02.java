/*
 * Converts a legacy saved game, loaded as a property list whose root is a helper object, into the
 * newer versioned save format. upgradeDelegate supplies a loader delegate that builds
 * GameStateSaverHelperUpgrader for any class name ending in SaveHelper, so it must be installed on
 * the loader before the dictionary handed to updgrade is produced. updgrade then builds a practice
 * or tournament series and the series data. For an unfinished game it also adds a GameContext and
 * a controller state that restarts the current frame. It serializes that dictionary and wraps it
 * as the single entry of a version 2 gameStates array.
 */
package com.welronix.pbachallenge.userdata.legacy;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.ActiveTournamentData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.Collections;
import java.util.Date;

class GameStateUpgrader02 {
	
	private GameStateUpgrader02() {
		
	}
	
	/**
	 * Returns null when the root is not the helper, when there is neither a tournament nor a game,
	 * or when serialization throws.
	 */
	public static byte[] updgrade(Dictionary inputData){
    	Object root=inputData.get("root");
    	
    	boolean rightType=root instanceof GameStateSaverHelperUpgrader;
		Assert.isTrue(rightType,"rightType is false");
		// The explicit return still guards the cast below if the assertion does not stop
		// execution.
		if(!rightType){
			return null;
		}

    	GameStateSaverHelperUpgrader helper=(GameStateSaverHelperUpgrader) root;

    	Dictionary saveState=new Dictionary();
    	
    	Game game=helper.game;
    	GameSeries series=null;
    	// Without a tournament the save is treated as practice, which needs a game to supply the
    	// opponent, oil pattern and location.
    	if(helper.tournament==null){
    		if (helper.game == null)
			{
    			return null;
			}
    		series=new GameSeries.PracticeGameSeries(game.getComputerPlayer(),game.getOilPattern(),game.getLocation(),true);
    	}else{
    		// The flag is true whenever the tournament save also carries a game.
    		boolean fakeGame=game!=null;
    		series=new GameSeries.TournamentGameSeries(helper.tournament,helper.result,null,fakeGame);
    	}
    	
		saveState.put("series", series);
		ActiveTournamentData seriesData;
		// An empty ActiveTournamentData is stored when the old save had none, so the seriesData
		// key is always present in the output.
		if(helper.seriesData == null)
			seriesData = new ActiveTournamentData();
		else seriesData = helper.seriesData;
		saveState.put("seriesData", seriesData);
		
		if(helper.tournament!=null){
			saveState.put("tournament",helper.tournament.getIdentifier());
		}
		if(helper.result!=null){
			saveState.put("result", helper.result);
		}
		
		// Finished games get no context or controller state, so only the series and its data are
		// restored.
		if (game != null && !game.isGameOver()) {
			ActiveGameData activeGameData = helper.activeGameData;
			// Game type comes from tournament presence and player count: one player with a
			// tournament gives TournamentSingle, two players without one gives QuickplayVsAI.
			if(helper.tournament != null) {
				if(game.getPlayerCount() == 1)
					game.setGameType(Game.GameType.TournamentSingle);
				else game.setGameType(Game.GameType.TournamentVsAI);
			} else {
				if(game.getPlayerCount() == 1)
					game.setGameType(Game.GameType.QuickplaySingle);
				else game.setGameType(Game.GameType.QuickplayVsAI);
			}
			
			GameState state = new GameState(series, null, helper.tournament, helper.result, helper.seriesData);
			state.setSaveDate(helper.saveDate);
			GameContext context = new GameContext(game, activeGameData, state);
			saveState.put("context", context);
			//add fake score state
			Scores scores=game.getScoresForPlayer(game.getCurrentPlayer());
				int frame  = scores.getFrame();
				int balls=frame==9 ? 3:2;
				for(int i = 0; i < balls; i++) {
					scores.setSubscore(frame, i, 0, false);
				}
				scores.setBalls(0);
				// The controller state is nested under a GameController key and puts the
				// controller in SETUP at ball 0 of that same frame, for the current player's
				// index.
				saveState.put("gameControllerState",Dictionary.wrap(Collections.singletonMap("GameController",Dictionary.dictionaryWithObjectsAndKeys(
						GameController.GameControllerState.SETUP.ordinal(),"state",
						game.getPlayerIndex(game.getCurrentPlayer()),"bowlingPlayerIndex",
						frame,"frame",
						0,"ball"
				))));
		}
		
		try {
			// The state dictionary is serialized first and embedded as bytes, so the outer
			// dictionary holds an array with exactly one game state.
			byte[] data=DictionaryWrapper.toData(saveState);
			Dictionary upgradeData=Dictionary.dictionaryWithObjectsAndKeys(
					2,"version",
					new byte[][]{data},"gameStates"
					);
			return DictionaryWrapper.toData(upgradeData);
		} catch (StateSaverException e) {
			Log.e("Failure to upgrade save data",e);
			Assert.fail("Failure to upgrade save data");
			
			return null;
		}
    }
    

    /**
     * Load-only target for the legacy helper object: initWithStateLoader fills the public fields,
     * which updgrade reads directly, and saving is not supported.
     */
    private static class GameStateSaverHelperUpgrader implements PLSavable{
		public Tournament tournament;
		public TournamentResult result;
		public Game game;
		public ActiveTournamentData seriesData;
		public ActiveGameData activeGameData;
		
		
		public Date saveDate;

		@Override
		public void initWithStateLoader(PLStateLoader loader) {
			
			game = (Game)loader.getSavable("game");
			String tournamentId=loader.getString("tournament");
			if(tournamentId!=null){
				// The tournament is looked up by its saved identifier and stays null if none was
				// saved.
				tournament=Tournament.getTournament(tournamentId);
			}
			
			byte[] resultData=loader.getData("tournamentResult");
			if(resultData!=null){
				result=TournamentResult.fromData(resultData);
				// Results are brought up to the current version only when the result decodes and
				// the tournament was found.
				if(result!=null&&tournament!=null) {
					tournament.upgradeResultsToCurrentVersion(result);
				}
			}
			activeGameData = (ActiveGameData) loader.getSavable("gameResult");
			// The active game data takes the human player's scores from the loaded game, which is
			// why the game is read first.
			if (activeGameData != null && game != null)
				activeGameData.setScores(game.getScoresForPlayer(game.getHumanPlayer()));
			
			seriesData = (ActiveTournamentData) loader.getSavable("activeTournamentResult");
			saveDate=loader.getDate("date");

		}

		@Override
		public void saveState(PLStateSaver saver) {
			Assert.fail("saveState(PLStateSaver) not supported");
			
		}
		
	}
    public static  PLStateLoader.Delegate upgradeDelegate(){
    	return new PLStateLoader.DelegateAdapter(){
			@Override
			
			public PLSavable cannotInstantiateObject(PLStateLoader loader, String className)
					throws StateSaverException {
				// Only class names ending in SaveHelper are redirected to the helper; any other
				// name returns null.
				if(className.endsWith("SaveHelper")){
					return new GameStateSaverHelperUpgrader();
				}else{
					return null;
				}
				
			}
    		
    	};
    }
}
