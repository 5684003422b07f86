/*
 * Drives the alley's scripted animations from the game state machine: the camera move from menu to
 * lane at a new game, the game-over camera move, and the rake and pinsetter run between balls. The
 * controller calls shouldTransition to hold back a state change while a camera or rake animation
 * is still running. It then calls didTransition to start, cancel or pause animations for the new
 * state. Rake and pinsetter motion is built as chained actions on one ActionRunner, and the last
 * step removes the models and moves the controller to ADVANCE_AFTER_BOWLING. Camera completion
 * arrives through cameraFinishedAnimation, and skipAnimations cuts short both paths.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.object.CameraController.CameraAnimation;
import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.sounds.SoundManager.CrossfadeStyle;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.util.Assert;
import com.welronix.util.Point3D;

public class GameAnimations extends GameController.GameComponentAdapter implements CameraAnimation.OnFinishDelegate {

    private static final float SETTER_DOWN_TIME = 1.0f;
    private static final float PIN_SETTER_RAISE_TIME = 1.0f;
    /**
     * Delay in runRakeAndSetter before beginRakeSweep starts the physics sweep.
     */
    private static final float PIN_SENSE_TIME = 1.0f / 3.0f;
    private static final float PIN_SETTER_RESET_Y = 0;
    /**
     * Height at which the lowered setter rests over the pins; lowerRakeAndSetter ends here and
     * createPinSetterUpFromSenseAction starts here, while a full reset drops it further to
     * PIN_SETTER_RESET_Y.
     */
    private static final float PIN_SETTER_SENSE_Y = 0.2716022f;

    private static final float RAKE_DOWN_TIME = 4.0f / 3.0f;
	/**
	 * Gap after beginRakeSweep before the setter comes back down, so the put-back or reset begins
	 * 1/3 + 2 ≈ 2.33 s into the sweep, after the 1 s raise has ended.
	 */
	private static final float RAKE_LOWER_DELAY = 1.0f * 2;
	private static final float PIN_SETTER_REPLACE_TIME = 0.8f;
	private static final float RAKE_UP_Y = 0.6529832f;
	private static final float RAKE_LIFT_TIME = 4.0f/3.0f;
	private static final float SETTER_LIFT_TIME = 0.73333335f;

	private static final SoundEffect PIN_SETTER_SOUND = SoundEffect.getSoundEffectNamed("pinsetter.ogg");
	
	/**
	 * Scratch points reused by the pin-move builders; being static, they are shared by every
	 * instance.
	 */
	private static Point3D tempPoint1 = new Point3D();
	private static Point3D tempPoint2 = new Point3D();
		
	protected GameController controller;
	private CameraAnimation currentCameraAnimation;
	/**
	 * State the current camera animation belongs to; it decides whether the animation is reused,
	 * whether a transition is blocked and which state follows when it finishes.
	 */
	private GameControllerState stateForCameraAnimation;
	/**
	 * Focus layer held while the NEW_GAME camera move plays; non-null only between entering and
	 * leaving NEW_GAME.
	 */
	private FocusLayer emptyLayer;
	private CameraController camera;
	/**
	 * Holds the rake and pinsetter actions; setAnimationsPaused attaches it to the alley view only
	 * while the game is active and not paused.
	 */
	protected ActionRunner animations;
	
	public GameAnimations() {
		animations = new ActionRunner();
		animations.setFinishable(true);
	}
	
	@Override
	public void addedToController(GameController controller) {
		this.controller = controller;
		controller.getAlley().waitAlleyLoaded();
		camera = controller.getAlley().getAlleyView().getCameraController();
		// Remember whether we were added while the game sat inactive in the middle of a rake animation.
		if (controller.getState() == GameControllerState.SWEEP_PINS_INACTIVE) {
			loadedInSweepPins = true;
		} else if (controller.getState() == GameControllerState.RAKE_ADDED_INACTIVE) {
			loadedInRakeAdded = true;
		}
	}
	
	/**
	 * Set when added while the game sits in an inactive rake state, so the next RAKE_ADDED still
	 * lowers the rake and the next ADVANCE_AFTER_BOWLING still cleans up.
	 */
	protected boolean loadedInSweepPins;
	protected boolean loadedInRakeAdded;
	/**
	 * True from lowerRakeAndSetter until removeRakeAndSetter; while set, shouldTransition refuses
	 * ADVANCE_AFTER_BOWLING unless a skip was requested.
	 */
	protected boolean rakeAnimationsInProgress;
	
	@Override
	public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// Each camera case blocks only while the animation tagged with the matching state is
		// unfinished; when it finishes, cameraFinishedAnimation requests the same change again.
		if (oldState == GameControllerState.NEW_GAME && newState == GameControllerState.SETUP) {
			if (stateForCameraAnimation == GameControllerState.NEW_GAME && currentCameraAnimation != null
					&& !currentCameraAnimation.isFinished()) {
				return false;
			}
			return true;
		} else if (newState == GameControllerState.AFTER_GAME_OVER) {
			if (stateForCameraAnimation == GameControllerState.GAME_OVER && currentCameraAnimation != null
					&& !currentCameraAnimation.isFinished()) {
				return false;
			}
			return true;
                } else if (newState == GameControllerState.ADVANCE_AFTER_BOWLING && rakeAnimationsInProgress && !skipRakeIfNecessary){
                    return false;
                }
		return true;
	}
	
	@Override
	public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		controller.getAlley().getAlleyView().waitAlleyLoaded();

		// Leaving an inactive state restores the location's music and shows the rake and setter;
		// entering an inactive state or disposal hides them.
		if (oldState.isInactive() && !newState.isInactive() && newState != GameControllerState.DISPOSED) {
			SoundManager.setMusic(controller.getGame().getLocation().getAmbientMusic(), CrossfadeStyle.CROSS_FADE);
			controller.getAlley().getAlleyView().setRakeAndSetterHidden(false);
		} else if (!oldState.isInactive() && (newState.isInactive() || newState == GameControllerState.DISPOSED)) {
			controller.getAlley().getAlleyView().setRakeAndSetterHidden(true);
		}

		setAnimationsPaused(newState.isInactive() || newState.isPaused() || newState == GameControllerState.DISPOSED);

		setupCameraAnimation();

		switch (newState) {
			case NEW_GAME:
				resetPins();
				// This makes it so that UI elements can't steal focus while the menu pans out
				emptyLayer = FocusManager.getSharedManager().pushLayer();
				Director.getKeyWindow().removeEventHandler(ProShop.OPEN_CLOSE_HANDLER);
				break;
			case SETUP:
				skipRakeIfNecessary = false;
				break;
			case RAKE_ADDED:
				// Lowering starts only after a ball (from BOWLING) or when added mid-RAKE_ADDED;
				// other routes into RAKE_ADDED start nothing new.
				if (oldState == GameControllerState.BOWLING || loadedInRakeAdded) {
					loadedInRakeAdded = false;
					lowerRakeAndSetter();
				}
				break;
			case SWEEP_PINS:
				// We only run the sweep pins animation from scratch if we just counted the pins.
				if (oldState == GameControllerState.PINS_COUNTED) {
					runRakeAndSetter();
					// Retagging means the earlier menu or game-over animation is no longer
					// current: skipAnimations won't skip it and its finish won't change state.
					stateForCameraAnimation = GameControllerState.SWEEP_PINS;
				}
				break;
			case ADVANCE_AFTER_BOWLING:
				// Also covers a sweep begun before this component was added, which may have left a
				// rake in the simulation and pins out of place.
				if (rakeAnimationsInProgress || loadedInSweepPins) {
					cancelRakeAndSetter();
				}
				break;
			case GAME_OVER:
				// removeRakeAndSetter leaves GAME_OVER in place, so ending the rake here does not
				// push the state onward.
				if (rakeAnimationsInProgress) {
					cancelRakeAndSetter();
				}
				SoundManager.setMusic("musicEndLoop.ogg", CrossfadeStyle.NONE);
				if (controller.getRules().getGameOverCrowdIsHappy()) {
					SoundManager.playSoundEffect("crowd_yay.ogg");
				} else {
					SoundManager.playSoundEffect("crowd_sad.ogg");
				}
				break;
			case DISPOSED:
				controller.getAlley().getAlleyView().removeRakeAndSetter();
				break;
		}
		// Any transition out of NEW_GAME releases the focus layer and ProShop handler taken on
		// entering it.
		if (oldState == GameControllerState.NEW_GAME) {
			FocusManager.getSharedManager().removeLayer(emptyLayer);
			// We can open the ProShop now if we wanted
			Director.getKeyWindow().addEventHandler(ProShop.OPEN_CLOSE_HANDLER);
			emptyLayer = null;
		}
	}
	
	@Override
	public void canceledTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
		// A skip request applies only to the transition it triggered; clearing it stops it from
		// letting a later ADVANCE_AFTER_BOWLING bypass the rake animation.
		skipRakeIfNecessary = false;
	}
	
	/**
	 * Pausing detaches the runner from the alley view and resuming reattaches it.
	 */
	private void setAnimationsPaused(boolean paused) {
		if (paused) {
			animations.removeFromNode();
		} else {
			animations.addToNode(controller.getAlley().getAlleyView());
		}
	}

	private boolean skipRakeIfNecessary;
	
	@Override
	public void skipAnimations(GameController controller) {
		// Skipping the camera move makes it finish, and its finish delegate then moves the state
		// on. In the three rake states the flag lets ADVANCE_AFTER_BOWLING past shouldTransition;
		// from SWEEP_PINS the jump happens at once and didTransition cancels the rake.
		if (stateForCameraAnimation == GameControllerState.NEW_GAME || stateForCameraAnimation == GameControllerState.GAME_OVER) {
			currentCameraAnimation.skipAnimation();
		}
		GameControllerState state = controller.getState();
		if (state == GameControllerState.BOWLING || state == GameControllerState.RAKE_ADDED || state == GameControllerState.SWEEP_PINS) {
			skipRakeIfNecessary = true;
			if (state == GameControllerState.SWEEP_PINS) {
				controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
			}
		}
	}
	
	@Override
	public void cameraFinishedAnimation(CameraAnimation animation) {
		// Ignores animations that were replaced by a newer one and any finish after disposal.
		if (animation == currentCameraAnimation && controller.getState() != GameControllerState.DISPOSED) {
			if (stateForCameraAnimation == GameControllerState.NEW_GAME) {
				controller.setState(GameControllerState.SETUP);
			}
			if (stateForCameraAnimation == GameControllerState.GAME_OVER) {
				controller.setState(GameControllerState.AFTER_GAME_OVER);
			}
		}
	}
	
	/**
	 * Sets up the correct animation for the current state
	 */
	private void setupCameraAnimation() {
		// When the current state already owns the animation, it is handed back to the camera
		// rather than rebuilt.
		if (stateForCameraAnimation == controller.getState()) {
			camera.setCurrentAnimation(currentCameraAnimation);
			return;
		}
		// Only NEW_GAME and GAME_OVER create camera animations; other states leave the camera as
		// it is.
		switch(controller.getState()) {
			case NEW_GAME:
				Game game = controller.getGame();
				Assert.isTrue(game != null, "game is null");
				Location location = game.getLocation();
				setCurrentCameraAnimation(camera.createMenuToGameAnimationForLocation(location, game.getCurrentPlayer() instanceof HumanPlayer));
				currentCameraAnimation.setOnFinishDelegate(this); 
				break;
			case GAME_OVER:
				game = controller.getGame();
				Assert.isTrue(game != null, "game is null");
				location = game.getLocation();
				setCurrentCameraAnimation(camera.createGameOverCameraAnimation(location));
				currentCameraAnimation.setOnFinishDelegate(this);
				break;
		}
	}
	
	public void setCurrentCameraAnimation(CameraAnimation currentCameraAnimation) {
		// The tag comes from controller.getNextState(), not getState().
		this.stateForCameraAnimation = controller.getNextState();
		this.currentCameraAnimation = currentCameraAnimation;
		camera.setCurrentAnimation(currentCameraAnimation);
	}
	public CameraAnimation getCurrentCameraAnimation() {
		return currentCameraAnimation;
	}


	/**
	 * This method adds the rake and the pin setter to the scene and lowers them into place.
	 */
	protected void lowerRakeAndSetter() {
            // Set before any action is queued so shouldTransition also blocks during the initial
            // 0.67 s delay.
            rakeAnimationsInProgress = true;
            AlleyView alleyView = controller.getAlley().getAlleyView();
            PhysicsBoundModel rake = alleyView.getRake();
            Object3D setter = alleyView.getSetter();

            // The rake descends from RAKE_UP_Y to 0 over 1.33 s at z -17.83 while the setter waits
            // 1 s, then eases from its raised height 0.5881878 down to PIN_SETTER_SENSE_Y over 1
            // s; both finish 2 s after the models appear.
            Action lowerRakeAndSetter = new Move3DAction(rake, RAKE_DOWN_TIME, 0, RAKE_UP_Y, -17.83f, 0, 0, -17.83f).and(
                    new WaitAction(1.0f).then(DistortTimeAction.easeInEaseOut(
                            new Move3DAction(setter, SETTER_DOWN_TIME, 0, 0.5881878f, AlleyView.PIN_SETTER_Z, 0, PIN_SETTER_SENSE_Y, AlleyView.PIN_SETTER_Z))));

            // The models are added by name through thenRun after a 0.67 s delay, so the whole
            // descent ends about 2.67 s after this call.
            SequenceAction action = new WaitAction(0.6666666f).thenRun(alleyView, "addRakeAndSetter").then(lowerRakeAndSetter);
            animations.addAction(action);
    }

	/**
	 * This method runs the sweep pins animation.
	 */
	protected void runRakeAndSetter() {
		// Bit set of pins to keep standing; zero means no pin is lifted and the full reset path
		// runs instead.
		final int pinsToSave = controller.getRules().getPinsToSave();

		// The pinsetter sound plays only if the game is still in SWEEP_PINS when this action runs.
		Action sensePins = new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				if (controller.getState() == GameControllerState.SWEEP_PINS){
					// sound for pins being sensed
					controller.getSounds().getSounds().playSound(PIN_SETTER_SOUND);
				}
			}
		}).and(createPinSetterUpFromSenseAction(pinsToSave));
		
		// Runs alongside sensePins: after 1/3 s the physics rake sweep starts, and 2 s later the
		// setter either puts the saved pins back or resets the rack.
		Action liftSetterAndRake = new WaitAction(PIN_SENSE_TIME).thenRun(this, "beginRakeSweep").thenWait(RAKE_LOWER_DELAY)
		.then(pinsToSave != 0 ? createPinSetterPutBackPinsAction(pinsToSave) : createPinSetterResetPinsAction());

		Action sweepPins = sensePins.and(liftSetterAndRake);
		
		animations.addAction(sweepPins);
	}
	
	protected void beginRakeSweep() {
		AlleyView alleyView = controller.getAlley().getAlleyView();
		BowlingSimulation simulation = controller.getSimulation().getSimulation();
		// Copying the rake model's motion state into the physics rake makes the sweep start where
		// the lowered model stands.
		simulation.getRake().setMotionState(alleyView.getRake().getMotionState());
		simulation.doRakeSweep();
	}
	
	protected Action createPinSetterUpFromSenseAction(int pinsToSave) {
		AlleyView alleyView = controller.getAlley().getAlleyView();
		Object3D setter = alleyView.getSetter();

		DurationAction action = new Move3DAction(setter, PIN_SETTER_RAISE_TIME, 0, PIN_SETTER_SENSE_Y, AlleyView.PIN_SETTER_Z, 0, 0.5881878f, AlleyView.PIN_SETTER_Z);
		if (pinsToSave != 0) {
			// One slot for the setter move plus one per saved pin; for a mask with 3 pins set, the
			// array holds 4 actions and count ends at 4.
			Action[] actions = new Action[Pins.countPins(pinsToSave)+1];
			int count = 0;
			actions[count++] = action;
			for (int i = 0; i < 10; i++) {
				if (Pins.getPin(pinsToSave, i)) {
					Point3D topPosition = tempPoint1.set(Pins.getPinCenter(i));

					PinModel pin = alleyView.getPin(i);
					Point3D currentPosition = pin.getWorldPosition(tempPoint2);
					// Each saved pin moves from wherever it stands to 0.3165856 above its rack
					// center while the setter rises, so a pin that was out of place ends up over
					// its spot.
					topPosition.y += 0.3165856f;

					actions[count++] = new Move3DAction(pin, PIN_SETTER_RAISE_TIME, currentPosition, topPosition);
				}
			}
			action = new CompositeAction(actions);
		}
		// Ease-out wraps the whole group so the setter and the pins share one timing curve.
		return DistortTimeAction.easeOut(action);
	}
	
	protected Action createPinSetterPutBackPinsAction(int pinsToSave) {
		AlleyView alleyView = controller.getAlley().getAlleyView();
		Object3D setter = alleyView.getSetter();

		// The setter drops from its raised height to sense height over 0.8 s while each saved pin
		// drops from 0.3165856 above its center back onto it, the reverse of the lift.
		Move3DAction action = new Move3DAction(setter, PIN_SETTER_REPLACE_TIME, 0, 0.5881878f, AlleyView.PIN_SETTER_Z, 0, PIN_SETTER_SENSE_Y, AlleyView.PIN_SETTER_Z);

		Action[] actions = new Action[Pins.countPins(pinsToSave)+1];
		int count = 0;
		actions[count++] = action;

		for (int i = 0; i < 10; i++) {
			if (Pins.getPin(pinsToSave, i)) {
				Point3D pos = tempPoint1.set(Pins.getPinCenter(i)); // position of standing pin
				Point3D tp = tempPoint2.set(pos);
				tp.y += 0.3165856f;
				
				actions[count++] = new Move3DAction(alleyView.getPin(i), PIN_SETTER_REPLACE_TIME, tp, pos);
			}
		}
		
		// wait a touch, then lift the setter and rake away
		return DistortTimeAction.easeOut(new CompositeAction(actions)).thenWait(0.1f).then(
				createLiftSetterAndRakeAction(PIN_SETTER_SENSE_Y));
	}
	
	protected Action createPinSetterResetPinsAction() {
		AlleyView alleyView = controller.getAlley().getAlleyView();
		Object3D setter = alleyView.getSetter();


		// With no pins to save, the setter goes all the way to PIN_SETTER_RESET_Y, resetPins runs
		// by name to bring in a fresh rack, and the lift starts from that lower height.
		return new Move3DAction(setter, PIN_SETTER_REPLACE_TIME, 0, 0.5881878f, AlleyView.PIN_SETTER_Z, 0, PIN_SETTER_RESET_Y, AlleyView.PIN_SETTER_Z)
			.thenWait(0.1f)
			.thenRun(this, "resetPins")
			.then(createLiftSetterAndRakeAction(PIN_SETTER_RESET_Y));
	}
	
	protected Action createLiftSetterAndRakeAction(float setterY) {
		AlleyView alleyView = controller.getAlley().getAlleyView();
		PhysicsBoundModel rake = alleyView.getRake();
		Object3D setter = alleyView.getSetter();


		// The rake rises from 0 to RAKE_UP_Y over 1.33 s while the setter rises from setterY to
		// 0.5881878 over 0.73 s; removeRakeAndSetter runs by name once both have ended.
		return DistortTimeAction.easeOut(new Move3DAction(rake, RAKE_LIFT_TIME, 0, 0, -17.83f, 0, RAKE_UP_Y, -17.83f))
		.and(DistortTimeAction.easeInEaseOut(new Move3DAction(setter, SETTER_LIFT_TIME, 0, setterY, AlleyView.PIN_SETTER_Z, 0, 0.5881878f, AlleyView.PIN_SETTER_Z)))
		.thenRun(this, "removeRakeAndSetter");
	}
	
	protected void removeRakeAndSetter() {
		AlleyView alleyView = controller.getAlley().getAlleyView();
		Object3D rakeObject = alleyView.getRake();
		Object3D setterObject = alleyView.getSetter();
		
		if (rakeObject != null) {
			rakeObject.removeFromParent();
		}
		if (setterObject != null) {
			setterObject.removeFromParent();
		}
		rakeAnimationsInProgress = false;
		// Skipped in ADVANCE_AFTER_BOWLING and GAME_OVER, the states in which didTransition calls
		// cancelRakeAndSetter, so cleanup there never requests another state change.
		if (controller.getState() != GameControllerState.ADVANCE_AFTER_BOWLING && controller.getState() != GameControllerState.GAME_OVER) {
			controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
		}
	}
	
	protected void cancelRakeAndSetter() {
		loadedInSweepPins = false;
		animations.finishToNextBreakPoint();
		controller.getSimulation().getSimulation().removeRake();
		resetPins();
		removeRakeAndSetter();
	}
		
	protected void resetPins() {
		// Only a fresh rack is built; while pins are being saved, the standing pins are left
		// untouched.
		if (controller.getRules().getPinsToSave() == 0) {
			int pinsToReset = controller.getRules().getPinsToReset();
			AlleyView alleyView = controller.getAlley().getAlleyView();
			// Set up pin models
			alleyView.setupPins();
			BowlingSimulation simulation = controller.getSimulation().getSimulation();
			// For each pin in the reset mask, the model is synced from its physics pin and made
			// visible; pins outside the mask stay as setupPins left them.
			for (int i = 0; i < 10; i++) {
				if (Pins.getPin(pinsToReset, i)) {
					PinModel pinModel = alleyView.getPin(i);
					pinModel.updateFromPhysics(simulation.getBowlingPin(i));
					pinModel.setVisible(true);
				}
			}
			controller.getSimulation().rollForGold();
		}
	}
	
}
