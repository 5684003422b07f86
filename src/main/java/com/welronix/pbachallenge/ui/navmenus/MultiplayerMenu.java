/*
 * Runs the pre-game menu for one multiplayer room. It binds to the room held by a multiplayer game
 * series and reacts to room and remote-player notifications until both sides agree on a location
 * and oil pattern, then installs the game controller. A local Bowl press and the opponent's start
 * message meet through the flags gameStarted, remotelyStarted and playerOrderDetermined, and
 * whichever arrives second calls startGame. The poppedMenuForLeave flag is shared by the leave
 * paths (peer left, disconnect, failed join, version mismatch, menu disappearing) so the menu is
 * popped at most once. Observers are added in setupMenuForGame and createSetup and removed by
 * stopObservingAll, startGame or mainMenuClosedAfterGameStart.
 */
package com.welronix.pbachallenge.ui.navmenus;

import android.os.SystemClock;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.multiplayer.PBARoom;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.DownloadingDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.MultiplayerSetup;
import com.welronix.pbachallenge.ui.navcontent.QuickplaySetup;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.LocalMultiplayerStatsManager;
import com.welronix.pbachallenge.userdata.SaveGameStateManager;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

/**
 * Reuses the quick play menu's items (opponentItem, oilItem, locationItem) and slideouts, but
 * fills them from a MultiplayerSetup instead of the local quick play setup.
 */
public class MultiplayerMenu extends QuickPlayMenu {

  /**
   * Set when the local player commits in bowlPressed or when startGame runs; together with
   * remotelyStarted it decides whether leaving the menu abandons the room.
   */
  private boolean gameStarted;
  /**
   * Set once the opponent's game info arrives; it makes remoteStartGame run its body only once and
   * lets bowlPressed skip the purchase check.
   */
  private boolean remotelyStarted;
  /**
   * bowlPressed starts the game itself only when this and remotelyStarted are both true.
   */
  private boolean playerOrderDetermined;
  private PBARoom room;
  /**
   * While true, peerLeft ignores the opponent leaving because the version-mismatch handling owns
   * the exit.
   */
  private boolean incompatibleVersion;
  /**
   * The most recently created dialog; peerLeft and multiplayerInviteAccepted dismiss it.
   */
  private DialogView currentDialog;
  private boolean challengeAccepted;
  /**
   * Set in mainMenuClosedAfterGameStart so menuWillDisappear neither leaves the room nor discards
   * the series when the menu closes because a game began.
   */
  private boolean menuDisappearedForGameStart;
  /**
   * Pending venue download dialog for the local choice; remoteStartGame dismisses it so the remote
   * start prompt takes its place.
   */
  private DownloadingDialog<Location> currentDownloadDialog;
  private boolean poppedMenuForLeave;
  /**
   * Set when the room is in a state this menu cannot use; menuOpen then pops the menu and shows
   * the message instead of setting up.
   */
  private String initialError;
  /**
   * startGame reports the time since construction in seconds, then zeroes this so the "Multiplayer
   * Game Started" event is logged at most once per menu.
   */
  private long startWaitTime;
  private GameState gameState;
  private GameSeries.MultiplayerGameSeries series;
  /**
   * Reported as "1" or "0" in the game-started analytics event.
   */
  private boolean isAutomatch;

  public MultiplayerMenu(MenuView view, GameState gameState) {
    super("Multiplayer", view);
    setupMenuForGame(gameState);
    startWaitTime = SystemClock.elapsedRealtime();
  }

  public void setIsAutomatch(boolean isAutomatch) {
    this.isAutomatch = isAutomatch;
  }

