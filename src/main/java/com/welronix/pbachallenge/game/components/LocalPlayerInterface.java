/*
 * Runs a local human player's turn. It builds the on-screen view that places and rolls the ball,
 * reacts to the game controller's state changes, and hands the chosen power and angle to the
 * simulation. The controller calls addedToController first, which creates the roll view and spin
 * controller. willTransition and didTransition then run on each state change, and
 * didChangeInterfaceMode swaps views and handlers as the mode moves between setup, bowling and
 * none. A roll reported through ballRolled is held in powerToUse and angleToUse until the SETUP to
 * BOWLING transition applies it in actuallyRollBall. The standing-pin mask captured there is
 * compared at PINS_COUNTED to award gilded pins and log analytics, and save and load persist it.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.SpinController;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.ui.InteractiveControlsTutorial;
import com.welronix.pbachallenge.ui.QuickBallSelector;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.pbachallenge.views.BallRollView;
import com.welronix.pbachallenge.views.GamePadBallRollView;
import com.welronix.pbachallenge.views.MultistepBallRollView;
import com.welronix.pbachallenge.views.RewardView;
import com.welronix.pbachallenge.views.TiltSwipeBallRollView;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Collections;
import java.util.Iterator;

/**
 * The player interface used by a local human player.
 */
public class LocalPlayerInterface extends PlayerInterface implements BallRollView.Delegate, ProShop.BallSelectionDelegate, EventHandler {

    /**
     * Input view for placing and rolling the ball; resetBallRollView replaces it with a new
     * instance rather than reconfiguring it.
     */
    private BallRollView ballRollView;
    /**
     * Created lazily on the first willTransition, so didChangeInterfaceMode and ballRolled rely on
     * a transition having run before they use it.
     */
    private QuickBallSelector favoriteBalls;
    /**
     * Ball picked in the pro shop while not in setup mode; it is applied and cleared the next time
     * setup mode is entered.
     */
    private BowlingBall selectedBall;
    private SpinController spinController;
    /**
     * Roll inputs stored by ballRolled and applied only when the controller moves from SETUP to
     * BOWLING.
     */
    private float powerToUse, angleToUse;
    /**
     * Set when the ball is rolled and cleared on entering or leaving setup mode; while set,
     * ballChanged drops ball change notifications.
     */
    private boolean rollingBall;
    private AnimationView temporaryTutorialView;
    private InteractiveControlsTutorial tutorialView;
    public final SaveGame saveGame;

    /**
     * Standing-pin mask captured just after the ball is bowled and compared with the mask at
     * PINS_COUNTED; save and load keep it across a restore.
     */
    private int startConfig;
    /**
     * One-shot choice of roll view on the TV variant; resetBallRollView reads it once and sets it
     * back to None.
     */
    private BallRollViewOverride rollViewOverride = BallRollViewOverride.None;

    protected SpinController getSpinController() {
        return spinController;
    }

    public LocalPlayerInterface(SaveGame saveGame, Player player) {
        super(player);
        this.saveGame = saveGame;
    }

    @Override
    public void addedToController(GameController controller) {
        super.addedToController(controller);
        
        // resetBallRollView reads the alley and game scene through getController(), so it runs
        // after the superclass call.
        resetBallRollView();

        spinController = new SpinController(controller.getSimulation().getSimulation(), controller.getGameContext());
        // Spin is normally configured in actuallyRollBall on the SETUP to BOWLING edge; this
        // covers joining while this player's roll is already in BOWLING_INACTIVE.
        if (controller.getBowlingPlayer() == getPlayer() && controller.getState() == GameControllerState.BOWLING_INACTIVE) {
            spinController.configureForBall(getPlayer().getBowlingBall(saveGame));
            spinController.beginBowling();
        }
        
        // Attach and detach both route to controllerConnectionChanged, which decides whether the
        // roll view has to be rebuilt.
        NotificationCenter.getDefaultCenter().addObserver(this, "controllerConnectionChanged", "CSGamePadAttached", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "controllerConnectionChanged", "CSGamePadDetached", null);
    }
    
