/*
 * Decides which store bundle, if any, a save game offers and whether its button should be shown.
 * updateBundles reads the cached configuration for the enable flag and minimum level, then matches
 * each featured bundle id against store data; the first valid bundle whose tryActivate succeeds
 * becomes availableBundle. becomeCurrentGame registers refreshes on store data changes and on app
 * resume, and resignCurrentGame removes both, so the two calls must be paired. When nothing can be
 * offered, disableBundles cancels the current bundle's timer, clears it and posts
 * "disableBundlesButton".
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Bundle;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class BundleManager {

	public final SaveGame saveGame;

	private Runnable updateBundlesOnResume;

	private boolean buttonEnabled;
	private int minimumRequiredLevel;

	private static final int DEFAULT_MINIMUM_REQUIRED_LEVEL = 5;

	/**
	 * The bundle that should be available to purchase.
	 */
	private Bundle availableBundle;

	public BundleManager(SaveGame saveGame) {
		this.saveGame = saveGame;
		// Any exception while loading bundles leaves bundles disabled instead of failing
		// construction of the save game's manager.
		try {
			updateBundles();
		} catch (Exception e) {
			disableBundles();
			Log.e("Error while trying to update bundles during initialization", e);
		}
	}

	/**
	 * @return the bundle that can be purchased, or null if there is none available.
	 */
	public Bundle getAvailableBundle() {
		return availableBundle;
	}

	public void becomeCurrentGame() {
		NotificationCenter.getDefaultCenter().addObserver(this, "newStoreDataLoaded", "StoreDataChanged", null);

		// Update bundles when the application resumes too
		updateBundlesOnResume = () -> Director.runOnMainThread("updateBundles", this::updateBundles);
		// The lambda is kept in a field so resignCurrentGame can remove the exact same runnable
		// instance.
		MainApplication.getMainApplication().runBeforeResume(updateBundlesOnResume);
	}

	public void resignCurrentGame() {
		NotificationCenter.getDefaultCenter().removeObserver(this);
		MainApplication.getMainApplication().removeRunnableResumeListener(updateBundlesOnResume);
	}

	/**
	 * Determine whether the bundle should currently be visible.
	 * It can be invisible if the user already owns it, or because the bundle feature
	 * isn't currently activated or whatever reason.
	 * @return whether to display the bundle button
	 */
	public boolean shouldBundleBeVisible() {
		// The cheat flag bypasses only the level and ownership checks. A disabled button, a locked
		// pro shop, or a missing or inactive bundle still hide the button.
		if (!buttonEnabled) {
			return false;
		}

		if (saveGame.experienceManager.getLevel() < minimumRequiredLevel
				&& !CheatCodes.forceBundleButton) {
			return false;
		}

		if (!saveGame.menuLockingManager.proShopUnlocked()) {
			return false;
		}

		if (availableBundle == null) {
			return false;
		}
		if (!availableBundle.isActive()) {
			return false;
		}
		if (availableBundle.owned() && !CheatCodes.forceBundleButton) {
			return false;
		}
		return true;
	}

	private void newStoreDataLoaded(Notification notification) {
		// The refresh is dispatched to the main thread rather than run in the notification
		// callback.
		Director.runOnMainThread("newStoreDataLoaded", new Runnable() {
			@Override
			public void run() {
				updateBundles();
			}
		});
	}

	/**
	 * Called when bundles need to be updated. For example when new store data is loaded.
	 */
	public void updateBundles()
	{
		Dictionary rootConfig = ConfigManager.getCachedConfiguration();
		Dictionary bundlesConfig = rootConfig.getDictionary( ConfigManager.getRootKey("bundles"), true );
		buttonEnabled = bundlesConfig.getBoolean( "showBundleButton" );
		minimumRequiredLevel = bundlesConfig.getInt( "minimumRequiredLevel", DEFAULT_MINIMUM_REQUIRED_LEVEL );

		Dictionary storeBundleData = StoreData.getStoreData().getDictionary("bundles", true);
		if (storeBundleData.isEmpty()) {
			disableBundles();
			return;
		}
		// Nothing is offered unless both the store and the config list bundles; either one empty
		// disables bundles.
		List<Dictionary> featured = bundlesConfig.getList("featuredBundles", new ArrayList<>());
		if (featured.isEmpty()) {
			disableBundles();
			return;
		}

		ArrayList<Bundle> validBundles = new ArrayList<>();
		for (Dictionary singleFeaturedConfig : featured) {
			String bundleId = singleFeaturedConfig.getString("id");

			Dictionary bundleStoreData = storeBundleData.getDictionary(bundleId, true);

			// A featured entry is kept only if its store data is non-empty and its "productID"
			// equals the configured id.
			if (bundleStoreData.isEmpty() || !bundleStoreData.getString("productID", "").equals(bundleId)) {
				continue; // not available for in-app purchase for some reason
			}

			Bundle bundle = new Bundle(saveGame, singleFeaturedConfig, bundleStoreData);
			validBundles.add(bundle);
		}

		if (validBundles.isEmpty()) {
			disableBundles();
			return;
		}

		// Only the first bundle that activates is taken. If none activates, availableBundle keeps
		// its earlier value. The old bundle's timer is cancelled before it is replaced.
		for (Bundle bundle : validBundles) {
			if (!bundle.tryActivate()) {
				continue;
			}

			if (availableBundle != null) {
				availableBundle.cancelTimer();
			}

			availableBundle = bundle;
			break;
		}
	}

	private void disableBundles() {
		if (availableBundle != null) {
			availableBundle.cancelTimer();
		}
		availableBundle = null;
		// This posts synchronously with this manager as sender, unlike setBundleAvailable, which
		// posts on the main thread with no sender.
		NotificationCenter.getDefaultCenter().postNotification("disableBundlesButton", this);
	}

	public void setBundleAvailable(boolean b) {
		// Only posts the button notification; availableBundle and the visibility checks are left
		// unchanged.
		if (b) {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread("enableBundlesButton", null);
		} else {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread("disableBundlesButton", null);
		}
	}

}