  /**
   * Asserts that the series is a MultiplayerGameSeries. incompatibleVersionDetected calls this
   * again to rebind to a new room, which is why every observer is registered here. Room-scoped
   * observers filter on the MultiplayerRoom object, while the player-level ones accept any sender.
   */
  private void setupMenuForGame(GameState gameState) {
    this.gameState = gameState;
    Assert.instanceOf(gameState.getSeries(), GameSeries.MultiplayerGameSeries.class);
    series = (GameSeries.MultiplayerGameSeries) gameState.getSeries();
    room = series.getRoom();

    setup.setRoom(room);

    MultiplayerRoom mpRoom = room.getRoom();
    FirebaseCrashlytics.getInstance().log("Starting multiplayer menu notification observations for " + this);
    NotificationCenter nc = NotificationCenter.getDefaultCenter();
    nc.addObserver(this, "enteredRoom", "PBARoomJoined", mpRoom);
    nc.addObserver(this, "failedToEnterRoom", "PBARoomJoinFailed", mpRoom);
    nc.addObserver(this, "peerLeft", "PBARoomPeerLeft", mpRoom);
    nc.addObserver(this, "leftRoom", "PBARoomLeft", mpRoom);
    nc.addObserver(this, "roomStateChanged", "PBARoomStateChanged", mpRoom);
    nc.addObserver(this, "playerOrderDetermined", "PBARemotePlayerOrderDetermined", null);
    nc.addObserver(this, "remoteStartGame", "PBARemotePlayerGameInfoDetermined", null);
    nc.addObserver(this, "incompatibleVersionDetected", "PBAPlayerIncompatibleVersion", null);
    nc.addObserver(this, "rematchChallengeAccepted", "PBARemotePlayerRematchRequested", null);
    nc.addObserver(this, "multiplayerInviteAccepted", "PBAMultiplayerInvitationAccepted", null);

    // A room not yet joined is joined, and enteredRoom or failedToEnterRoom follows by
    // notification. A connected room is used as is. Transitional states and any other state become
    // initialError, which is shown when the menu appears.
    MultiplayerRoom.State state = room.getRoom().getRoomState();
    switch (state) {
      case NOT_JOINED:
        room.getRoom().join();
      break;
      case CONNECTED:
        // A connected room without a pending rematch request needs no action; with one, the
        // rematch is accepted at once.
        if (room.getRemotePlayer().getWantsRematch()) {
          rematchChallengeAccepted(null);

          // Trigger joinFinished manually since no join will occur from the
          // invitation accepted notification.
          joinFinished();
        }
      break;

      case WAITING_TO_JOIN:
      case JOINING:
      case JOINED:
        initialError = "An application error occurred. The room was in an unexpected state ("
                       + state + ")";
      break;

      default:
        initialError = "Your opponent has left the match.";
      break;

    }
  }



  @Override
  public void menuWillAppear() {
    super.menuWillAppear();
  }

  @Override
  public void menuDidAppear() {
    menuOpen();
    super.menuDidAppear();
  }

  @Override
  public void menuDidReappear() {
    menuOpen();
    super.menuDidReappear();
  }

  /**
   * With initialError set, the menu pops itself once, shows the error and skips the opponent
   * slideout. Otherwise the opponent info is shown now and again 0.25 seconds later on the main
   * thread.
   */
  private void menuOpen() {
    if (initialError != null) {
      if (!poppedMenuForLeave) {
        poppedMenuForLeave = true;

        view.popMenu();
        AnimationDialog.createDialog(view.saveGame, "Error", initialError, "Error", "OK", null).show();
      }
      return;
    }
    Director.runOnMainThread("menuOppen/opponent", this::opponent, 0.25F);
    opponent();
  }

  // *** Notification methods ****

  private void opponentNameUpdated(Notification n) {
    // Fired by the setup when it learns the opponent's name.
    opponentItem.setSubtitle(setup.getOpponentName());
  }

  /**
   * The room joined, so the setup is filled with the remote player's info.
   */
  private void enteredRoom(Notification n) {
    Log.d("Entered room!");

    joinFinished();

    setup.setupMultiplayerInfo(room.getRemotePlayer());
    Analytics.logEvent("Multiplayer Match Joined");
  }

  private void joinFinished() {
  }

  /**
   * The challengeAccepted flag makes this one-shot, so repeated rematch notifications and the
   * direct call from setupMenuForGame send the order and info messages only once.
   */
  private void rematchChallengeAccepted(Notification notification) {
    if (!challengeAccepted) {
      challengeAccepted = true;

      RemotePlayer.sendDeterminePlayerOrderMessage();
      RemotePlayer.sendPlayerInfoMessage(view.saveGame, room.getRemotePlayer());

      RemotePlayer player = room.getRemotePlayer();
      // Both averages are held as tenths in an int and split with /10 and %10 for one decimal
      // place; for example, a local average of 187.46 becomes 1874, printed as "187.4".
      int remoteAvg = player.getAverage(10.0F);
      int playerAvg = (int) (view.saveGame.gameData.stats.getMultiplayerAverage() * 10.0);
      Analytics.logEvent("Multiplayer Rematch Accepted",
              String.valueOf(view.saveGame.gameData.stats.getMultiplayerGamesExplicitlyWon()), "player win",
              String.format(Locale.US, "%d.%d", playerAvg / 10, playerAvg % 10), "player average",
              String.valueOf(view.saveGame.experienceManager.getLevel()), "player level",
              String.valueOf(player.getWins()), "opponent win",
              String.format(Locale.US, "%d.%d", remoteAvg / 10, remoteAvg % 10), "opponent average",
              String.valueOf(player.getLevel()), "opponent level");
    }
  }

