/*
 * Drives the game controller for an opponent whose actions arrive as notifications instead of
 * local input. The constructor subscribes to remote-turn notifications and reads the timeout
 * settings. Each handler then updates the ball, the hook display or the controller state. When the
 * opponent bowls, this class installs a physics action and becomes the simulation delegate, so
 * simulation steps stall until remote data allows them. Two scheduled callbacks turn opponent
 * silence into MultiplayerSynchronization waits and also drive the on-screen throw timer through
 * ThrowTimerSource. The forfeit and disconnect flags can only be turned on, and they suppress
 * timers and waits.
 */
package com.welronix.pbachallenge.game.components;

import android.os.SystemClock;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.SpinController;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.ui.MultiplayerSynchronization;
import com.welronix.pbachallenge.ui.MultiplayerSynchronization.Event;
import com.welronix.pbachallenge.ui.ThrowTimer;
import com.welronix.pbachallenge.ui.ThrowTimerSource;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class RemotePlayerInterface extends PlayerInterface implements ThrowTimerSource {
   private static final String TAG = "RemotePlayerInterface";
   ThrowTimer throwTimerView;
   /**
    * Runs the type assertion before super is invoked, since a constructor can run no statements
    * ahead of super(...); the player is passed through unchanged.
    */
   private static Player asRemotePlayer(Player player) {
      Assert.instanceOf(player, RemotePlayer.class);
      return player;
   }
   
   public RemotePlayerInterface(Player player) {
      super(asRemotePlayer(player));
      
      NotificationCenter defaultCenter = NotificationCenter.getDefaultCenter();
      // Observers are registered by method name, so each named handler must stay a void method
      // taking a Notification; a peer leaving the room and a boot from synchronization both route
      // to opponentPlayerGone.
      defaultCenter.addObserver(this, "remoteTurnStarted", "PBARemoteTurnStarted", null);
      defaultCenter.addObserver(this, "remoteBallPositioned", "PBARemoteBallPositioned", null);
      defaultCenter.addObserver(this, "remoteBallChanged", "PBARemoteBallChanged", null);
      defaultCenter.addObserver(this, "remotePlayerBowled", "PBARemotePlayerBowled", null);
      defaultCenter.addObserver(this, "remotePhysicsUpdateReceived", "PBARemoteCriticalPhysicsReceived", null);
      defaultCenter.addObserver(this, "remoteTurnFinished", "PBARemoteTurnFinished", null);
      defaultCenter.addObserver(this, "opponentPlayerGone", "PBARoomPeerLeft", null);
      defaultCenter.addObserver(this, "opponentPlayerGone", "PBAMultiplayerSynchronizationBootRemote", null);
      // Values are in seconds, as getTimeRemaining shows; when a key is missing the defaults are a
      // 15 s update wait, 10 s extra in the last frame, a 15 s throw wait and a 5 s warning.
      Dictionary timerData = StoreData.getStoreData().getChildDictionary("multiplayer.timer", true);
      waitTimeout = timerData.getFloat("updateTimer", 15.0f);

      lastFrameExtraWaitTimeout = timerData.getFloat("lastFrameUpdateTimer", 10.0f);
      bowlWaitTimeout = timerData.getFloat("throwTimer", 15.0f);
      warningTime = timerData.getFloat("warningTime", 5.0f);
      // The timer view reads its remaining time, total, warning and hook values back from this
      // object.
      throwTimerView = new ThrowTimer(this);
   }
   
   float waitTimeout;
   float lastFrameExtraWaitTimeout;
   float bowlWaitTimeout;
   float warningTime;
   
   /**
    * Receipts from Director.runOnMainThread for the pending long (throw) and short (update)
    * callbacks; null when nothing is scheduled, and used to cancel them.
    */
   Object bowlWaitReceipt;
   Object shortWaitReceipt;
   
   /**
    * elapsedRealtime in milliseconds when the long wait was last scheduled; getTimeRemaining
    * counts down from it.
    */
   long startWaitingTime;
   
   private boolean disconnected;
   private boolean forfeited;
   
   /**
    * Set when a turn start or a visible timer arrives while the timer can't be shown; the next
    * SETUP entry then shows the timer at once and skips the last-frame extra delay.
    */
   boolean displayWaitTimerImmediately;
   boolean countPinsOnReturnToRakeAddedState;
   
   /**
    * Physics action from the remote player that applies received updates; at most one is
    * registered in the world through this field.
    */
   private DiscreteDynamicsWorld.Action remoteInteractionAction;
   
   private SpinController spinController;
   
   @Override
   public void addedToController(GameController controller) {
      // Created once the simulation exists and kept paused until the opponent actually bowls.
      spinController = new SpinController(controller.getSimulation().getSimulation(), controller.getGameContext());
      spinController.setPaused(true);
      super.addedToController(controller);
   }
   
   @Override
   public void removedFromController(GameController controller) {
      // Hides the timer, drops the physics action and unsubscribes before the base class handles
      // removal.
      setWaitTimerVisible(false);
      cleanupRemotePlayerInterface();
      super.removedFromController(controller);
   }

   private void cleanupRemotePlayerInterface() {
      // Passing null removes any registered action; a second cleanup (after DISPOSED and again on
      // removal) finds the field already null and only repeats the observer removal.
      setRemoteInteractionAction(null);

      NotificationCenter.getDefaultCenter().removeObserver(this);
   }
      
   @Override
   protected void didChangeInterfaceMode(Mode oldMode, Mode newMode) {
      FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Changing interfaceMode from " + oldMode + " to " + newMode);

      switch (newMode) {
         case SETUP:
            final RemotePlayer remotePlayer = (RemotePlayer) getPlayer();
            getController().getTurnIndicator().displayOpponentTurn(remotePlayer);
            CameraController cameraController = getController().getAlley().getAlleyView().getCameraController();
            getController().getAnimations().setCurrentCameraAnimation(cameraController.createRemoteSetupCameraAnimation());
            getController().getBallController().setCurrentBall(remotePlayer.getBowlingBall(getController().saveGame));
            getController().getHook().setDelegate(this);
            
            // If the opponent already bowled before setup mode began, the bowl is replayed once
            // the controller can change state; for a forfeited or disconnected opponent the
            // animations are skipped as well.
            if (remotePlayer.getBowled()) {
               getController().runWhenStateTransitionPossible(() -> {
                  remotePlayerBowled(null);
                  if (forfeited || disconnected) {
                     getController().skipAnimationsLater();
                  }
               });
            }
            break;
         default:
         }
      }
   
   @Override
   public boolean shouldTransition(GameController controller, GameControllerState from, GameControllerState to) {
      // Blocks PINS_COUNTED for the opponent's own roll until the opponent reports the turn
      // finished, and opens a FINISH_TURN wait; remoteTurnFinished later moves the state on. Once
      // allowed, the standing pins are reset to the opponent's final configuration so the local
      // count matches. A forfeited opponent bypasses both steps.
      if (to == GameControllerState.PINS_COUNTED) {
         RemotePlayer remotePlayer = (RemotePlayer) getPlayer();
         if (controller.getBowlingPlayer() == remotePlayer) {
            if (!remotePlayer.canFinishTurn() && !forfeited) {
               beginWaitingFor(Event.FINISH_TURN);
               return false;
            }

            if (!forfeited) {
               int finalConfig = remotePlayer.getFinalPinConfig();
               BowlingSimulation simulation = controller.getSimulation().getSimulation();
               simulation.resetStandingPins(finalConfig, false);
            }
            
            MultiplayerSynchronization.endWaiting();
         }
      }

      return super.shouldTransition(controller, from, to);
   }

   @Override
   public void didTransition(GameController controller, GameControllerState from, GameControllerState to) {
      boolean bowlingPlayer = (controller.getBowlingPlayer() == getPlayer());

      // Leaving the ball phase removes the physics action before the remote player is advanced.
      if (bowlingPlayer && to == GameControllerState.ADVANCE_AFTER_BOWLING) {
         setRemoteInteractionAction(null);
         RemotePlayer remotePlayer = (RemotePlayer) getPlayer();
         remotePlayer.advance();
      }

      if (bowlingPlayer && to == GameControllerState.SETUP){
         // Reset No Response Timer
         boolean reseting = displayWaitTimerImmediately;
         // Extra short-wait time: 0 when the timer must show at once; lastFrameExtraWaitTimeout
         // when the frame index is 9; otherwise 0. With the defaults, frame 9 gives a short wait
         // of 15 + 10 = 25 s, while the long wait stays 15 s.
         resetWaitingTimer(false, displayWaitTimerImmediately ? 0f :
            controller.getGame().getScoresForPlayer(getPlayer()).getFrame() == 9 ? lastFrameExtraWaitTimeout : 0f);
         if (reseting) {
            setWaitTimerVisible(true);
            displayWaitTimerImmediately = false;
         }
      } else {
         // hide throw Timer
         if (to.isPaused() && getWaitTimerVisible())
            displayWaitTimerImmediately = true;
         setWaitTimerVisible(false);
         disableWaitingTimer(false);
      }
     
      // Completes the pin count that remoteTurnFinished deferred because the controller was not
      // exactly in RAKE_ADDED.
      if (countPinsOnReturnToRakeAddedState && to == GameControllerState.RAKE_ADDED) {
         // Countdown is over but we are waiting for the remote player to tell us that.
         controller.setState(GameControllerState.PINS_COUNTED);
         countPinsOnReturnToRakeAddedState = false;
      }
      
      if (to == GameControllerState.DISPOSED) {
         cleanupRemotePlayerInterface();
      }

      super.didTransition(controller, from, to);
   }
   
   private void setRemoteInteractionAction(DiscreteDynamicsWorld.Action action) {
      // Same instance means no change, so repeated calls never register an action twice; the old
      // action leaves the world before the new one is added.
      if (remoteInteractionAction != action) {
         if (remoteInteractionAction != null) {
            FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Remote Player interface removing action");
            getController().getSimulation().getSimulation().getWorld().removeAction(remoteInteractionAction);
         }
         
         remoteInteractionAction = action;
         
         if (remoteInteractionAction != null) {
            FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Remote Player interface adding action");
            getController().getSimulation().getSimulation().getWorld().addAction(remoteInteractionAction);
         }
      }
   }
   
   void remoteTurnStarted(Notification note) {
      // In setup, restarts both waits with no extra time and shows the timer; otherwise the flag
      // defers showing it until the next SETUP entry.
      if (getInterfaceMode() == Mode.SETUP) {
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Remote Turn Started in setup");
         resetWaitingTimer(false, 0f);
         setWaitTimerVisible(true);
      } else {
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Remote Turn Started out of setup");
         displayWaitTimerImmediately = true;
      }
   }
   
   void remoteBallPositioned(Notification note) {
      // Positioning and ball changes count as activity. Only the short update wait restarts, so
      // the long throw countdown keeps running.
      resetWaitingTimer(true, 0f);
      
      getController().getBallController().setBallSetupPosition(getPlayer().getPosition());
   }
   
   void remoteBallChanged(Notification note) {
      resetWaitingTimer(true, 0f);
      
      getController().getHook().updateHookRatingDisplay();
   }
   
   void remotePlayerBowled(Notification note) {
      // Also called with null from the setup replay and from setForfeited; the note is never read.
      // Both timers are cancelled first. A forfeited opponent bowls with no bonus info and no
      // physics action, so no remote updates are applied.
      disableWaitingTimer(false);
      if (getInterfaceMode() == Mode.SETUP) {
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Remote Player Bowled in setup");
         RemotePlayer player = (RemotePlayer) getPlayer();
         BowlingBall ball = player.getBowlingBall(getController().saveGame);
         if (!forfeited) {
            ball.loadRemoteBonusInfo(getController().saveGame, player.getBonusInfoLoader(), getController().getBallController().getPhysicsBall());
         }
         getController().getBallController().prepareCurrentBallForBowling(false);
         spinController.configureForBall(ball);
         spinController.beginBowling();
         
         BowlingSimulation simulation = getController().getSimulation().getSimulation();
         player.prepareToBowlAtPins(simulation.getStandingPins(), simulation.getLane().getOilPattern(), getController().getGame());
         if (!forfeited) {
            setRemoteInteractionAction(player.resetAndGetApplyUpdatesAction(getController().getSimulation().getSimulation(), spinController));
         }
         simulation.bowl(getController().saveGame, player);
         // Controller state moves to BOWLING, then this object becomes the simulation delegate, so
         // shouldSkip and shouldUpdateSimulation below gate the roll.
         getController().setState(GameControllerState.BOWLING);
         getController().getSimulation().setDelegate(this);
      }
      else {
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Remote Player Bowled out of setup");
      }
   }
   
   void remotePhysicsUpdateReceived(Notification note) {
      RemotePlayer player = (RemotePlayer) getPlayer();
      // An update that lets the player step ends any open wait except FINISH_TURN, which only
      // remoteTurnFinished or a forfeit may close.
      if (player.canDoUpdate() && MultiplayerSynchronization.getWaitingFor() != Event.FINISH_TURN) {
         MultiplayerSynchronization.endWaiting();
      }
   }
   
   void remoteTurnFinished(Notification note) {
      // Only acts when shouldTransition blocked PINS_COUNTED. If the controller is exactly in
      // RAKE_ADDED the pins are counted now; otherwise the count is deferred through
      // countPinsOnReturnToRakeAddedState until didTransition sees RAKE_ADDED again.
      if (MultiplayerSynchronization.getWaitingFor() == Event.FINISH_TURN) {
         MultiplayerSynchronization.endWaiting();
         Assert.isTrue(getController().getState().getStateBasic() == GameControllerState.RAKE_ADDED, "controller was in state %s when waiting for remote turn to finish", getController().getState());
         if (getController().getState() == GameControllerState.RAKE_ADDED) {
            getController().setState(GameControllerState.PINS_COUNTED);
         }
         else {
            countPinsOnReturnToRakeAddedState = true;
         }
      }
   }
   
   /**
    * Cancels the existing callbacks first, then reschedules unless the state is inactive or paused
    * or the opponent is gone. The short callback fires after waitTimeout plus the extra and opens
    * an ANY_UPDATE wait if nothing is awaited. The long callback fires after bowlWaitTimeout and
    * then either opens a BOWL wait (cancelling the short one) or turns an open ANY_UPDATE wait
    * into BOWL. With 25 s short and 15 s long, the long callback fires first.
    */
   private void resetWaitingTimer(boolean shortOnly, float additionnalTimeout) {
      FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Resetting wait timer. shortOnly: " + shortOnly);
      disableWaitingTimer(shortOnly);
      GameControllerState currentState = getController().getState();
      if (!currentState.isInactive() && !currentState.isPaused() && !forfeited && !disconnected) {
         float waitTimeout = this.waitTimeout + additionnalTimeout;
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Scheduling short wait after "+waitTimeout);
         shortWaitReceipt = Director.runOnMainThread("resetWaitingTimer1", () -> {
            FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Short wait arrived");
            shortWaitReceipt = null;
            if (MultiplayerSynchronization.getWaitingFor() == Event.NOT_WAITING && !forfeited && !disconnected) {
               beginWaitingFor(MultiplayerSynchronization.Event.ANY_UPDATE);
            }
         }, waitTimeout);
         if (!shortOnly) {
            startWaitingTime = SystemClock.elapsedRealtime();
            FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Scheduling long wait after "+bowlWaitTimeout);
            bowlWaitReceipt = Director.runOnMainThread("resetWaitingTimer2", () -> {
               FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Long wait arrived");
               bowlWaitReceipt = null;
               if (MultiplayerSynchronization.getWaitingFor() == Event.NOT_WAITING && !forfeited && !disconnected) {
                  disableWaitingTimer(true);
                  beginWaitingFor(MultiplayerSynchronization.Event.BOWL);
               }
               else if (MultiplayerSynchronization.getWaitingFor() == Event.ANY_UPDATE && !forfeited && !disconnected) {
                  changeWaitingFor(MultiplayerSynchronization.Event.BOWL);
               }
            }, bowlWaitTimeout);
         }
      } else {
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface" +
               String.format(": Not actually resetting timer. inactive: %s, paused: %s, forfeited: %s, disconnected: %s", 
                     currentState.isInactive(),
                     currentState.isPaused(),
                     forfeited,
                     disconnected));
      }
      // The grace reset happens on every full reset, even when scheduling was skipped.
      if (!shortOnly)
         MultiplayerSynchronization.resetGrace();
   }
   
   /**
    * An ANY_UPDATE wait is always ended, but a BOWL wait only on a full disable; FINISH_TURN and
    * CRITICAL_PHYSICS_UPDATE waits are left open.
    */
   private void disableWaitingTimer(boolean shortOnly) {
      Log.d("disableWaitingTimer: "+shortOnly);
      FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Trying to disable waiting timer. shortOnly: " + shortOnly);
      if (MultiplayerSynchronization.getWaitingFor() == Event.ANY_UPDATE) {
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Disabling wait timer waiting for any update. shortOnly: " + shortOnly);
         MultiplayerSynchronization.endWaiting();
      }
      if (!shortOnly && MultiplayerSynchronization.getWaitingFor() == Event.BOWL) {
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Disabling wait timer waiting for bowl.");
         MultiplayerSynchronization.endWaiting();
      }
      if (shortWaitReceipt != null){
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Canceling short wait. shortOnly: " + shortOnly);
         Director.cancelRunOnMainThread(shortWaitReceipt);
         shortWaitReceipt = null;
      }
      if (!shortOnly && bowlWaitReceipt != null) {
         FirebaseCrashlytics.getInstance().log("RemotePlayerInterface: Canceling long wait.");
         Director.cancelRunOnMainThread(bowlWaitReceipt);
         bowlWaitReceipt = null;
      }
   }
   
   private boolean getWaitTimerVisible() {
      // The timer counts as visible while its view is attached to a window.
      return throwTimerView.getWindow() != null;
   }
   
   private void setWaitTimerVisible(boolean visible) {
      Log.d("setWaitTimerVisible: "+visible);
      // The early return keeps repeated calls from adding the view twice.
      if (visible == getWaitTimerVisible()) return;
      if (visible)
         getController().saveGame.gameScene.addSubview(throwTimerView);
      else
         throwTimerView.removeFromParent();
   }
   
   void opponentPlayerGone(Notification note) {
      // Hides the view with setVisible without detaching it, so getWaitTimerVisible still reports
      // it as attached.
      throwTimerView.setVisible(false);
   }
   
   // ThrowTimerSource
   
   public float getTimeRemaining() {
      // Example: 2000 ms after the long wait began, with the default 15 s, the result is 15 − 2.0
      // = 13.0 s; the value goes negative after expiry and is not clamped.
      long diffSinceWaitStart = SystemClock.elapsedRealtime() - startWaitingTime;
      return bowlWaitTimeout - diffSinceWaitStart * 0.001f;
   }

   public float getTotalTime() {
      return bowlWaitTimeout;
   }

   public float getWarningTime() {
      return warningTime;
   }

   public float getHookRating() {
      // Once the ball is in play, report the ball being bowled; otherwise the player's selected ball
      GameControllerState state = getController().getState().getStateBasic();
      if(state == GameControllerState.BOWLING || state == GameControllerState.RAKE_ADDED || state == GameControllerState.SWEEP_PINS)
         return getController().getBallController().getCurrentBall().getHook();
      return getPlayer().getBowlingBall(getController().saveGame).getHook();
   }

   public float getCurrentHookInput() {
      return spinController.getEffectiveSpinInput();
   }
   
   // Simulation delegate methods
   @Override public boolean shouldSkip(BowlingSimulationComponent component) {
      // The simulation component may skip once the remote player can finish the turn, or after a
      // forfeit.
      return ((RemotePlayer) getPlayer()).canFinishTurn() || forfeited;
   }

   @Override public boolean shouldUpdateSimulation(BowlingSimulationComponent component, float deltaT) {
      RemotePlayer player = (RemotePlayer) getPlayer();
      Event currentWaitingItem = MultiplayerSynchronization.getWaitingFor();
      // Stepping halts while the remote player lacks data for the next step; a
      // CRITICAL_PHYSICS_UPDATE wait opens only if no other wait is open. After a disconnect or
      // forfeit, missing data no longer blocks.
      if (!player.canDoUpdate() && !disconnected && !forfeited) {
         if (currentWaitingItem == MultiplayerSynchronization.Event.NOT_WAITING)
            beginWaitingFor(MultiplayerSynchronization.Event.CRITICAL_PHYSICS_UPDATE);
         return false;
      }
      // Once data is present, a pending CRITICAL_PHYSICS_UPDATE wait is closed, but any other open
      // wait, such as BOWL or FINISH_TURN, still blocks the step.
      if (currentWaitingItem == MultiplayerSynchronization.Event.CRITICAL_PHYSICS_UPDATE) {
         MultiplayerSynchronization.endWaiting();
      }
      else if (currentWaitingItem != MultiplayerSynchronization.Event.NOT_WAITING)
         return false;
      return true;
   }

   // Connection Management Methods
   public void setForfeited(boolean forfeited) {
      // The flag can only be turned on. A FINISH_TURN wait is resolved through remoteTurnFinished
      // first so the pin count goes ahead, and then any other wait is ended.
      if (this.forfeited != forfeited) {
         Assert.isTrue(forfeited, "RemotePlayerInterface %s forfeited value is false", this);
         this.forfeited = forfeited;
         // This is necessary as the user may have been waiting for the turn to finish when the forfeit happens
         if (MultiplayerSynchronization.getWaitingFor() == Event.FINISH_TURN) {
            remoteTurnFinished(null);
         }
         MultiplayerSynchronization.endWaiting();
         
         if (getController().getBowlingPlayer() == getPlayer()) {
            switch (getController().getState()) {
            case BOWLING:
            case RAKE_ADDED:
            case SWEEP_PINS:
               getController().skipAnimationsLater();
               break;
            // A forfeit during the opponent's setup bowls at once; SETUP falls through into the
            // empty default.
            case SETUP:
               remotePlayerBowled(null);
               getController().skipAnimationsLater();
            default:
            }
         }
      }
   }

   public boolean getForfeited() {
      return forfeited;
   }

   /**
    * Note that this can only be set to true, once it is over, it is over.
    */
   public void setDisconnected(boolean disconnected) {
      // Ends every wait and cancels both callbacks; later resetWaitingTimer calls then schedule
      // nothing.
      if (this.disconnected != disconnected) {
         Assert.isTrue(disconnected, "RemotePlayerInterface %s disconnected value is false", this);
         this.disconnected = disconnected;
         MultiplayerSynchronization.endWaiting();
         disableWaitingTimer(false);
      }
   }

   /**
    * Runs a connection test before opening the wait tied to this save game.
    */
   private void beginWaitingFor(Event event) {
      RemotePlayer.testConnection();
      MultiplayerSynchronization.beginWaitingFor(getController().saveGame, event);
   }

   private void changeWaitingFor(Event event) {
      RemotePlayer.testConnection();
      MultiplayerSynchronization.changeWaitingFor(event);
   }
}