    /**
     * Removes any current roll view, builds the one matching the platform and input, and re-adds
     * it only if the old one was on screen, so a rebuild outside setup mode shows nothing new. On
     * TV with a gamepad present and a Multistep override, the multistep view is built and the
     * override reset, so the next rebuild returns to the gamepad view. A GamePad override acts
     * like None, since the choice still depends on isControllerPresent; outside TV the override is
     * ignored.
     */
    private void resetBallRollView() {
        AlleyView alleyView = getController().getAlley().getAlleyView();
        boolean added = (ballRollView != null && ballRollView.getSuperview() != null);
        if (added) {
            ballRollView.removeFromParent();
        }
        
        if (MainApplication.getMainApplication().isTVVariant()) {
            if (rollViewOverride != BallRollViewOverride.Multistep && MainApplication.getMainApplication().isControllerPresent()) {
                ballRollView = new GamePadBallRollView(saveGame, alleyView);
            } else {
                ballRollView = new MultistepBallRollView(saveGame, alleyView);
            }
            rollViewOverride = BallRollViewOverride.None;
        } else {
            ballRollView = new TiltSwipeBallRollView(alleyView);
        }
        ballRollView.setDelegate(this);
        
        if (added) {
            // Coordinates are updated only after the view is in the scene.
            getController().saveGame.gameScene.addSubview(ballRollView);
            ballRollView.updateCoordinates();
        }
    }
    
    /**
     * Rebuilds when no gamepad remains, or when one connects while the gamepad view isn't in use;
     * the rebuild is posted to the main thread because it changes views.
     */
    void controllerConnectionChanged(Notification note) {
        if (GamePad.getDefaultGamePad() == null || (GamePad.CONNECTED_NOTIFICATION.equals(note.getName()) && !(ballRollView instanceof GamePadBallRollView))) { //On detach, don't do this until *all* gamepads are removed
            Director.runOnMainThread("controllerConnectionChanged", ()->resetBallRollView());
        }
    }
    
    @Override
    public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
        // Lazy creation here gives the selector the controller passed with the first transition.
        if (favoriteBalls == null) {
            favoriteBalls = new QuickBallSelector(saveGame, getPlayer(), controller);
        }

        super.willTransition(controller, oldState, newState);

        // Entering setup with a ball the rules forbid switches to the first owned ball in the
        // rules' valid list; if none is owned, the ball is left as it was.
        if (newState == GameControllerState.SETUP && !canUseBall(getPlayer().getBowlingBall(controller.saveGame))) {
            for (BowlingBall ball : controller.getRules().getValidBalls()) {
                if (ball.owned(controller.saveGame)) {
                    getPlayer().setBowlingBall(controller.saveGame, ball);
                    break;
                }
            }
        }