  /**
   * A "remote" reason means the opponent must update; any other reason means the local player
   * must. A notification from a player other than this room's opponent is only recorded to
   * Crashlytics. An automatched opponent is replaced by rebinding to the manager's current room
   * rather than exiting. Every other outcome pops the menu once.
   */
  private void incompatibleVersionDetected(Notification notification) {
    incompatibleVersion = true;

    if (notification.getUserInfo().get("reason") == "remote") {
      RemotePlayer remotePlayer = room.getRemotePlayer();
      if (remotePlayer != notification.getObject()) {
        FirebaseCrashlytics.getInstance().recordException(new Exception("Receiving incompatible version notification from wrong player"));
      } else {
        if (remotePlayer.wasAutomatched()) {
          // Leave this room and set the menu up again for the manager's current room.
          setup.setBowlButtonEnabled(false);
          stopObservingAll();
          // After 5 seconds on the main thread, the room is left, the start flags are cleared and
          // the menu is rebound through setupMenuForGame. The method returns early, so the menu is
          // not popped.
          Director.runOnMainThread("incompatibleVersionDetected", () -> {
            room.getRoom().leave();

            incompatibleVersion = false;
            remotelyStarted = false;
            gameStarted = false;
            playerOrderDetermined = false;

            // reset notifications, rooms, and controllers
            MultiplayerManager multiplayerManager = MultiplayerManager.getMultiplayerManager();
            final MultiplayerRoom match = multiplayerManager.getCurrentRoom();
            // This local room shadows the field; setupMenuForGame assigns the field from the new
            // series.
            PBARoom room = new PBARoom(view.saveGame, match);

            setupMenuForGame(new GameState(view.saveGame, new GameSeries.MultiplayerGameSeries(room)));
          }, 5.0f);
          return;
        }
        currentDialog = AnimationDialog.createDialog(view.saveGame, "Can't connect",
                "Your opponent needs to update their game to the latest version before you can play.", "", "OK", null);
        currentDialog.showModal();
      }
    } else {
      // The local player has an incompatible version
      currentDialog = AnimationDialog.createDialog(view.saveGame, "Game Update Required",
              "You need to update to the latest version before you can play multiplayer.", "Update Now?", "Update", "Don't Play");
      // Choosing OK opens the app store page; either choice still pops the menu below.
      DialogView.DialogResult result = currentDialog.showModal().getResult();
      if (result == DialogView.DialogResult.OK) {
        AppInstanceInfo.getCurrentAppInstanceInfo().getStore().openStore();
      }
    }

    if (!poppedMenuForLeave) {
      poppedMenuForLeave = true;
      view.popMenu();
    }
  }

  /**
   * The dialog title depends on whether this device created the room, and the notification's
   * "reason" is appended to the message.
   */
  private void failedToEnterRoom(Notification n) {
    Log.d("failedToEnterRoom");

    joinFinished();

    if (room.getRoom().createdLocally()) {
      currentDialog = AnimationDialog.createDialog(view.saveGame, "Failed to Create Game", "Couldn't create the room. " + n.getUserInfo().get("reason"), "", "OK", null);
    } else {
      currentDialog = AnimationDialog.createDialog(view.saveGame, "Failed to Join Game", "Couldn't join the room. " + n.getUserInfo().get("reason"), "", "OK", null);
    }
    currentDialog.showModal();

    if (!poppedMenuForLeave) {
      poppedMenuForLeave = true;
      view.popMenu();
    }

    Analytics.logEvent("Multiplayer Match Join Failed");
  }

  private void playerOrderDetermined(Notification n) {
    // Enable the Bowl button
    playerOrderDetermined = true;
    setup.setBowlButtonEnabled(true);
  }

