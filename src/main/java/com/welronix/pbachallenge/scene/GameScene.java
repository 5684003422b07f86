/*
 * Hosts the bowling alley and the menus in one scene: it keeps subviews stacked by layer, sends
 * key events to the top of a key-view stack, and hands the visuals for each game mode to a
 * swappable Controller. The constructor builds the alley, its reflection and the main menu and
 * installs a MenuController. finishInit must then run on the main thread to set the save game's
 * back-reference, set up focus routing and register the notification observers. Controllers are
 * activated only once the scene has appeared; on the first appearance in the process, activation
 * waits for the app-launch ad and may jump straight into the first tournament. A location change
 * fades a cover view over the alley, loads the new venue, and fades the cover out once the alley
 * reports it has loaded or the venue package finishes downloading.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.object.ReflectionBuffer;
import com.welronix.pbachallenge.ui.BufferedAlleyView;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.IntroDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.DeepLinkManager;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.RecoveryManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * The main scene in which the alley and the menus are shown.
 */
public class GameScene extends Scene implements TopBar.TopBarDisplayingScene, AnimationDialog.KeyViewResetter {

	/**
	 * A view that belongs to a layer of the game scene.
	 */
	public interface GameSceneView {
		/**
		 * Used by addSubview to choose where the view is inserted; layers are compared by enum
		 * order.
		 */
		GameSceneLayers getGameSceneLayer();
	}

	/**
	 * Layers of the game scene.
	 *
	 * <p>Earlier constants are drawn above later ones.</p>
	 */
	public enum GameSceneLayers {		//Ordered higher on top
		DIALOG, MENU, PAUSE_SCREEN, SCORE_CARD, REWARD_ANIMATIONS, SPIN_BUTTONS, TURN_INDICATOR, INTERACTIVE_TUTORIALS, FAVORITES_BUTTONS, SPEED_HOOK_INDICATOR, HUD, PAUSE_BUTTON, BALL_ROLL_VIEW, ALLEY_FADER, LOGO, ALLEY_2D, ALLEY
	}

	/**
	 * Stack of key views. The last one receives the key events.
	 */
	private List<View> keyViews;

	/**
	 * Seconds for a full fade between transparent and opaque; a partial fade in setLocation takes
	 * a proportional share of it.
	 */
	private static final float ALLEY_FADE_DURATION = 0.25f;

	/**
	 * Whether this scene has appeared at least once.
	 */
	private boolean shown;

	/** The main menu of the game */
	private MainMenuView mainMenuView;

	/** The reflection buffer used for the alley. */
	private ReflectionBuffer reflection;

	/** The alley on which bowling is done */
	private AlleyView alley;

	/** A view above the alley that covers it while it is updating with graphics for a new location. */
	private View alleyFader;

	/** The view that wraps the alley. */
	private BufferedAlleyView alleyWrapper;

	/** The object that controls the game visuals. */
	private Controller controller;

	private FocusDisplayer focusDisplayer;
	/**
	 * Set when the current location's venue package could not be loaded yet; locationLoaded then
	 * applies the location once the package finishes, and any later setLocation clears it.
	 */
	private boolean cantLoadCurrentLocationBecauseItIsntDownloadedYet;
	/**
	 * The location the alley is showing or moving to; it changes as soon as a fade starts, before
	 * the alley has loaded it.
	 */
	private Location currentLocation;

	Vector3 tempVector = new Vector3();
	Point3D tempPoint = new Point3D();

	/**
	 * The save game given at construction; finishInit stores this scene back into it so other code
	 * can reach the scene.
	 */
	public final SaveGame saveGame;

	/**
	 * Static, so the preexisting-user event is logged at most once per process across all scenes.
	 */
	private static boolean preexistingUserEventSentThisSession = false;

	/**
	 * Becomes true when the first scene's launch-ad step finishes, so later scenes skip the ad and
	 * the first-game jump, and their constructors restore the last location.
	 */
	private static boolean launched = false;

