/*
 * Measures how long a non-forfeited remote opponent stays in setup and reports a stalled game to
 * crash logging. Entering SETUP starts a clock and enables per-frame updates. After 30 seconds,
 * update builds a descriptive exception, which also stops further updates. The exception is
 * recorded only if the game goes straight from SETUP_PAUSED to DISPOSED with no opponent forfeit
 * and no boot or leave notification; reaching BOWLING discards it.
 */
package com.welronix.pbachallenge.game.components;

import android.os.SystemClock;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.ui.MultiplayerSynchronization;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class RemotePlayerWatchdogComponent extends GameController.GameComponentAdapter {
   private boolean waitingForRemotePlayer = false;
   private long startedWaitingTime = Long.MAX_VALUE;
   private boolean bootedOtherPlayer;
   /**
    * Thirty seconds, in milliseconds.
    */
   private static final long MAX_WAITING_TIME_MSEC = 30000;

   private static class RemotePlayerWatchdogFailedException extends RuntimeException {

      public RemotePlayerWatchdogFailedException(GameController controller) {
         // The message captures the bowling player, the controller state and the synchronization
         // wait at the moment of timeout, not at recording time.
         super(String.format("Remote player spent too long in setup state.\n"
               + "Current player: %s\nCurrent state: %s\nCurrently waiting for: %s", 
               controller.getBowlingPlayer() == null ? "Nobody" :
                  controller.getBowlingPlayer().isLocalHuman() ? "Myself (local)" :
                     controller.getBowlingPlayer().getName(),
               controller.getState(),
               MultiplayerSynchronization.getWaitingFor()));
      }

   }

   public RemotePlayerWatchdogComponent() {
      NotificationCenter defaultCenter = NotificationCenter.getDefaultCenter();
      defaultCenter.addObserver(this, "resetException", "PBAMultiplayerSynchronizationBootRemote", null);
      defaultCenter.addObserver(this, "resetException", "PBAMultiplayerSynchronizationLeaveGame", null);
   }
   
   private RemotePlayerWatchdogFailedException exceptionToLog;
   
   private void resetException(Notification notification) {
      if (exceptionToLog != null) {
         FirebaseCrashlytics.getInstance().log("Resetting state to non-problematic.");
      }
      exceptionToLog = null;
      waitingForRemotePlayer = false;
      // bootedOtherPlayer is never cleared, so after any boot or leave this component records no
      // further exceptions.
      bootedOtherPlayer = true;
   }
   
   @Override
   public void didTransition(GameController controller, GameControllerState from, GameControllerState to) {
      // Only an entry into SETUP from a state whose basic state differs restarts the clock; the
      // clock runs only for a remote opponent who has not forfeited.
      if (from.getStateBasic() != GameControllerState.SETUP && to == GameControllerState.SETUP) {
         Player bowlingPlayer = controller.getBowlingPlayer();
         exceptionToLog = null;
         waitingForRemotePlayer = bowlingPlayer instanceof RemotePlayer && !((RemotePlayer) bowlingPlayer).getForfeited() ? true : false;
      
         if (waitingForRemotePlayer) {
            startedWaitingTime = SystemClock.elapsedRealtime();
         }
         
         controller.refreshComponentNeedsUpdates(this);
      } else if (to.getStateBasic() != GameControllerState.SETUP) {
         // Reports only a stall that was still pending when a paused setup was disposed, with no
         // forfeit and no boot.
         if (waitingForRemotePlayer && from == GameControllerState.SETUP_PAUSED
               && to == GameControllerState.DISPOSED && !controller.getGame().getOpponentForfeit() && exceptionToLog != null && !bootedOtherPlayer) {
            FirebaseCrashlytics.getInstance().recordException(exceptionToLog);
            exceptionToLog = null;
         } else if (to.getStateBasic() == GameControllerState.BOWLING) {
            exceptionToLog = null;
         }
         waitingForRemotePlayer = false;
         controller.refreshComponentNeedsUpdates(this);
      }
   }

   @Override
   public boolean needsUpdates(GameController controller) {
      // Polling stops as soon as an exception exists or no remote wait is running.
      return exceptionToLog == null && waitingForRemotePlayer;
   }
   
   @Override
   public void update(GameController controller, float dt) {
      // Example: with the wait started at 100000 ms, the exception is built on the first update
      // after elapsedRealtime passes 130000.
      if (waitingForRemotePlayer && SystemClock.elapsedRealtime() > startedWaitingTime + MAX_WAITING_TIME_MSEC) {
         exceptionToLog = new RemotePlayerWatchdogFailedException(controller);
         FirebaseCrashlytics.getInstance().log("Detected problematic state. Creating exception now: "+exceptionToLog.getMessage());

         controller.refreshComponentNeedsUpdates(this);
      }
   }

}
