/*
 * Tracks the ball in play for a game controller and owns its on-screen displayer and its physics
 * ball, discarding both when the ball changes and rebuilding either one when it is missing or
 * reports itself invalid. The controller's state transitions drive it: willTransition and
 * didTransition move the displayer between states, send special-trigger events at game start,
 * throw, pin count and game end, and tell the physics ball when the roll ends and bowling
 * finishes. prepareCurrentBallForBowling must run before the steps that use the physics ball,
 * since it is what creates that ball. save and load round-trip the ball's identity, displayer
 * data, physics object, per-ball data and the starting pin configuration.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.BowlingBall.SpecialType;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer.BallState;
import com.welronix.pbachallenge.object.balldisplay.BombBallDisplayer;
import com.welronix.pbachallenge.object.balldisplay.LightningBallDisplayer;
import com.welronix.pbachallenge.object.balldisplay.SplitBallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BombBall;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.CrazyBall;
import com.welronix.pbachallenge.physics.LightningBall;
import com.welronix.pbachallenge.physics.SplitBall;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;

/**
 * The BallController manages current state of the current ball, including creating the BallDisplayer and
 * physics.Ball for it. It also manages the callbacks that go to the current
 * ball (such as the special trigger events sent when the ball is thrown and the pins are counted).
 */
public class BallController extends GameComponentAdapter {
	/**
	 * Null until a ball is set, and cleared again through setCurrentBall(null) on GAME_OVER and
	 * DISPOSED.
	 */
	private BowlingBall currentBall;
	private BallDisplayer displayer;
	/**
	 * Created only by validatePhysicsBall or by load, so the RAKE_ADDED, ADVANCE_AFTER_BOWLING and
	 * skipAnimations paths rely on an earlier prepareCurrentBallForBowling.
	 */
	private Ball physics;
	/**
	 * Kept here so each newly allocated displayer starts at the same setup position as the one it
	 * replaces.
	 */
	private float ballSetupPosition;
	/**
	 * Standing-pin configurations: startConfig is taken at the throw, endConfig is zeroed then and
	 * filled at PINS_COUNTED only for a local human. Only startConfig is saved.
	 */
	private int startConfig, endConfig;
	/**
	 * Replaced only at a local human's pin count, so it keeps its previous value, initially null,
	 * otherwise.
	 */
	private List<BowlingBall> unlockedBowlingBallsNeedingDisplay;
	
	private GameController controller;

	public void addedToController(GameController controller) {
		this.controller = controller;
		// The selector string must match the package-private method at the end of the class, which
		// compares the sender with this controller's physics ball.
		NotificationCenter.getDefaultCenter().addObserver(this, "bombExploded", "PBBallExploded", null);
	}
	
	public void removedFromController(GameController controller) {
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}
	
	public List<BowlingBall> getUnlockedBowlingBallsNeedingDisplay() {
		return unlockedBowlingBallsNeedingDisplay;
	}
	
	public BowlingBall getCurrentBall() {
		return currentBall;
	}
	
	/**
	 * This pretty much resets the ball state: the old BallDisplayer/physics.Ball are disposed
	 * and a new BallDisplayer is created for the new ball.
	 */
	public void setCurrentBall(BowlingBall currentBall) {
		// Setting the same ball again is a no-op, so the live displayer and physics survive.
		if (this.currentBall != currentBall) {
			if (this.currentBall != null)
				this.currentBall.getSounds().ballRemoved(controller.getSounds().getSounds());
			this.currentBall = currentBall;
			// Only the displayer is rebuilt here. The physics ball stays null until the next
			// prepareCurrentBallForBowling.
			if (displayer != null)
				displayer.setState(BallState.DISPOSED);
			displayer = null;
			if (physics != null)
				physics.remove();
			physics = null;
			
			// Does nothing when the new ball is null, leaving no displayer.
			validateBallDisplayer();
			updateSounds();
		}
	}
	