	/**
	 * Order matters here: the key-view stack must exist before this scene is pushed as the first
	 * key view, and the main menu is added before the MenuController that shows it is set; that
	 * controller is not activated yet because the scene has not appeared.
	 */
	public GameScene(SaveGame saveGame) {
		this.saveGame = saveGame;
		alleyWrapper = new BufferedAlleyView();
		alleyWrapper.setSize(Director.screenSize);
		alley = new AlleyView(this);
		alley.setSize(Director.screenSize);
		alleyWrapper.addSubview(alley);
		addSubview(alleyWrapper);

		// The reflection takes the alley as its source and is then handed back to the alley, so
		// each refers to the other.
		reflection = new ReflectionBuffer(alley);
		addSubview(reflection);
		alley.setReflectionBuffer(reflection);

		Analytics.logEvent("Alley Loaded");
		keyViews = new ArrayList<View>();

		pushKeyView(this);

		addSubview(getMainMenu());

		setController(new MenuController(saveGame));

		// Scenes built after launch, and players who have a placing in the first tournament, start
		// at the last location; otherwise no location is set here.
		Tournament tournament = Circuit.getCircuit(0).getTournament(0);
		int bestPlace = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
		if (launched || bestPlace > 0) {
			setLocation(Location.getLastLocation());
		}
	}

	public void finishInit() {
		// Returns without doing anything off the main thread, apart from the failed assertion.
		Assert.isTrue(Director.isMainThread(), "Initialization completion must be called on the main thread.");
		if (!Director.isMainThread()) {
			return;
		}
		// Back-reference read by MenuController.showMenu and firstTimeGame.
		saveGame.gameScene = this;

		// With focus navigation, key events pass through the shared focus displayer, and the focus
		// layer stack is reset to its root with this scene as the only valid root and no focused
		// view.
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			focusDisplayer = FocusManager.getSharedManager().getDisplayer();
			FocusManager.getSharedManager().popToRootLayer();
			FocusManager.getSharedManager().getCurrentLayer().clearValidRootViews();
			FocusManager.getSharedManager().getCurrentLayer().addValidRootView(this);
			FocusManager.getSharedManager().getCurrentLayer().setFocus((String)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
		}
		// Observers are named by method: inboxClosed re-applies the top key view, and
		// locationLoaded retries a location whose package was not yet downloaded.
		NotificationCenter.getDefaultCenter().addObserver(this, "inboxClosed", "CSInboxManagerInboxViewDidDisappearNotification", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "locationLoaded", "PBAPackageLoadFinished", null);
	}
	
	private void locationLoaded(Notification note) {
		Object loadedLocation = note.getUserInfo().get("obj");
		// Acts only when the finished package belongs to the location still wanted and that
		// location was blocked on the download; packages for other locations are ignored.
		if (loadedLocation == currentLocation && cantLoadCurrentLocationBecauseItIsntDownloadedYet) {
			cantLoadCurrentLocationBecauseItIsntDownloadedYet = false;
			alley.setAlleyLocation(currentLocation);
		}
	}
	@Override
	public void pushKeyView(View newKeyView){
		setKeyView(newKeyView);
		keyViews.add(newKeyView);
	}
	
	/**
	 * Routes key events to view, or through the focus displayer when one exists. When view has no
	 * window, nothing is routed, so sceneDidAppear and resetKeyView re-apply the top of the stack
	 * later.
	 */
	private void setKeyView(View view) {
	    View realKeyView;
	    if (focusDisplayer != null) {
	        // The focus displayer receives the key events and forwards them to the view
	        focusDisplayer.setNextKeyView(view);
	        realKeyView = focusDisplayer;
	    } else {
	        realKeyView = view;
	    }
        Window window = view.getWindow();
        if (window != null) {
            window.setSendKeyEvents(realKeyView, true);
        }
	}