  /**
   * Proceeds only if nothing has started yet, no remote-start prompt is up, and either the
   * opponent already started (their settings need no purchase) or the selected items are owned or
   * bought. The callback may run later, after a venue download, so it rechecks the flags. If the
   * opponent has not started yet, gameStarted being set here makes remoteStartGame start the game
   * when their info arrives.
   */
  private void bowlPressed(Notification n) {
    if (!gameStarted && !remotelyStartedDialogVisible && (remotelyStarted || setup.purchaseSelectedItemsIfNecessary())) {
      downloadVenueIfNecessaryThen(setup.getLocation(), () -> {
        if (gameStarted || remotelyStartedDialogVisible || poppedMenuForLeave) return;
        setup.setBowlButtonEnabled(false);
        // After a remote start the setup holds the opponent's choices (set by updateValues in
        // remoteStartGame), so they are not saved as the player's own.
        if (!remotelyStarted) {
          setup.saveSelectedValues();
        }

        gameStarted = true;
        disableUIForGameStart();

        RemotePlayer.sendConfigureGameMessage(setup.getLocation(), setup.getOil());

        if (playerOrderDetermined && remotelyStarted) {
          startGame(setup.getLocation(), setup.getOil());
        }
        currentDownloadDialog = null;
      });
    }
  }

  private boolean remotelyStartedDialogVisible;
  /**
   * If the player already pressed Bowl, the game starts at once with the settings of whichever
   * side goes first. Otherwise the player is shown the opponent's choices and a prompt, and
   * accepting downloads the venue if needed, waits for the alley to load, sends the configure
   * message and starts.
   */
  private void remoteStartGame(Notification n) {
    if (!remotelyStarted) {
      remotelyStarted = true;

      RemotePlayer player = room.getRemotePlayer();
      Location location = player.getRemoteLocation();
      OilPattern oil = player.getRemoteOilPattern();

      if (gameStarted) {
        if (player.getRemotePlayerGoesFirst()) {
          startGame(location, oil);
        } else {
          startGame(setup.getLocation(), setup.getOil());
        }
      } else {
        // With window interaction disabled no prompt is shown. remotelyStarted stays set, so a
        // later Bowl press skips the purchase step and can start the game directly.
        if (!Director.getKeyWindow().isInteractionEnabled()) {
          return;
        }

        oilItem.setSubtitle(oil.getDisplayName());
        locationItem.setSubtitle(location.getName());
        disableUIForGameStart();

        setup.updateValues(location, oil);

        // While this flag is set, bowlPressed does nothing, so the prompt and a Bowl press cannot
        // both start the game.
        remotelyStartedDialogVisible = true;
        if (currentDownloadDialog != null) {
          currentDownloadDialog.dismiss();
          currentDownloadDialog = null;
        }
        currentDialog = AnimationDialog.createDialog(view.saveGame, "Game Starting", player.getName()
                                                     + " has started the game. Press \"Bowl\" to enter now.", "Begin Game?", "Bowl*", "Cancel");
        if (currentDialog.showModal().getResult() == DialogView.DialogResult.OK) {
          downloadVenueIfNecessaryThen(location, () -> {
            if (poppedMenuForLeave) {
              return;
            }
            view.saveGame.gameScene.getAlley().waitAlleyLoaded();

            RemotePlayer.sendConfigureGameMessage(location, oil);
            startGame(location, oil);
            currentDownloadDialog = null;
          });
        }
        // Cleared whichever button was chosen; after Cancel, remotelyStarted stays true.
        remotelyStartedDialogVisible = false;
      }
      Analytics.logEvent("Multiplayer Remote Started Game");
    }
  }

  /**
   * Runs r at once when the venue can be loaded. Otherwise it asks, showing the free price and the
   * formatted download size. On OK it starts the download and passes r to a DownloadingDialog. On
   * Cancel, r is never run.
   */
  private void downloadVenueIfNecessaryThen(Location location, Runnable r) {
    if (VenuePackageLoader.getInstance().canLoadLocation(location)) {
      r.run();
    } else {
      currentDialog = AnimationDialog.createDialog(view.saveGame, "Download", "You must download " + location.getName() + " ("
              + "free" + ", " + StringUtils.formatSize(VenuePackageLoader.getInstance().sizeOfObject(location)) + ") to play.", "Download now?", "OK", "Cancel");
      DialogView.DialogResult result = currentDialog.showModal().getResult();
      if (result == DialogView.DialogResult.OK ) {
        VenuePackageLoader.getInstance().download(location);
        currentDownloadDialog = new DownloadingDialog<>(view.saveGame, VenuePackageLoader.getInstance(), location, null, r);
        currentDownloadDialog.display();
      }
    }
  }

