package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.components.AlleyComponent;
import com.welronix.pbachallenge.game.components.BallController;
import com.welronix.pbachallenge.game.components.BowlingSimulationComponent;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.pbachallenge.game.components.GameRules;
import com.welronix.pbachallenge.game.components.HookIndicatorComponent;
import com.welronix.pbachallenge.game.components.RewardAnimationsComponent;
import com.welronix.pbachallenge.game.components.ScoreCardComponent;
import com.welronix.pbachallenge.game.components.SoundsComponent;
import com.welronix.pbachallenge.game.components.TurnIndicatorComponent;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state machine of one game. It owns the game's components (the core ones GameControllerFactory
 * builds, the rules and the extras) and moves them together through the states of a throw:
 * SETUP → BOWLING → RAKE_ADDED → PINS_COUNTED → SWEEP_PINS → ADVANCE_AFTER_BOWLING, then SETUP
 * again or GAME_OVER → AFTER_GAME_OVER → DISPOSED.
 * <p>
 * For each change every component is first asked shouldTransition; one refusal cancels the change
 * and every component hears canceledTransition. Otherwise all hear willTransition, the state
 * changes, and all hear didTransition. A state set while a change is under way is made right after
 * it, in the order asked; runWhenStateTransitionPossible defers work the same way.
 * <p>
 * As the scene's controller, the game is active only while activated: deactivate moves it to the
 * inactive form of its state (SETUP_INACTIVE, ...) and activate back. A new or loaded controller
 * starts inactive.
 */
public class GameController implements GameScene.Controller {

	public enum GameControllerState {
		NEW_GAME,
		SETUP,
		BOWLING,
		RAKE_ADDED,
		PINS_COUNTED,
		SWEEP_PINS,
		ADVANCE_AFTER_BOWLING,
		GAME_OVER,
		AFTER_GAME_OVER,
		DISPOSED,
		NEW_GAME_PAUSED(NEW_GAME, true),
		SETUP_PAUSED(SETUP, true),
		BOWLING_PAUSED(BOWLING, true),
		RAKE_ADDED_PAUSED(RAKE_ADDED, true),
		SWEEP_PINS_PAUSED(SWEEP_PINS, true),
		NEW_GAME_INACTIVE(NEW_GAME, false),
		SETUP_INACTIVE(SETUP, false),
		BOWLING_INACTIVE(BOWLING, false),
		RAKE_ADDED_INACTIVE(RAKE_ADDED, false),
		SWEEP_PINS_INACTIVE(SWEEP_PINS, false);

		private final GameControllerState basic;
		private final boolean paused;
		private final boolean inactive;

		GameControllerState() {
			this.basic = null;
			this.paused = false;
			this.inactive = false;
		}

		GameControllerState(GameControllerState basic, boolean paused) {
			this.basic = basic;
			this.paused = paused;
			this.inactive = !paused;
		}

		/**
		 * The state without its paused or inactive form: SETUP for SETUP_PAUSED and SETUP_INACTIVE.
		 */
		public GameControllerState getStateBasic() {
			return basic != null ? basic : this;
		}

		public boolean isPaused() {
			return paused;
		}

		public boolean isInactive() {
			return inactive;
		}

		/**
		 * Whether this state has paused and inactive forms (NEW_GAME, SETUP, BOWLING, RAKE_ADDED and
		 * SWEEP_PINS, in any form).
		 */
		public boolean hasMultipleStates() {
			return getVariant(getStateBasic(), true, false) != this || basic != null;
		}

		/**
		 * The paused or running form of this state. States that cannot pause (PINS_COUNTED, GAME_OVER,
		 * ...) and inactive states are returned as they are.
		 */
		public GameControllerState getStatePaused(boolean paused) {
			return inactive ? this : getVariant(getStateBasic(), paused, false);
		}

		/**
		 * The inactive or active form of this state. Activating a paused state gives its running
		 * form, and states that have no inactive form are returned as they are.
		 */
		public GameControllerState getStateInactive(boolean inactive) {
			return getVariant(getStateBasic(), false, inactive);
		}

		private GameControllerState getVariant(GameControllerState basic, boolean paused, boolean inactive) {
			for (GameControllerState state : values()) {
				if (state.getStateBasic() == basic && state.paused == paused && state.inactive == inactive) {
					return state;
				}
			}
			return this;
		}
	}

	/**
	 * A part of a game that follows the controller's states.
	 */
	public interface GameComponent {
		/** The component joined the controller; the controller is already in its first state. */
		void addedToController(GameController controller);

