/*
 * Holds one player's save data (game, discardable and mergeable parts) and builds one manager per
 * feature, each handed this object so it can reach the data and the other managers.
 * becomeCurrentGame makes the save the live one: it turns on thread checking, attaches stored game
 * states, creates the invite displayer when game services are present and calls the managers'
 * activation hooks, and resignCurrentGame reverses most of that. checkThread is the shared guard
 * that accessors call. Once the save is activated, use is limited to the main thread and to
 * threads registered through allowUseFromAdditionalThread.
 */
package com.welronix.pbachallenge.userdata;

import android.graphics.Bitmap;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.components.RewardAnimationsComponent;
import com.welronix.pbachallenge.gameservices.multiplayer.InviteDisplayer;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.pbachallenge.util.BundleManager;
import com.welronix.pbachallenge.util.DailySpinnerManager;
import com.welronix.pbachallenge.util.MenuLockingManager;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.ui.Director;
import com.welronix.util.Assert;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SaveGame {

	/**
	 * True from becomeCurrentGame until resignCurrentGame; read through isActive.
	 */
	private boolean active;

	public final GameData gameData;
	public final DiscardableData discardableData;
	public final MergeableData mergeableData;
	public final CurrencyManager currency;
	public final InventoryManager inventory;
	public final ExperienceManager experienceManager;
	public final EnergyManager energy;
	public final GameTimer gameTimer;
	public final TournamentResultManager tournamentResults;
	public final DailySpinnerManager dailySpin;
	public final BowlingBallManager bowlingBalls;
	public final FavoriteBallsManager favorites;
	public final MultiplayerDataManager multiplayer;
	public final SaveGameStateManager gameStates;
	public final MoneyTreeManager moneyTreeManager;
	public final BundleManager bundles;
	public final MenuLockingManager menuLockingManager;
	public GameScene gameScene;
	public ProShop proShop;
	public Bitmap screenshot;
	public InviteDisplayer inviteDisplayer;
	/**
	 * The MainData this save was built from; the constructor taking separate parts leaves it null.
	 */
	MainData lastSaveData;
	/**
	 * Set by becomeCurrentGame and never cleared in this class, so once a save has been current,
	 * checkThread keeps enforcing the thread rule.
	 */
	private boolean mainThreadUseOnly;
	/**
	 * A concurrent set, so threads can be added or removed from any thread while checkThread reads
	 * it.
	 */
	private final Set<Thread> additionalSafeThreads;

	public SaveGame(MainData mainData) {
		additionalSafeThreads = ConcurrentHashMap.newKeySet();

		// The data parts are assigned before any manager is created because each manager receives
		// this object while it is still being built. A manager that reads fields in its
		// constructor sees the data but finds managers created after it still null.
		gameData = mainData.getGameData();
		discardableData = mainData.getDiscardableData();
		mergeableData = mainData.getMergeableData();
		currency = new CurrencyManager(this);
		inventory = new InventoryManager(this);
		experienceManager = new ExperienceManager(this);
		energy = new EnergyManager(this);
		gameTimer = new GameTimer(this);
		tournamentResults = new TournamentResultManager(this);
		dailySpin = new DailySpinnerManager(this);
		bowlingBalls = new BowlingBallManager(this);
		favorites = new FavoriteBallsManager(this);
		multiplayer = new MultiplayerDataManager(this);
		gameStates = new SaveGameStateManager(this);
		moneyTreeManager = new MoneyTreeManager(this);
		bundles = new BundleManager(this);
		menuLockingManager = new MenuLockingManager(this);
		lastSaveData = mainData;
	}

	/**
	 * Builds a save from separate data parts; unlike the MainData constructor it does not set
	 * lastSaveData.
	 */
	public SaveGame(GameData gameData, DiscardableData discardableData, MergeableData mergeableData) {
		additionalSafeThreads = ConcurrentHashMap.newKeySet();

		this.gameData = gameData;
		this.discardableData = discardableData;
		this.mergeableData = mergeableData;
		currency = new CurrencyManager(this);
		inventory = new InventoryManager(this);
		experienceManager = new ExperienceManager(this);
		energy = new EnergyManager(this);
		gameTimer = new GameTimer(this);
		tournamentResults = new TournamentResultManager(this);
		dailySpin = new DailySpinnerManager(this);
		bowlingBalls = new BowlingBallManager(this);
		favorites = new FavoriteBallsManager(this);
		multiplayer = new MultiplayerDataManager(this);
		gameStates = new SaveGameStateManager(this);
		moneyTreeManager = new MoneyTreeManager(this);
		bundles = new BundleManager(this);
		menuLockingManager = new MenuLockingManager(this);
	}

	//For Tests
	private SaveGame(GameData gameData, DiscardableData discardableData, MergeableData mergeableData,
			ManagerConstructor<CurrencyManager> currencyConstructor,
			ManagerConstructor<InventoryManager> inventoryConstructor,
			ManagerConstructor<ExperienceManager> experienceConstructor,
			ManagerConstructor<EnergyManager> energyConstructor,
			ManagerConstructor<GameTimer> gameTimerConstructor,
			ManagerConstructor<TournamentResultManager> tournamentResultsConstructor,
			ManagerConstructor<DailySpinnerManager> dailySpinConstructor,
			ManagerConstructor<BundleManager> bundlesConstructor,
			ManagerConstructor<BowlingBallManager> bowlingBallsConstructor,
			ManagerConstructor<FavoriteBallsManager> favoritesConstructor,
			ManagerConstructor<MultiplayerDataManager> multiplayerConstructor,
			ManagerConstructor<SaveGameStateManager> gameStatesConstructor,
			ManagerConstructor<MoneyTreeManager> moneyTreeConstructor,
			ManagerConstructor<MenuLockingManager> menuLockingConstructor) {
		// Follows the same order as the public constructors, except that bundles is built last and
		// a null factory leaves its manager null; a later call such as becomeCurrentGame then
		// throws NullPointerException on that manager.
		additionalSafeThreads = ConcurrentHashMap.newKeySet();

		this.gameData = gameData;
		this.discardableData = discardableData;
		this.mergeableData = mergeableData;
		currency = currencyConstructor == null ? null : currencyConstructor.Create(this);
		inventory = inventoryConstructor == null ? null : inventoryConstructor.Create(this);
		experienceManager = experienceConstructor == null ? null : experienceConstructor.Create(this);
		energy = energyConstructor == null ? null : energyConstructor.Create(this);
		gameTimer = gameTimerConstructor == null ? null : gameTimerConstructor.Create(this);
		tournamentResults = tournamentResultsConstructor == null ? null : tournamentResultsConstructor.Create(this);
		dailySpin = dailySpinConstructor == null ? null : dailySpinConstructor.Create(this);
		bowlingBalls = bowlingBallsConstructor == null ? null : bowlingBallsConstructor.Create(this);
		favorites = favoritesConstructor == null ? null : favoritesConstructor.Create(this);
		multiplayer = multiplayerConstructor == null ? null : multiplayerConstructor.Create(this);
		gameStates = gameStatesConstructor == null ? null : gameStatesConstructor.Create(this);
		moneyTreeManager = moneyTreeConstructor == null ? null : moneyTreeConstructor.Create(this);
		menuLockingManager = menuLockingConstructor == null ? null : menuLockingConstructor.Create(this);
		bundles = bundlesConstructor == null ? null : bundlesConstructor.Create(this);
	}

	/**
	 * The thread flag is set before checkThread runs, so this call itself must come from the main
	 * thread or a registered thread.
	 */
	public void becomeCurrentGame() {
		active = true;
		mainThreadUseOnly = true;

		checkThread();

		// Points every stored state of every category back at this save; null entries in the lists
		// are skipped.
		for (GameSeries.Category category : GameSeries.Category.categories()) {
			for (GameState state : gameData.getAllCurrentStates(category)) {
				if (state != null) {
					state.setSaveGame(this);
				}
			}
		}
		// The displayer exists only with game services, which is why resignCurrentGame checks it
		// for null.
		if (MainApplication.getMainApplication().hasGoogleGameServices()) {
			inviteDisplayer = new InviteDisplayer(this);
		}
		dailySpin.becomeCurrentGame();
		energy.becomeCurrentGame();
		bowlingBalls.becomeCurrentGame();
		tournamentResults.becomeCurrentGame();
		bundles.becomeCurrentGame();
		gameTimer.resume();
		// Seeds reward animations and new-user tracking from the loaded level and games-played
		// count, then lets the stats adjust their averages.
		RewardAnimationsComponent.resetLastRewardedLevel(experienceManager.getLevel());
		NewUserHandler.gamesPlayedLoadedFromStats(gameData.stats.getTotalGamesPlayed());
		gameData.stats.adjustAveragesIfNeeded();
		mergeableData.becomeCurrentGame();
		menuLockingManager.becomeCurrentGame();
	}

	/**
	 * Clears the active flag but not mainThreadUseOnly or the registered threads.
	 */
	public void resignCurrentGame() {
		active = false;
		if (inviteDisplayer != null) {
			inviteDisplayer.stopDisplayingInvitations();
			inviteDisplayer = null;
		}
		dailySpin.resignCurrentGame();
		energy.resignCurrentGame();
		bowlingBalls.resignCurrentGame();
		tournamentResults.resignCurrentGame();
		bundles.resignCurrentGame();
		mergeableData.resignCurrentGame();
		menuLockingManager.resignCurrentGame();
	}

	/**
	 * Merges only the mergeable part of the other save, then tells the premium currency its
	 * balance may have changed.
	 */
	public void merge(SaveGame saveGame) {
		mergeableData.merge(saveGame.mergeableData);
		currency.premium.balanceMayHaveChanged();
	}

	public void merge(MainData saveGame) {
		mergeableData.merge(saveGame.getMergeableData());
		currency.premium.balanceMayHaveChanged();
	}

	/**
	 * The && chain stops at the first part that fails, so later parts are not validated.
	 */
	public boolean validate() {
		return gameData.validate() && discardableData.validate() && mergeableData.validate();
	}

	/**
	 * Creates the pro shop on first use and reuses it afterwards; the thread check comes first, so
	 * creation happens on an allowed thread.
	 */
	public ProShop getProShop() {
		checkThread();
		if (proShop == null) {
			proShop = new ProShop(this);
		}
		return proShop;
	}

	/**
	 * Passes when the save has never been made current, when called on the main thread, or when
	 * called from a registered thread; otherwise the assertion fails.
	 */
	public void checkThread() {
		Assert.isTrue(!mainThreadUseOnly || Director.isMainThread() || additionalSafeThreads.contains(Thread.currentThread()),
				"SaveGame is being used from the wrong thread.");
	}

	/**
	 * Null is ignored. Adding the same thread twice keeps a single entry, so one disallow call
	 * removes it.
	 */
	public void allowUseFromAdditionalThread(Thread allowedThread) {
		if (allowedThread != null) {
			additionalSafeThreads.add(allowedThread);
		}
	}

	public void disallowUseFromAdditionalThread(Thread allowedThread) {
		if (allowedThread != null) {
			additionalSafeThreads.remove(allowedThread);
		}
	}

	/**
	 * Factory used by the test constructor, called with the SaveGame that is still being built.
	 */
	public interface ManagerConstructor<T> {
		public T Create(SaveGame game);
	}

	public boolean isActive() {
		return active;
	}

	public void updateScreenshot() {
	}

	/**
	 * Forwards every argument to the private constructor in the same order. Nothing is activated,
	 * so thread checks stay off until becomeCurrentGame.
	 */
	public static SaveGame createForTest(GameData gameData, DiscardableData discardableData, MergeableData mergeableData,
			ManagerConstructor<CurrencyManager> currencyConstructor,
			ManagerConstructor<InventoryManager> inventoryConstructor,
			ManagerConstructor<ExperienceManager> experienceConstructor,
			ManagerConstructor<EnergyManager> energyConstructor,
			ManagerConstructor<GameTimer> gameTimerConstructor,
			ManagerConstructor<TournamentResultManager> tournamentResultsConstructor,
			ManagerConstructor<DailySpinnerManager> dailySpinConstructor,
			ManagerConstructor<BundleManager> bundlesConstructor,
			ManagerConstructor<BowlingBallManager> bowlingBallsConstructor,
			ManagerConstructor<FavoriteBallsManager> favoritesConstructor,
			ManagerConstructor<MultiplayerDataManager> multiplayerConstructor,
			ManagerConstructor<SaveGameStateManager> gameStatesConstructor,
			ManagerConstructor<MoneyTreeManager> moneyTreeConstructor,
			ManagerConstructor<MenuLockingManager> menuLockingConstructor) {
		return new SaveGame(gameData, discardableData, mergeableData, currencyConstructor, inventoryConstructor, experienceConstructor,
				energyConstructor, gameTimerConstructor, tournamentResultsConstructor, dailySpinConstructor,
				bundlesConstructor, bowlingBallsConstructor, favoritesConstructor, multiplayerConstructor, gameStatesConstructor,
				moneyTreeConstructor, menuLockingConstructor);
	}
}
