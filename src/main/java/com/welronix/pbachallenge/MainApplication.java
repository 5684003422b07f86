package com.welronix.pbachallenge;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.welronix.ads.InterstitialAdPoint;
import com.welronix.ads.adapters.RateMePromptAdapter;
import com.welronix.pbachallenge.game.AdmobManager;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.IronSourceManager;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.game.stores.BundlePurchasableItem;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.UnityContentDistributionConfig;
import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.braincloud.BrainCloudInterface;
import com.welronix.pbachallenge.gameservices.google.FirebaseAdLogic;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.gameservices.local.LocalServicesManager;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager;
import com.welronix.pbachallenge.gameservices.multiplayer.PBARoom;
import com.welronix.pbachallenge.scene.CloudSaveNotReadyScene;
import com.welronix.pbachallenge.scene.ConflictScene;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.GameSplashScene;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.ForfeitGameMessage;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughEnergyDialog;
import com.welronix.pbachallenge.ui.navmenus.MultiplayerMenu;
import com.welronix.pbachallenge.ui.navmenus.ScoreSheetMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.ConsentManager;
import com.welronix.pbachallenge.util.DeepLinkManager;
import com.welronix.pbachallenge.util.LocalNotificationsManager;
import com.welronix.pbachallenge.util.PerformanceTuning;
import com.welronix.pbachallenge.util.SauronCurrencyCollector;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.crashreport.CrashReporting;
import com.welronix.system.layout.Layout;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.view.Scene;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The launcher activity. Besides starting the game, it answers what this build offers (store,
 * ads, IAP, Google services, TV), keeps the current GameController, takes completed purchases from
 * the store and hands them to the save game, and puts up the scenes the save manager asks for.
 * <p>
 * The build is described by its build name in build.plist: "androidmarket" (Google Play),
 * "amazon"/"amazonfree" (Amazon), "clean" (no ads, offer wall or purchases, its own game data),
 * "fuhu", "mobiroo", ...
 */
public class MainApplication extends ConcreteApplication implements Purchase.PurchaseDelegate {

	private static PerformanceTuning performanceTuning;

	/** Set by Firebase Cloud Messaging once it has given this device a token; may be null. */
	public String firebaseMessagingToken;

	private GameController currentGameController;
	private boolean returnToProfilePageOnReload;
	private InterstitialAdPoint rateAdPoint;
	/** The save game and automatch setting of the invitation being accepted. */
	private SaveGame inviteSaveGame;
	private boolean inviteAutomatch;
	/** Buttons that give no haptic click. */
	private final Set<AnimationButton> ignoredHapticButtons = Collections.newSetFromMap(new WeakHashMap<AnimationButton, Boolean>());
	/** Purchases the store completed that are not yet in a save game: product ID, order ID, extras. */
	private final List<Object[]> completedPurchases = new ArrayList<Object[]>();
	/** The venue's art loaded during the splash, held until the game scene is made. */
	private volatile Object preloadedAlley;

	public MainApplication() {
		NotificationCenter.getDefaultCenter().addObserver(this, "buttonClicked", AbstractButton.BUTTON_CLICKED_NOTIFICATION, null);
	}

