/*
 * Builds the main navigation menu (Play, Events, an optional Multiplayer row, Profile and
 * Practice) and keeps each row's pulse, new and lock state in step with the saved game. Most row
 * actions push the matching submenu, and when the player has no login info they push the profile
 * screen above it. Notifications for booted remote players, daily spinner changes, invitations,
 * level changes and newly loaded config lead back to updateMenuState or to focus rewiring, mostly
 * through the main-thread runner. Each appearance or reappearance refreshes state, clears the
 * selection, backs up game data and may set the Crashlytics user ID, then runs deep-link actions
 * or gold-pin claiming, followed by forfeit and multiplayer-tutorial prompts.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.multiplayer.InviteManager;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.PointAtViewArrow;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.GameDataBackup;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGameStateManager;
import com.welronix.pbachallenge.util.ConsentManager;
import com.welronix.pbachallenge.util.DeepLinkManager;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.MenuLockingManager;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.pbachallenge.util.SauronCurrencyCollector;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class MainMenu extends MultiplayerDisplayerMenu {

	/**
	 * These row items are kept so that updateMenuState can change their pulse, new and lock state
	 * after construction.
	 */
	MainNavRowItem careerItem;
	MainNavRowItem quickplayItem;
	MainNavRowItem eventsItem;
	/**
	 * Arrow shown by the multiplayer tutorial prompt; any row click removes it and sets this back
	 * to null.
	 */
	View pointingArrow;
	/**
	 * Stays true until a user ID other than "0" has been sent to Crashlytics, so each appearance
	 * tries again until then.
	 */
	private boolean shouldUpdateCrashlyticsID = true;

	/**
	 * @param mainMenuView view for main menu
	 */
	public MainMenu(MainMenuView mainMenuView) {
		super("Main Menu", mainMenuView);

		// Rows appear in the order of the addItem calls, so the optional Multiplayer row sits
		// between Events and Profile, and its index is recorded when it is added.
		careerItem = addItem("Play", null, null, this::career);
		eventsItem = addItem("Events", null, null, this::progressiveTournaments);

		// only offer online multiplayer if players can sign in and is not user testing
		if(!"androidmarket".equals("usertesting")) {
			if(MainApplication.getMainApplication().hasGoogleGameServices()) {
				addOpenMultiplayerContentMenuItem("Multiplayer", null, "google_controller_icon_multiplayer.ctx");	
			}
		}
		
		addItem("Profile, Stats, Trophies", null, null, this::scoreSheet);
		quickplayItem = addItem("Practice", null, null, this::quickplay);
		// The same literal comparison is false here, so Play and Practice stay enabled.
		if ("androidmarket".equals("usertesting")) {
			careerItem.setEnabled(false);
			quickplayItem.setEnabled(false);
		}
		setScrolls(true);

		// The initial badge state goes through the main-thread runner, like the later refreshes
		// driven by notifications.
		Director.runOnMainThread("MainMenu", this::updateMenuState);

		// Observers are bound by method name; the spinner and level observers listen only to this
		// save game's spin and experience objects, while the rest pass a null sender.
		NotificationCenter.getDefaultCenter().addObserver(this, "bootedFromMultiplayerGame",
				"PBARemotePlayerBooted", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "dailySpinnerAvailabilityChanged",
				"enableDailySpinner", mainMenuView.saveGame.dailySpin);
		NotificationCenter.getDefaultCenter().addObserver(this, "dailySpinnerAvailabilityChanged",
				"disableDailySpinner", mainMenuView.saveGame.dailySpin);
		NotificationCenter.getDefaultCenter().addObserver(this, "multiplayerInvitationAvailabilityChanged",
				"PBAInviteManagerAdded", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "levelChanged",
				"playerLevelChanged", mainMenuView.saveGame.experienceManager);
		NotificationCenter.getDefaultCenter().addObserver(this, "configLoaded",
				"ConfigManagerNewConfigLoaded", null);
	}

	@Override
	protected void invitationsChanged(Notification notification) {
		updateMenuState();
	}

	/**
	 * Refreshes only while the menu is visible; a hidden menu catches up through the refresh in
	 * menuWillReappear.
	 */
	private void progressiveTournamentsAdded(Notification notification) {
		if (view.isVisibleOnScreen()) {
			updateMenuState();
		}
	}

	private void levelChanged(Notification notification) {
		checkProShopButtonLocked();
	}

	private void configLoaded(Notification notification) {
		checkProShopButtonLocked();
	}

	/**
	 * A level or config change can alter unlock thresholds, so the whole menu state is rebuilt on
	 * the main thread.
	 */
	private void checkProShopButtonLocked() {
		Director.runOnMainThread("MainMenu", this::updateMenuState);
	}

	/**
	 * This makes the blue glow around the buttons "pulse"
	 */
	private void updateMenuState() {
		SaveGameStateManager saveGameStateManager = view.saveGame.gameStates;
		Tournament currentTournament = saveGameStateManager.getCurrentTournament();
		Circuit currentCircuit = currentTournament == null ? null
				: Circuit.getCircuitContainingTournament(currentTournament);
		// A saved tournament whose circuit is unavailable or expired stops Play from pulsing, even
		// though a tournament exists.
		boolean currentCircuitIsUnavailable = (currentTournament != null
				&& (!currentCircuit.isAvailable() || currentCircuit.isExpired()));
		boolean isPlayable = (currentTournament != null && !currentCircuitIsUnavailable);
		Game currentGame = saveGameStateManager.getCurrentGame(GameSeries.Category.Normal);
		boolean currentGameIsSpecialTournament = (currentGame != null
				&& currentGame.getGameType() == Game.GameType.OnlineTournament);
		boolean currentGameIsMultiplayer = (currentGame != null
				&& (currentGame.isOnlineMultiplayer() || currentGame.isLocalMultiplayer()));

		// Practice pulses only for a leftover Normal game with no saved tournament that is neither
		// an online tournament nor multiplayer; for example, no tournament plus a local
		// multiplayer game gives false.
		boolean currentGameIsQuickPlay = ((!isPlayable) && (!currentCircuitIsUnavailable) && (!currentGameIsSpecialTournament)
				&& (currentGame != null) && (!currentGameIsMultiplayer));

		// Refreshing can later post ProgressiveTournamentsAdded; the observer is removed before it
		// is re-added, so repeated refreshes keep a single registration.
		ProgressiveTournament.refreshActiveTournaments();

		NotificationCenter.getDefaultCenter().removeObserver(this, "ProgressiveTournamentsAdded",
				ProgressiveTournament.class);
		NotificationCenter.getDefaultCenter().addObserver(this, "progressiveTournamentsAdded",
				"ProgressiveTournamentsAdded", ProgressiveTournament.class);
		// The new flag is cleared first and set again only if some tournament qualifies in the
		// loop below.
		eventsItem.setIsNew(false);
		// do we have any active progressive tournament game series in the current games list?
		List<ProgressiveTournament> inProgressTournaments = new ArrayList<ProgressiveTournament>();
		// Each Event-category state is cast to the progressive series type; it counts as in
		// progress when it has a tournament, has moved past its start and is not completed.
		for (GameState gameState : saveGameStateManager.getAllCurrentStates(GameSeries.Category.Event)) {
			GameSeries.ProgressiveTournamentGameSeries series = (GameSeries.ProgressiveTournamentGameSeries) gameState
					.getSeries();
			if ((series != null) && (series.getProgressiveTournament() != null) && !series.atBeginning()
					&& !series.isCompleted()) {
				inProgressTournaments.add(series.getProgressiveTournament());
			}
		}
		boolean eventsInProgress = inProgressTournaments.size() > 0;

		// Events is marked new for the first visible, active tournament that is not in progress
		// and has a current max step of zero and zero failures; the loop stops there.
		for (ProgressiveTournament tournament : ProgressiveTournament.getVisibleTournaments(view.saveGame)) {
			if (!inProgressTournaments.contains(tournament) && tournament.getTiming().isActive()
					&& (tournament.getCurrentMaxStep(view.saveGame) == 0)
					&& (tournament.getCurrentFailureCount(view.saveGame) == 0)) {
				eventsItem.setIsNew(true);
				break;
			}
		}

		// While events are locked, the row shows the unlock level from the locking manager.
		MenuLockingManager menuLockingManager = view.saveGame.menuLockingManager;
		if (!menuLockingManager.eventsUnlocked()) {
			eventsItem.setLocked(menuLockingManager.eventsUnlockLevel());
		} else {
			eventsItem.setUnlocked();
		}
		careerItem.setPulsing(isPlayable);
		eventsItem.setPulsing(eventsInProgress);
		quickplayItem.setPulsing(currentGameIsQuickPlay);
		// When the Multiplayer row was not added this is null, so its pulse and lock updates are
		// skipped.
		if (multiplayerItem != null) {
			multiplayerItem.setPulsing(currentGameIsMultiplayer);
			if (!menuLockingManager.multiplayerUnlocked()) {
				multiplayerItem.setLocked(menuLockingManager.multiplayerUnlockLevel());
			} else {
				multiplayerItem.setUnlocked();
			}
		}
	}

	// Links the daily spinner button into the focus navigation of the menu list.
	void dailySpinnerAvailabilityChanged(Notification notification) {
		// If the current focus layer has no menu list group, the lookup returns null and focus is
		// left unchanged.
		FocusGroup menuList = FocusManager.getSharedManager().getCurrentLayer().getFocusGroup("menuListGroup", false);
		if (menuList != null) {
			menuList.setNextFocus(FocusDisplayer.NavigationType.UP, getUpFocusItem());
			// Left from the top bar leads to the spinner button, and down from the spinner leads
			// back to the topmost list item.
			TopBar.getSharedTopBar().setFocusNavigationLeft("button_dailyspinner");
			((MainMenuView) view).dailySpinButton.setNextDownFocus(getTopMostFocusItem());
		}
	}

	/**
	 * Adjusts focus navigation when invitations change.
	 */
	void multiplayerInvitationAvailabilityChanged(Notification notification) {
		FocusGroup menuList = FocusManager.getSharedManager().getCurrentLayer().getFocusGroup("menuListGroup", false);
		if (menuList != null) {
			menuList.setNextFocus(FocusDisplayer.NavigationType.UP, getUpFocusItem());
			// When invitations exist, left from the top bar leads to the invite content; otherwise
			// it leads to the spinner.
			if (InviteManager.getInviteManager().invitationsAvailable()) {
				TopBar.getSharedTopBar().setFocusNavigationLeft("inviteContent");
			} else {
				TopBar.getSharedTopBar().setFocusNavigationLeft("button_dailyspinner");
			}
		}
	}

	@Override
	protected void nonMultiplayerItemClicked() {
		// The tutorial arrow is dropped before the base click handling, so it does not stay over
		// the list.
		if (pointingArrow != null) {
			pointingArrow.removeFromParent();
			pointingArrow = null;
		}
		super.nonMultiplayerItemClicked();
	}

	@Override
	protected void multiplayer() {
		if (pointingArrow != null) {
			pointingArrow.removeFromParent();
			pointingArrow = null;
		}
		super.multiplayer();
	}

	private void career() {
		if ("androidmarket".equals("usertesting"))
			return;

		// Logs the frame rate only while no game has been played yet.
		if (NewUserHandler.getGamesPlayed() == 0) {
			Analytics.logEvent("Play clicked", Float.valueOf(Director.getApparentFrameRate()), "frameRate");
		}

		// Clears the multiplayer selection, slideout and authentication observer before
		// navigating.
		nonMultiplayerItemClicked();
		// without login info, the profile screen is pushed on top
		if (HumanPlayer.hasLoginInfo()) {
			view.pushMenu(new CircuitList(view, null), true);
		} else {
			view.pushMenus(true, new CircuitList(view, null), new ScoreSheetMenu(view, true));
		}
	}

	public void progressiveTournaments() {
		// Loops until events are enabled: Retry refreshes the tournaments and checks again, while
		// Cancel returns without clearing the selection or pushing a menu.
		while (!ProgressiveTournament.isEnabled()) {
			DialogView.DialogResult result = AnimationDialog.showDialog(view.saveGame,
					"Events Disabled",
					"Events are not available. Make sure you are up to date, check your date/time settings, and try again",
					"", "Retry",
					"Cancel");
			if (result == DialogView.DialogResult.CANCEL) {
				return;
			}
			ProgressiveTournament.refreshActiveTournaments();
		}
		nonMultiplayerItemClicked();
		// The same order applies here: the events list sits beneath the profile screen when login
		// info is missing.
		if (HumanPlayer.hasLoginInfo()) {
			view.pushMenu(new ProgressiveTournamentsMenu(view), true);
		} else {
			view.pushMenus(true, new ProgressiveTournamentsMenu(view), new ScoreSheetMenu(view, true));
		}
	}

	private void quickplay() {
		if ("androidmarket".equals("usertesting"))
			return;

		nonMultiplayerItemClicked();
		SaveGameStateManager saveGameStateManager = view.saveGame.gameStates;
		Game currentGame = saveGameStateManager.getCurrentGame(GameSeries.Category.Normal);
		// A current Normal game in a practice series offers new or resume; NewOrResume receives
		// true here and false for local multiplayer.
		if ((currentGame != null)
				&& (saveGameStateManager.getCurrentState(GameSeries.Category.Normal)).getSeries() instanceof GameSeries.PracticeGameSeries) {
			view.pushMenu(new NewOrResume(view, true), true);
		} else {
			// without login info, the profile screen is pushed on top
			if (HumanPlayer.hasLoginInfo()) {
				view.pushMenu(new QuickPlayMenu(view), true);
			} else {
				view.pushMenus(true, new QuickPlayMenu(view), new ScoreSheetMenu(view, true));
			}
		}
	}

	private void localMultiplayer() {
		if ("androidmarket".equals("usertesting"))
			return;

		GameState currentState = view.saveGame.gameStates.getCurrentState(GameSeries.Category.Normal);
		// Resume is offered only when the saved context holds a local multiplayer game outside any
		// tournament.
		if ((currentState.getCurrentGameContext() != null) && (currentState.getCurrentGameContext().game() != null)
				&& (currentState.getTournament() == null)
				&& currentState.getCurrentGameContext().game().isLocalMultiplayer()) {
			view.pushMenu(new NewOrResume(view, false), true);
		} else {
			// without login info, the profile screen is pushed on top
			if (HumanPlayer.hasLoginInfo()) {
				view.pushMenu(new LocalMultiplayerMenu(view), true);
			} else {
				view.pushMenus(true, new LocalMultiplayerMenu(view), new ScoreSheetMenu(view, true));
			}
		}
	}

	private void bootedFromMultiplayerGame(Notification notification) {
		// This refresh is posted through the main-thread runner, like the other
		// notification-driven refreshes.
		Director.runOnMainThread("bootedFromMultiplayerGame", this::updateMenuState);
	}

	private void scoreSheet() {
		nonMultiplayerItemClicked();
		view.pushMenu(new ScoreSheetMenu(view, false), true);
	}

	@Override
	public boolean isExclusiveSelect() {
		return true;
	}

	@Override
	public void menuWillAppear() {
		// Logs a data-loss issue marker and a Crashlytics breadcrumb before the refresh.
		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "main menu will appear");
		FirebaseCrashlytics.getInstance().log("main menu will appear");
		doLoadGameAndUpdateMenuStateOnMainThread();
	}

	private void doLoadGameAndUpdateMenuStateOnMainThread() {
		// Appearance and reappearance both come through here, so the refresh runs on the main
		// thread.
		if (!Director.isMainThread()) {
			Director.runOnMainThread("doLoadGameAndUpdateMenuStateOnMainThread", this::doLoadGameAndUpdateMenuState);
		} else {
			doLoadGameAndUpdateMenuState();
		}
	}

	private void doLoadGameAndUpdateMenuState() {
		updateMenuState();
		// An index of -1 clears the selection; the base override also drops the right focus item
		// and the remembered slideout.
		setSelectedItemIndex(-1, true);
		GameDataBackup.backupIfNecessary(view.saveGame);
		if (shouldUpdateCrashlyticsID) {
			AppInstanceInfo appInstanceInfo = AppInstanceInfo.getCurrentAppInstanceInfo();
			if (appInstanceInfo != null) {
				BigInteger userId = appInstanceInfo.getUserID();
				int consentStatus = ConsentManager.getConsentInformation().getConsentStatus();
				// The ID is sent only when consent status is not REQUIRED; an ID of "0" is still
				// sent but leaves the flag true, so a later appearance sends it again.
				if(userId != null && consentStatus != ConsentInformation.ConsentStatus.REQUIRED) {
					FirebaseCrashlytics.getInstance().setUserId(userId.toString());
					if (!userId.toString().equals("0")) {
						shouldUpdateCrashlyticsID = false;
					}
				}
			} else {
				// When app instance info is missing, the assertion fails and the flag stays true.
				Assert.fail("AppInstanceInfo is null while trying to set Crashlytics user ID!");
			}
		}

		// After a short delay, handle pending main menu actions; if there are none, claim gold pins.
		Director.runOnMainThread("doLoadGameAndUpdateMenuState", () -> {
			boolean dialogShown = DeepLinkManager.CheckForMainMenuActions(view.saveGame);
			if (!dialogShown) {
				SauronCurrencyCollector.getInstance().claimAndRemoveGoldPins(view.saveGame);
			}
		}, 1.0F);
	}

	@Override
	public void menuDidAppear() {
		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "main menu did appear");
		// Base appearance handling runs before the forfeit and tutorial prompts.
		super.menuDidAppear();
		showMenuPrompts();
	}

	private void showMenuPrompts() {
		checkForMultiplayerForfeits();
		showMultiplayerTutorialPrompt();
	}

	private void showMultiplayerTutorialPrompt() {
		if (!"androidmarket".equals("usertesting")) {
			// needsDisplay gates the whole prompt; once the tutorial is marked displayed, later
			// appearances skip it.
			if (Tutorials.Message.MULTIPLAYER.needsDisplay()) {
				if (view.saveGame.gameData.stats.getMultiplayerGamesStarted() > 0) {
					// Consider them as already having seen the tutorial if they have played multiplayer
					Tutorials.Message.MULTIPLAYER.setDisplayed(true);
				} else {
					// When config has no multiplayerTutorial entry, nothing happens and the
					// tutorial stays pending, so it is checked again on each appearance.
					Dictionary controlInfo = ConfigManager.getCachedConfiguration().getDictionary(
							ConfigManager.getRootKey("multiplayerTutorial"), false);
					if (controlInfo != null) {
						// The level defaults to 3, and zero or less disables the prompt; for
						// example, a player at level 2 sees nothing until reaching level 3.
						int minLevel = controlInfo.getInt("level", 3);
						if (minLevel > 0
								&& view.saveGame.experienceManager.getLevel() >= minLevel) {
							// The tutorial is marked displayed even when the display flag is
							// false, so config can hide the arrow and dialog while the tutorial
							// still counts as shown.
							Tutorials.Message.MULTIPLAYER.setDisplayed(true);
							Analytics.logEventWithTarget("Multiplayer Tutorial Available", 2);
							if (controlInfo.getBoolean("display")) {
								// Points at the row at the recorded multiplayer index, with anchor
								// (1, .5) and an angle of pi/2.
								pointingArrow = PointAtViewArrow.pointAt(getMenuView().getRowAtIndex(multiplayerItemIndex),
										new Point(1, .5f), (float) (Math.PI / 2));
								AnimationDialog.showDialog(view.saveGame, "Multiplayer",
										"Now that you're a pro, go head to head\nwith other people.",
										"Try Multiplayer!", "OK", null);
								Analytics.logEventWithTarget("Multiplayer Tutorial 1 OK Tapped", 2);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void menuWillDisappear() {
		super.menuWillDisappear();
	}

	@Override
	public void menuWillReappear() {
		// Reappearing runs the same refresh as first appearance, without the issue log.
		FirebaseCrashlytics.getInstance().log("main menu will reappear");
		doLoadGameAndUpdateMenuStateOnMainThread();
	}

	@Override
	public void menuDidReappear() {
		super.menuDidReappear();
		showMenuPrompts();
	}

	private void checkForMultiplayerForfeits() {
		Game currentGame = view.saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
		// A current multiplayer game is not forfeited; otherwise an abandoned multiplayer game is.
		if ((currentGame == null) || (!currentGame.isOnlineMultiplayer() && !currentGame.isLocalMultiplayer())) {
			// The dialog appears only when this call reports that a forfeit was applied.
			if (view.saveGame.gameData.stats.applyForfeitForAbandonedMultiplayerGame()) {
				AnimationDialog.showDialog(view.saveGame, "Multiplayer Game Forfeited",
						"You lost the multiplayer game you were playing because you left during the game.",
						"Forfeit Recorded",
						"OK", null);
			}
		}
	}
}