	@Override
	public void popKeyView(View popedView) {
		// Searches from the top, so a view pushed more than once loses only its most recent entry;
		// an unknown view leaves the stack untouched.
		int index = keyViews.lastIndexOf(popedView);
		if (index == -1) {
			Log.w("Popped view not pushed: poppedView=%s, stack=%s", popedView, keyViews);
			return;
		}
		keyViews.remove(index);
		// The next view down receives key events again; if the stack is now empty, no key view is
		// reassigned.
		if (keyViews.size() > 0) {
			setKeyView(keyViews.get(keyViews.size() - 1));
		}
	}
	
	public void inboxClosed(Notification notification) {
		resetKeyView();
	}
	
	@Override
	public synchronized void resetKeyView(){
		// Does nothing while the scene has no window or the stack is empty.
		int keyViewCount = keyViews.size();
		if (keyViewCount > 0 && getWindow() != null) {
			setKeyView(keyViews.get(keyViewCount - 1));
		}
	}

	@Override
	/**
	 * Adds in proper layer order
	 * @see com.welronix.ui.view.Scene#addSubview(com.welronix.ui.View)
	 */
	public boolean addSubview(View view) {
		if(view instanceof GameSceneView){
			GameSceneView gameSceneView = (GameSceneView) view;
			GameSceneLayers layer = gameSceneView.getGameSceneLayer();
			List<View> children = getSubviews();
			int numChildren = children.size();
			// Walks the children from the bottom and stops at the first layered child whose layer
			// is drawn above the new one (an earlier enum constant). Example: adding a HUD view to
			// children in layers ALLEY, ALLEY, MENU stops at MENU with index 2, so the view lands
			// above both alley views and below the menu. Views of the same layer are passed, so
			// the newest sits above its peers; unlayered children are passed too.
			int index = 0;
			for(int i = 0; i < numChildren; i++){
				View child = children.get(i);
				if(child instanceof GameSceneView){
					if(((GameSceneView) child).getGameSceneLayer().compareTo(layer) < 0){
						break;
					}
				}
				index++;
			}
			return insertSubview(view, index);
		}else{
			return super.addSubview(view);
		}
	}

	@Override
	public boolean insertSubview(View view, int index){
		// Every direct insert must be layered, including the views that addSubview positions by
		// layer.
		Assert.isTrue(view instanceof GameSceneView, "Game Scene subviews must all be Game Scene Views, %s is not.", view);
		return super.insertSubview(view, index);
	}
	
	@Override
	public void sceneDidAppear(boolean animated) {
		// On each appearance the focus displayer is added to the key window and the top key view
		// is re-applied, since the window may not have existed when that view was pushed.
		if (focusDisplayer != null) {
			Director.getKeyWindow().addSubview(focusDisplayer);
		}
		setKeyView(keyViews.get(keyViews.size() - 1));
		// Everything inside runs once per scene instance.
		if (!shown) {
			shown = true;
			if (!launched) {
				// Deferred work for the first appearance in the process: it marks launch as done,
				// activates the controller that was set before the scene appeared, then either
				// jumps to the first game or checks for a preexisting user.
				Runnable runAfterAppLaunchAd = new Runnable() {
					@Override
					public void run() {
						launched = true;
						if (controller != null) {
							controller.activate(GameScene.this);
						}
						if (shouldSkipToFirstGame()) {
							skipToFirstGame();
						} else {
							logPreexistingUserEvent();
						}
					}
				};

				// Runs at once while recovery data is loading or when a deep link asks to skip the
				// ad; otherwise AdManager runs it after the launch ad point.
				if("androidmarket".equals("usertesting") ||
						RecoveryManager.attemptingToLoadRecoveryData ||
						DeepLinkManager.shouldSkipAppLaunchAd()) {
					runAfterAppLaunchAd.run();
				} else {
					AdManager.hitAdPoint(saveGame, AdManager.Point.APP_LAUNCH, runAfterAppLaunchAd);
				}
			} else {
				// Later scenes activate their controller at once and never jump to the first game.
				if (controller != null) {
					controller.activate(this);
				}
				if (!shouldSkipToFirstGame()) {
					logPreexistingUserEvent();
				}
			}
		}

		// Runs on every appearance, not only the first.
		MainApplication.getMainApplication().consumeCompletedPurchases(saveGame);
	}