	/**
	 * Starts the game. A failed native library load is shown to the player, and the app ends when
	 * the message is dismissed. Otherwise crash reporting is set up, the Director and its view are
	 * made (the Director then runs while the activity is resumed), the engine's statics are set up,
	 * analytics, purchases and ads start, and the splash scene shows while the store, the
	 * venue and the save are loaded; then the game scene with the main menu replaces the splash.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String error = initializationError != null ? initializationError : GLBridge.initializationError;
		if (error != null) {
			new AlertDialog.Builder(this)
			.setTitle(error)
			.setPositiveButton("OK", (dialog, which) -> finish())
			.show();
			return;
		}

		Log.startLoggingToFile();
		CrashReporting.setMainActivity(this);
		CrashReporting.installHandlers();
		CrashReporting.reportPendingNativeCrash();
		CrashReporting.reportCrashes();

		new Director().createView(true, 8);

		ConfigManager.setConfigManager(new com.welronix.pbachallenge.gameservices.google.ConfigManager());
		initAllStatics();
		setStrings(StringFetcher.getStringFetcher("messages"));
		checkStorageSpace();

		Analytics.initialize("pbavc", BuildConfig.BUILD_TYPE, (short) 0, getStore(), null);
		SauronCurrencyCollector.getInstance().initNotificationObservers();
		if (hasIAP()) {
			Purchase.initialize(this);
		}
		ConsentManager.applyAdditionalConsent();
		if (!isSuperclean()) {
			AdmobManager.initialize();
			IronSourceManager.initialize();
			TapjoyManager.initializeTapjoy();
		}
		Haptics.initialize();
		handleIntent(getIntent());

		Director.runOnMainThread("start", () -> {
			// The cheat console opens from the key window's touches and keys once cheats are on.
			Director.getKeyWindow().addEventHandler(CheatCodes.SHARED_INSTANCE);
			// Music and sound effects stay muted as the sound settings left them.
			SoundManager.initializeSoundStates();
			Director.pushScene(new GameSplashScene());
		});
		Director.runOnBackgroundThread(() -> {
			UnityContentDistributionConfig.Initialize();
			StoreData.initializeStoreData();
			TimeUtils.initialize();
			preloadedAlley = AlleyView.preloadResources(Location.getLastLocation());
			Director.runOnMainThread("startGame", this::startGame);
		});
	}

	/**
	 * Once the store and the venue are loaded: game services and the save manager start. The first
	 * load of the save data reloads the game scene (SaveManager.dataDidReload), which replaces the
	 * splash. Main thread.
	 */
	private void startGame() {
		if (hasGoogleGameServices()) {
			GoogleGameServicesInterface.initialize();
		} else {
			LocalServicesManager.initialize();
		}
		BrainCloudInterface.initialize();
		new SaveManager(ServicesManager.getInstance().getSaveBacking());
		LocalNotificationsManager.initializeLocalNotifications(false, this);
		AdManager.setDelegate(new FirebaseAdLogic());
		AdManager.initializeAdManager();
		SaveManager.runWhenReady(() -> {
			preloadedAlley = null;
			CloudSave.setAppInitialized();
			ServicesManager.getInstance().uiAvailable();
		});
	}

	/**
	 * A launch or a new intent may come from a notification or a deep link.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		LocalNotificationsManager.reportPresentedNotifications(intent);
		if (intent.getData() != null) {
			DeepLinkManager.HandleURL(intent.getData().toString());
		}
	}

	/**
	 * The game's own statics, after the engine's: venues and computer bowlers.
	 */
	@Override
	protected void initStatics() {
		Location.initStatics();
		ComputerPlayer.initStatics();
		// The game's dialogs are animation dialogs: AnimationDialog.createDialog casts what the
		// factory makes.
		DialogView.setDialogViewFactory(AnimationDialog.FACTORY);
	}

	public static MainApplication getMainApplication() {
		return (MainApplication) getConcreteApplication();
	}

	/**
	 * The shared performance settings, made on first use (after the screen size is known).
	 */
	public static synchronized PerformanceTuning getPerformanceTuning() {
		if (performanceTuning == null) {
			performanceTuning = new PerformanceTuning();
		}
		return performanceTuning;
	}

	public static Date getBuildDate() {
		return new Date(BuildConfig.BUILD_DATE);
	}

	/**
	 * Lets the rate prompt show again in this version (cheat).
	 */
	public static void resetRatedThisVersion() {
		Preferences.getSharedPreferences().set(RateMePromptAdapter.LAST_RATED_VERSION_KEY, (String) null);
		Preferences.getSharedPreferences().set(RateMePromptAdapter.DONT_SHOW_AGAIN_KEY, false);
	}

	private static String getBuildName() {
		return Layout.getBuildName("androidmarket");
	}

