/*
 * Registers and runs a developer console of named commands that change game state, rendering, ads,
 * time and save data, and decides when that console may open. One instance, built in the static
 * initializer, fills two lowercase-keyed maps: simple commands run by name, and variable commands
 * take the text after '=' or ':'. doCheat tries the name=value form first, then the plain name.
 * Each command is wrapped so that errors are logged, and success beeps and may mark the player as
 * cheated. Many public static flags here are read by other game code, and several are saved to
 * preferences and reloaded when the class loads.
 */
package com.welronix.pbachallenge.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.welronix.ads.AdPoint;
import com.welronix.ads.AdPointDelegate;
import com.welronix.ads.InterstitialAdAdapter;
import com.welronix.ads.InterstitialAdPoint;
import com.welronix.ads.adapters.AdMobInterstitialAdapter;
import com.welronix.ads.adapters.AdMobVideoAdapter;
import com.welronix.ads.adapters.RateMePromptAdapter;
import com.welronix.inbox.InboxManager;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.game.components.BowlingSimulationComponent;
import com.welronix.pbachallenge.game.components.LuckySlotsComponent;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.stores.BundlePurchasableItem;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.gamedata.ProgressiveTournamentPackageLoader;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager;
import com.welronix.pbachallenge.object.decorations.Water;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.scene.CheatScene;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.dialogs.AboutView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.DebugAlert;
import com.welronix.pbachallenge.ui.dialogs.DownloadingDialog;
import com.welronix.pbachallenge.ui.dialogs.RateMePromptDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.GameDataBackup;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.TournamentResultManager;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.GameplayPerformanceMeasurer;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TestDevice;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.AppsFlyerAnalytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.system.saving.Store;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.ui.view.Scene;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;
import com.welronix.util.timing.TimeZoneManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CheatCodes extends EventHandlerAdapter {
	/**
	 * The single handler instance, created at the end of the static initializer. Static fields
	 * declared after that block still hold their default values while the constructor registers
	 * commands; maxScorePinfallPlayers, for example, is still null. Registration must therefore
	 * not read those fields.
	 */
	public static final CheatCodes SHARED_INSTANCE;
	
	/**
	 * Set through setCheated when a command registered with cheatIfUsed finishes without throwing;
	 * read through getCheated.
	 */
	private static boolean cheated;
	/**
	 * Gates every way of opening the console; setCheatsEnabled and the constructor's build-number
	 * check decide its value.
	 */
	private static boolean cheatsEnabled;
	
	/**
	 * Set by the quickplayAmateurs command. startOnLastFrame below is toggled by lflf and set
	 * outright by its own variable command.
	 */
	public static boolean amateurBowlersInQuickplay;
	public static boolean startOnLastFrame;
	public static boolean allStrikesForSkippedFrames;
	public static boolean noLockedTournaments;
	
	/**
	 * Read from preferences when the class loads, so the tonsOfAds command saves its value to
	 * survive a restart; tryShowAd also sets it to true but does not save it.
	 */
	public static boolean tonsOfAds = Preferences.getSharedPreferences().getBoolean("showTonsOfAds");
	public static boolean skipLoadVideos = Preferences.getSharedPreferences().getBoolean("skipLoadVideos");
	
	/**
	 * When this is set at load, the static initializer queues setDisableDirectInteraction(true),
	 * so the focus displayer covers the screen from startup.
	 */
	public static boolean disableDirectInteraction = Preferences.getSharedPreferences().getBoolean("disableDirectInteraction");
	public static boolean useLocalTime = Preferences.getSharedPreferences().getBoolean("useLocalTime");
	/**
	 * Milliseconds added to real time while local time is on; setLocalDate computes it and stores
	 * it under the same key read here.
	 */
	public static long localTimeMillisOffset = Preferences.getSharedPreferences().getLong("localTimeMillisOffset");

	public static boolean facilitateResettingData = Preferences.getSharedPreferences().getBoolean("allowDataResetting");
	
	public static boolean testGDPR = Preferences.getSharedPreferences().getBoolean("testGDPR");
	
	/**
	 * Visibility flags for in-game UI parts. Each starts true and is changed by its own command,
	 * by uiVisible, or all at once by quickplayScreenshot.
	 */
	public static boolean scoreCardVisible = true;
	public static boolean hudVisible = true;
	public static boolean pauseButtonVisible = true;
	public static boolean ballSelectorVisible = true;
	public static boolean hookIndicatorVisible = true;
	
	/**
	 * Set by timeDistortionFactor or its alias tdf through Float.parseFloat. A bad value throws
	 * inside the command wrapper and leaves the factor unchanged.
	 */
	public static float timeDistortionFactor = 1.0f;
	
	/**
	 * autoPlay and computerPlayerNeverGetsStrike start false on every launch, because nothing
	 * saves them.
	 */
	public static boolean autoPlay = false;
	public static boolean computerPlayerNeverGetsStrike = false;
	
	/**
	 * Loaded when the class loads and written back by the consumeBundles command.
	 */
	public static boolean consumeBundles = Preferences.getSharedPreferences().getBoolean("consumeBundles");
	
	public static boolean failNextSnapshotCreation = Preferences.getSharedPreferences().getBoolean("failNextSnapshotCreation");
	
	/**
	 * Preference key for the analytics sandbox flag. The command of the same name only stores it;
	 * the static initializer applies it the next time the class loads.
	 */
	private static final String AppsFlyerSandboxKey = "appsFlyerSandbox";
	
	/**
	 * Timestamp of the previous menu press, which menuPressed uses to detect two presses within
	 * half a second.
	 */
	private long lastMenuTimestamp;
	/**
	 * Whether the pro shop was visible when the menu key went down. The delayed runnable gives up
	 * if visibility differs by the time it fires.
	 */
	private boolean scheduledShowing;
	/**
	 * Receipt for the scheduled console opening. It is non-null while a long menu press is
	 * pending, which also stops keyDown from scheduling a second one.
	 */
	private Object showCheatsRunnableReceipt;

	// Opens the console unless the pro shop visibility changed since the key press
	private Runnable showCheatsRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared first, so a later key press can schedule again even when this run returns
			// early.
			showCheatsRunnableReceipt = null;
			if (getSaveGame() != null && getSaveGame().getProShop().isProShopVisible() != scheduledShowing) {
				return;
			}
			showCheatConsole();
		}
	};

	static {
		// If we are set to disable ourselves, let's make sure we get it right away while loading
		if (disableDirectInteraction) {
			// Applied through the main-thread queue rather than directly;
			// setDisableDirectInteraction also writes the preference back.
			Director.runOnMainThread("disableDirectInteraction", () -> setDisableDirectInteraction(true));
		}
		
		if(Preferences.getSharedPreferences().getBoolean(AppsFlyerSandboxKey)) {
			AppsFlyerAnalytics.Sandbox = true;
		}

		cheatsEnabled = Preferences.getSharedPreferences().getBoolean("cheatsEnabled");
		SHARED_INSTANCE = new CheatCodes();
	}
	
	public static boolean forceDataUpgrade;

	/**
	 * Set by the discardIncompatibleData command.
	 */
	public static boolean discardIncompatibleDataOnSignIn;

	/**
	 * Cursor into locations for the venue test. testVenues resets it to -1, so the first
	 * testNextVenue call lands on index 0.
	 */
	private static int curLocation;
	/**
	 * Index into patterns. The venue test advances it only after every location has run once with
	 * the current pattern.
	 */
	private static int curOilPattern;
	/**
	 * Filled by testVenues. testNextVenue and playTestVenue index these arrays with the two
	 * cursors, so all four must be set before either method runs.
	 */
	private static Location[] locations;
	private static OilPattern[] patterns;
	/**
	 * True from the start of testVenues until the last oil pattern finishes; testNextVenue asserts
	 * it.
	 */
	public static boolean testingVenues;

	/**
	 * Set by testPerformance and never cleared in this class.
	 */
	public static boolean testingPerformance;

	public static boolean reflectionsOnly;

	/**
	 * The overlay added by showSafeRegion. Keeping it static means a second "true" adds no extra
	 * copy, and "false" can find and remove it.
	 */
	private static View safeRegionDisplayer;

	public static boolean reflectionsEnabled = true;

	public static boolean treatInvitedPlayersAsAutomatched;
	public static boolean showAllBalls;

	/**
	 * Milliseconds, set by setMoonOffset from a count of days.
	 */
	public static long offsetMoonTime;
	public static boolean slowCloudSaving;
	/**
	 * Both are filled by setCloudSavingDelay, which turns slowCloudSaving on whenever the max is
	 * above zero.
	 */
	public static float minCloudSavingDelay;
	public static float maxCloudSavingDelay;

	/**
	 * Player identifiers added by 300GameTournamentPinfall; duplicates are kept, and
	 * clear300GameTournamentPinfallPlayers empties the list. It is assigned only after
	 * SHARED_INSTANCE has been built.
	 */
	public static List<String> maxScorePinfallPlayers = new ArrayList<String>();
	/**
	 * Loaded after the instance is created; the forceBundleButton command writes this preference
	 * and refreshes bundles.
	 */
	public static boolean forceBundleButton = Preferences.getSharedPreferences().getBoolean("forceBundleButton");
	
	/**
	 * Field initializers, including the two command maps declared further down, run before this
	 * body, so setupCheats can fill them. Build check example: setCheatsEnabled on build 250
	 * stores 251. On build 250 the test 251 >= 251 passes; on build 251 the test 251 >= 252 fails,
	 * so cheats switch off.
	 */
	private CheatCodes() {
		// Cheats stay enabled only for the build they were enabled in
		cheatsEnabled = Preferences.getSharedPreferences().getInt("cheatsEnabledBuild") >= MainApplication.getMainApplication().getBuildNumberInt() + 1;
		setupCheats();
	}
	
	/**
	 * Opens the console for a touch that starts in the 80-by-80 square at the origin of touch
	 * coordinates, and consumes that touch. Touches elsewhere, and any touch while cheats are off,
	 * return false so other handlers see them. The int cast truncates toward zero, so -0.5 becomes
	 * 0 and counts as inside.
	 */
	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		if (!cheatsEnabled) {
			return false;
		}
		Point pos = touch.getPosition();
		int x = (int)pos.x;
		int y = (int)pos.y;
		if (x < 0 || y < 0 || x > 80 || y > 80) {
			return false;
		}
		
		showCheatConsole();
		return true;
	}
	
	/**
	 * Starts a long-press timer: a menu key down schedules the console 0.7 seconds later and
	 * records whether the pro shop is visible. keyUp or keyCanceled before then cancels it.
	 * KEY_MAP translates the key code, falling back to the raw code when there is no mapping. The
	 * event always goes on to the base handler.
	 */
	@Override
	public boolean keyDown(KeyEvent event) {
		if (cheatsEnabled && showCheatsRunnableReceipt == null) {
			int key = KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode());
			if (key == KeyEvent.KEY_MENU) {
				showCheatsRunnableReceipt = Director.runOnMainThread("showCheatsRunnable", showCheatsRunnable, 0.7f);
				
				SaveGame saveGame = getSaveGame();
				scheduledShowing = saveGame != null && saveGame.getProShop().isProShopVisible();
			}
		}
		return super.keyDown(event);
	}
	
	/**
	 * Releasing the menu key before the delay ends is what stops a short press from opening the
	 * console.
	 */
	@Override
	public boolean keyUp(KeyEvent event) {
		cancelCheatMenu(event);
		return super.keyUp(event);
	}
	
	@Override
	public boolean keyCanceled(KeyEvent event) {
		cancelCheatMenu(event);
		return super.keyCanceled(event);
	}

	/**
	 * Cancels only for the menu key, so releasing another key while the menu key is held leaves
	 * the pending opening in place.
	 */
	private void cancelCheatMenu(KeyEvent event) {
		if (showCheatsRunnableReceipt != null) {
			int key = KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode());
			if (key == KeyEvent.KEY_MENU) {
				Director.cancelRunOnMainThread(showCheatsRunnableReceipt);
				showCheatsRunnableReceipt = null;
			}
		}
	}
	
	/**
	 * Cancels any pending opening when the pro shop is about to open, whatever key is down;
	 * cancelRunOnMainThread is called even when the receipt is already null.
	 */
	private void proShopWillOpen(Notification note) {
		Director.cancelRunOnMainThread(showCheatsRunnableReceipt);
		showCheatsRunnableReceipt = null;
	}

	/**
	 * Example: presses stamped 1000 and 1300 give an elapsed time of 300, which opens the console.
	 * The timestamp is stored on every press, even while cheats are off. A zero or negative gap,
	 * from a repeated or earlier stamp, is ignored.
	 */
	@Override
	public boolean menuPressed(KeyEvent event) {
		long time = event.getTimestamp();
		long elapsed = time - lastMenuTimestamp;
		lastMenuTimestamp = time;
		if (!cheatsEnabled || elapsed >= 500 || elapsed <= 0) { // console triggered via menu button pressed twice in
																// 1/2 sec
			return false;
		}

		showCheatConsole();
		return true;
	}
	
	/**
	 * Each call pushes a fresh console scene onto the director's stack.
	 */
	private void showCheatConsole() {
		Director.pushScene(new CheatScene());
	}

	/**
	 * Entry point for typed commands. It logs the text, tries the name=value form, then treats the
	 * whole text as a simple command name. It returns true when either kind matched, even if the
	 * command threw, because the wrapper catches the exception. After a variable match, a second
	 * analytics event records the full text.
	 */
	public static boolean doCheat(String cheat) {
		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "CHEAT: "+cheat);
		Log.d("CHEAT: "+cheat);
		if (!SHARED_INSTANCE.parseCommand(cheat)) {
			return SHARED_INSTANCE.processSimpleCommand(cheat);
		}
		Analytics.logEvent("Cheat Used", cheat, "cheatName");
		return true;
	}

	/**
	 * Splits at the first '=' or, when there is none, at the first ':', and trims both halves. A
	 * separator at position 0 or at the very end means no split. "pins = 500" gives name "pins"
	 * and value "500"; "a:b=c" splits at '=' and gives name "a:b". The analytics event is logged
	 * before lookup, so unknown names are recorded too.
	 */
	private boolean parseCommand(String text) {
		boolean didSet = false;
		int equalsPos = text.indexOf('=');
		if (equalsPos == -1) {
			equalsPos = text.indexOf(':');
		}
		if (equalsPos > 0 && text.length() > equalsPos + 1) {
			String name = text.substring(0, equalsPos).trim();
			String value = text.substring(equalsPos + 1).trim();
			
			Analytics.logEvent("Cheat Used", name, "cheatName", value, "value");

			didSet = performSet(name, value);
		}

		return didSet;
	}

	/**
	 * The lookup lowercases but does not trim, so "Zapzap" matches and " zapzap" does not.
	 */
	private boolean processSimpleCommand(String text) {
		Runnable runnable = simpleCommands.get(text.toLowerCase());
		if (runnable != null) {
			runnable.run();
			return true;
		}
		return false;
	}

	/**
	 * Names are stored lowercased, so two names that differ only in case trip the duplicate
	 * assertion. The wrapper calls cheatActivated only after the command returns normally. A
	 * throwing command therefore neither beeps nor marks the player as cheated; its exception is
	 * logged and swallowed.
	 */
	public void addSimpleCommand(String name, boolean cheatIfUsed, Runnable runnable) {
		Assert.isTrue(!simpleCommands.containsKey(name.toLowerCase()), "%s inserted twice", name);
		simpleCommands.put(name.toLowerCase(), () -> {
			try {
				runnable.run();
				cheatActivated(cheatIfUsed);
			} catch (Exception e) {
				Log.e("Error activating cheat %s", e, name);
			}
		});
	}

	/**
	 * Receives the trimmed text after the separator.
	 */
	@FunctionalInterface
	public interface VariableRunnable {
		void run(String params);
	}

	/**
	 * Kept in a separate map from simple commands, so one name such as goAnywhere can be
	 * registered in both without tripping either duplicate check. The wrapper has the same
	 * success-only beep and logging as addSimpleCommand.
	 */
	public void addVariableCommand(String name, boolean cheatIfUsed, VariableRunnable runnable) {
		Assert.isTrue(!variableCommands.containsKey(name.toLowerCase()), "%s inserted twice", name);
		variableCommands.put(name.toLowerCase(), params -> {
			try {
				runnable.run(params);
				cheatActivated(cheatIfUsed);
			} catch (Exception e) {
				Log.e("Error activating cheat %s=%s", e, name, params);
			}
		});
	}

	/**
	 * Returns true whenever a command is found, even if that command then threw inside its
	 * wrapper.
	 */
	private boolean performSet(String name, String value) {
		boolean didSet = false;
		VariableRunnable runnable = variableCommands.get(name.toLowerCase());
		if (runnable != null) {
			runnable.run(value);
			didSet = true;
		}
		return didSet;
	}

	/**
	 * True for "true", "on" and "yes" in any case and for exactly "1"; every other value,
	 * including "2", is false.
	 */
	private static boolean getBooleanValue(String string) {
		return string.equalsIgnoreCase("true") || string.equals("1") || string.equalsIgnoreCase("on") || string.equalsIgnoreCase("yes");
	}

	/**
	 * Returns the game of the topmost GameScene only when its controller is a GameController, and
	 * null otherwise. Most callers check for null; makeBombBall instead throws through
	 * requireNonNull, and the wrapper logs it.
	 */
	private static Game getGame() {
		GameScene gameScene = getGameScene();
		if (gameScene != null) {
			GameScene.Controller controller = gameScene.getController();
			if (controller instanceof GameController) {
				return ((GameController) controller).getGame();
			}
		}
		return null;
	}

	/**
	 * Keys are lowercased names; values are the wrapped runnables built by addSimpleCommand and
	 * addVariableCommand.
	 */
	private Map<String, Runnable> simpleCommands = new HashMap<String, Runnable>();
	private Map<String, VariableRunnable> variableCommands = new HashMap<String, VariableRunnable>();

	/**
	 * Registers every console command, each lowercased name once per map. Most commands read the
	 * current save through getSaveGame without checking for null, so without a loaded save they
	 * throw, and the wrapper logs the exception.
	 */
	private void setupCheats() {
		// Puts the camera 7.5 inches up at z -56.5 feet, aimed at the same height at z -60 feet
		// without animation. Does nothing when no game scene is on the stack.
		addSimpleCommand("admirePins", false, () -> {
			GameScene gameScene = getGameScene();
			if (gameScene != null) {
				AlleyView alley = gameScene.getAlley();
				alley.setCameraLocation(0, Units.inchToM(7.5f), Units.feetToM(-56.5f));
				alley.setCameraTarget(0, Units.inchToM(7.5f), Units.feetToM(-60), false);
			}
		});
		// Toggles the top bar from its current state, through the main-thread queue.
		addSimpleCommand("topBar", false, () -> {
			Director.runOnMainThread("setTopBarShowing", () -> TopBar.setTopBarShowing(!TopBar.isTopBarShowing()));
		});
		// Does nothing when no game scene with a GameController is on the stack.
		addSimpleCommand("skipToLastFrame", true, () -> {
			Game game = getGame();
			if (game != null) {
				game.skipToLastFrame();
			}
		});
		// Flips startOnLastFrame on each use; the startOnLastFrame variable command sets it
		// explicitly instead.
		addSimpleCommand("lflf", true, () -> {
			startOnLastFrame = !startOnLastFrame;
		});
		addSimpleCommand("lockQuickplayItems", false, () -> {
			Unlockables.lockAll(getSaveGame());
		});
		
		// Unlocks only opponents that are not available for quickplay, the complement of those
		// that unlockAllQuickplayItems unlocks.
		addSimpleCommand("unlockAmateurQuickplayPlayers", false, () -> {
			Iterator<String> playerIdentifierIterator = ComputerPlayer.getPlayerIdentifierIterator();
			while (playerIdentifierIterator.hasNext()) {
				String identifier = playerIdentifierIterator.next();
				if (!ComputerPlayer.isPlayerAvailableForQuickplay(identifier)) {
					Unlockables.setLocked(getSaveGame(), Unlockables.Type.OPPONENT, identifier, false, "Cheated");
				}
			}
		});
		
		addSimpleCommand("resetLogin", false, () -> {
			// Deletes the stored profile name
			Preferences.getSharedPreferences().remove("profileName");
		});
		// Clears completion for the current tournament. Without one, it falls back to the
		// multiplayer challenge, but only when the current normal game is online multiplayer.
		addSimpleCommand("uncompleteChallenge", true, () -> {
			Tournament tournament = getSaveGame().gameStates.getCurrentTournament();
			if (tournament != null) {
				getSaveGame().tournamentResults.setChallengeComplete(tournament.getIdentifier(), false);
			} else {
				if (getSaveGame().gameStates.getCurrentGame(GameSeries.Category.Normal).isOnlineMultiplayer()) {
					getSaveGame().multiplayer.uncompleteChallenge();
				}
			}
		});
		addSimpleCommand("reset300ring", false, () -> {
			getSaveGame().gameData.stats.resetPBA300Games();
		});
		// Hides all ten pin views of the alley; the physics simulation is untouched.
		addSimpleCommand("hidePins", false, () -> {
			AlleyView alley = getSaveGame().gameScene.getAlley();
			for (int i = 0; i < 10; i++) {
				alley.getPin(i).setVisible(false);
			}
		});
		// Passes 1023, which has the ten low bits set, the same value setPins uses as its default.
		addSimpleCommand("gild", true, () -> {
			BowlingSimulationComponent.simulation.setPinsGold(1023, true);
		});
		addSimpleCommand("resetCurrency", true, () -> {
			// Give or spend as needed to reset to nominal values
			SaveGame saveGame = getSaveGame();
			
			// Targets 5 premium and 100 basic. A premium balance of 12 gives num 7, so 7 are
			// spent; a balance of 2 gives -3, so 3 are awarded; a balance of exactly 5 awards
			// zero.
			int num = saveGame.currency.premium.getBalance() - 5;
			if(num > 0) {
				saveGame.currency.premium.spend(num, null, null, "resetCurrencyCheat");
			} else {
				saveGame.currency.premium.awardInGame( -num, "cheat:resetCurrency");
			}
			 num = saveGame.currency.basic.getBalance() - 100;
			 if(num > 0) {
					saveGame.currency.basic.spend(num, null, null, "resetCurrencyCheat");
				} else {
					saveGame.currency.basic.awardInGame( -num, "cheat:resetCurrency");
				}
		});
		// Spends each ball's whole inventory count, then records the state read after that spend
		// as the last-viewed state for both the detail and pro shop views.
		addSimpleCommand("resetBalls", false, () -> {
			SaveGame saveGame = getSaveGame();
			for (BowlingBall ball : BowlingBall.getBowlingBalls()) {
				int ballIdentifier = ball.getNumericIdentifier();
				saveGame.inventory.spend(ballIdentifier, saveGame.inventory.get(ballIdentifier));

				saveGame.bowlingBalls.setBallStateOnDetailLastViewed(ballIdentifier,
						saveGame.bowlingBalls.getBallState(ballIdentifier));
				saveGame.bowlingBalls.setBallStateOnProShopLastViewed(ballIdentifier,
						saveGame.bowlingBalls.getBallState(ballIdentifier));
			}
		});
		// Compares the visible tournament count before and after refreshing, and posts
		// ProgressiveTournamentsAdded only when it changed, so a repeat use with nothing new posts
		// nothing.
		addSimpleCommand("goAnywhere", true, () -> {
			SaveGame saveGame = getSaveGame();
			int previousCount = ProgressiveTournament.getVisibleTournaments(saveGame).size();
			noLockedTournaments = true;
			ProgressiveTournament.refreshActiveTournaments();
			int newCount = ProgressiveTournament.getVisibleTournaments(saveGame).size();

			if (previousCount != newCount) {
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread("ProgressiveTournamentsAdded",
						ProgressiveTournament.class);
			}
		});
		// Same as the simple form, but noLockedTournaments comes from the value, so
		// "goAnywhere=off" relocks; the notification still fires only when the count changes.
		addVariableCommand("goAnywhere", true, (value) -> {
			SaveGame saveGame = getSaveGame();
			int previousCount = ProgressiveTournament.getVisibleTournaments(saveGame).size();
			noLockedTournaments = getBooleanValue(value);
			ProgressiveTournament.refreshActiveTournaments();
			int newCount = ProgressiveTournament.getVisibleTournaments(saveGame).size();

			if (previousCount != newCount) {
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread("ProgressiveTournamentsAdded",
						ProgressiveTournament.class);
			}
		});
		// Awards 20000 energy in one call.
		addSimpleCommand("zapzap", true, () -> {
			getSaveGame().energy.awardEnergy(1000 * 20);
		});

		addSimpleCommand("resetTutorials", false, () -> {
			Tutorials.setAllTutorialsDisplayed(true);
		});
		addSimpleCommand("disableTutorials", false, () -> {
			Tutorials.setAllTutorialsDisplayed(false);
		});

		addSimpleCommand("about", false, () -> {
			AboutView view = new AboutView(getSaveGame());
			view.display();
		});

		// Reloads store data from the built-in data
		addSimpleCommand("refreshStoreLocal", true, () -> {
			StoreData.refreshStoreFromBuiltInData();
		});

		// Awards minus the current total, for example -4200 when the total is 4200, so experience
		// ends at zero.
		addSimpleCommand("resetLevel", false, () -> {
			SaveGame saveGame = getSaveGame();
			long negativeXP = -saveGame.experienceManager.getExperience();
			saveGame.experienceManager.awardExperience(negativeXP, false);
		});

		addSimpleCommand("resetUniqueLockedBalls", false, () -> {
			for(BowlingBall ball : BowlingBall.getBowlingBalls()) {
				ball.setSpecialUnlockConditionSatisfied(getSaveGame(), false);
			}
		});

		// Marks the player as cheated even though it only shows a dialog.
		addSimpleCommand("debugScene", true, () -> {
			DialogView.showDialog(DialogView.DialogType.OK, "Debug Scene Not Included.");
		});

		addSimpleCommand("disableMusic", false, () -> {
			SoundManager.disableMusic();
		});

		addSimpleCommand("googleSignIn", false, () -> {
			ServicesManager.getInstance().signIn();
		});

		addSimpleCommand("googleSignOut", false, () -> {
			ServicesManager.getInstance().signOut();
		});
		
		addSimpleCommand("startMultiplayerGame", false, () -> {
			MultiplayerManager.getMultiplayerManager().showMatchmakingUI();
		});

		// Forces the human player's current ball to the bomb type.
		addSimpleCommand("makeBombBall", true, () -> {
			Objects.requireNonNull(getGame()).getHumanPlayer().getBowlingBall(getSaveGame()).forceSpecialType(BowlingBall.SpecialType.BOMB);
		});

		// Delegates to resetProgress, which resetCircuitGiveaway also calls after relocking.
		addSimpleCommand("resetProgress", false, () -> {
			resetProgress();
		});
		
		// These three commands hit configured ad points through AdManager. The rewarded and
		// interstitial commands below go through tryShowAd instead, which reports the outcome in a
		// dialog.
		addSimpleCommand("showImageAd", false, () -> {
			AdManager.hitAdPoint(getSaveGame(), AdManager.Point.TOURNAMENT_GAME_ENDED,null);
		});
		
		addSimpleCommand("showNewUserBundle", false, () -> {
			AdManager.hitAdPoint(getSaveGame(), AdManager.Point.NEW_USER_PROMO,null);
		});
		addSimpleCommand("showAppLaunchAd", false, () -> {
			AdManager.hitAdPoint(getSaveGame(), AdManager.Point.APP_LAUNCH,null);
		});
		addSimpleCommand("showRewardedAd", false, () -> {
			// The true flag makes the result dialog show the real watch result instead of
			// "success".
			tryShowAd(AdMobVideoAdapter.getAdapter(), AdManager.Point.MULLIGAN_WATCH_VIDEO,true);
		});
		addSimpleCommand("showAdTestSuite", false, () -> {
			AdmobManager.showAdInspector();
		});
		
		addSimpleCommand("showInterstitialAd", false, () -> {
			tryShowAd(AdMobInterstitialAdapter.getAdapter(), AdManager.Point.QUICKPLAY_GAME_ENDED,false);
		});

		addSimpleCommand("resetMultiplayerStats", true, () -> {
			getSaveGame().gameData.stats.resetMultiplayerStats();
		});

		// Positions the camera as in a Quickplay game and hides the UI for a screenshot
		addSimpleCommand("quickplayScreenshot", false, () -> {
			// Sets a 26.212-degree field of view and a camera 5.073 feet up at z 31.637 feet,
			// aimed toward negative z with animation. It then hides the ball, the top bar and all
			// five UI flags. A current game controller must exist.
			AlleyView alley = getSaveGame().gameScene.getAlley();
			alley.setFieldOfViewAngle(Units.degreesToRadians(26.212f));
			alley.setCameraLocation(Units.feetToM(0), Units.feetToM(5.073f), Units.feetToM(31.637f));
			alley.setCameraTarget(0, 0, -1, true);

			GameController currGameController = MainApplication.getMainApplication().getCurrentGameController();
			currGameController.getBallController().getBallDisplayer().setBallVisible(false);

			Director.runOnMainThread("setTopBarShowing2", () -> {
				TopBar.setTopBarShowing(false);
			});

			hookIndicatorVisible = false;
			scoreCardVisible = false;
			hudVisible = false;
			pauseButtonVisible = false;
			ballSelectorVisible = false;
		});
		//Shows time of system and internal clock
		addSimpleCommand("time", false, () -> {
			// The uptime and app running time are milliseconds divided by 1000, truncated to whole
			// seconds.
			DebugAlert.ShowAlert("Time", String.format("\n\n\nDevice clock: %s\nHas Server Time: %s\nGuess time: %s\nBoot time: %s\nUptime: %s seconds\nApp Running Time: %s seconds\nBuild Time: %s\n",
							new Date(), TimeUtils.hasServerTime() ? "Yes" : "No", new Date(TimeUtils.bestGuessCurrentTimestamp()), new Date(TimeUtils.getBootTime()),
							SystemClock.elapsedRealtime() / 1000, TimeUtils.appRunningTime() / 1000, MainApplication.getBuildDate()), "OK", null);
		});
		
		//Shows how many pins from Tapjoy, IronSource and IAP
		addSimpleCommand("showPins", false, () -> {
			SaveGame saveGame = getSaveGame();
			// Counts from other devices are merged totals minus local totals: merged 120 and local
			// 45 show +75. The purchase line reads mergeable inventory slot -1.
			DebugAlert.ShowAlert("Pins", String.format("\n\nTapjoy Pins (this device): +%s\nTapjoy Pins (other devices): +%s\nIronSource Pins (this device): +%s\nIronSource Pins (other devices): +%s\nIAP Pins: +%s\nIn-Game Pins: +%s\nSpent pins: -%s\nGRAND TOTAL: %s",
							saveGame.mergeableData.getLocalTapjoyCurrency(),
							saveGame.mergeableData.getTapjoyMergedCurrency() - saveGame.mergeableData.getLocalTapjoyCurrency(),
							saveGame.mergeableData.getLocalIronSourceCurrency(),
							saveGame.mergeableData.getIronSourceMergedCurrency() - saveGame.mergeableData.getLocalIronSourceCurrency(),
							saveGame.mergeableData.getInventory( -1),
							saveGame.gameData.currency.premiumEarned,
							saveGame.gameData.currency.premiumSpent,
							saveGame.currency.premium.getBalance()), "OK", null);
		});


		// Sets best place 1 for every tournament. winMostTournaments skips identifiers with one
		// fixed prefix, and winTournament touches only the tournament of the current normal
		// series.
		addSimpleCommand("winAllTournaments", true, () -> {
			TournamentResultManager tournamentResults = getSaveGame().tournamentResults;
			for (String tournamentId : Tournament.getTournamentIdentifiers()) {
				tournamentResults.setBestPlace(tournamentId, 1);
			}
		});

		addSimpleCommand("winMostTournaments", true, () -> {
			TournamentResultManager tournamentResults = getSaveGame().tournamentResults;
			for (String tournamentId : Tournament.getTournamentIdentifiers()) {
				if (tournamentId.startsWith("elias")) {
					continue;
				}
				tournamentResults.setBestPlace(tournamentId, 1);
			}
		});

		addSimpleCommand("winTournament", true, () -> {
			SaveGame saveGame = getSaveGame();
			// Nothing changes when there is no current normal state or no tournament attached to
			// it.
			GameState currentGame = saveGame.gameStates.getCurrentState(GameSeries.Category.Normal);
			if (currentGame != null && currentGame.getTournament() != null) {
				saveGame.tournamentResults.setBestPlace(currentGame.getTournament().getIdentifier(), 1);
			}
		});

		// Sets best place 1 for one fixed tournament identifier.
		addSimpleCommand("winTOC", true, () -> {
			getSaveGame().tournamentResults.setBestPlace("toc_2_final", 1);
		});

		addSimpleCommand("kickRemotePlayer", false, () -> {
			NotificationCenter.getDefaultCenter().postNotification(
					"PBAMultiplayerSynchronizationBootRemote", null);
		});
		addSimpleCommand("unloadVenues", false, () -> {
			VenuePackageLoader.getInstance().unloadAll();
		});
		// Unloads both the content and the minimal instances of the event package loader.
		addSimpleCommand("unloadEvents", false, () -> {
			ProgressiveTournamentPackageLoader.getContentInstance().unloadAll();
			ProgressiveTournamentPackageLoader.getMinimalInstance().unloadAll();
		});
		addSimpleCommand("showSnapshotsUI", false, () -> {
			// Requests the snapshot selection intent with the add button off, deletion allowed and
			// no display limit, and starts it for a result once the task succeeds; no failure
			// listener is attached.
			Games.getSnapshotsClient(MainApplication.getMainApplication(), GoogleGameServicesInterface.getAccount()).getSelectSnapshotIntent("isn't it pretty?", false, true, -1).addOnSuccessListener(new OnSuccessListener<Intent>() {
				@Override
				public void onSuccess(Intent intent) {
					ConcreteApplication.getConcreteApplication().startActivityForResult(intent, 182731);
				}
			});
		});
		addSimpleCommand("UploadGameData", true, () -> {
			GameDataBackup.uploadToAppRewards(getSaveGame());
		});
		// Resets curLocation to -1 and curOilPattern to 0 before the first testNextVenue call,
		// which then moves to location 0 with pattern 0.
		addSimpleCommand("testVenues", false, () -> {
			AnimationDialog.showDialog(null, "Test Venues",
					"Will now test each venue with each oil pattern. "+
					"Ensure your device is plugged in and the screen won't turn off.",
					null, "OK", null);
			locations = Location.getAllLocations();
			patterns = OilPattern.getAllOilPatterns();
			curLocation = -1;
			curOilPattern = 0;
			testingVenues = true;
			testNextVenue();
		});
		// Sets testingPerformance and initializes the gameplay measurer.
		addSimpleCommand("testPerformance",  false, () -> {
			testPerformance();
		});
		// Unlocks a fixed list of ten bonus circuits by name.
		addSimpleCommand("unlockOldBonusCircuits",  true, () -> {
			SaveGame saveGame = getSaveGame();
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Tropical Invitational", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Pinstrike Invitational", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Gridiron Bowl", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Android Alley", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "North Pole Invitational", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Zero-G Invitational", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "High Rollers Invitational", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Jurassic Classic", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Xolotl Invitational", false, "other");
			Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, "Blackbeard's Cove", false, "other");
		});
		// Turns automatic tuning on and tunes against the topmost game scene, which is null when
		// none is on the stack.
		addSimpleCommand("autotune", true, () -> {
			MainApplication.getPerformanceTuning().setAutomaticTuningEnabled(true);
			MainApplication.getPerformanceTuning().tunePerformance(CheatCodes.getGameScene());
		});
		
		// Builds a sphere body, overwrites its private collisionObject field with a fixed long
		// through reflection, then calls forceActivationState on the body; a reflection error is
		// only printed.
		addSimpleCommand("crash", false, () -> {
			RigidBody rigidBody = new RigidBody(new RigidBody.ConstructionInfo(1, new MotionState(new Transform(null, null)), new SphereShape(1)));
			try {
				Field field = CollisionObject.class.getDeclaredField("collisionObject");
				field.setAccessible(true);
				field.set(rigidBody, 1L);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			rigidBody.forceActivationState(1);
		});
		
		// Calls into native code through crashOnBackgroundThread.
		addSimpleCommand("crash2", false, () -> {
			crashOnBackgroundThread();
		});
		
		addSimpleCommand("reloadWaterShader", false, () -> {
			// Walks every node of the topmost game scene and reloads the shader of each Water
			// node; with no game scene, requireNonNull throws.
			Objects.requireNonNull(CheatCodes.getGameScene()).iterateNodes((node)->{
				if(node instanceof Water) {
					((Water) node).reloadWaterShader();
				}
				return 0;
			});
		});
		
		// Prints one CSV line per ball to standard output. Weight is the mass times the
		// kilogram-to-pound factor, rounded: a mass of 7.0 gives 15.43, printed as 15.
		addSimpleCommand("outputBalls", false, new Runnable() {
			@Override
			public void run() {
				StringBuilder output = new StringBuilder("Number, ID, Name, Level, Tickets, Pins, Categories, Limited Time, Power, Hook, Control, Weight, Bonus, Unlock\n");
				
				for(BowlingBall ball : BowlingBall.getBowlingBalls()) {
					output.append(String.format(Locale.US, "%d, %s, %s, %d, %d, %d, %s, %s, %f, %f, %f, %d, %s, %s\n",
							ball.getNumericIdentifier(),
							ball.getIdentifier(),
							ball.getName(),
							ball.getLevel(),
							ball.getTicketPrice(),
							ball.getPinPrice(),
							SpaceDeliminatedSet(ball.getCategories()),
							(ball.getLimitedTime() ? "true" : "false"),
							ball.getPower(), ball.getHook(), ball.getControl(),
							Math.round(ball.getMass() * 2.2046225f),
							MakeCSVSafe(ball.getBonusDescription(getSaveGame())),
							MakeCSVSafe(ball.getSpecialUnlockConditionDescription())));
				}
				
				System.out.println(output.toString());
			}

			// Joins the categories with single spaces and drops the trailing one; an empty set
			// gives an empty string.
			private String SpaceDeliminatedSet(Set<String> categories) {
				StringBuilder string = new StringBuilder();
				for(String category : categories) {
					string.append(category).append(" ");
				}
				int len = string.length();
				if(len > 0) {
					string.deleteCharAt(len - 1);
				}
				return string.toString();
			}

			// Null becomes an empty string. Commas are removed so a field never splits the row,
			// and four marker characters are replaced by words.
			private String MakeCSVSafe(String s) {
				if(s == null) {
					return "";
				} else {
					return s.replace(",","").replace("*", "energy").replace("}", "exp").replace("\u00a2", "tickets").replace("^", "pins");
				}
			}
		});
		
		addVariableCommand("DownloadGameData", true, (value) -> {
			GameDataBackup.loadGameData(value.trim());
		});
		// One runnable is registered under two names, so both names update the same field.
		VariableRunnable runnable = ((value)->{
			timeDistortionFactor = Float.parseFloat(value);
		});
		addVariableCommand("timeDistortionFactor", false, runnable);
		addVariableCommand("tdf", false, runnable);
		// Switches the director's FPS display on or off.
		addVariableCommand("showfps", false, value -> Director.setShowFPS(getBooleanValue(value)));

		// These two commands only store configuration-test preferences; nothing here reloads the
		// configuration.
		addVariableCommand("testGoogleConfig",false, value -> {
			boolean test = getBooleanValue(value);
			Preferences.getSharedPreferences().set("ConfigManagerTest", test);
		});
		addVariableCommand("testGoogleConfigPrefix",false, value -> {
			Preferences.getSharedPreferences().set("ConfigManagerTestPrefix", value);
		});
		addSimpleCommand("showCachedConfig", false, () -> {
			DebugAlert.ShowAlert("Cached Config", ConfigManager.getCachedConfiguration().toString(), "OK", null);
		});
		addSimpleCommand("logCachedConfig", false, () -> {
			Log.tagD("Cached Config", "%s", ConfigManager.getCachedConfiguration().toString());
		});
		// Uses the fully qualified class name because a different ConfigManager is imported in
		// this file; the cache expiration is set to zero.
		addSimpleCommand("refreshGoogleConfig", false, () -> {
			com.welronix.pbachallenge.gameservices.google.ConfigManager.setCacheExpiration(0, true, false);
		});
		addVariableCommand("setSamsungTestIAP", false, value -> {
			boolean testIAP = getBooleanValue(value);
			Purchase.sharedInstance().setTestPurchases(testIAP);
		});
		
		// Both reflection commands are plain flag setters, parsed with getBooleanValue.
		addVariableCommand("reflections", false, (value) -> {
			reflectionsEnabled = getBooleanValue(value);
		});
		
		addVariableCommand("reflectionsonly", false, (value) -> {
			reflectionsOnly = getBooleanValue(value);
		});
		
		addVariableCommand("floor", false, (value) -> {
			// Falls back to 0.9 opacity when the value does not parse; the lanes command falls
			// back to 0.8.
			float blend = PropertyListFetcher.convertToFloat(value, 0.9f);
			GameScene gameScene = CheatCodes.getGameScene();
			if(gameScene != null) {
				AlleyView alley = gameScene.getAlley();
				alley.translucentFloor.setOpacity(blend);
			}
			
		});
		
		addVariableCommand("lanes", false, (value) -> {
			float blend = PropertyListFetcher.convertToFloat(value, 0.8f);
			GameScene gameScene = CheatCodes.getGameScene();
			if(gameScene != null) {
				AlleyView alley = gameScene.getAlley();
				alley.translucentLanes.setOpacity(blend);
			}
			
		});
		
		// An anonymous class rather than a lambda, so scene and location survive in fields until
		// loadLocation runs as the download callback. A second bc before that callback overwrites
		// both fields.
		addVariableCommand("bc", false, new VariableRunnable() {
			GameScene scene;
			Location location;
			@Override
			public void run(String locationName) {
				locationName = locationName.trim();
				scene = getGameScene();
				location = Location.getLocation(locationName);
				if(scene != null && location != null) {
					// A false result makes the command load the location at once; otherwise
					// loadLocation is left to the loader's callback.
					if(!VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(getSaveGame(), location, this::loadLocation)) {
						loadLocation();
					}
				}
			}
			// Waits for the alley to finish loading before returning.
			private void loadLocation() {
				scene.getAlley().setAlleyLocation(location);
				scene.getAlley().waitAlleyLoaded();
			}
		});
		
		// Splits one light value into ambient white w and diffuse 1 - w. The fallback 0.35 gives
		// ambient 0.35 and diffuse 0.65, so each channel sums to 1.
		addVariableCommand("pinLights", false, (value) -> {
			float white = PropertyListFetcher.convertToFloat(value, 0.35f);
			float diffuse = 1.0f - white;
			GameScene gameScene = CheatCodes.getGameScene();
			if(gameScene != null) {
				AlleyView alley = gameScene.getAlley();
				alley.pinLightingConfig
					.setDiffuseColor(new RGBAColor(diffuse, diffuse, diffuse, 1));
				alley.pinLightingConfig
					.setAmbientColor(new RGBAColor(white, white, white, 1));
			}
		});
		
		addVariableCommand("startOnLastFrame",  true, (value) -> {
			CheatCodes.startOnLastFrame = getBooleanValue(value);
		});
		addVariableCommand("allStrikesForSkippedFrames",  true, (value) -> {
			CheatCodes.allStrikesForSkippedFrames = getBooleanValue(value);
		});
		addVariableCommand("quickplayAmateurs", false, (value) -> {
			amateurBowlersInQuickplay = getBooleanValue(value);
		});		
		// Takes comma-separated feet. Three numbers move the camera, six also set the target, and
		// a seventh sets animation, which defaults to true. "0,5,30,0,0,-60" puts the camera 5
		// feet up at z 30 and aims at z -60 with animation. Fewer than three values do nothing;
		// four or five set only the location.
		addVariableCommand("setCamera", false, (value) -> {
			String[] tokens = value.split(",");
			AlleyView alley = getSaveGame().gameScene.getAlley();
			if (tokens.length >= 3) {
				float x = Units.feetToM(Float.parseFloat(tokens[0].trim()));
				float y = Units.feetToM(Float.parseFloat(tokens[1].trim()));
				float z = Units.feetToM(Float.parseFloat(tokens[2].trim()));
				alley.setCameraLocation(x, y, z);

				if (tokens.length >= 6) {
					float tx = Units.feetToM(Float.parseFloat(tokens[3].trim()));
					float ty = Units.feetToM(Float.parseFloat(tokens[4].trim()));
					float tz = Units.feetToM(Float.parseFloat(tokens[5].trim()));
					boolean animated = true;
					if (tokens.length >= 7) {
						animated = PropertyListFetcher.convertToBoolean(tokens[6].trim(), true);
					}
					alley.setCameraTarget(tx, ty, tz,animated);
				}
			}
		});
		// Same token layout as setCamera, but the numbers are meters and are passed through
		// unconverted.
		addVariableCommand("setCameraM", false, (value) -> {
			String[] tokens = value.split(",");
			AlleyView alley = getSaveGame().gameScene.getAlley();
			if (tokens.length >= 3) {
				float x = Float.parseFloat(tokens[0].trim());
				float y = Float.parseFloat(tokens[1].trim());
				float z = Float.parseFloat(tokens[2].trim());
				alley.setCameraLocation(x, y, z);

				if (tokens.length >= 6) {
					float tx = Float.parseFloat(tokens[3].trim());
					float ty = Float.parseFloat(tokens[4].trim());
					float tz = Float.parseFloat(tokens[5].trim());
					boolean animated = true;
					if (tokens.length >= 7) {
						animated = PropertyListFetcher.convertToBoolean(tokens[6].trim(), true);
					}
					alley.setCameraTarget(tx, ty, tz,animated);
				}
			}
		});
		
		// Takes degrees and hands radians to the alley.
		addVariableCommand("setFOV", false, (value) -> {
			float fov = Float.parseFloat(value);
			getSaveGame().gameScene.getAlley().setFieldOfViewAngle(Units.degreesToRadians(fov));
		});
		
		addVariableCommand("pba300Games", true, (value) -> {
			StatsData stats = getSaveGame().gameData.stats;
			// A value that does not parse keeps the current count.
			int num = PropertyListFetcher.convertToInt(value, stats.getPBA300Games());
			stats.setPBA300Games(num);
		});
		
		addVariableCommand("pins",  true, (value) -> {
			SaveGame saveGame = getSaveGame();
			int currency = saveGame.currency.premium.getBalance();
			// Computes the current balance minus the target. A balance of 40 with "pins=100" gives
			// -60, so 60 are awarded; "pins=10" gives 30, so 30 are spent. An unparsable value
			// resolves to the current balance and awards zero.
			int num = currency - PropertyListFetcher.convertToInt(value, currency);
			if(num > 0) {
				saveGame.currency.premium.spend(num, null, null, "pinsCheat");
			} else {
				saveGame.currency.premium.awardInGame( -num, "cheat:pins");
			}
		});
		
		// Same spend-or-award arithmetic as pins, on the basic currency.
		addVariableCommand("tickets",  true, (value) -> {
			SaveGame saveGame = getSaveGame();
			int currency = saveGame.currency.basic.getBalance();
			int num = currency - PropertyListFetcher.convertToInt(value, currency);
			if(num > 0) {
				saveGame.currency.basic.spend(num, null, null, "ticketsCheat");
			} else {
				saveGame.currency.basic.awardInGame( -num, "cheat:tickets");
			}
		});
		
		addVariableCommand("energy",  true, (value) -> {
			int energy = Integer.parseInt(value);
			SaveGame saveGame = getSaveGame();
			int oldEnergy = saveGame.energy.getEnergy();
			// At most one of these two calls moves a nonzero amount. Going from 30 to 50 spends 0
			// and awards 20; going from 50 to 30 spends 20 and awards 0. A non-integer value
			// throws in parseInt and changes nothing.
			saveGame.energy.spendEnergy( Math.max(oldEnergy - energy, 0));
			saveGame.energy.awardEnergy( Math.max(energy - oldEnergy, 0));
		});
		
		addSimpleCommand("loadStore", true, () -> {
			StoreData.refreshData(false);
		});
		
		// Builds a ball item from "ball:" plus the trimmed value and buys it through the pro shop.
		addVariableCommand("buyBall",  false, (value) -> {
			getSaveGame().getProShop().buyItem(
					PurchasableItem.createPurchasableItem(getSaveGame(),"ball:"+value.trim()), "cheat");
		});
		
		// The cast requires the "bundle:" code to yield a BundlePurchasableItem; its contents are
		// given directly, with no purchase.
		addVariableCommand("giveBundle",true, (value) -> {
			BundlePurchasableItem bundle = (BundlePurchasableItem) PurchasableItem.createPurchasableItem(getSaveGame(),"bundle:"+value.trim());
			bundle.giveContents(getSaveGame(), null);
		});

		addVariableCommand("setDaysWhereAllVideoAdsHaveBeenViewed",false, (value) -> {
			getSaveGame().gameData.dailySpin.daysThatAllAdsWereViewed = Integer.parseInt(value);
			// Unlocks the fourth light, dated to the start of today, once the viewed-day count
			// reaches the store's fourthDailySpinDays (5 when absent); below that, both fields are
			// cleared. With the default, value 6 unlocks and value 4 relocks.
			int numberOfDaysRequiredForFourthLight = StoreData.getStoreData().getDictionary("dailyRewards").getInt("fourthDailySpinDays", 5);
			if (getSaveGame().gameData.dailySpin.daysThatAllAdsWereViewed >= numberOfDaysRequiredForFourthLight) {
				getSaveGame().gameData.dailySpin.unlockedFourthLight = true;
				getSaveGame().gameData.dailySpin.unlockedFourthLightDate = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());
			} else {
				getSaveGame().gameData.dailySpin.unlockedFourthLight = false;
				getSaveGame().gameData.dailySpin.unlockedFourthLightDate = null;
			}
		});
		
		// Saved under showTonsOfAds, the key read when the class loads.
		addVariableCommand("tonsOfAds", false, (value) -> {
			tonsOfAds = getBooleanValue(value);
			Preferences.getSharedPreferences().set("showTonsOfAds", tonsOfAds);
		});

		// Requires a current game controller.
		addVariableCommand("ballVisible",false, (value) -> {
			MainApplication.getMainApplication().getCurrentGameController().getBallController().getBallDisplayer().setBallVisible(getBooleanValue(value));
		});

		addVariableCommand("hookIndicatorVisible", false, (value) -> {
			hookIndicatorVisible = getBooleanValue(value);
		});
		
		addVariableCommand("venueVisible",false, (value) -> {
			GameScene scene = getSaveGame().gameScene;
			scene.getAlley().setVisible(getBooleanValue(value));
		});

		// Both revenue commands pass the raw string to analytics without parsing it.
		addVariableCommand("iap_revenue",false, (value) -> {
			Analytics.setVariable("iap_revenue", value);
		});

		addVariableCommand("offerwall_revenue",false, (value) -> {
			Analytics.setVariable("offerwall_revenue", value);
		});

		addVariableCommand("addEXP",  true, (value) -> {
			long numExp = PropertyListFetcher.convertToLong(value, 0);
			// A negative amount is clamped so the total cannot drop below zero: with 500
			// experience, -800 becomes -500. An unparsable value awards 0.
			if (numExp < 0) {
				numExp = Math.max(numExp, -getSaveGame().experienceManager.getExperience());
			}
			getSaveGame().experienceManager.awardExperience(numExp);
		});

		addVariableCommand("setLevel", true, (value) -> {
			// Capped at 9999 and ignored below 1, which includes the -1 fallback for unparsable
			// input.
			double targetLevel = PropertyListFetcher.convertToDouble(value, -1);
			targetLevel = Math.min(9999, targetLevel);
			if (targetLevel < 1) {
				return;
			}

			// Calculate how much EXP is required to get to target level, ignoring fractional component.
			ExperienceManager experienceManager = getSaveGame().experienceManager;
			// Example: 12.5 takes the base experience for level 12 plus half the experience needed
			// from 12 to 13. At 9999 no fraction is added, since anything above 9999 was already
			// capped to 9999.0.
			int level = (int) targetLevel;
			long newExperience = ExperienceManager.getBaseLevelExperience(level);

			// Add EXP for fractional level - get % of required EXP for specified level.
			if (level < 9999) {
				newExperience += (long) ((targetLevel - level) * ExperienceManager.getExperienceToNextLevel(level));
			}

			// Calculate how much EXP must be added to get to this new total EXP.
			long numExp = newExperience - experienceManager.getExperience();
			// Awards the difference from the current total, which is negative when lowering the
			// level.
			experienceManager.awardExperience(numExp, false);
			if (experienceManager.getExperience() != (newExperience)) {
				// Rounding errors from fractional calculations can leave the total off, so correct it once more.
				numExp = newExperience - experienceManager.getExperience();
				experienceManager.awardExperience(numExp, false);
			}
		});

		addVariableCommand("setPins",  true, (value) -> {
			BowlingSimulation bowlingSim = BowlingSimulationComponent.simulation;
			// Without a parseable value, all ten low bits are set. The simulation is reset first
			// because the alley then rebuilds its pins from that simulation.
			int pinsStanding = PropertyListFetcher.convertToInt(value, 0b1111111111);
			bowlingSim.resetStandingPins(pinsStanding, true);

			AlleyView alley = getSaveGame().gameScene.getAlley();
			alley.resetPins(bowlingSim);
		});
		
		
		// These multiplayer setters use 0 when the value does not parse.
		addVariableCommand("setMultiplayerWinsToday", true, (value) -> {
			getSaveGame().multiplayer.setMultiplayerWins(PropertyListFetcher.convertToInt(value, 0));
		});
		
		addVariableCommand("setMultiplayerGamesExplicitlyWon", true, (value) -> {
			getSaveGame().gameData.stats.setMultiplayerGamesExplicitlyWon(PropertyListFetcher.convertToInt(value, 0),true);
		});
		
		addVariableCommand("setMultiplayerGamesWonByforfeit", true, (value) -> {
			getSaveGame().gameData.stats.setMultiplayerGamesWonByforfeit(PropertyListFetcher.convertToInt(value, 0));
		});
		
		addVariableCommand("setMultiplayerGamesExplicitlyLost", true, (value) -> {
			getSaveGame().gameData.stats.setMultiplayerGamesExplicitlyLost(PropertyListFetcher.convertToInt(value, 0),true);
		});
		
		addVariableCommand("setMultiplayerGamesForfeit", true, (value) -> {
			getSaveGame().gameData.stats.setMultiplayerGamesForfeit(PropertyListFetcher.convertToInt(value, 0));
		});
		
		addVariableCommand("setMultiplayerGamesTied", true, (value) -> {
			getSaveGame().gameData.stats.setMultiplayerGamesTied(PropertyListFetcher.convertToInt(value, 0),true);
		});
		
		addVariableCommand("setMultiplayerMaxConsecutiveChallengesCompleted", true, (value) -> {
			getSaveGame().gameData.stats.setMultiplayerMaxConsecutiveChallengesCompleted(PropertyListFetcher.convertToInt(value, 0));
		});
		
		addVariableCommand("setMultiplayerScore", true, (value) -> {
			getSaveGame().gameData.stats.overrideMultiplayerLeaderboardScore(PropertyListFetcher.convertToInt(value, 0));
		});
		
		addVariableCommand("setDailyChallengeIndex", true, (value) -> {
			getSaveGame().multiplayer.setDailyChallengeIndex(PropertyListFetcher.convertToInt(value, 0));
		});
		
		addVariableCommand("setDailyChallengeDay", true, (value) -> {
			getSaveGame().multiplayer.setDailyChallengeDay(PropertyListFetcher.convertToInt(value, 0));
		});
		
		addVariableCommand("treatInvitedPlayersAsAutomatched", true, (value) -> {
			treatInvitedPlayersAsAutomatched = getBooleanValue(value);
		});
		
		// Feeds completedPurchase directly with the PURCHASED state and an order string made of
		// "fake" plus the current date text.
		addVariableCommand("fakePurchase",  true, (value) -> {
			MainApplication app = MainApplication.getMainApplication();
			app.completedPurchase(value, Consts.PurchaseState.PURCHASED, "fake"+new Date(), null);
		});

		// Starts a purchase of the given product
		addVariableCommand("purchase",  true, (value) -> {
			Purchase purchase = Purchase.sharedInstance();
			purchase.purchase(value, null, null);
		});

		// Unknown names are ignored silently here, whereas unlockBall shows an alert.
		addVariableCommand("unownBall",  false, (value) -> {
			BowlingBall ball = BowlingBall.getBowlingBall(value.trim());
			if(ball != null)
				ball.setOwned(getSaveGame(), false);
		});
		
		addVariableCommand("ownBall",  true, (value) -> {
			BowlingBall ball = BowlingBall.getBowlingBall(value.trim());
			if(ball != null)
				ball.setOwned(getSaveGame(), true);
		});
		
		// Sets the ball for the shared human player after a trimmed lookup; unknown names are
		// ignored.
		addVariableCommand("useBall",  true, (value) -> {
			BowlingBall ball = BowlingBall.getBowlingBall(value.trim());
			if(ball != null)
				HumanPlayer.getSharedHumanPlayer().setBowlingBall(getSaveGame(), ball);
		});

		// An error dialog appears only when there is no result. A result that also carries an
		// error is logged as a warning and still opened.
		addVariableCommand("openTask", false, (value) -> {
			ProShopTask.ProShopTaskResult result = ProShopTask.createTaskFromTaskCode(getSaveGame(), value, "cheat");
			if(result.hasResult()) {
				if(result.hasError()) {
					Log.w("error creating task from %@ = %@", value, result.error);
				}
			} else {
				AnimationDialog.showDialog(null, "ERROR", result.error, "", "OK", null);
			}
			if(result.hasResult()) {
				getSaveGame().getProShop().openToTask(result.result);
			}
		});

		addVariableCommand("haptics", false, (value) -> {
			Haptics.getInstance().setHapticsEnabled(getBooleanValue(value));
		});
		
		addVariableCommand("showAllBalls", true, (value) -> {
			showAllBalls = getBooleanValue(value);
		});

		// Bonus max energy falls back to 0 for unparsable input.
		addVariableCommand("setBonusEnergy",  true, (value) -> {
			int energy = PropertyListFetcher.convertToInt(value, 0);
			getSaveGame().energy.setBonusMaxEnergy(energy);
		});

		addVariableCommand("setMoonOffset",  true, (value) -> {
			double daysOffset = PropertyListFetcher.convertToDouble(value, 0);
			// Converts days to milliseconds: 1.5 days gives 129,600,000 ms, and the cast drops any
			// fraction of a millisecond.
			offsetMoonTime = (long) (daysOffset * 24.0 * 60.0 * 60.0 * 1000);
		});
		
		// Does nothing when no online tournament is active.
		addVariableCommand("useTestServerForOnlineContest",  true, (value) -> {
			OnlineTournament activeOnlineTournament = OnlineTournament.getActiveOnlineTournament();
			if (activeOnlineTournament == null) {
				return;
			}
			activeOnlineTournament.switchToTestServer(getBooleanValue(value));
		});
		
		// Awards each trophy once, then posts ProgressiveTournamentContentsAdded with the
		// enclosing CheatCodes instance as sender, since this inside a lambda refers to that
		// instance.
		addSimpleCommand("addAllEventTrophies", true, () -> {
			for (ProgressiveTournament.Trophy trophy : ProgressiveTournament.Trophy.getAllTrophies()) {
				getSaveGame().gameData.stats.progressiveTournamentTrophyEarned(trophy, 1);
			}
			
			NotificationCenter notificationCenter = NotificationCenter.getDefaultCenter();
			notificationCenter.postNotification("ProgressiveTournamentContentsAdded", this);
		});
		
		addVariableCommand("addEventTrophy", true, (value) -> {
			String[] tokens = value.split(",");
			String name = tokens[0];
			
			// "name" awards 1, "name,3" awards 3, and "name,x" awards 0. Tokens are not trimmed,
			// so "name, 3" fails parseInt and awards 0. With three or more tokens the count stays
			// 1. Only the first trophy with a matching identifier counts, and the notification is
			// posted even when none matched.
			int count = 1;
			if(tokens.length == 2) {
				try {
					count = Integer.parseInt(tokens[1]);
				} catch (NumberFormatException e) {
					count = 0;
				}
			}
			
			for (ProgressiveTournament.Trophy trophy : ProgressiveTournament.Trophy.getAllTrophies()) {
				if (trophy.identifier.equals(name)) {
					getSaveGame().gameData.stats.progressiveTournamentTrophyEarned(trophy, count);
					break;
				}
			}
			
			NotificationCenter notificationCenter = NotificationCenter.getDefaultCenter();
			notificationCenter.postNotification("ProgressiveTournamentContentsAdded", this);
		});

		// Forfeits only the current event series, then resets all progressive tournament data;
		// resetAllEvents forfeits every current event state first.
		addSimpleCommand("resetEvent", true, () -> {
			// Tell save game we forfeited this game series
			GameState gameState = getSaveGame().gameStates.getCurrentState(GameSeries.Category.Event);
			if (gameState != null) {
				getSaveGame().gameStates.finishGameSeries(gameState, GameState.GameFinishReason.FORFEITED);
			}

			// Reset progressive tournament data
			getSaveGame().gameData.progressiveTournaments.reset();
		});
		addSimpleCommand("resetAllEvents", true, () -> {
			// Tell save game we forfeited all game series
			for (GameState gameState : getSaveGame().gameStates.getAllCurrentStates(GameSeries.Category.Event)) {
				getSaveGame().gameStates.finishGameSeries(gameState, GameState.GameFinishReason.FORFEITED);
			}

			// Reset progressive tournament data
			getSaveGame().gameData.progressiveTournaments.reset();
		});
		// Casts the series without a check, so a current event state must hold a progressive
		// tournament series.
		addSimpleCommand("removeLosses", true, () -> {
			GameState gameState = getSaveGame().gameStates.getCurrentState(GameSeries.Category.Event);
			if (gameState != null) {
				((GameSeries.ProgressiveTournamentGameSeries) gameState.getSeries()).removeStrikes();
			}
		});
		addSimpleCommand("advanceEvent", true, () -> {
			GameState gameState = getSaveGame().gameStates.getCurrentState(GameSeries.Category.Event);
			if (gameState != null) {
				GameSeries.ProgressiveTournamentGameSeries eventSeries = (GameSeries.ProgressiveTournamentGameSeries) gameState.getSeries();
				// Before advancing, sets games started to one past the last round of the current
				// game step: first index 4 with 3 rounds gives 7.
				if (eventSeries.getCurrentStepValue().isGameStep()) {
					ProgressiveTournament.GameStep gameStep = (ProgressiveTournament.GameStep) eventSeries.getCurrentStepValue();
					eventSeries.setGamesStarted(gameStep.getFirstGameIndex() + gameStep.getRounds());
				}
				eventSeries.advanceStep(getSaveGame());
				// When a game is in progress and the new step is a game step, a fresh result is
				// stored at the current games-started index, which then moves on by one.
				if (gameState.getCurrentGameContext() != null) {
					if (eventSeries.getCurrentStepValue().isGameStep()) {
						ActiveGameData result = new ActiveGameData(getSaveGame());
						gameState.getSeriesData().setGameResult(result, eventSeries.gamesStarted());
						eventSeries.setGamesStarted(eventSeries.gamesStarted() + 1);
					}
				}
			}			
		});
		// Shows a flashing red border over the outer 5% of the screen on each side, or removes it.
		addVariableCommand("showSafeRegion", false, new VariableRunnable() {
			@Override
			public void run(String value) {
				if(getBooleanValue(value)) {
					if(safeRegionDisplayer == null) {
						safeRegionDisplayer = new View() {
							{
								// Four strips: full-width top and bottom bands 5% high, and left
								// and right bands 5% wide covering the middle 90%. On a
								// 1000-by-2000 screen the top strip is 1000 by 100, and the left
								// strip is 50 by 1800 starting at y 100.
								setupView(0.0f, 0.0f, Director.screenSize.width, Director.screenSize.height * 0.05f);
								setupView(0.0f, Director.screenSize.height * 0.05f, Director.screenSize.width * 0.05f, Director.screenSize.height * 0.9f);
								setupView(Director.screenSize.width * 0.95f, Director.screenSize.height * 0.05f, Director.screenSize.width * 0.05f, Director.screenSize.height * 0.9f);
								setupView(0.0f, Director.screenSize.height * 0.95f, Director.screenSize.width, Director.screenSize.height * 0.05f);
								// Fades to 0 over one second and back to 1 over one second,
								// forever.
								addAction(new FadeAction(this, 1.0f, 0.0f).then(new FadeAction(this, 1.0f, 1.0f)).repeatForever());
							}
							
							@Override
							public void render() {
								// If another view was added after the overlay, the bring-to-front
								// runs later on the main thread, not inside render. The window is
								// fetched again and null-checked there, because the overlay may
								// have been removed in between.
								IterableList list = getWindow().getSubviews();
								if(list.get(list.size() - 1) != this) {
									View that = this;
									Director.runOnMainThread("showSafeRegion", () -> {
										Window window = getWindow();
										if(window != null)
											window.bringSubviewToFront(that);
									});
								}
								super.render();
							}
							
							void setupView(float x, float y, float w, float h) {
								View child = new View();
								addSubview(child);
								// Coordinates are rounded to whole pixels, so 5% of 1080 becomes
								// 54.
								child.setRect(Math.round(x), Math.round(y), Math.round(w), Math.round(h));
								child.setBackgroundColor(1.0f, 0.0f, 0.0f, 1.0f);
							}
							
						};
						// Added to the key window, so the overlay stays after the console closes.
						Director.getKeyWindow().addSubview(safeRegionDisplayer);
					}
				} else {
					if(safeRegionDisplayer != null) {
						safeRegionDisplayer.removeFromParent();
						safeRegionDisplayer = null;
					}
				}
			}
		});
		
		// Resizes the focus displayer now and saves the choice, which the static initializer
		// reapplies the next time the class loads.
		addVariableCommand("disableDirectInteraction", false, (value) -> {
			boolean disable = getBooleanValue(value);
			setDisableDirectInteraction(disable);
		});		

		// Only writes preferences; the disableDirectInteraction change takes effect at the next
		// class load, since setDisableDirectInteraction is not called here.
		addVariableCommand("forceConsole", false, (value) -> {
			boolean force = getBooleanValue(value);
			Preferences.getSharedPreferences().set("cheatForceConsole", force);
			Preferences.getSharedPreferences().set("disableDirectInteraction", force);
		});

		// Resets both last-viewed states to NOT_PRESENT; unlike ownBall, the name is not trimmed.
		addVariableCommand("unseeBall",  false, (value) -> {
			BowlingBall ball = BowlingBall.getBowlingBall(value);
			if (ball != null) {
				int ballIdentifier = ball.getNumericIdentifier();
				getSaveGame().bowlingBalls.setBallStateOnDetailLastViewed(ballIdentifier,
						BowlingBallData.ViewingState.NOT_PRESENT);
				getSaveGame().bowlingBalls.setBallStateOnProShopLastViewed(ballIdentifier,
						BowlingBallData.ViewingState.NOT_PRESENT);
			}
		});

		// A negative count moves the last spun day into the past; -1 makes it the start of
		// yesterday.
		addVariableCommand("offsetSpinnerDays",  true, (value) -> {
			// Offset the last spun day by the given number of days
			getSaveGame().gameData.dailySpin.lastSpunDay = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), Integer.parseInt(value));
			getSaveGame().dailySpin.refreshDailySpinnerAvailable();
		});

		addVariableCommand("setDailySpinDays",  true, (value) -> {
			// sets the spin streak to the passed in value and makes the daily spin available
			getSaveGame().gameData.dailySpin.consecutiveSpunDays = new SecureValue(Math.max(Integer.parseInt(value) - 2, -1));
			getSaveGame().gameData.dailySpin.spinCount = new SecureValue(0);
			getSaveGame().gameData.dailySpin.lastSpunDay = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), -1);
			getSaveGame().dailySpin.refreshDailySpinnerAvailable();
		});

		addSimpleCommand("resetDailySpinnerLastSeenDay", false, () -> {
			// Resets the day the user last saw the spinner.
			getSaveGame().gameData.dailySpin.lastSeenDay = new Date(0);
		});

		// Saves the flag under useLocalTime, the key loaded when the class loads.
		addVariableCommand("useLocalTime", true, (value) -> {
			setUseLocalTime(getBooleanValue(value));
		});

		// Local time is switched on before parsing, so even a failed parse leaves it on. The value
		// must match the pattern and is read in the time zone from TimeZoneManager.
		addVariableCommand("setLocalDate", true, (value) -> {
			setUseLocalTime(true); //Make sure that local time is enabled.

			// Try to parse date.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
			try {
				dateFormat.setTimeZone(TimeZoneManager.getDefaultTimeZone());
				setLocalDate(dateFormat.parse(value));
				AnimationDialog.showDialog(getSaveGame(), "Success", "New date: " + TimeUtils.currentDate() + ". You should probably restart the app.", "", "OK", null);
			} catch (ParseException e) {
				Log.e("Invalid date: %s", e, value);
				AnimationDialog.showDialog(getSaveGame(), "Failed", "Input date was not in the proper format. No change made.", "", "Darn", null);
			}
		});

		addSimpleCommand("resetLocalDate", false, () -> {
			// Reset the local date to the real date.
			setLocalDate(TimeUtils.currentDate(true));
			AnimationDialog.showDialog(getSaveGame(), "Success", "Local date now reset to real date: " + TimeUtils.currentDate() + ". You should probably restart the app.", "", "OK", null);
		});

		addSimpleCommand("showCurrentLocalDate", false, () -> {
			// Alert info about the current local date.
			String localDateString = TimeUtils.currentDate().toString();
			AnimationDialog.showDialog(getSaveGame(), "Current local date", localDateString, "", "OK", null);
		});

		// Only the first LuckySlotsComponent of the current controller changes; unparsable values
		// give weight 1.
		addVariableCommand("setJackpotWeight", true, (value) -> {
			for(GameController.GameComponent controllerComponent : MainApplication.getMainApplication().getCurrentGameController().getComponents()) {
				if (controllerComponent instanceof LuckySlotsComponent) {
					((LuckySlotsComponent) controllerComponent).setJackpotWeight(PropertyListFetcher.convertToInt(value, 1));
					break;
				}
			}
		});

		addVariableCommand("setCloudSavingDelay", true, (value) -> {
			String[] tokens = value.split(",");
			// "2,5" sets min 2 and max 5, and "3" sets both to 3. Each part goes through
			// getDoubleValue, so "3s" reads as 3.
			if (tokens.length > 1) {
				minCloudSavingDelay = (float) getDoubleValue(tokens[0]);
				maxCloudSavingDelay = (float) getDoubleValue(tokens[1]);
			} else {
				minCloudSavingDelay = (float) getDoubleValue(value);
				maxCloudSavingDelay = minCloudSavingDelay;
			}
			// Slow saving is on whenever the max is above zero, so "0" turns it off.
			slowCloudSaving = maxCloudSavingDelay > 0f;
		});

		addVariableCommand("discardIncompatibleData",false, (value) -> {
			// Force signing in to discard incompatible data
			discardIncompatibleDataOnSignIn = getBooleanValue(value);
		});

		// Both reflection-buffer commands turn automatic tuning off after applying their setting;
		// autotune turns it back on.
		addVariableCommand("setReflectionBufferSize",false, (value) -> {
			int newReflectionBufferSize = (int) getDoubleValue(value);
			MainApplication.getPerformanceTuning().setReflectionBufferSize(CheatCodes.getGameScene(), newReflectionBufferSize);
			MainApplication.getPerformanceTuning().setAutomaticTuningEnabled(false);
		});

		addVariableCommand("setBufferedReflectionsEnabled",false, (value) -> {
			boolean enable = getBooleanValue(value);
			MainApplication.getPerformanceTuning().setBufferedReflectionsEnabled(CheatCodes.getGameScene(), enable);
			MainApplication.getPerformanceTuning().setAutomaticTuningEnabled(false);
		});

		// Clears cached scaled images, passing null for both arguments.
		addSimpleCommand("clearImageCache", false, () -> {
			ScaledImageDataProvider.clearCachedImages(null, null);
		});

		// Unlocks every quickplay-available opponent, every location and every oil pattern;
		// OilPattern.values() shows that OilPattern is an enum.
		addSimpleCommand("unlockAllQuickplayItems", true, () -> {
			SaveGame saveGame = getSaveGame();
			Iterator<String> playerIdentifierIterator = ComputerPlayer.getPlayerIdentifierIterator();
			while (playerIdentifierIterator.hasNext()) {
				String identifier = playerIdentifierIterator.next();
				if (ComputerPlayer.isPlayerAvailableForQuickplay(identifier)) {
					Unlockables.setLocked(saveGame, Unlockables.Type.OPPONENT, identifier, false, "other");
				}
			}

			for (Location location : Location.getAllLocations()) {
				Unlockables.setLocked(saveGame, Unlockables.Type.LOCATION, location.getIdentifier(), false, "other");
			}

			for (OilPattern oilPattern : OilPattern.values()) {
				Unlockables.setLocked(saveGame, Unlockables.Type.OIL_PATTERN, oilPattern.getName(), false, "other");
			}
		});

		// An unknown opponent brings up an alert whose Show All button lists every
		// quickplay-available identifier; Cancel does nothing. The venue, oil and circuit commands
		// below follow the same pattern.
		addVariableCommand("unlockOpponent", true, (value) -> {
			if (ComputerPlayer.isPlayerAvailableForQuickplay(value)) {
				Unlockables.setLocked(getSaveGame(), Unlockables.Type.OPPONENT, value, false, "other");
			} else {
				DialogView.DialogResult result = DebugAlert.ShowAlert("Unknown opponent", value + " is not a known opponent", "Show All", "Cancel");
				if (result == DialogView.DialogResult.OK) {
					StringBuilder allOpponentsString = new StringBuilder();
					Iterator<String> playerIdentifierIterator = ComputerPlayer.getPlayerIdentifierIterator();
					while (playerIdentifierIterator.hasNext()) {
						String identifier = playerIdentifierIterator.next();
						if (ComputerPlayer.isPlayerAvailableForQuickplay(identifier)) {
							allOpponentsString.append(identifier).append("\n");
						}
					}

					DebugAlert.ShowAlert("All Quickplay Opponents", allOpponentsString.toString(), "OK", null);
				}
			}
		});

		addVariableCommand("unlockVenue", true, (value) -> {
			Location location = Location.getLocation(value);
			if (location != null) {
				Unlockables.setLocked(getSaveGame(), Unlockables.Type.LOCATION, value, false, "other");
			} else {
				DialogView.DialogResult result = DebugAlert.ShowAlert("Unknown venue", value + " is not a known venue", "Show All", "Cancel");
				if (result == DialogView.DialogResult.OK) {
					StringBuilder allVenuesString = new StringBuilder();
					for (Location eachLocation : Location.getAllLocations()) {
						allVenuesString.append(eachLocation.getIdentifier()).append("\n");
					}

					DebugAlert.ShowAlert("All Venues", allVenuesString.toString(), "OK", null);
				}
			}
		});

		addVariableCommand("unlockOil", true, (value) -> {
			OilPattern oilPattern = OilPattern.oilPatternNamed(value);
			if (oilPattern != null) {
				Unlockables.setLocked(getSaveGame(), Unlockables.Type.OIL_PATTERN, value, false, "other");
			} else {
				DialogView.DialogResult result = DebugAlert.ShowAlert("Unknown oil pattern", value + " is not a known oil pattern", "Show All", "Cancel");
				if (result == DialogView.DialogResult.OK) {							
					StringBuilder allOilPatternsString = new StringBuilder();
					for (OilPattern pattern : OilPattern.getAllOilPatterns()) {
						allOilPatternsString.append(pattern.name()).append("\n");
					}

					DebugAlert.ShowAlert("All Oil Patterns", allOilPatternsString.toString(), "OK", null);
				}
			}
		});

		// The listing covers bonus circuits only, by index from 0 up to the bonus count.
		addVariableCommand("unlockCircuit", true, (value) -> {
			Circuit circuit = Circuit.getCircuitByName(value);
			if (circuit != null) {
				Unlockables.setLocked(getSaveGame(), Unlockables.Type.CIRCUIT, value, false, "other");
			} else {
				DialogView.DialogResult result = DebugAlert.ShowAlert("Unknown bonus circuit", value + " is not a known bonus circuit", "Show All", "Cancel");
				if (result == DialogView.DialogResult.OK) {							
					StringBuilder allCircuitsString = new StringBuilder();
					for (int i = 0; i < Circuit.getCircuitCount(Circuit.CircuitType.BONUS); i++) {
						allCircuitsString.append(Circuit.getCircuit(Circuit.CircuitType.BONUS, i).getName()).append("\n");
					}

					DebugAlert.ShowAlert("All Bonus Circuits", allCircuitsString.toString(), "OK", null);
				}
			}
		});

		// For known balls this does the same as ownBall; unknown names get an alert.
		addVariableCommand("unlockBall", true, (value) -> {
			BowlingBall ball = BowlingBall.getBowlingBall(value);
			if (ball != null) {
				ball.setOwned(getSaveGame(), true);
			} else {
				DebugAlert.ShowAlert("Unknown ball", value + " is not a known ball", "OK", null);
			}
		});
		addSimpleCommand("reshowSpecialOffers", false, () -> {
			getSaveGame().gameData.preferences.setSpecialOfferPurchased(-1);
		});

		// Shows what the current and future instances of an event look like
		addVariableCommand("showEvent", false, (name) -> {
			// An unknown event name is ignored without any message.
			SaveGame saveGame = getSaveGame();
			ProgressiveTournament tournament = ProgressiveTournament.getTournament(name);
			if (tournament == null) {
				return;
			}

			// Overrides the reference date globally while stepping through instances, so
			// tournament timing reads as of each shown instance.
			Date referenceDate = TimeUtils.currentDate();
			ProgressiveTournament.overrideReferenceDate(referenceDate);

			StringBuilder description;
			String title;
			// Each pass describes the instance at referenceDate, then moves to its next start
			// date, and moves once more if that lands on the same instance key. Next shows the
			// following instance. Done leaves with the description cleared. Running out of start
			// dates leaves the last description for a Done-only alert.
			while (true) {
				List<BowlingBall> balls = tournament.getValidBalls();
				description = new StringBuilder();

				String timeDetails = "";
				// Uses 3,600,000 ms per hour, so an end 5,400,000 ms away prints 1.50 hours.
				if (tournament.getTiming().isActive()) {
					double hrsTilEnd = (tournament.getTiming().getEndDate().getTime() - referenceDate.getTime()) / 3600000.0;
					timeDetails = String.format(Locale.US, "Time remaining: %.2f hours; ", hrsTilEnd);
				} else if (tournament.getTiming().getNextStartDate() != null) {
					double hrsTilStart = (tournament.getTiming().getNextStartDate().getTime() - referenceDate.getTime()) / 3600000.0;
					timeDetails = String.format(Locale.US, "Starts in: %.2f hours; ", hrsTilStart);
				}

				description.append(String.format(Locale.US, "Date: %s; %sInstance ID: %d; Flavor: %s; ",
						DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(referenceDate),
						timeDetails, tournament.getTiming().getKey(), tournament.getUsedFlavor()));

				if (balls != null && balls.size() > 0) {
					description.append("\n\nBalls: ");
					for (int i = 0; i < balls.size(); i++) {
						description.append(balls.get(i).getIdentifier()).append("; ");
					}
				}
				description.append("Difficulty: ").append(tournament.randomRange()).append('\n');

				for (int i = 0; i < tournament.getStepCount(); i++) {
					description.append("\n").append(i).append(": ").append(tournament.getStep(i).toString(saveGame)).append("\n");
				}

				title = tournament.getName();

				int currentInstance = tournament.getTiming().getKey();
				referenceDate = tournament.getTiming().getNextStartDate();
				if (referenceDate == null) {
					break;
				}
				ProgressiveTournament.overrideReferenceDate(referenceDate);
				if (currentInstance == tournament.getTiming().getKey()) {
					referenceDate = tournament.getTiming().getNextStartDate();
					if (referenceDate == null) {
						break;
					}
					ProgressiveTournament.overrideReferenceDate(referenceDate);
				}
				
				DialogView.DialogResult result = DebugAlert.ShowAlert(title, description, "Next", "Done");
				if (result == DialogView.DialogResult.CANCEL) {
					// A null description records that the user chose Done, which skips the final
					// alert.
					description = null;
					break;
				}
			}

			if (description != null) {
				DebugAlert.ShowAlert(title, description, "Done", null);
			}

			// Reached whichever way the loop ended, so the global override is always removed.
			ProgressiveTournament.overrideReferenceDate(null);
		});

		// Acts only when the value changes: saves the flag read at class load and asks for a
		// restart.
		addVariableCommand("testGDPR", false, (value) -> {
			boolean testGDPRValue = getBooleanValue(value);
			if (testGDPR != testGDPRValue) {
				testGDPR = testGDPRValue;
				Preferences.getSharedPreferences().set("testGDPR", testGDPR);
				AnimationDialog.showDialog(getSaveGame(), "Restart Required", 
						"Restart the app for the testing GDPR change to take effect",
						"Restart App", "OK", null);
			}
		});
		
		// Setting the last bad-throw mulligan date to the epoch.
		addSimpleCommand("remulligan", true, () -> {
			getSaveGame().gameData.mulligan.lastBadThrowMulliganDate = new Date(0);
		});

		addVariableCommand("scoreCardVisible", false, (value) -> {
			scoreCardVisible = getBooleanValue(value);
		});

		addVariableCommand("hudVisible", false, (value) -> {
			hudVisible = getBooleanValue(value);
		});
		
		addVariableCommand("pauseButtonVisible", false, (value) -> {
			pauseButtonVisible = getBooleanValue(value);
		});
		
		addVariableCommand("ballSelectorVisible", false, (value) -> {
			ballSelectorVisible = getBooleanValue(value);
		});

		// Sets all five UI flags together and shows or hides the top bar through the main-thread
		// queue.
		addVariableCommand("uiVisible", false, (value) -> {
			boolean uiVisible = getBooleanValue(value);
			scoreCardVisible = uiVisible;
			hudVisible = uiVisible;
			ballSelectorVisible = uiVisible;
			pauseButtonVisible = uiVisible;
			hookIndicatorVisible = uiVisible;
			
			Director.runOnMainThread("setTopBarShowing3", () -> TopBar.setTopBarShowing(uiVisible));
		});

		addVariableCommand("autoPlay", true, (value) -> {
			autoPlay = getBooleanValue(value);
		});

		addVariableCommand("showRatePromptForce", false, (value) -> {
			// Sets the adapter's forceShow flag and keeps a local copy for the retry decision.
			boolean forceShow = RateMePromptAdapter.forceShow = getBooleanValue(value);

			// Request the rate prompt interstitial and show it once it is received
			InterstitialAdPoint interstitialAdPoint = new InterstitialAdPoint(
				"rate_interstitial",
				"SystemRatePrompt",
				false,
				null
			);
			// Only adDidReceiveAd does anything: it shows the interstitial and clears the
			// adapter's forceShow. The other callbacks are empty.
			interstitialAdPoint.setDelegate(new AdPointDelegate() {
				@Override
				public void incentivizedActionCompleted(AdPoint adPoint) {}
				@Override
				public void adClicked(AdPoint adPoint) {}
				@Override
				public void adDidHideModalView(AdPoint adPoint) {}
				@Override
				public void adDidShowModalView(AdPoint adPoint) {}
				@Override
				public void adWillHideModalView(AdPoint adPoint) {}
				@Override
				public void adWillShowModalView(AdPoint adPoint) {}
				@Override
				public void adDidReceiveAd(AdPoint adPoint) {((InterstitialAdPoint) adPoint).showInterstitialAd(null); RateMePromptAdapter.forceShow = false;}
				// Keeps retrying while the copy taken at request time is true; clearing the
				// adapter's flag later does not change it.
				@Override
				public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] futureDelayInSeconds) {
					return forceShow;
				}
			});
			interstitialAdPoint.requestInterstitialAd();
		});
		// Builds the status text on the main thread; each line names the value that lets the
		// prompt show.
		addSimpleCommand("checkRatePromptDisabled", false, () -> Director.runOnMainThread("checkRatePromptDisabled", () -> {
			boolean didShow = MainApplication.getMainApplication().hasRatedThisVersion();
			String id = String.valueOf(AppInstanceInfo.getCurrentAppInstanceInfo().getUserID());
			boolean isDisabledUser = RateMePromptDialog.isDisabledRatePromptUser(id);

			String msg = "Rated for this version? (false to show): " + didShow;
			msg += "\nSauron ID: " + id;
			msg += "\nDisabled for this id? (false to show): " + isDisabledUser;
			msg += "\nisTVVariant? (false to show): " + MainApplication.getMainApplication().isTVVariant();
			AnimationDialog.showDialog(getSaveGame(), "Checking Rate Prompt", msg, null, "OK", null);
		}));

		// Runs 0.1 seconds later on the main thread: writes null under the cheats key and asks for
		// a restart.
		addSimpleCommand("resetCheats", false, () -> {
			// Clear the stored cheats
			Director.runOnMainThread("resetCheats", () -> {
				Store.writeData(null, "cheats");
				AnimationDialog.showDialog(getSaveGame(), "Now Restart", "Restart for this change to take effect", null, "OK", null);
			}, 0.1f);
		});
		addVariableCommand("computerPlayerNeverGetsStrike", true, (value) -> {
			computerPlayerNeverGetsStrike = getBooleanValue(value);
		});

		// Resets the circuit giveaway, locks all unlockables, then resets tournament progress.
		addSimpleCommand("resetCircuitGiveaway", true, () -> {
			getSaveGame().gameData.preferences.resetCircuitGiveaway();
			Unlockables.lockAll(getSaveGame());
			resetProgress();
		});
		
		// Copies the messaging token, or a placeholder when it is not loaded yet, to the clipboard
		// on the UI thread, and shows it in a dialog through the main-thread queue. The clipboard
		// step is skipped if the service is unavailable.
		addSimpleCommand("showFirebaseID", false, () -> {
			String getFirebaseMessagingToken = MainApplication.getMainApplication().firebaseMessagingToken;
			String msgToken = getFirebaseMessagingToken == null ? "Firebase ID not loaded yet" : getFirebaseMessagingToken;

			Director.runOnUiThread(() -> {
				ClipboardManager clipboard = (ClipboardManager) MainApplication.getMainApplication().getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipData clip = ClipData.newPlainText("FirebaseMessageToken", msgToken);
					clipboard.setPrimaryClip(clip);
				}
			}, false);

			Director.runOnMainThread("showFirebaseID", () -> {
				AnimationDialog.showDialog(getSaveGame(), "Firebase ID", "FirebaseMessageToken: " + msgToken + "\n(this is copied to clipboard)", null, "OK", null);
			});
		});
		
		// Both rating resets mark the player as cheated.
		addSimpleCommand("resetRatingsPromptLastShownCount", true, () -> RateMePromptDialog.resetLastShownTimes());
		addSimpleCommand("resetRatingsPromptShown", true, () -> MainApplication.resetRatedThisVersion());
		// Test hooks for the assertion paths: one ordinary failure and one severe failure.
		addSimpleCommand("assertionFailure", false, () -> {
			Assert.fail("Test assertion failure");
		});
		addSimpleCommand("severeAssertionFailure", false, () -> {
			Assert.failSeverely("Test severe assertion failure");
		});
		// Session time is elapsed realtime minus the adapter's start and last session times, in
		// whole seconds: 900,000 elapsed, 300,000 start and 120,000 last session show 480s. The
		// minimum level falls back to 5 and the yearly maximum to 0.
		addSimpleCommand("showRatePromptStatus", false, () -> {
			Director.runOnMainThread("showRatePromptStatus", () -> {
				int minimumLevel = ConfigManager.getCachedConfiguration().getDictionary("ratePrompt", true).getInt("minLevel", 5);
				int maxRatings = ConfigManager.getCachedConfiguration().getInt("ratings_prompt_max_prompts_per_year", 0);

				StringBuilder text = new StringBuilder();
				text.append("Minimum required level: ").append(minimumLevel).append("\n");
				text.append("Current Session Time: ").append((SystemClock.elapsedRealtime() - RateMePromptAdapter.startTime - RateMePromptAdapter.lastSessionTime) / 1000).append("s").append("\n");
				text.append("Required Session Time: ").append(RateMePromptAdapter.requiredSessionTime / 1000).append("s").append("\n");
				text.append("Current Version: ").append(ConcreteApplication.getConcreteApplication().getVersionName()).append("\n");
				text.append("Last Version Rated: ").append(Preferences.getSharedPreferences().getString("CSMarketing:CSRatemePopup:lastRatedVersion")).append("\n");
				text.append("Times Rated in Last Year: ").append(RateMePromptDialog.timeStampsWithinLastYear(RateMePromptDialog.getLastShownTimes()).size()).append("\n");
				text.append("Max Ratings Per Year: ").append(maxRatings).append("\n");
				// The user counts as disabled when the stored don't-show-again flag is set or the
				// user ID is on the disabled list.
				text.append("Disabled User?: ").append(Preferences.getSharedPreferences().getBoolean("CSMarketing:CSRatemePopup:dontShowAgain") || RateMePromptDialog.isDisabledRatePromptUser(String.valueOf(AppInstanceInfo.getCurrentAppInstanceInfo().getUserID())));

				text.append("\n\n").append("Remember to set your device time to automatic. Check your internet connection too.");
				DebugAlert.ShowAlert("Rate Prompt Status", text, "Nice", null);
			});
		});

		// The value is appended as given, with no check for duplicates or known players.
		addVariableCommand("300GameTournamentPinfall", true, (value) -> {
			maxScorePinfallPlayers.add(value);
		});

		addSimpleCommand("clear300GameTournamentPinfallPlayers", false, () -> {
			maxScorePinfallPlayers.clear();
		});

		addVariableCommand("consumeBundles", true, (value) -> {
			consumeBundles = getBooleanValue(value);
			Preferences.getSharedPreferences().set("consumeBundles", consumeBundles);
		});
		
		addSimpleCommand("loadAllPromoAds", false, () -> {
			AdManager.getBannerAdPoint().loadAllAds();
			AdManager.Point.APP_LAUNCH.getAdPoint().loadAllAds();
		});
		
		// Sets the flag and saves it so it survives a restart; nothing in this class clears it.
		addSimpleCommand("failNextSnapshotCreation", false, () -> {
			failNextSnapshotCreation = true;
			Preferences.getSharedPreferences().set("failNextSnapshotCreation", true);
		});

		// Saves the flag, then asks bundles to update right away.
		addVariableCommand("forceBundleButton", true, (value) -> {
			forceBundleButton = getBooleanValue(value);
			Preferences.getSharedPreferences().set("forceBundleButton", forceBundleButton);
			getSaveGame().bundles.updateBundles();
		});
		
		// Only stores the value; it takes effect at the next class load.
		addVariableCommand("appsFlyerSandbox", false, (value) -> {
			boolean toSandbox = getBooleanValue(value);
			Preferences.getSharedPreferences().set(AppsFlyerSandboxKey, toSandbox);
		});
		
        // Writes a log line to Crashlytics, then records a non-fatal exception, so the app keeps
        // running.
        addSimpleCommand("logCrashlyticsError", false, () -> {
        	FirebaseCrashlytics.getInstance().log("Logging fake error to Crashlytics");

            final Exception ex = new Exception("Fake error");
            FirebaseCrashlytics.getInstance().recordException(ex);        	
        });
	}

	/**
	 * For every tournament of every circuit, sets best place and score to 0, marks the challenge
	 * incomplete and drops the most recent result; experience, currency and unlocks are untouched.
	 */
	private static void resetProgress() {
		int circuitCount = Circuit.getCircuitCount();
		SaveGame saveGame = getSaveGame();
		for (int i = 0; i < circuitCount; i++) {
			Circuit circuit = Circuit.getCircuit(i);
			int tournamentCount = circuit.getTournamentCount();
			for (int j = 0; j < tournamentCount; j++) {
				Tournament tournament = circuit.getTournament(j);
				String tournamentIdentifier = tournament.getIdentifier();
				saveGame.tournamentResults.setBestPlace(tournamentIdentifier, 0);
				saveGame.tournamentResults.setBestScore(tournamentIdentifier, 0, 0);
				saveGame.tournamentResults.setChallengeComplete(tournamentIdentifier, false);
				saveGame.tournamentResults.setMostRecentResult(tournamentIdentifier, null);
			}
		}
	}

	/**
	 * Shows an ad through AdManager.watchAd on the main thread and reports the outcome. While it
	 * runs, a failure observer filtered to the given adapter stores the failure reason. The watch
	 * callback removes the observer, passes the result to the normal handler, and shows a dialog
	 * with the mediated network, the result (or "success" when isMulligan is false) and any
	 * captured error.
	 */
	private static void tryShowAd(InterstitialAdAdapter adapter, AdManager.Point adPoint,boolean isMulligan) {
		// Sets tonsOfAds in memory only, without saving it.
		tonsOfAds = true;
		Director.runOnMainThread("showAd", () -> {		
			// A one-element array, so the observer lambda can write a value that the later
			// callback reads.
			Object[] errorDescription = new Object[1];
			Object observer = NotificationCenter.getDefaultCenter().addObserver("CSAdFailedNotification", adapter, notification -> {
				if (notification.getUserInfo() != null) {
					errorDescription[0] = notification.getUserInfo().get("CSAdFailureReason");
				}
			});
			AdManager.watchAd(getSaveGame(), adPoint, (saveGame,identifier, result) -> {
				NotificationCenter.getDefaultCenter().removeObserver(observer);
				AdManager.handleWatchAdCallback(saveGame, identifier, result);
				AnimationDialog.showDialog(saveGame, "Complete",
						String.format("Displayed: %s.\nResult: %s\nError: %s",adPoint.getAdPoint().getCurrentMediatedAdNetwork(), isMulligan ? 	result : "success",errorDescription[0]), null, "OK", null);
			});
		}, true);
	}
	
	/**
	 * Parses the first numeric run of the text, with 0.0 as the convertToDouble fallback: "delay
	 * 2.5s" gives 2.5.
	 */
	private double getDoubleValue(String value) {
		String numbersOnly = numbersOnly(value);
		return PropertyListFetcher.convertToDouble(numbersOnly, 0.0);
	}
	
	// Returns the first run of number characters that contains a digit
	private String numbersOnly(String value) {
		// A run is any stretch of '-', '.' and digits, and runs without a digit are dropped.
		// "abc-.5xyz" returns "-.5"; "--x12" skips "--" and returns "12"; "1-2" comes back whole,
		// since '-' is allowed inside a run. Text with no digit returns an empty string.
		boolean insideNumber = false;
		boolean hasRealNumber = false;
		int numberStart = 0;
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);

			boolean digit = ch >= '0' && ch <= '9';
			boolean numberCharacter = ch == '-' || ch == '.' || digit;

			// On leaving a run, return it if it held a digit; otherwise forget it and keep
			// scanning.
			if (insideNumber && !numberCharacter) {
				if (hasRealNumber) {
					return value.substring(numberStart, i);
				} else {
					insideNumber = false;
				}
			}

			if (!insideNumber && numberCharacter) {
				numberStart = i;
				hasRealNumber = false;
				insideNumber = true;
			}

			// Updated after the start check, so the first character of a new run counts.
			hasRealNumber = hasRealNumber || digit;
		}

		// Handles a run that reaches the end of the text.
		if (insideNumber && hasRealNumber) {
			return value.substring(numberStart);
		}

		return "";
	}
	
	/**
	 * Every command reaches the save through this method, so null means no save is loaded.
	 */
	private static SaveGame getSaveGame() {
		return SaveManager.getCurrentSaveGameOrNull();
	}

	/**
	 * Disabling makes the focus displayer cover the whole screen, and enabling shrinks it to zero
	 * size. The preference is written even when there is no displayer yet.
	 */
	public static void setDisableDirectInteraction(boolean disable) {
		FocusDisplayer displayer = FocusManager.getSharedManager().getDisplayer();
		if (displayer != null) {
			if (disable) {
				displayer.setSize(Director.screenSize);
			}
			else {
				displayer.setSize(0, 0);
			}
		}
		Preferences.getSharedPreferences().set("disableDirectInteraction", disable);
	}

	/**
	 * Searches from the top of the stack, so the most recently pushed GameScene wins; returns null
	 * when there is none.
	 */
	private static GameScene getGameScene() {
		List<Scene> sceneStack = Director.getSceneStack();
		for (int i = sceneStack.size() - 1; i >= 0; i--) {
			if (sceneStack.get(i) instanceof GameScene) {
				return (GameScene) sceneStack.get(i);
			}
		}
		return null;
	}

	/**
	 * Plays the beep for every successful command, but marks the player as cheated only when
	 * asked.
	 */
	private static void cheatActivated(boolean cheated) {
		if (cheated) {
			CheatCodes.setCheated(true);
		}

		SoundEffect.getSoundEffectNamed("cheatbeep.ogg").play();
	}

	public static boolean getCheated() {
		return cheated;
	}

	public static void setCheated(boolean toCheat) {
		cheated = toCheat;
	}

	/**
	 * Returns true if the user is allowed to use cheats.
	 */
	public static boolean getCheatsEnabled() {
		return cheatsEnabled;
	}

	/**
	 * Allows or disallows use of cheats. Cheats can only be enabled on test devices.
	 */
	public static void setCheatsEnabled(boolean enable) {
		// On a device that is not a test device, enable is treated as false, which also removes
		// the stored build.
		boolean enableCheats = enable && TestDevice.isTestDevice();
		if (enableCheats) {
			cheatActivated(false);

			Analytics.logEvent("Cheats Enabled");
			// Cheats will be disabled on the next build, but enabled for this build
			Preferences.getSharedPreferences().set("cheatsEnabledBuild", MainApplication.getMainApplication().getBuildNumberInt() + 1);
		} else {
			Preferences.getSharedPreferences().remove("cheatsEnabledBuild");
		}
		cheatsEnabled = enableCheats;
	}
	
	// Test performance on the active game
	public static void testPerformance() {
		testingPerformance = true;
		// After this call, testingPerformance stays true.
		GameplayPerformanceMeasurer.getInstance().initialize();		
	}

	// Test rendering for each Alley Location
	public static void testNextVenue() {
		// Example with 3 locations and 2 patterns: successive calls visit (0,0), (1,0), (2,0),
		// (0,1), (1,1) and (2,1), and the seventh call shows the finished dialog and clears
		// testingVenues.
		Assert.isTrue(testingVenues, "CheatCodes testingVenues is false");
		curLocation++;
		if (curLocation == locations.length) {
			curLocation = 0;
			curOilPattern++;
			if (curOilPattern == patterns.length) {
				AnimationDialog.showDialog(null, "Tested Venues", "All venues tested successfully", null, "OK", null);
				testingVenues = false;
				return;
			}
		}
		SaveGame saveGame = getSaveGame();
		// Forfeits the current normal series repeatedly until starting a game no longer requires a
		// forfeit.
		while (ForfeitGameMessage.startingGameRequiresForfeit(saveGame)) {
			saveGame.gameStates.finishGameSeries(saveGame.gameStates.getCurrentState(GameSeries.Category.Normal), GameState.GameFinishReason.FORFEITED);
		}
		
		Location location = locations[curLocation];
		
		// A venue that cannot be loaded yet is downloaded first, and the downloading dialog calls
		// playTestVenue when done; otherwise the venue plays at once.
		if(!VenuePackageLoader.getInstance().canLoadLocation(location)) {
			VenuePackageLoader.getInstance().download(location);
			new DownloadingDialog<>(saveGame, VenuePackageLoader.getInstance(), location, null, CheatCodes::playTestVenue).display();
		} else {
			playTestVenue();
		}
	}
	
	/**
	 * Sets the alley to the current location and waits for it to load. Then, on the main thread,
	 * it hides the main menu and starts a practice game with the current oil pattern as a new
	 * current state under a new controller. It reads the cursors when it runs, so they must not
	 * move in between.
	 */
	private static void playTestVenue() {
		SaveGame saveGame = getSaveGame();
		Location location = locations[curLocation];
		saveGame.gameScene.setLocation(location);
		saveGame.gameScene.getAlley().waitAlleyLoaded();
		Director.runOnMainThread("playTestVenue", ()->{
			saveGame.gameScene.getMainMenu().setOnScreen(false);
			
			OilPattern oilPattern = patterns[curOilPattern];
			android.util.Log.i("testVenues", "Testing " + location.getName() + " with oil pattern " + oilPattern.getDisplayName());
			GameSeries.PracticeGameSeries series = new GameSeries.PracticeGameSeries(null, oilPattern, location, false);
			GameState newGameState = new GameState(saveGame, series);
			newGameState.startNextGame();
			// The assertion requires the state to be accepted; testNextVenue's forfeit loop runs
			// before this point.
			Assert.isTrue(saveGame.gameStates.addCurrentState(newGameState), "CheatCodes saveGame.gameStates.addCurrentState(state) is false");

			GameController controller = GameControllerFactory.makeController(newGameState);
			saveGame.gameScene.setController(controller);
		});
	}

	/**
	 * Declared native, so its body comes from a native library rather than from Java.
	 */
	private native static void crashOnBackgroundThread();
	
	
	/**
	 * Stores the value under the same preference key that the static field reads at load.
	 */
	private void setUseLocalTime(boolean useLocal) {
		useLocalTime = useLocal;
		Preferences.getSharedPreferences().set("useLocalTime", useLocalTime);
	}

	/**
	 * The offset is the target minus real time, so a target one hour ahead gives 3,600,000. The
	 * inbox gets the same offset and checks for mail at once.
	 */
	private void setLocalDate(Date date) {
		localTimeMillisOffset = date.getTime() - TimeUtils.currentTime(true);
		Preferences.getSharedPreferences().set("localTimeMillisOffset", localTimeMillisOffset);

		InboxManager.getSharedManager().setTimeOffset(localTimeMillisOffset);
		InboxManager.getSharedManager().checkForMailNow();
	}
}