		/** The controller was disposed. */
		void removedFromController(GameController controller);

		/** Returning false cancels the change. */
		boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState);

		/** A change some component refused. */
		void canceledTransition(GameController controller, GameControllerState oldState, GameControllerState newState);

		/** The state is about to change; getState() still gives oldState. */
		void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState);

		/** The state has changed. */
		void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState);

		/** Whether update should be called every frame; see refreshComponentNeedsUpdates. */
		boolean needsUpdates(GameController controller);

		void update(GameController controller, float elapsedSeconds);

		/** Hurry any running animation to its end. */
		void skipAnimations(GameController controller);

		/** Data to restore this component with when the game is loaded, or null for none. */
		Dictionary save(GameController controller);

		void load(GameController controller, Dictionary data);
	}

	/**
	 * A GameComponent that does nothing, to override the parts needed.
	 */
	public static class GameComponentAdapter implements GameComponent {
		@Override
		public void addedToController(GameController controller) {
		}

		@Override
		public void removedFromController(GameController controller) {
		}

		@Override
		public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
			return true;
		}

		@Override
		public void canceledTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		}

		@Override
		public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		}

		@Override
		public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		}

		@Override
		public boolean needsUpdates(GameController controller) {
			return false;
		}

		@Override
		public void update(GameController controller, float elapsedSeconds) {
		}

		@Override
		public void skipAnimations(GameController controller) {
		}

		@Override
		public Dictionary save(GameController controller) {
			return null;
		}

		@Override
		public void load(GameController controller, Dictionary data) {
		}
	}

	/** The key of the controller's own entry in the saved state. */
	private static final String SAVE_KEY = "GameController";

	public final SaveGame saveGame;

	private final GameState gameState;
	private final GameContext gameContext;
	private final Game game;
	private final GameRules rules;
	private final BallController ballController;
	private final AlleyComponent alley;
	private final BowlingSimulationComponent simulation;
	private final GameAnimations animations;
	private final RewardAnimationsComponent rewards;
	private final ScoreCardComponent scoreCard;
	private final HookIndicatorComponent hook;
	private final TurnIndicatorComponent turnIndicator;
	private final SoundsComponent sounds;
	private final List<GameComponent> components = new ArrayList<GameComponent>();
	private final List<GameComponent> updatingComponents = new ArrayList<GameComponent>();

	private GameControllerState state;
	private GameControllerState nextState;
	/** The throw being played: it moves on to the game's current one on entering SETUP. */
	private Player bowlingPlayer;
	private int frame;
	private int ball;

	/** True while components hear about one change. */
	private boolean inTransition;
	/** States and Runnables waiting for the change under way to finish. */
	private final ArrayDeque<Object> pending = new ArrayDeque<Object>();

	private GameScene scene;

	/** Gives the components their per-frame updates while attached to the scene. */
	private final DurationAction updateAction = new DurationAction(Float.POSITIVE_INFINITY) {
		@Override
		public void update(float dt) {
			for (GameComponent component : updatingComponents.toArray(new GameComponent[0])) {
				component.update(GameController.this, dt);
			}
		}
	};

	/** A tap that nothing on screen takes hurries the running animations. */
	private final EventHandlerAdapter skipOnTouch = new EventHandlerAdapter() {
		@Override
		public boolean unhandledTouchesBegan(Touch[] touches, TouchEvent event) {
			if (state.isPaused() || state.isInactive() || state == GameControllerState.DISPOSED) {
				return false;
			}
			skipAnimations();
			return true;
		}
	};

	/**
	 * Builds the controller for the game state's current game and adds the components in order:
	 * the core ones, the rules, then the extras. A state saved with the game (see createSaveData)
	 * is restored; otherwise the game starts at NEW_GAME. Either way the controller starts inactive.
	 */
	public GameController(GameState gameState, GameRules rules, BallController ballController, AlleyComponent alley,
			BowlingSimulationComponent simulation, GameAnimations animations, RewardAnimationsComponent rewards,
			ScoreCardComponent scoreCard, HookIndicatorComponent hook, TurnIndicatorComponent turnIndicator,
			SoundsComponent sounds, List<GameComponent> extraComponents) {
		this.gameState = gameState;
		this.saveGame = gameState.saveGame;
		this.gameContext = gameState.getCurrentGameContext();
		this.game = gameContext.game();
		this.rules = rules;
		this.ballController = ballController;
		this.alley = alley;
		this.simulation = simulation;
		this.animations = animations;
		this.rewards = rewards;
		this.scoreCard = scoreCard;
		this.hook = hook;
		this.turnIndicator = turnIndicator;
		this.sounds = sounds;

		Collections.addAll(components, simulation, alley, ballController, animations, rewards, scoreCard, hook, turnIndicator, sounds, rules);
		components.addAll(extraComponents);

		Dictionary saved = gameState.getGameControllerState(true);
		Dictionary own = saved == null ? null : saved.getDictionary(SAVE_KEY, false);
		if (own != null) {
			state = GameControllerState.values()[own.getInt("state")].getStateInactive(true);
			if (!state.isInactive()) {
				// Only resting states are saved; anything else resumes with the next throw.
				state = GameControllerState.SETUP_INACTIVE;
			}
			bowlingPlayer = game.getPlayer(own.getInt("bowlingPlayerIndex"));
			frame = own.getInt("frame");
			ball = own.getInt("ball");
		} else {
			// No one is up in a new game until its first SETUP takes the throw.
			state = GameControllerState.NEW_GAME_INACTIVE;
		}
		nextState = state;

		for (int i = 0; i < components.size(); i++) {
			GameComponent component = components.get(i);
			component.addedToController(this);
			Dictionary data = saved == null ? null : saved.getDictionary(getSaveKey(i), false);
			if (data != null) {
				component.load(this, data);
			}
			refreshComponentNeedsUpdates(component);
		}
	}

	/**
	 * The key a component's data is saved under: its class name, numbered from the second
	 * component of a class on (for example a second LocalPlayerInterface).
	 */
	private String getSaveKey(int index) {
		Class<?> componentClass = components.get(index).getClass();
		int sameClassBefore = 0;
		for (int i = 0; i < index; i++) {
			if (components.get(i).getClass() == componentClass) {
				sameClassBefore++;
			}
		}
		String name = componentClass.getSimpleName();
		return sameClassBefore == 0 ? name : name + sameClassBefore;
	}

	private void takeThrowFromGame() {
		bowlingPlayer = game.getCurrentPlayer();
		Scores scores = game.getScoresForPlayer(bowlingPlayer);
		frame = scores.getFrame();
		ball = scores.getBalls();
	}

	/**
	 * Whether a saved game state can be resumed: the state itself validates and any controller
	 * state saved with it names a known state and player.
	 */
	public static boolean validateState(GameState gameState) {
		if (!gameState.validate()) {
			return false;
		}
		Dictionary saved = gameState.getGameControllerState(false);
		if (saved == null) {
			return true;
		}
		Dictionary own = saved.getDictionary(SAVE_KEY, false);
		if (own == null || gameState.getCurrentGameContext() == null) {
			return false;
		}
		int stateIndex = own.getInt("state", -1);
		int playerIndex = own.getInt("bowlingPlayerIndex", -1);
		return stateIndex >= 0 && stateIndex < GameControllerState.values().length
				&& playerIndex >= 0 && playerIndex < gameState.getCurrentGameContext().game().getPlayerCount();
	}

	/**
	 * Hands the game state this controller's state and every component's saved data, so that the
	 * game can be resumed where it is.
	 */
	public void createSaveData() {
		Dictionary data = new Dictionary();
		data.put(SAVE_KEY, Dictionary.dictionaryWithObjectsAndKeys(
				state.ordinal(), "state",
				game.getPlayerIndex(bowlingPlayer), "bowlingPlayerIndex",
				frame, "frame",
				ball, "ball"));
		for (int i = 0; i < components.size(); i++) {
			Dictionary componentData = components.get(i).save(this);
			if (componentData != null) {
				data.put(getSaveKey(i), componentData);
			}
		}
		gameState.setGameControllerState(data);
	}

	public GameControllerState getState() {
		return state;
	}

	/**
	 * The state being changed to while components hear about a change, otherwise the current state.
	 */
	public GameControllerState getNextState() {
		return nextState;
	}

	/**
	 * Changes the state, or, while a change is under way, right after it. A change to the current
	 * state, and any change once DISPOSED, is ignored.
	 */
	public void setState(GameControllerState newState) {
		pending.add(newState);
		runPending();
	}

	/**
	 * Runs runnable now, or, while a change is under way, once it and the changes asked for
	 * before are made.
	 */
	public void runWhenStateTransitionPossible(Runnable runnable) {
		pending.add(runnable);
		runPending();
	}

	private void runPending() {
		while (!inTransition && !pending.isEmpty()) {
			Object next = pending.poll();
			if (next instanceof Runnable) {
				((Runnable) next).run();
			} else {
				transition((GameControllerState) next);
			}
		}
	}

	private void transition(GameControllerState newState) {
		GameControllerState oldState = state;
		if (newState == oldState || oldState == GameControllerState.DISPOSED) {
			return;
		}
		Log.d("GameController: %s -> %s", oldState, newState);
		inTransition = true;
		nextState = newState;
		try {
			for (GameComponent component : components) {
				if (!component.shouldTransition(this, oldState, newState)) {
					for (GameComponent canceled : components) {
						canceled.canceledTransition(this, oldState, newState);
					}
					return;
				}
			}
			if (newState == GameControllerState.SETUP) {
				takeThrowFromGame();
			}
			for (GameComponent component : components) {
				component.willTransition(this, oldState, newState);
			}
			state = newState;
			for (GameComponent component : components) {
				component.didTransition(this, oldState, newState);
			}
			if (newState == GameControllerState.DISPOSED) {
				dispose();
			}
		} finally {
			nextState = state;
			inTransition = false;
		}
	}

	private void dispose() {
		setScene(null);
		for (GameComponent component : components) {
			component.removedFromController(this);
		}
		updatingComponents.clear();
	}

	/**
	 * Reads component.needsUpdates again, after it may have changed.
	 */
	public void refreshComponentNeedsUpdates(GameComponent component) {
		boolean needsUpdates = component.needsUpdates(this);
		if (needsUpdates != updatingComponents.contains(component)) {
			if (needsUpdates) {
				updatingComponents.add(component);
			} else {
				updatingComponents.remove(component);
			}
		}
	}

	/**
	 * Asks every component to hurry its animations.
	 */
	private void skipAnimations() {
		for (GameComponent component : components) {
			component.skipAnimations(this);
		}
	}

	/**
	 * Hurries the animations once the changes under way are made.
	 */
	public void skipAnimationsLater() {
		runWhenStateTransitionPossible(this::skipAnimations);
	}

	/**
	 * The game becomes active in scene: its state leaves the inactive form.
	 */
	@Override
	public void activate(GameScene scene) {
		if (state == GameControllerState.DISPOSED) {
			return;
		}
		setScene(scene);
		setState(state.getStateInactive(false));
	}

	/**
	 * The game goes to the inactive form of its state, for example while the menu is shown.
	 */
	@Override
	public void deactivate(GameScene scene) {
		if (state == GameControllerState.DISPOSED) {
			return;
		}
		setState(state.getStateInactive(true));
		setScene(null);
	}

	private void setScene(GameScene newScene) {
		if (scene != null) {
			scene.removeAction(updateAction);
			scene.removeEventHandler(skipOnTouch);
		}
		scene = newScene;
		if (scene != null) {
			scene.addAction(updateAction);
			scene.addEventHandler(skipOnTouch);
		}
	}

	public GameState getGameState() {
		return gameState;
	}

	public GameContext getGameContext() {
		return gameContext;
	}

	public Game getGame() {
		return game;
	}

	/**
	 * The player whose throw is being played. It changes to the game's current player on entering
	 * SETUP, so during the animations after a throw it is still the one who threw.
	 */
	public Player getBowlingPlayer() {
		return bowlingPlayer;
	}

	/** The frame (0 to 9) of the throw being played. */
	public int getFrame() {
		return frame;
	}

	/** The ball within the frame (0 to 2) of the throw being played. */
	public int getBall() {
		return ball;
	}

	public List<GameComponent> getComponents() {
		return Collections.unmodifiableList(components);
	}

	public GameRules getRules() {
		return rules;
	}

	public BallController getBallController() {
		return ballController;
	}

	public AlleyComponent getAlley() {
		return alley;
	}

	public BowlingSimulationComponent getSimulation() {
		return simulation;
	}

	public GameAnimations getAnimations() {
		return animations;
	}

	public RewardAnimationsComponent getRewards() {
		return rewards;
	}

	public ScoreCardComponent getScoreCard() {
		return scoreCard;
	}

	public HookIndicatorComponent getHook() {
		return hook;
	}

	public TurnIndicatorComponent getTurnIndicator() {
		return turnIndicator;
	}

	public SoundsComponent getSounds() {
		return sounds;
	}

	@Override
	public String toString() {
		return "GameController[" + state + ", frame " + frame + ", ball " + ball + ", " + bowlingPlayer + "]";
	}
}