	public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		if (newState == GameControllerState.PINS_COUNTED) {
			if (controller.getBowlingPlayer().isHuman() && controller.getBowlingPlayer().isLocal()) {
				// Read before the BOWLED event so the trigger dictionary carries the final pin
				// configuration.
				endConfig = controller.getSimulation().getSimulation().getStandingPins();
				currentBall.sendBonusEvent(SpecialTrigger.Event.BOWLED, controller.saveGame, controller.getGameContext(), getSpecialTriggerDictionary(currentBall));
				// Checked after the BOWLED event has been delivered to the ball.
				unlockedBowlingBallsNeedingDisplay = BowlingBall.checkSpecialUnlockConditions(controller.getGameContext());
			}
		} else if (newState == GameControllerState.RAKE_ADDED) {
			// A displayer in the IN_GUTTER state selects the gutter variant of the roll-ended
			// sound.
			currentBall.getSounds().ballRollEnded(displayer.getState() == BallState.IN_GUTTER, controller.getSounds().getSounds());
			physics.reachedEnd();
		} else if (newState == GameControllerState.ADVANCE_AFTER_BOWLING) {
			physics.bowlingFinished();
			displayer.setState(BallState.AFTER_FINISH);
		}
	}
	
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		if (newState == GameControllerState.NEW_GAME) {
			GameContext gameContext = controller.getGameContext();
			// Every known ball gets GAME_STARTED, not just the current one.
			for (BowlingBall ball: BowlingBall.getBowlingBalls())
				ball.sendBonusEvent(SpecialTrigger.Event.GAME_STARTED, controller.saveGame, gameContext, getSpecialTriggerDictionary(ball));
		} else if (newState == GameControllerState.SETUP) {
			// Ensures a displayer exists. A finished ball returns to SETUP for the next throw, a
			// ball not yet added starts ADDING, and any other state is kept.
			validateBallDisplayer();
			if (displayer.getState() == BallState.AFTER_FINISH)
				displayer.setState(BallState.SETUP);
			else if (displayer.getState() == BallState.NOT_ADDED)
				displayer.setState(BallState.ADDING);
		} else if (newState == GameControllerState.BOWLING) {
			// Resets the setup position for the displayer and for any displayer created later.
			setBallSetupPosition(0);
		} else if (newState == GameControllerState.GAME_OVER) {
			// The ball is cleared before GAME_ENDED goes out to every ball.
			setCurrentBall(null);
			GameContext gameContext = controller.getGameContext();
			for (BowlingBall ball: BowlingBall.getBowlingBalls()) {
				ball.sendBonusEvent(SpecialTrigger.Event.GAME_ENDED, controller.saveGame, gameContext, getSpecialTriggerDictionary(ball));
			}
		} else if (newState == GameControllerState.DISPOSED) {
			setCurrentBall(null);
		}
		if (displayer != null) {
			// Runs after every transition: the current state is passed through getStateHidden with
			// true when the new state is inactive or GAME_OVER.
			displayer.setState(displayer.getState().getStateHidden(newState.isInactive() || newState == GameControllerState.GAME_OVER));
		}
	}
	
	/**
	 * Returns a Dictionary with the ball, location and game context and, when there is a
	 * bowling player, that player's scores, frame, frame ball and the start and end pin configurations.
	 */
	private Dictionary getSpecialTriggerDictionary(BowlingBall ball) {
		Game game = this.controller.getGame();
		Location location = game.getLocation();
		Player player = this.controller.getBowlingPlayer();
		// Without a bowling player the dictionary holds only ball, location and gameContext, so
		// triggers find no scores, frame or pin configurations.
		if (player!=null) {
			Scores scores = game.getScoresForPlayer(player);
			Integer frame = this.controller.getFrame();
			Integer frameBall = this.controller.getBall();
			GameContext gameContext = this.controller.getGameContext();
			Integer startConfig = this.startConfig;
			Integer endConfig = this.endConfig;
			// Arguments alternate value then key. startConfig and endConfig were boxed above
			// because the dictionary holds objects.
			return Dictionary.dictionaryWithObjectsAndKeys(ball, "ball", scores, "scores", frame, "frame", frameBall, "frameball", player, "player", location, "location", gameContext, "gameContext", startConfig, "startConfig", endConfig, "endConfig");
		} else {
			return Dictionary.dictionaryWithObjectsAndKeys(ball, "ball", location, "location", controller.getGameContext(), "gameContext");
		}
	}
	
	public void prepareCurrentBallForBowling(boolean throwing) {
		// A throw uses up a special ball, counts the use in stats, records the starting pins,
		// zeroes endConfig, fires THROW and refreshes sounds. Otherwise the ball is only marked
		// mimicable.
		if (throwing) {
			if (currentBall instanceof SpecialBall) {
				((SpecialBall) currentBall).use(controller.saveGame);
			}
			controller.saveGame.gameData.stats.incrementUseCountForBall(currentBall, controller.getGameContext());
			startConfig = controller.getSimulation().getSimulation().getStandingPins();
			endConfig = 0;
			currentBall.sendBonusEvent(SpecialTrigger.Event.THROW, controller.saveGame, controller.getGameContext(), getSpecialTriggerDictionary(currentBall));
			updateSounds();
		} else {
			currentBall.makeMimicable();
		}
		// Both paths then make sure a valid displayer and physics ball exist before wiring them
		// together.
		validateBallDisplayer();
		validatePhysicsBall();
		// Set on every call because an existing physics ball is reused rather than rebuilt.
		physics.setMidasTouchProbability(currentBall.getMidasTouchProbability());
		physics.setGravity(controller.getGame().getLocation().getGravity());
		displayer.setPhysics(physics);
		displayer.setState(BallState.BOWLING);
	}

	public void skipAnimations(GameController controller) {
		// Only a local human's ball in the BOWLING state is activated early.
		if (controller.getState() == GameControllerState.BOWLING && controller.getGame().getCurrentPlayer().isLocalHuman()) {
			physics.activate();
		}
	}
	
	private void validateBallDisplayer() {
		if (currentBall != null) {
			// An invalid displayer is disposed before its replacement is built, and the
			// replacement starts in SETUP at the stored setup position.
			if (displayer == null || !displayer.isValid()) {
				if (displayer != null)
					displayer.setState(BallState.DISPOSED);
				displayer = allocBallDisplayer(null);
				displayer.setSetupPosition(ballSetupPosition);
				displayer.setState(BallState.SETUP);
			}
		}
	}
	
	private BallDisplayer allocBallDisplayer(Dictionary props) {
		// Picks the displayer class by special type. A non-null props rebuilds from saved data and
		// null builds fresh from the controller's objects. BOMB and CRAZY share BombBallDisplayer,
		// and NONE takes the default case.
		SpecialType specialType = currentBall.getSpecialType();
		switch (specialType) {
		case BOMB:
		case CRAZY:
			if (props != null) {
				return new BombBallDisplayer(props);
			}
			
			return new BombBallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
		case LIGHTNING:
			if (props != null) {
				return new LightningBallDisplayer(props);
			}
			
			return new LightningBallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
		case SPLIT:
			if (props != null) {
				return new SplitBallDisplayer(props);
			}
			
			return new SplitBallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
		default:
			if (props != null) {
				return new BallDisplayer(props);
			}
			
			return new BallDisplayer(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
		}
	}

	
	public BallDisplayer getBallDisplayer() {
		return displayer;
	}
	
	public Ball getPhysicsBall() {
		return physics;
	}
	
	private void validatePhysicsBall() {
		if (physics == null || !physics.isValid()) {
			BowlingSimulation simulation = controller.getSimulation().getSimulation();
			if (physics != null)
				physics.remove();
			// The simulation's reference is cleared before the new ball is built and set again
			// once it exists.
			simulation.setPhysicsBall(null);
			switch (currentBall.getSpecialType()) {
			case NONE:
				// Only the plain ball takes mass and the goose-egg flag. The special balls take
				// the BowlingBall itself.
				physics = new Ball(currentBall.getMass(), currentBall.isGooseEgg(), currentBall, simulation);
				break;
			case LIGHTNING:
				physics = new LightningBall(currentBall, simulation);
				break;
			case SPLIT:
				physics = new SplitBall(currentBall, simulation);
				break;
			case BOMB:
				physics = new BombBall(currentBall, simulation);
				break;
			case CRAZY:
				physics = new CrazyBall(currentBall, simulation);
				break;
			}
			simulation.setPhysicsBall(physics);
			physics.add();
		}
	}
	
	/**
	 * Stored for future displayers and pushed to the current one if present.
	 */
	public void setBallSetupPosition(float position) {
		ballSetupPosition = position;
		if (displayer != null)
			displayer.setSetupPosition(position);
	}
	
	private void updateSounds() {
		if (currentBall != null) {
			// The sounds are removed, rebuilt with the alley's overrides, then added back, so each
			// call leaves one registration.
			currentBall.getSounds().ballRemoved(controller.getSounds().getSounds());
			currentBall.updateSounds();
			currentBall.getSounds().applyAlleySoundOverrides(controller.getGame().getLocation());
			currentBall.getSounds().ballAdded(controller.getSounds().getSounds());
		}
	}
	
	void bombExploded(Notification notification) {
		// Compared by identity, so only this controller's ball marks the pins blown up for the
		// current frame and ball.
		if (notification.getObject() == physics)
			controller.getGameContext().gameData().setPinsBlownUp(true, controller.getFrame(), controller.getBall());
	}
	
	public Dictionary save(GameController controller) {
		Dictionary data = new Dictionary();
		// Displayer data and the physics object are saved only together. The physics ball is
		// stored as the object itself.
		if (displayer != null && physics != null) {
			Dictionary displayerData = new Dictionary();
			displayer.saveData(displayerData);
			data.put("displayer", displayerData);
			data.put("physics", physics);
		}
		if (currentBall != null) {
			// A ball without an identifier is saved only as the computer player's spare-ball flag.
			// Load assumes the strike ball when the flag is absent, and any other case asserts.
			if (currentBall.getIdentifier() != null)
				data.put("currentBallIdentifier", currentBall.getIdentifier());
			else if (controller.getBowlingPlayer() instanceof ComputerPlayer) {
				if (currentBall == ((ComputerPlayer)controller.getBowlingPlayer()).getSpareBall())
					data.putBoolean("currentBallIsAIPlayerSpareBall", true);
			} else if (displayer != null && physics != null)
				Assert.isTrue(false, "Unable to save ball. Loading will not work correctly");
		}
		
		Dictionary ballData = new Dictionary();
		// Per-ball data is keyed by identifier, and balls returning null are left out.
		for (BowlingBall ball:BowlingBall.getBowlingBalls()) {
			Dictionary dict = ball.getSaveGameData();
			if (dict != null)
				ballData.putDictionary(ball.getIdentifier(), dict);
		}
		data.putDictionary("ballData", ballData);
		
		String lastMimicableBall = BowlingBall.getLastMimicableBall();
		if (lastMimicableBall != null)
			data.putString("lastMimicableBall", lastMimicableBall);
		
		data.putInt("startConfig", startConfig);
		return data;
	}
	
	public void load(GameController controller, Dictionary data) {
		// Per-ball data is restored before the current ball is chosen.
		Dictionary ballData = data.getDictionary("ballData", false);
		if (ballData != null) {
			for (BowlingBall ball:BowlingBall.getBowlingBalls())
				ball.loadGameData(controller.saveGame, ballData.getDictionary(ball.getIdentifier(), false));
		}
		
		BowlingBall lastMimicableBall = BowlingBall.getBowlingBall(data.getString("lastMimicableBall"));
		if (lastMimicableBall != null)
			lastMimicableBall.makeMimicable();
		
		// Assigned directly, bypassing setCurrentBall, so nothing is disposed and no sounds are
		// removed here.
		String currentBallIdentifier = data.getString("currentBallIdentifier");
		if (currentBallIdentifier != null) {
			currentBall = BowlingBall.getBowlingBall(currentBallIdentifier);
			if (currentBall == null) {
				Assert.isTrue(false, "Ball %s not found when loading BallController", currentBallIdentifier);
				// An unknown identifier asserts, then falls back to the first regular ball.
				currentBall = BowlingBall.getRegularBalls()[0];
			}
		} else {
			// With no identifier, the computer player's spare or strike ball is chosen by the
			// saved flag. Without a computer player the first regular ball is used.
			if (controller.getGame().getComputerPlayer() != null) {
				if (data.getBoolean("currentBallIsAIPlayerSpareBall"))
					currentBall = controller.getGame().getComputerPlayer().getSpareBall();
				else
					currentBall = controller.getGame().getComputerPlayer().getStrikeBall();
			} else
				currentBall = BowlingBall.getRegularBalls()[0];
		}
		
		Object displayerObj = data.get("displayer");
		Object physicsObj = data.get("physics");
		// Accepts each entry only when it is absent or of the expected type. Otherwise it asserts
		// and leaves the existing displayer and physics untouched.
		if (displayerObj == null && physicsObj == null || (displayerObj == null || displayerObj instanceof Dictionary) && (physicsObj == null || physicsObj instanceof Ball)) {
			physics = (Ball) physicsObj;
			// Gravity is re-applied from the current location rather than taken from the saved
			// data.
			if (physics != null)
				physics.setGravity(controller.getGame().getLocation().getGravity());
			if (displayerObj instanceof Dictionary) {
				displayer = allocBallDisplayer((Dictionary) displayerObj);
				displayer.setPhysics(physics);
			}
		} else {
			Assert.isTrue(false, "Bizarre objects in saved data %s, %s", displayerObj, physicsObj);
		}
		// A missing entry loads as 0. endConfig is not restored.
		startConfig = data.getInt("startConfig", 0);
		
		// Reattachment waits until both objects and the current ball are assigned, since the
		// displayer is initialised with the ball and the simulation.
		if (physics != null)
			physics.addToSimulationAfterLoading(controller.getSimulation().getSimulation());
		if (displayer != null)
			displayer.initAfterLoading(currentBall, controller.getSimulation().getSimulation(), controller.getAlley().getAlleyView(), controller.getSounds().getSounds());
		
		// Registers sounds for the loaded ball with the alley overrides applied.
		updateSounds();
	}
}