	public boolean isTVVariant() {
		return ApplicationWrapper.isTVVariant();
	}

	public boolean hasFocusNavigation() {
		return ApplicationWrapper.hasFocusNavigation();
	}

	public boolean hasTouchNavigation() {
		return ApplicationWrapper.hasTouchNavigation();
	}

	public boolean hasInbox() {
		return ApplicationWrapper.hasInbox();
	}

	public boolean isControllerPresent() {
		return GamePad.hasGamePad();
	}

	/**
	 * The clean build: no ads, offer wall, purchases or social links.
	 */
	public boolean isSuperclean() {
		return getBuildName().equals("clean");
	}

	public boolean isAmazonBuild() {
		return getBuildName().startsWith("amazon");
	}

	/**
	 * The store this build is sold through.
	 */
	public AppStore getStore() {
		String buildName = getBuildName();
		if (isAmazonBuild()) {
			return AppStore.AMAZON;
		}
		if (buildName.equals("androidmarket") || buildName.equals("clean")) {
			return AppStore.GOOGLE;
		}
		for (AppStore store : AppStore.values()) {
			if (store.getStoreName().equals(buildName)) {
				return store;
			}
		}
		return AppStore.GENERIC;
	}

	/**
	 * Google Play Games (sign-in, achievements, leaderboards, cloud save) exists only in Google
	 * Play builds.
	 */
	public boolean hasGoogleGameServices() {
		return getStore() == AppStore.GOOGLE;
	}

	/**
	 * In-app purchases, where the store has billing and the build allows it.
	 */
	public boolean hasIAP() {
		AppStore store = getStore();
		return !isSuperclean() && (store == AppStore.GOOGLE || store == AppStore.DT || store == AppStore.AMAZON || store == AppStore.SAMSUNG);
	}

	public boolean canPurchasePins() {
		return hasIAP();
	}

	/**
	 * The offer wall goes with the ads: not in the clean build, not without touch.
	 */
	public boolean hasOfferWall() {
		return !isSuperclean() && hasTouchNavigation();
	}

	public String getSupportEmailAddress() {
		return "support@company.example";
	}

	/**
	 * Pins the remote configuration hands out once per save game ("freeGoldPinAward"), 0 for none.
	 */
	public int getFreeGoldPinAward() {
		return ConfigManager.getCachedConfiguration().getInt(ConfigManager.getRootKey("freeGoldPinAward"), 0);
	}

	public GameController getCurrentGameController() {
		return currentGameController;
	}

	public void setCurrentGameController(GameController gameController) {
		currentGameController = gameController;
	}

	/**
	 * Shows the rate prompt, when its ad point lets it show now.
	 */
	public void showRateInterstitial() {
		if (rateAdPoint == null) {
			rateAdPoint = new InterstitialAdPoint("rate_prompt", "SystemRatePrompt", false, null);
		}
		if (rateAdPoint.isInterstitialAdReady()) {
			rateAdPoint.showInterstitialAd(null);
		} else {
			rateAdPoint.requestInterstitialAd();
		}
	}

	public void showSurvey() {
		gotoURL("http://www.publisher.example/redir/pbavc_android_survey.html");
	}

	public void showPrivacyPolicy() {
		gotoURL("https://www.company.example/privacy-policy/");
	}

	public void addIgnoredHapticButton(AnimationButton button) {
		ignoredHapticButtons.add(button);
	}

	public void removeIgnoredHapticButton(AnimationButton button) {
		ignoredHapticButtons.remove(button);
	}

	/**
	 * Every button click gives a short haptic click, except on the ignored buttons.
	 */
	void buttonClicked(Notification notification) {
		if (!ignoredHapticButtons.contains(notification.getObject())) {
			Haptics.getInstance().play(Haptics.SHARP_CLICK_33);
		}
	}

	/**
	 * Lets the save manager's user pick between two conflicting saves.
	 */
	public void presentConflictToUser(final MainData localData, final MainData remoteData, final String conflictKey) {
		Director.runOnMainThread("presentConflictToUser", () -> Director.pushScene(new ConflictScene(localData, remoteData, conflictKey)));
	}