	public AlleyView getAlley(){
		return alley;
	}
	
	public BufferedAlleyView getAlleyRenderer() {
		return alleyWrapper;
	}

	@Override
	public void update(float deltaTime){
		// Scaling the delta time here speeds up or slows every action and animation that the
		// superclass update drives.
		super.update(deltaTime * CheatCodes.timeDistortionFactor);
	}

	public MainMenuView getMainMenu() {
		// Created lazily; the constructor calls this, so the menu exists from construction onward.
		if (mainMenuView == null) {
			mainMenuView = new MainMenuView(saveGame);
		}
		return mainMenuView;
	}

	@Override
	public boolean shouldShowTopBar() {
		return true;
	}

	@Override
	public boolean popScene() {
		//Pop Scene Not Allowed
		return false;
	}
	
	private boolean shouldSkipToFirstGame() {
	    // Returns false while the game services are signing a user back in.
	    if("androidmarket".equals("usertesting")) {
	        return false;
	    } else {
	        return !ServicesManager.getInstance().isSigningUserBackIn();
	    }
	}

	/**
	 * Returns false, after checking for a preexisting user, when a user is being signed back in or
	 * already has a placing in the first tournament. Otherwise it moves to the first tournament's
	 * venue, hides the menu and then resumes a saved Normal game, shows the menu again if that
	 * saved state has no current game, starts the first game directly when signed in, or shows the
	 * intro dialog.
	 */
	private boolean skipToFirstGame() {
		//Users being signed back in shouldn't have First Game skipped
		if(!shouldSkipToFirstGame()) {
			logPreexistingUserEvent();
			return false;
		}
		Tournament firstTournament = Circuit.getCircuit(0).getTournament(0);
		if (saveGame.tournamentResults.getBestPlace(firstTournament.getIdentifier()) > 0) {
			logPreexistingUserEvent();
			return false;
		}
		Log.d("skippingToFirstGame!");
		Location startingLocation = Location.getLocation(firstTournament.getVenue());
		Assert.isTrue(startingLocation != null, "getLocation(%s) == null", firstTournament.getVenue());
		if (startingLocation != null) {
			setLocation(startingLocation);
		}

		// Hidden first; it is shown again only when the saved Normal state has no current game.
		getMainMenu().setOnScreen(false);

		GameState normalCurrentGameState = saveGame.gameStates.getCurrentState(GameSeries.Category.Normal);
		if(normalCurrentGameState != null) {
			if (normalCurrentGameState.getCurrentGameContext() == null) {
				getMainMenu().setOnScreen(true);
			} else {
				GameController controller = GameControllerFactory.getCurrentGameController(normalCurrentGameState);
				if (controller != null) {
					setController(controller);
				} else {
					Log.w("resumed game controller is null!!!");
				}
			}
		} else {
			if(ServicesManager.getInstance().getSignedIn()) {
				firstTimeGame(null);
			} else {
			    new IntroDialog(saveGame, this).display();
			}
		}
		return true;
	}

	/**
	 * Static so other code can call it. Only players with at least one played game are checked. If
	 * they were still flagged as in the new-user funnel, the event and a data-loss issue are
	 * logged once this session. The funnel flag is cleared for every such player, so later calls
	 * log nothing.
	 */
	public static void logPreexistingUserEvent() {
		if(!preexistingUserEventSentThisSession) {
			SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
			// With no current save game the count is zero, so nothing is logged or cleared.
			int gamesPlayed = saveGame != null ? saveGame.gameData.stats.getTotalGamesPlayed() : 0;
			if (gamesPlayed > 0) {
				if(Preferences.getSharedPreferences().getBoolean("isInNewUserFunnel")) {
					Analytics.logEvent("Preexisting User Detected");
					IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Preexisting User Detected");
					preexistingUserEventSentThisSession = true;
				}
				Preferences.getSharedPreferences().set("isInNewUserFunnel", false);
			}
		}
	}