  /**
   * Locks the settings, disables the oil and location items, selects the first item and shows the
   * opponent slideout, so nothing can change once a start is underway.
   */
  private void disableUIForGameStart() {
    setup.setSettingsLocked(true);
    oilItem.setEnabled(false);
    locationItem.setEnabled(false);
    setSelectedItemIndex(0, true);
    showSlideoutContent("slideout_multiplayerOpponentInfo", setup.getDelegate());
  }

  /**
   * The series gets its first player, location and oil before startNextGame uses it. Saves are
   * locked open for multiplayer before the data is saved. Any existing controller is disposed
   * before the factory's controller for this game state is installed.
   */
  private void startGame(Location location, OilPattern oil) {
    LocalMultiplayerStatsManager.updateMultiplayerState(view.saveGame, false, 0);
    view.saveGame.getProShop().closeProShop();

    view.saveGame.multiplayer.setChallengeExpirationAllowed(false);

    gameStarted = true;
    int fee = view.saveGame.multiplayer.getEntryFee();

    room.updateFeesAndPayouts();

    view.saveGame.energy.spendEnergy(fee);

    NotificationCenter nc = NotificationCenter.getDefaultCenter();

    RemotePlayer player = room.getRemotePlayer();
    series.setRemotePlayerFirst(player.getRemotePlayerGoesFirst());
    series.setLocation(location);
    series.setOilPattern(oil);

    gameState.startNextGame();

    SaveManager.getInstance().setLockedOpenForMultiplayer(true);

    view.setOnScreen(false);
    visibleContent = null;

    SaveManager.getInstance().saveData();

    GameController gameController = MainApplication.getMainApplication().getCurrentGameController();
    if (gameController != null) {
      gameController.setState(GameController.GameControllerState.DISPOSED);
      MainApplication.getMainApplication().setCurrentGameController(null);
    }
    view.saveGame.gameScene.setController(GameControllerFactory.makeController(gameState));

    // startWaitTime is zero after the first start, so the wait time is reported only once.
    if (startWaitTime > 0) {
      RemotePlayer remotePlayer = room.getRemotePlayer();
      int remoteAvg = remotePlayer.getAverage(10.0F);
      int playerAvg = (int) (view.saveGame.gameData.stats.getMultiplayerAverage() * 10.0);
      Analytics.logEvent("Multiplayer Game Started",
              String.valueOf((SystemClock.elapsedRealtime() - startWaitTime) / 1000.0f), "waitTime",
              isAutomatch ? "1" : "0", "isAutomatch",
              String.valueOf(view.saveGame.gameData.stats.getMultiplayerGamesExplicitlyWon()), "player win",
              String.format(Locale.US, "%d.%d", playerAvg / 10, playerAvg % 10), "player average",
              String.valueOf(view.saveGame.experienceManager.getLevel()), "player level",
              String.valueOf(remotePlayer.getWins()), "opponent win",
              String.format(Locale.US, "%d.%d", remoteAvg / 10, remoteAvg % 10), "opponent average",
              String.valueOf(remotePlayer.getLevel()), "opponent level");
      startWaitTime = 0;
    }

    view.saveGame.gameData.stats.recordStartOfMultiplayerGame();

    // From here on, room events no longer reach this menu; the only observer left waits for the
    // main menu to disappear.
    stopObservingAll();
    nc.addObserver(this, "mainMenuClosedAfterGameStart", "PBMainMenuViewDidDisappear", view.saveGame.gameScene.getMainMenu());
  }

  /**
   * Clears the focus and the default focus so the menu comes back without a stale item, and
   * removes every observer of this object. Setting menuDisappearedForGameStart keeps
   * menuWillDisappear from leaving the room when popToRoot closes this menu.
   */
  void mainMenuClosedAfterGameStart(Notification n) {
    FocusLayer menuLayer = view.getMenuFocusLayer();
    if (menuLayer != null) {
      menuLayer.setFocus((FocusableItem) null, FocusDisplayer.NavigationType.PROGRAMMATIC);

      // Clear the default focus item for when this menu comes back.
      menuLayer.setDefaultFocus(null);
    }

    NotificationCenter.getDefaultCenter().removeObserver(this);
    menuDisappearedForGameStart = true;
    view.saveGame.gameScene.getMainMenu().popToRoot();
  }