	/**
	 * Covers the conflict scene while cloud save data is not ready; reloadGameScene removes it.
	 * Where the reload has run first, the game is showing and nothing is covered.
	 */
	public void pushCloudSaveNotReadyScene() {
		Director.runOnMainThread("pushCloudSaveNotReadyScene", () -> {
			if (Director.getCurrentScene() instanceof ConflictScene) {
				Director.pushScene(new CloudSaveNotReadyScene());
			}
		});
	}

	/**
	 * After the next reload of the save data, the menu opens on the profile page.
	 */
	public void returnToProfilePageOnReload() {
		returnToProfilePageOnReload = true;
	}

	/**
	 * Replaces every scene with a new game scene for the save game now current, after its data was
	 * reloaded. The game that was running belongs to the old data and is disposed.
	 */
	public void reloadGameScene() {
		Director.runOnMainThread("reloadGameScene", () -> {
			if (currentGameController != null) {
				currentGameController.setState(GameController.GameControllerState.DISPOSED);
				currentGameController = null;
			}
			SaveGame saveGame = SaveManager.getInstance().getCurrentSaveGame();
			GameScene gameScene = new GameScene(saveGame);
			gameScene.finishInit();
			Director.setSceneStack(Collections.<Scene>singletonList(gameScene));
			if (returnToProfilePageOnReload) {
				returnToProfilePageOnReload = false;
				ScoreSheetMenu scoreSheet = new ScoreSheetMenu(gameScene.getMainMenu(), false);
				gameScene.getMainMenu().pushMenu(scoreSheet, false);
				scoreSheet.profile();
			}
		});
	}

	/**
	 * Accepts a multiplayer invitation. Any unfinished game is forfeited first (the player may
	 * refuse), and with chargeEntryFee the player must have the energy for the entry fee. Once the
	 * room is joined, the multiplayer menu opens for it; automatch tells that menu whether the
	 * opponent was matched automatically.
	 */
	public void acceptMultiplayerGameInvite(final SaveGame saveGame, final String inviteID, final boolean chargeEntryFee, final boolean automatch) {
		while (ForfeitGameMessage.startingGameRequiresForfeit(saveGame)) {
			if (!ForfeitGameMessage.forfeitGame(saveGame, GameSeries.Category.Normal)) {
				return;
			}
		}
		int entryFee = saveGame.multiplayer.getEntryFee();
		if (chargeEntryFee && saveGame.energy.getEnergy() < entryFee) {
			NotEnoughEnergyDialog.displayNotEnoughEnergyDialog(saveGame, entryFee, () -> acceptMultiplayerGameInvite(saveGame, inviteID, chargeEntryFee, automatch));
			return;
		}
		// Keep the save open while the room is joined and played.
		SaveManager.getInstance().setLockedOpenForMultiplayer(true);
		inviteSaveGame = saveGame;
		inviteAutomatch = automatch;
		NotificationCenter.getDefaultCenter().removeObserver(this, MultiplayerManager.PLAYER_SELECT_FINISHED_NOTIFICATION, null);
		NotificationCenter.getDefaultCenter().addObserver(this, "invitedRoomReady", MultiplayerManager.PLAYER_SELECT_FINISHED_NOTIFICATION, null);
		MultiplayerManager.getMultiplayerManager().acceptInvitation(inviteID);
	}

	/**
	 * The room of an accepted invitation is joined: its game starts in the multiplayer menu.
	 */
	void invitedRoomReady(Notification notification) {
		NotificationCenter.getDefaultCenter().removeObserver(this, MultiplayerManager.PLAYER_SELECT_FINISHED_NOTIFICATION, null);
		SaveGame saveGame = inviteSaveGame;
		GameState gameState = new GameState(saveGame, new GameSeries.MultiplayerGameSeries((PBARoom) notification.getUserInfo().get("room")));
		if (saveGame.gameStates.addCurrentState(gameState)) {
			MultiplayerMenu menu = new MultiplayerMenu(saveGame.gameScene.getMainMenu(), gameState);
			saveGame.gameScene.getMainMenu().pushMenu(menu, true);
			menu.setIsAutomatch(inviteAutomatch);
		} else {
			Log.w("Could not add the game of the accepted invitation");
		}
	}