	public void firstTimeSignin() {
		ServicesManager.getInstance().signIn();
		// firstTimeGame runs when the cloud save is ready and unregisters itself, so it runs once
		// per sign-in call.
		NotificationCenter.getDefaultCenter().addObserver(this, "firstTimeGame", "SaveManagerCloudSaveReady", null);
	}

	public void firstTimeGame(Notification note) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "SaveManagerCloudSaveReady",null);
		Tournament firstTournament = Circuit.getCircuit(0).getTournament(0);

		// The current save may have been replaced by the cloud save, so it is used instead of this
		// scene's saveGame.
		SaveGame currentSaveGame = SaveManager.getInstance().getCurrentSaveGame();

		if (currentSaveGame.gameScene == null) {
			currentSaveGame.gameScene = this;
		}
		// When the current save belongs to another scene that may skip to the first game, that
		// scene handles it and nothing is started here.
		if (currentSaveGame.gameScene != this && currentSaveGame.gameScene.shouldSkipToFirstGame()) {
			currentSaveGame.gameScene.skipToFirstGame();
			return;
		}

		Analytics.logEvent("first game entered");
		
		GameState gameState = new GameState(currentSaveGame, new GameSeries.TournamentGameSeries(currentSaveGame, firstTournament));

		// addCurrentState decides whether the new tournament state is accepted; if it is not, the
		// state is discarded and the menu is shown instead of a game.
		if(currentSaveGame.gameStates.addCurrentState(gameState)) {
			currentSaveGame.gameScene.getMainMenu().setOnScreen(false);
			gameState.startNextGame();
			GameController controller = GameControllerFactory.makeController(gameState);
			setController(controller);
		} else {
			currentSaveGame.gameScene.getMainMenu().setOnScreen(true);
			gameState.discardWithoutUsing(currentSaveGame);
		}
	}

	/**
	 * Changes the location shown on the alley, fading the alley out while the new location loads.
	 *
	 * @param loc the new location
	 */
	public void setLocation(Location loc) {
		// The first location is applied without a fade-in. Later changes fade the cover in from
		// its current opacity and then load the new venue. Example: if the cover is fading out and
		// has reached opacity 0.4, the fade-in takes (1 - 0.4) * 0.25 = 0.15 seconds. Passing the
		// current location does nothing.
		if (currentLocation == null) {
			setLocationImmediately(loc);
		} else if (loc != currentLocation) {
			// Cleared so that a pending download for the previous location no longer triggers
			// locationLoaded.
			cantLoadCurrentLocationBecauseItIsntDownloadedYet = false;
			createAlleyFaderIfNecessary();

			float currentOpacity = 0;
			if (alleyFader.isVisible()) {
				currentOpacity = alleyFader.getOpacity();
			} else {
				alleyFader.setVisible(true);
				alleyFader.setOpacity(0);
			}
			// Cancels any running fade, including the fade-out added by alleyDidFinishLoading,
			// along with its follow-up step.
			alleyFader.removeAllActions();

			// Set before the fade starts, so a load that finishes for the old location fails the
			// check in alleyDidFinishLoading.
			currentLocation = loc;
			alleyFader.addAction(new SequenceAction(new FadeAction(alleyFader, (1 - currentOpacity) * ALLEY_FADE_DURATION, currentOpacity,
					1), new CallFunctionAction(this, "updateLoadedAlley")));
		}
	}

	public void setLocationImmediately(Location loc) {
		// Covers the alley fully at once and starts loading; alleyDidFinishLoading removes the
		// cover.
		if (loc != currentLocation) {
			createAlleyFaderIfNecessary();
			alleyFader.removeAllActions();
			currentLocation = loc;
			alleyFader.setOpacity(1);
			alleyFader.setVisible(true);
			updateLoadedAlley();
		}
	}

	private void createAlleyFaderIfNecessary() {
		// Built once. The cover has the alley's size and shows a tiled background stretched to
		// screen height and tinted to 60% brightness; the scene also registers here for the
		// alley's load notification.
		if (alleyFader == null) {
			class AlleyFaderView extends View implements GameSceneView {
				@Override
				public GameSceneLayers getGameSceneLayer() {
					return GameSceneLayers.ALLEY_FADER;
				}
			}
			alleyFader = new AlleyFaderView();
			alleyFader.setSize(alley.getWidth(), alley.getHeight());
			// The index just after the alley's parent in the child list places the cover directly
			// above it.
			insertSubview(alleyFader, getChildren().indexOf(alley.getSuperview()) + 1);
			alleyFader.setOpacity(0);

			ImageView background = new ImageView("store_background_tile.ctx");
			background.setDrawMode(ImageView.DrawMode.TILE);
			background.setWidth(Director.screenSize.width);
			background.setScaleY(Director.screenSize.height / background.getHeight());
			background.setColor(0.6f, 0.6f, 0.6f, 1);
			alleyFader.addSubview(background);
			
			NotificationCenter.getDefaultCenter().addObserver(this, "alleyDidFinishLoading", "PBAlleyViewDidLoad", alley);
		}
	}

	public Location getLocation() {
		return currentLocation;
	}

	private void updateLoadedAlley() {
		// Hides the alley and starts loading currentLocation. If the venue package is not
		// available yet, the flag makes locationLoaded finish the load later. If setAlleyLocation
		// returns false, the finishing step runs directly here instead of waiting for the alley's
		// load notification.
		alley.setVisible(false);
		
		if (VenuePackageLoader.getInstance().canLoadLocation(currentLocation)) {
			if (!alley.setAlleyLocation(currentLocation)) {
				alleyDidFinishLoading(null);
			}
		} else {
			cantLoadCurrentLocationBecauseItIsntDownloadedYet = true;
		}
	}

	private void alleyDidFinishLoading(Notification note) {
		// Ignores loads for a location that has since been replaced, so the cover stays up until
		// the current location loads.
		if (alley.getAlleyLocation() == currentLocation) {
			alley.setVisible(true);
			alleyFader.addAction(new SequenceAction(new FadeAction(alleyFader, ALLEY_FADE_DURATION, 1, 0), new CommonAction.ChangeVisibilityAction(alleyFader,
					false)));

			MainApplication.getPerformanceTuning().tunePerformance(this);
		}
	}

	/**
	 * Changes the controller of the screen. Deactivates the old controller and activates the new controller.
	 * This does nothing if the controller is already the new controller. The new controller is only activated
	 * if it is not null and the scene has been shown.
	 * @param newController New controller to activate
	 */
	public void setController(Controller newController) {
		if (controller != newController) {
			if (controller != null) {
				controller.deactivate(this);
			}
			controller = newController;
			// Before the first appearance the controller is only stored; sceneDidAppear activates
			// it.
			if (controller != null && shown) {
				controller.activate(this);
			}
		}
	}

	public Controller getController() {
		return controller;
	}

	/**
	 * Interface to control visuals for a game mode. A controller is responsible for the visuals of a specific kind of game.
	 * Controllers change visual settings but do not change game state.
	 */
	public interface Controller {
		/**
		 * Activates the given controller. This should change the state of any relevant visual elements.
		 * @param scene the game scene
		 */
		void activate(GameScene scene);
		/**
		 * Deactivates the given controller. This should restore the state of any modified visual elements to their original state.
		 * @param scene the game scene
		 */
		void deactivate(GameScene scene);
	}
}