  /**
   * Ignored once both sides have started or during version-mismatch handling. Otherwise any
   * current normal series is finished as a remote forfeit, and an open dialog is replaced by an
   * "Opponent left" notice. The room is left and the menu popped only if no other path already did
   * so.
   */
  private void peerLeft(Notification n) {

    Log.d("peerLeft: gameStarted: %b. remotelyStarted: %b. incompatibleVersion: %b.", gameStarted, remotelyStarted, incompatibleVersion);

    if ((gameStarted && remotelyStarted) || incompatibleVersion) {
      return;
    }

    SaveGameStateManager gameStates = view.saveGame.gameStates;
    if (gameStates.getCurrentState(GameSeries.Category.Normal) != null) {
      Log.d("peerLeft: Finishing game series due to remote forfeit");
      gameStates.finishGameSeries(gameStates.getCurrentState(GameSeries.Category.Normal), GameState.GameFinishReason.FORFEITED_REMOTELY);
    }

    if (currentDialog != null) {
      Log.d("peerLeft: Dismissing current dialog");
      currentDialog.dismiss();
    }

    Log.d("peerLeft: Showing 'Opponent left' dialog");
    currentDialog = AnimationDialog.createDialog(view.saveGame, "Opponent left", "Your opponent has left", "", "OK", null);
    currentDialog.showModal();

    if (!poppedMenuForLeave) {
      Log.d("peerLeft: Popping menu for leave");
      poppedMenuForLeave = true;
      room.getRoom().leave();
      view.popMenu();
    }
    Analytics.logEvent("Multiplayer Peer Left");
  }

  /**
   * Removes exactly the ten names registered in setupMenuForGame; the setup's name-updated and
   * Bowl observers from createSetup remain.
   */
  private void stopObservingAll() {
    FirebaseCrashlytics.getInstance().log("Stopping multiplayer menu notification observations for " + this);
    stopObserving("PBARoomJoined",
                  "PBARoomJoinFailed",
                  "PBARoomPeerLeft",
                  "PBARoomLeft",
                  "PBARoomStateChanged",
                  "PBARemotePlayerOrderDetermined",
                  "PBARemotePlayerGameInfoDetermined",
                  "PBAPlayerIncompatibleVersion",
                  "PBARemotePlayerRematchRequested",
                  "PBAMultiplayerInvitationAccepted");

  }

  private void stopObserving(String... names) {
    NotificationCenter nc = NotificationCenter.getDefaultCenter();
    for (String name : names) {
      nc.removeObserver(this, name, null);
    }
  }

  @Override
  public void menuWillDisappear() {
    if (!menuDisappearedForGameStart) {
      // Once both sides have started the game, only leave the room if it is no longer connected;
      // otherwise always leave it.
      if (gameStarted && remotelyStarted) {
        if (room.getRoom().getRoomState() != MultiplayerRoom.State.CONNECTED) {
          poppedMenuForLeave = true;

          stopObservingAll();
          room.getRoom().leave();
        }
      } else {
        poppedMenuForLeave = true;

        stopObservingAll();
        room.getRoom().leave();
      }

      // When the room was abandoned, a valid series with no game in progress is finished as
      // DISCARDED and a cancel event is logged if there is an opponent. A valid series with a game
      // in progress fails the assertion.
      if (poppedMenuForLeave) {
        // Validate game state
        GameState state = gameState;
        if (state.getValidity() == GameState.Validity.VALID) {
          if (state.getCurrentGameContext() == null) {
            view.saveGame.gameStates.finishGameSeries(state, GameState.GameFinishReason.DISCARDED);

            RemotePlayer player = room.getRemotePlayer();
            if (player != null) {
              int remoteAvg = player.getAverage(10.0F);
              int playerAvg = (int) (view.saveGame.gameData.stats.getMultiplayerAverage() * 10.0);
              Analytics.logEvent("Multiplayer Game Cancelled",
                      String.valueOf(view.saveGame.gameData.stats.getMultiplayerGamesExplicitlyWon()), "player win",
                      String.format(Locale.US,"%d.%d", playerAvg / 10, playerAvg % 10), "player average",
                      String.valueOf(view.saveGame.experienceManager.getLevel()), "player level",
                      String.valueOf(player.getWins()), "opponent win",
                      String.format(Locale.US, "%d.%d", remoteAvg / 10, remoteAvg % 10), "opponent average",
                      String.valueOf(player.getLevel()), "opponent level");
            }
          } else {
            Assert.isTrue(false, "game = %s", state.getCurrentGameContext().game());
          }
        }
      }
    }
  }