        if (controller.getBowlingPlayer() == getPlayer()) {
            // The stored roll is applied on this edge, and startConfig is read right after bowl()
            // so it serves as the baseline for the pin count.
            if (oldState == GameControllerState.SETUP && newState == GameControllerState.BOWLING) {
                actuallyRollBall(powerToUse, angleToUse);

                startConfig = controller.getSimulation().getSimulation().getStandingPins();
            }

            // Counts pins 0 to 9 that were standing at the start, are gilded and are down at the
            // end. If pins 3 and 7 were standing and gilded and only 7 fell, earned is 1, giving
            // one premium currency and a PINS bonus of 1.
            if (newState == GameControllerState.PINS_COUNTED) {
                int endConfig = controller.getSimulation().getSimulation().getStandingPins();
                int goldPins = controller.getSimulation().getSimulation().getGildedPins();

                int earned = 0;
                for (int i = 0; i < 10; i++) {
                    if (!Pins.getPin(endConfig, i) && Pins.getPin(goldPins, i) && Pins.getPin(startConfig, i)) {
                        earned++;
                    }
                }
                if (earned>0) {
                    RewardView.postBonus(RewardType.PINS, earned, null);
                    saveGame.currency.premium.awardInGame(earned, "knockover:goldpins");
                }

                // Pin counts come from the two masks; frame and ball are passed zero-based.
                sendBowledEvent(controller.getFrame(), controller.getBall(), Pins.countPins(startConfig), Pins.countPins(endConfig), 
                        controller.saveGame.gameData.stats.getTotalGamesPlayed());
            }
        }
    }

    @Override
    public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
        // Computed before super.didTransition and used throughout, so every branch below sees the
        // same turn owner.
        boolean isMyTurn = controller.getBowlingPlayer() == getPlayer();

        if (isMyTurn && newState == GameControllerState.PINS_COUNTED) {
            // Rewards are queued before the superclass handles the transition.
            controller.getRewards().queueRewardsForCurrentPlayer();

            // autoPlay queues four skip requests.
            if (CheatCodes.autoPlay) {
                controller.skipAnimationsLater();
                controller.skipAnimationsLater();
                controller.skipAnimationsLater();
                controller.skipAnimationsLater();
            }
        }

        super.didTransition(controller, oldState, newState);

        // The pro shop's ball selection delegate is cleared in inactive or disposed states and set
        // to this only during this player's active turn; on another player's active turn it is
        // left as is.
        if (newState.isInactive() || newState == GameControllerState.DISPOSED) {
            controller.saveGame.getProShop().setBallSelectionDelegate(null);
        } else {
            if (isMyTurn) {
                controller.saveGame.getProShop().setBallSelectionDelegate(this);

                if (tutorialView != null) {
                    // The interactive tutorial is removed at RAKE_ADDED and marked displayed, so
                    // setup mode won't create it again; returning from SETUP_INACTIVE to SETUP
                    // refreshes its swipe or flick hint.
                    if (newState == GameControllerState.RAKE_ADDED) {
                        tutorialView.removeFromParent();
                        tutorialView = null;
                        Tutorials.setInteractiveControlsDisplayed(true);
                    } else if (oldState == GameControllerState.SETUP_INACTIVE && newState == GameControllerState.SETUP){
                        tutorialView.updateSwipeOrFlick();
                    }
                }
            }
        }

        // Performance testing passes the turn to the next bowler, then cycles through SETUP_PAUSED
        // back to SETUP once each transition is allowed.
        if (isMyTurn && newState == GameControllerState.SETUP && CheatCodes.testingPerformance) {
            controller.getGame().advanceToNextBowler();
            controller.runWhenStateTransitionPossible(()->{
                controller.setState(GameControllerState.SETUP_PAUSED);
                controller.runWhenStateTransitionPossible(()->controller.setState(GameControllerState.SETUP));
            });
        }

        // Venue testing switches venue at frame index 5; otherwise it rolls with power 3 and angle
        // 0 by setting BOWLING, which reaches actuallyRollBall through willTransition.
        if (isMyTurn && newState == GameControllerState.SETUP && (CheatCodes.testingVenues || CheatCodes.autoPlay)) {
            controller.runWhenStateTransitionPossible(()->Director.runOnMainThread("didTransition", ()->{
                if (CheatCodes.testingVenues && controller.getFrame() == 5) {
                    CheatCodes.testNextVenue();
                } else {
                    powerToUse = 3;
                    angleToUse = 0;

                    if (CheatCodes.autoPlay) {
                        getBall().forceSpecialType(BowlingBall.SpecialType.BOMB);
                    }

                    controller.setState(GameControllerState.BOWLING);
                    controller.skipAnimationsLater();
                }
            }));
        }

        // Spin input is live only while this player is in BOWLING.
        spinController.setPaused(!isMyTurn || newState != GameControllerState.BOWLING);
    }

    @Override
    public Dictionary save(GameController controller) {
        // Only startConfig is persisted; load reads the same key back.
        return Dictionary.wrap(Collections.singletonMap("startConfig", startConfig));
    }

    @Override
    public void load(GameController controller, Dictionary saved) {
        startConfig = saved.getInt("startConfig");
    }

    @Override
    protected void didChangeInterfaceMode(Mode oldMode, Mode newMode) {
        // Tears down what the old mode added before the new mode adds its own views and handlers.
        switch (oldMode) {
            case SETUP:
                ballRollView.removeFromParent();
                favoriteBalls.removeFromParent();
                rollingBall = false;
                break;
            case BOWLING:
                getController().saveGame.gameScene.removeEventHandler(this);
                break;
            default:
                break;
        }
        
        // The interactive tutorial survives mode changes: it is taken off screen in NONE and
        // re-added in any other mode.
        if (tutorialView != null) {
            if (newMode == Mode.NONE) {
                tutorialView.removeFromParent();
            } else {
                getController().saveGame.gameScene.addSubview(tutorialView);
            }
        }

        switch (newMode) {
            case NONE:
                clearTemporaryTutorial();
                break;
            case SETUP:
                // Cleared again on entry so a roll from an earlier turn doesn't block ball change
                // notifications.
                rollingBall = false;
                getController().saveGame.gameScene.addSubview(ballRollView);
                if (CheatCodes.ballSelectorVisible) {
                    getController().saveGame.gameScene.addSubview(favoriteBalls);
                }
                getController().getAnimations().setCurrentCameraAnimation(getController().getAlley().getAlleyView().getCameraController().createSetupCameraAnimation());
                // Coordinates are updated after the view is added to the scene.
                ballRollView.updateCoordinates();
                getController().getBallController().setCurrentBall(getPlayer().getBowlingBall(saveGame));

                getController().getHook().setDelegate(this);
                getController().getHook().updateHookRatingDisplay();

                getController().getTurnIndicator().displayYourTurn();

                // Set when a ball was chosen in the pro shop while not in setup mode.
                if (selectedBall != null) {
                    getPlayer().setBowlingBall(saveGame, selectedBall);
                    selectedBall = null;
                }

                // The gild tutorial appears only once the controls tutorial no longer needs
                // showing and at least one pin is gold.
                if (!Tutorials.Message.CONTROLS.needsDisplay() && getController().getSimulation().getAtLeastOnePinIsGold()) {
                    Tutorials.display(saveGame, Tutorials.Message.GILD, true);
                }

                Tutorials.display(saveGame, Tutorials.Message.CONTROLS, false);

                Preferences preferences = Preferences.getSharedPreferences();
                preferences.set("controlsBowlMethod", preferences.getInt("controlsBowlMethod"));
                preferences.set("controlsHookMethod", preferences.getInt("controlsHookMethod"));
                
                // Created at most once; it stays across modes until didTransition removes it at
                // RAKE_ADDED.
                if (Tutorials.getInteractiveControlsNeedsDisplay() && tutorialView == null) {
                    tutorialView = new InteractiveControlsTutorial(saveGame, getController());
                    saveGame.gameScene.addSubview(tutorialView);
                    tutorialView.showArrows();
                }

                // Entering setup mode is a good point to refresh the screenshot.
                saveGame.updateScreenshot();
                break;
            case BOWLING:
                // On the TV variant this registers keyEvent for the bowling phase so left and
                // right keys reach the spin buttons; leaving BOWLING removes the handler.
                if (MainApplication.getMainApplication().isTVVariant()) {
                    saveGame.gameScene.addEventHandler(this);
                }
                break;
            default:
                break;
        }
    }

    protected void actuallyRollBall(float power, float angle) {
        // The cast requires a HumanPlayer; any other Player type throws ClassCastException here.
        HumanPlayer player = (HumanPlayer) getPlayer();

        // Ball changes are ignored while the ball is rolling.
        rollingBall = true;
        BowlingBall ball = player.getBowlingBall(saveGame);
        getController().getBallController().prepareCurrentBallForBowling(true);

        // Speed is derived from powerToUse and the ball's effective power; power and angle come
        // from the stored fields set by ballRolled.
        player.setSpeed(BowlingBall.getSpeedFromUser(powerToUse, ball.getEffectivePower()));
        player.setPowerToUse(powerToUse);
        player.setAngle(angleToUse);
        spinController.configureForBall(ball);
        spinController.beginBowling();

        if (tutorialView != null) {
            tutorialView.hideSwipeAndFlick();
            tutorialView.showOrHideTurnIfNecessary();
        }

        clearTemporaryTutorial();

        getController().getTurnIndicator().stopDisplayingYourTurn();

        // bowl() runs after speed, power, angle and spin are set, since the simulation reads them
        // from the player.
        getController().getSimulation().getSimulation().bowl(saveGame, player);

        // Detach the simulation's delegate once the ball has been bowled.
        getController().getSimulation().setDelegate(null);
    }

    /**
     * Clearing the reference lets wrongInputMethodUsed create a new temporary view later.
     */
    private void clearTemporaryTutorial() {
        if (temporaryTutorialView != null) {
            temporaryTutorialView.removeFromParent();
            temporaryTutorialView = null;
        }
    }

    @Override
    public BowlingBall getBall() {
        return getPlayer().getBowlingBall(saveGame);
    }
    
    @Override
    public void resetBall() {
        getPlayer().resetBowlingBall(saveGame);
    }

    @Override
    public float getBallPosition() {
        return getPlayer().getPosition();
    }

    /**
     * A roll made while the special ball flyout is open is dropped. Otherwise the inputs are
     * stored and the BOWLING state is requested, which reaches actuallyRollBall through
     * willTransition; the player position is reset to 0 after that request.
     */
    @Override
    public void ballRolled(float power, float angle) {
        if (favoriteBalls.isDisplayingSpecialBallFlyout()) {
            return;
        }
        powerToUse = power;
        angleToUse = angle;

        getController().setState(GameControllerState.BOWLING);
        getPlayer().setPosition(0);
    }

    @Override
    protected CameraController.CameraAnimation createPostBowlAnimation() {
        return getController().getAlley().getAlleyView().getCameraController().createPostBowlCameraAnimation(getController().getBallController().getPhysicsBall());
    }

    @Override
    protected CameraController.CameraAnimation createBowlingAnimation() {
        return getController().getAlley().getAlleyView().getCameraController().createFollowBallCameraAnimation(CameraController.FollowBallAnimationStyle.FOLLOW_BEHIND, getController().getBallController().getBallDisplayer());
    }

    /**
     * Keeps the player's stored position and the displayed ball in step, and hides the your-turn
     * indicator once the player has moved the ball.
     */
    @Override
    public void ballPositioned(float position) {
        getPlayer().setPosition(position);
        getController().getBallController().setBallSetupPosition(position);
        getController().getTurnIndicator().stopDisplayingYourTurn();
    }

    @Override
    protected void ballChanged(Notification note) {
        // Ball change notifications are honoured only in setup mode and before a roll starts.
        if (getInterfaceMode() == Mode.SETUP && !rollingBall) {
            super.ballChanged(note);
        }
    }

    @Override
    public float getHookRating() {
        return getController().getBallController().getCurrentBall().getHook();
    }

    @Override
    public float getCurrentHookInput() {
        return spinController.getEffectiveSpinInput();
    }

    @Override
    public void useBall(BowlingBall ball) {
        // In setup mode the ball is applied at once and focus returns to the roll view; otherwise
        // it is deferred through selectedBall, and only the last pick is kept.
        if (getInterfaceMode() == Mode.SETUP) {
            getPlayer().setBowlingBall(saveGame, ball);
            FocusManager.getSharedManager().getRootLayer().setFocus("ballRollView", FocusDisplayer.NavigationType.CONFIRM);
        } else {
            selectedBall = ball;
        }
    }

    @Override
    public boolean canUseBall(BowlingBall ball) {
        return getController().getRules().canUseBall(ball);
    }

    @Override
    public void ballNotRolled() {
        // The first failed roll swaps the arrows for the swipe or flick hint; later ones only
        // reposition the swipe.
        if (tutorialView != null && tutorialView.showingArrows()) {
            tutorialView.hideArrows();
            tutorialView.showSwipeOrFlick();
        } else if (tutorialView != null){
            tutorialView.positionSwipe();
        }
    }

    @Override
    public void wrongInputMethodUsed() {
        // Only one temporary hint is shown at a time; a new one is made only if there is none or
        // the last was taken off screen.
        if (tutorialView != null && (temporaryTutorialView == null || temporaryTutorialView.getSuperview() == null)) {
            temporaryTutorialView = InteractiveControlsTutorial.makeSingleSwipeOrFlickView(getController());
            getController().saveGame.gameScene.addSubview(temporaryTutorialView);
        }
    }

    @Override
    public boolean keyEvent(KeyEvent event) {
        // Only left and right keys (21, 22) are passed on to the spin buttons.
        switch (event.getKeyCode()) {
        case KeyEvent.KEY_LEFT:
        case KeyEvent.KEY_RIGHT:
            return SpinButtons.keyEvent(event);
        default:
            return false;
        }
    }
    
    /**
     * Values are gathered on the main thread when the task runs, only for human players. A frame
     * counts as complete when no pins stand, on ball index 1 of frames 0 to 8, or on ball index 2
     * of frame 9. For example, frame 3 ball 1 is complete, while frame 9 ball 1 with pins left is
     * not. Milestone events fire only when the total games played is 0, and frame and roll are
     * logged one-based.
     */
    private void sendBowledEvent(int frame, int roll, int startPins, int endPins, int totalGamesPlayedInGameData) {
        if (getPlayer() instanceof HumanPlayer) {
            Director.runOnMainThread("sendBowledEvent", ()->{
                BowlingBall ball = getPlayer().getBowlingBall(saveGame);

                String ballName = ball.getIdentifier();
                float power = ball.getPower();
                float hook = ball.getHook();
                float control = ball.getControl();

                boolean frameComplete = false;
                if ((endPins == 0) || (((frame < 9) && (roll == 1)) || ((frame == 9) && (roll == 2)))) {
                    frameComplete = true;
                }
                if (totalGamesPlayedInGameData == 0) {
                    if ((frame == 0) && (roll == 0)) {
                        Analytics.logEvent("First ball bowled");
                    }
                    if ((frame == 0) && (frameComplete)) {
                        Analytics.logEvent("First frame completed");
                    } else if ((frame == 1) && (frameComplete)) {
                        Analytics.logEvent("Second frame completed");
                    } else if ((frame == 4) && (frameComplete)) {
                        Analytics.logEvent("Fifth frame completed");
                    }
                }

                Preferences prefs = Preferences.getSharedPreferences();
                // Parameters are passed as value, key pairs.
                Analytics.logEvent("Bowled", String.valueOf(frame + 1), "frame", String.valueOf(roll + 1), "roll", ballName, "ball", String.valueOf(startPins), "startPins", String.valueOf(endPins), "endPins", (frameComplete ? "true" : "false"), "frameComplete", power, "power", hook, "hook", control, "control", getPlayer().getSpeed(), "speed", prefs.getString("controlsBowlMethod"), "controlsBowlMethod", prefs.getString("controlsHookMethod"), "controlsHookMethod", Director.getApparentFrameRate(), "frameRate");
            });
        }
    }

    @Override
    public void changeToMultistepBallRollView() {
        // Forces the multistep view for the next rebuild, which happens right away.
        rollViewOverride = BallRollViewOverride.Multistep;
        resetBallRollView();
    }
    
    @Override
    public void changeToGamePadBallRollView() {
        // Sets the GamePad override and rebuilds; resetBallRollView still builds the gamepad view
        // only when a controller is present.
        rollViewOverride = BallRollViewOverride.GamePad;
        resetBallRollView();
    }

    /**
     * keyEvent is the only EventHandler callback that handles anything; the rest decline every
     * event.
     */
    @Override public boolean unhandledKeyEvent(KeyEvent event) {return false;}
    @Override public boolean joystickEvent(JoystickEvent event) {return false;}
    @Override public boolean unhandledJoystickEvent(JoystickEvent event) {return false;}
    @Override public boolean touchEvent(Touch[] touches, TouchEvent event) {return false;}
    @Override public boolean unhandledTouchEvent(Touch[] touches, TouchEvent event) {return false;}
    
    /**
     * One-shot roll view choice read by resetBallRollView on the TV variant.
     */
    private enum BallRollViewOverride {
        None,
        GamePad,
        Multistep
    }
}