	// ---- Purchase.PurchaseDelegate ----

	/**
	 * Called by the store for a completed purchase. It is kept until consumeCompletedPurchases
	 * hands it to a save game.
	 */
	@Override
	public void completedPurchase(String itemName, Consts.PurchaseState purchaseState, String signedData, Dictionary otherData) {
		if (purchaseState != Consts.PurchaseState.PURCHASED) {
			return;
		}
		synchronized (completedPurchases) {
			completedPurchases.add(new Object[] {itemName, signedData, otherData});
		}
		Director.runOnMainThread("completedPurchase", () -> {
			SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
			if (saveGame != null) {
				consumeCompletedPurchases(saveGame);
			}
		});
	}

	@Override
	public void completedAsCanceledOrRefunded(String productId, Consts.PurchaseState purchaseState, String signedData) {
		Log.i("Purchase of %s ended as %s", productId, purchaseState);
	}

	@Override
	public void failedPurchase(String itemId, Object failureReason) {
		Log.w("Purchase of %s failed: %s", itemId, failureReason);
	}

	@Override
	public boolean consumesItems() {
		return true;
	}

	/**
	 * The store's licence key for checking purchase signatures. It is not part of these sources,
	 * so the check rejects every purchase.
	 */
	@Override
	public String getSecretSauce() {
		return "";
	}

	/**
	 * Gives the save game what the completed purchases bought: each becomes a transaction in the
	 * save (pins, or a bundle's contents), and consumable products are then consumed at the store.
	 */
	public void consumeCompletedPurchases(SaveGame saveGame) {
		List<Object[]> purchases;
		synchronized (completedPurchases) {
			purchases = new ArrayList<Object[]>(completedPurchases);
			completedPurchases.clear();
		}
		for (Object[] purchase : purchases) {
			String productId = (String) purchase[0];
			Dictionary extras = (Dictionary) purchase[2];
			String token = extras == null ? null : extras.getString("consumableToken", null);
			StoreItem<?> pins = PinStore.sharedPinStore().getStoreItem(saveGame, productId);
			BundlePurchasableItem bundle = pins == null ? BundlePurchasableItem.getBundlePurchasableItem(saveGame, productId) : null;
			if (pins == null && bundle == null) {
				Log.w("Completed purchase of unknown product %s", productId);
				continue;
			}
			int cents = pins != null ? pins.getPurchasableItem().getCurrencyAmount(saveGame) : bundle.getCurrencyAmount(saveGame);
			TransactionData transaction = new TransactionData((String) purchase[1], new Date(), cents / 100f);
			// A money-tree pack pays its pins a day at a time through a tree named by the order ID; its
			// transaction keeps a pin entry of 0, as one without contents does not load back.
			Dictionary tree = pins != null && pins.getItemDefinition().getBoolean("moneyTree", false) ? pins.getItemDefinition() : null;
			if (pins != null) {
				transaction.addContents(TransactionData.PREMIUM_CURRENCY_ITEM_ID, tree != null ? 0 : pins.getPurchasableItem().getQuantity(saveGame));
			} else {
				bundle.giveContents(saveGame, transaction);
			}
			if (saveGame.mergeableData.addTransaction(transaction) && tree != null) {
				saveGame.moneyTreeManager.AddMoneyTree(tree.getInt("moneyTreePins"), tree.getInt("moneyTreeDays"), (String) purchase[1]);
			}
			if (token != null && (pins != null || bundle.isConsumable()) && Purchase.sharedInstance() != null) {
				Purchase.sharedInstance().consume(token);
			}
		}
		if (!purchases.isEmpty()) {
			SaveManager.requestSave();
		}
	}
}
