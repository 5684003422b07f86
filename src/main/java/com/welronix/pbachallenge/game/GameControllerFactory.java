/*
 * Builds a GameController for a game state and registers it as the application's current
 * controller, disposing any earlier one first. makeController assembles the core components (a
 * location may replace each with a custom class by name) and picks a rules object from the game
 * type. It then adds one player interface per player, a fixed set of extras and any extra classes
 * the location lists, and hands them all to the GameController constructor. Components are built
 * by reflection, preferring a constructor that takes a SaveGame and otherwise a no-argument one.
 * getCurrentGameController reuses the registered controller when it belongs to the same GameState,
 * and otherwise builds one if the state has a current game context.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.components.AIPlayerInterface;
import com.welronix.pbachallenge.game.components.AlleyComponent;
import com.welronix.pbachallenge.game.components.BallController;
import com.welronix.pbachallenge.game.components.BowlingSimulationComponent;
import com.welronix.pbachallenge.game.components.ChallengeCompletionComponent;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.pbachallenge.game.components.GameRules;
import com.welronix.pbachallenge.game.components.HUDComponent;
import com.welronix.pbachallenge.game.components.HookIndicatorComponent;
import com.welronix.pbachallenge.game.components.LocalPlayerInterface;
import com.welronix.pbachallenge.game.components.OnlineMultiplayerGameRules;
import com.welronix.pbachallenge.game.components.OnlineMultiplayerLocalPlayerInterface;
import com.welronix.pbachallenge.game.components.PauseComponent;
import com.welronix.pbachallenge.game.components.PersistenceComponent;
import com.welronix.pbachallenge.game.components.PlayerInterface;
import com.welronix.pbachallenge.game.components.ProgressiveGameRules;
import com.welronix.pbachallenge.game.components.QuickplayGameRules;
import com.welronix.pbachallenge.game.components.RemotePlayerInterface;
import com.welronix.pbachallenge.game.components.RemotePlayerWatchdogComponent;
import com.welronix.pbachallenge.game.components.RewardAnimationsComponent;
import com.welronix.pbachallenge.game.components.ScoreCardComponent;
import com.welronix.pbachallenge.game.components.SoundsComponent;
import com.welronix.pbachallenge.game.components.TournamentGameRules;
import com.welronix.pbachallenge.game.components.TurnIndicatorComponent;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Assert;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class GameControllerFactory {

    /**
     * The current controller is cleared to null before anything new is built, so if construction
     * throws, the application is left with no current controller rather than a disposed one.
     */
    public static GameController makeController(GameState gameState)
    {
        GameController oldGameController = MainApplication.getMainApplication().getCurrentGameController();
        if (oldGameController != null)
        {
            // make sure old game controller is properly cleaned up
            oldGameController.setState(GameController.GameControllerState.DISPOSED);
            MainApplication.getMainApplication().setCurrentGameController(null);
        }
        
        Game game = gameState.getCurrentGameContext().game();
        List<GameController.GameComponent> extraComponents = new ArrayList<GameController.GameComponent>();
        
        SaveGame saveGame = gameState.saveGame;
        Location location = game.getLocation();

        // Each core component is looked up under a fixed type key, and a location's
        // custom-component entry must use that key, for example "alley" for AlleyComponent. If
        // neither the custom class nor the default can be constructed, the variable holds null.
        BowlingSimulationComponent simulation = createGameComponent(saveGame, "bowlingSimulation", location, BowlingSimulationComponent.class);
        AlleyComponent alley = createGameComponent(saveGame, "alley", location, AlleyComponent.class);
		BallController controller = createGameComponent(saveGame, "ballController", location, BallController.class);
		GameAnimations gameAnimations = createGameComponent(saveGame, "gameAnimations", location, GameAnimations.class);
        RewardAnimationsComponent awardAnimations = createGameComponent(saveGame, "awardAnimations", location, RewardAnimationsComponent.class);
 		ScoreCardComponent scoreCard = createGameComponent(saveGame, "scoreCard", location, ScoreCardComponent.class);
		HookIndicatorComponent hookIndicator = createGameComponent(saveGame, "hookIndicator", location, HookIndicatorComponent.class);
		TurnIndicatorComponent turnIndicator = createGameComponent(saveGame, "turnIndicator", location, TurnIndicatorComponent.class);
		SoundsComponent sounds = createGameComponent(saveGame, "sounds", location, SoundsComponent.class);

        
		GameRules gameRules = createGameRules(game);

        // Player interfaces are added first and in player index order, so extraComponents begins
        // with one interface per player before the fixed extras.
        for (int i=0; i < game.getPlayerCount(); ++i)
        {
        	extraComponents.add(createPlayerInterface(saveGame, game.getPlayer(i), game));
        }

        extraComponents.add(new PauseComponent());
        extraComponents.add(new HUDComponent(saveGame));
        extraComponents.add(new PersistenceComponent());
        extraComponents.add(new Tutorials());
        extraComponents.add(new ChallengeCompletionComponent());

        // The remote-player watchdog is added only for online multiplayer games.
        if (game.isOnlineMultiplayer())
        {
            extraComponents.add(new RemotePlayerWatchdogComponent());
        }
        
        // Location extras must be fully qualified class names, because no package prefix is added
        // here as it is in createGameComponent. They need a no-argument constructor. A name that
        // fails to load, construct or cast to GameComponent is logged and skipped, and the game
        // starts without it.
        List<String> componentNames = location.getExtraComponents();
        if (componentNames != null)
        {
	        for (String className : componentNames)
	        {
	        	try 
	        	{
					Class<?> componentClass = Class.forName(className);
					Object component = componentClass.newInstance();
					extraComponents.add((GameController.GameComponent) component);
				}
	        	catch (Exception e) 
	        	{
					Log.e("Unable to add component named " + className, e);
				}
	        }
        }
 
        
        // The argument order differs from the creation order above: the ball controller comes
        // before the alley and the simulation.
        GameController gameController = new GameController(
        		gameState, 
        		gameRules, 
        		controller, 
        		alley,
        		simulation, 
        		gameAnimations, 
        		awardAnimations, 
        		scoreCard, 
        		hookIndicator,
        		turnIndicator,
        		sounds,
        		extraComponents);
        // Registering the controller here is what lets getCurrentGameController return it later
        // for the same GameState.
        MainApplication.getMainApplication().setCurrentGameController(gameController);
        
        return gameController;
    }

    /**
     * Returns the location's custom class for componentType when one is named and can be built,
     * otherwise an instance of componentClass. A name without a dot gets the special package
     * prefix, so "MyAlley" becomes
     * "com.welronix.pbachallenge.game.components.special.MyAlley".
     */
    private static <T extends GameController.GameComponent> T createGameComponent(SaveGame saveGame, String componentType, Location location, Class<T> componentClass) {
        GameController.GameComponent component = null;
        // A null name means the location asks for no replacement of this component type.
        String componentName = location.getCustomGameComponent(componentType, null);
        if (componentName != null)
        {
        	if (!componentName.contains("."))
        	{
        		componentName = "com.welronix.pbachallenge.game.components.special." + componentName;
        	}
        	try {
            	Class<?> clazz = Class.forName(componentName);
            	component = createComponent(saveGame, (Class<? extends GameController.GameComponent>) clazz);
			} catch (Exception e) {
				Log.e("Unable to find class: " + componentName, e);
			}

        	// If the custom class could not be found or built, component is still null and the
        	// built-in componentClass is constructed instead.
        	if (component != null)
        	{
        		return (T) component;
        	}
        }
       	return createComponent(saveGame, componentClass);
    }

	/**
	 * Returns null only when both the SaveGame constructor and the no-argument constructor fail.
	 */
	private static <T extends GameController.GameComponent> T createComponent(SaveGame saveGame, Class<T> componentClass) {
		try {
			Constructor<T> ctor = componentClass.getConstructor(SaveGame.class);
			return ctor.newInstance(saveGame);
		} catch (NoSuchMethodException ex) {
			// no SaveGame constructor; fall back to the no-argument constructor below
		} catch (Exception e) {
			// Any failure other than a missing constructor is logged, for example the SaveGame
			// constructor itself throwing. The method still goes on to try the no-argument
			// constructor.
			Log.e("Unable to instantiate class: " + componentClass, e);
		} 
		
		try {
			return componentClass.newInstance();
		} catch (Exception e) {
			Log.e("Unable to find/instantiate class: " + componentClass, e);
		}
		
		return null;
	}

    /**
     * Picks the interface from the player's runtime class: human players get a local interface, or
     * its online variant in online multiplayer games. Computer players get the AI interface and
     * remote players the remote interface.
     */
    private static PlayerInterface createPlayerInterface(SaveGame saveGame, Player player, Game game) 
    {
    	if (player instanceof HumanPlayer)
    	{
    		if (game.getGameType() == Game.GameType.OnlineMultiplayer)
    		{
    			return new OnlineMultiplayerLocalPlayerInterface(saveGame, player);
    		}
    		return new LocalPlayerInterface(saveGame, player);
    	}
    	else if (player instanceof ComputerPlayer)
    	{
    		return new AIPlayerInterface(player);
    	}
    	else if (player instanceof RemotePlayer)
    	{
    		return new RemotePlayerInterface(player);
    	}
    	
    	// Any other Player subclass raises the assertion, and if execution continues a plain
    	// LocalPlayerInterface is returned.
    	Assert.isTrue(false, "no interface to handle this player: %s", player);
    	return new LocalPlayerInterface(saveGame, player);
    }

    private static GameRules createGameRules(Game game) 
    {
        GameRules gameRules;
        
        switch (game.getGameType()) {
		case QuickplaySingle:
		case QuickplayVsAI:
		// OnlineTournament uses the quickplay rules, not the tournament rules.
		case OnlineTournament:
			gameRules = new QuickplayGameRules();
			break;
		case TournamentSingle:
		case TournamentVsAI:
			gameRules = new TournamentGameRules();
			break;
		case OnlineMultiplayer:
			gameRules = new OnlineMultiplayerGameRules();
			break;
		case ProgressiveVsAI:
		case ProgressivePinfall:
			gameRules = new ProgressiveGameRules();
			break;
		// An unlisted game type raises the failure and, if execution continues, falls back to the
		// base GameRules.
		default:
			Assert.fail("Invalid game type %s", game.getGameType());
			gameRules = new GameRules();
			break;
		}
        

        return gameRules;
	}

	/**
	 * Returns the registered controller or builds a new one, which disposes the registered
	 * controller. Returns null when nothing matches and the state has no current game context.
	 */
	public static GameController getCurrentGameController(GameState gameState)
    {
    	GameController gameController = MainApplication.getMainApplication().getCurrentGameController();
    	// The comparison is by reference, so a different GameState object, even one holding the
    	// same data, causes a new controller to be built.
    	if ((gameController != null) && 
    		(gameController.getGameState() == gameState))
    	{
    		return gameController;
    	}
    	else if (gameState.getCurrentGameContext() != null)
    	{
    		return makeController(gameState);
    	}
    	
    	return null;
    }
}