  /**
   * Pops the menu once, shows a disconnect notice and turns window interaction back on.
   */
  private void leftRoom(Notification n) {
    Log.d("Left room!");

    if (!poppedMenuForLeave) {
      poppedMenuForLeave = true;
      view.popMenu();
      currentDialog = AnimationDialog.createDialog(view.saveGame, "Room Disconnected", "You have been disconnected from the multiplayer game.", "", "OK", null);
      currentDialog.showModal();
      Director.getKeyWindow().setInteractionEnabled(true);
      Analytics.logEvent("Multiplayer User Left");
    }
  }

  /**
   * Only DISCONNECTED is handled; it pops once and shows the same notice as leftRoom, without an
   * analytics event.
   */
  private void roomStateChanged(Notification n) {
    MultiplayerRoom.State state = room.getRoom().getRoomState();
    Log.d("Room state changed! (" + state + ")");

    switch (state) {
      case DISCONNECTED:
        if (!poppedMenuForLeave) {
          poppedMenuForLeave = true;
          view.popMenu();
          currentDialog = AnimationDialog.createDialog(view.saveGame, "Room Disconnected", "You have been disconnected from the multiplayer game.", "", "OK", null);
          Director.getKeyWindow().setInteractionEnabled(true);
          currentDialog.showModal();
        }
      break;

    }
  }

  /**
   * Marks the menu as leaving, which stops opponent() and the once-only pops elsewhere, and
   * dismisses the open dialog without popping the menu.
   */
  private void multiplayerInviteAccepted(Notification notification) {
    poppedMenuForLeave = true;
    if (currentDialog != null) {
      currentDialog.dismiss();
    }
  }

  // *** setup stuff ****
  private MultiplayerSetup setup;

  /**
   * Creates the setup on first call only, so the name-updated and Bowl observers are added once
   * per menu.
   */
  @Override
  protected QuickplaySetup createSetup() {
    if (setup == null) {
      setup = new MultiplayerSetup(view.saveGame, view.getAnimation());
      NotificationCenter.getDefaultCenter().addObserver(this, "opponentNameUpdated", "PBAMultiplayerSetupPlayerNameUpdated", setup);
      NotificationCenter.getDefaultCenter().addObserver(this, "bowlPressed", "PBAMultiplayerSetupBowl", setup);
    }
    return setup;
  }

  /**
   * The first item has left navigation disabled and sends right navigation to focusRightContent.
   * Every item targets this menu and clicks when it gets focus.
   */
  @Override
  public FocusableItem createMenuFocusItem(int index, AnimationButton button, FocusableItem neighbor) {
    ButtonFocusLeaf leaf = (ButtonFocusLeaf) super.createMenuFocusItem(index, button, neighbor);
    if (index == 0) {
      leaf.setNavigationAction(FocusDisplayer.NavigationType.LEFT, null);
      leaf.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, "focusRightContent");
    }
    leaf.setTarget(this);
    leaf.setClickOnFocus(true);
    return leaf;
  }

  /**
   * Moves focus to the Bowl button only while it is enabled, which requires the player order to be
   * known.
   */
  @Override
  protected void focusRightContent() {
    if (setup.getBowlButtonEnabled()) {
      view.getMenuFocusLayer().setFocus("button_multiplayerBowl", FocusDisplayer.NavigationType.CONFIRM);
    }
  }

  /**
   * Once a leave is underway, the opponent slideout is not shown again, including from the delayed
   * call in menuOpen.
   */
  @Override
  protected void opponent() {
    if (poppedMenuForLeave) {
      return;
    }
    showSlideoutContent("slideout_multiplayerOpponentInfo", setup.getDelegate());
    setSelectedItemIndex(0, false);
  }

  /**
   * The opponent mode uses the opponent info slideout. Other modes first set the setup's mode and
   * then show the general multiplayer slideout.
   */
  @Override
  protected void showSlideout(QuickplaySetup.Mode mode) {
    if (mode == QuickplaySetup.Mode.OPPONENT) {
      showSlideoutContent("slideout_multiplayerOpponentInfo", setup.getDelegate());
    } else {
      setup.setMode(view.getAnimation(), mode);
      showSlideoutContent("slideout_multiplayer", setup.getDelegate());
    }
  }
}
