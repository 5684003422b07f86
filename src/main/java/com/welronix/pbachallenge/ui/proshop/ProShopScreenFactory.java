/*
 * Turns a pro-shop task into either a new screen or an action that needs no screen. Implementation
 * fills three tables once. Screen identifiers and item category identifiers both map to the same
 * screen-creating lambdas, and a third table maps some screen identifiers to handlers for the
 * offer wall, a rewarded video and the bundle menu. getScreenForTask uses the item's category only
 * when the task has no screen identifier. handleTaskWithoutScreen looks only at the handler table.
 */
package com.welronix.pbachallenge.ui.proshop;

import android.app.ActivityManager;

import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.proshop.screens.BankScreen;
import com.welronix.pbachallenge.ui.proshop.screens.EnergyScreen;
import com.welronix.pbachallenge.ui.proshop.screens.MainScreen;
import com.welronix.pbachallenge.ui.proshop.screens.QuickplayScreen;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.BallsScreen;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.control.DialogView;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

public interface ProShopScreenFactory {
	/**
	 * Posted with the scene as the object each time the offer-wall task is handled.
	 */
	static String WatchButtonTappedNotification = "PBAProShopWatchButtonTapped";
	
	/**
	 * Returns a screen that matches the desired task. If there is no screen for that task, or no valid screen for the task, then it returns null.
	 */
	public ProShopScreen<?> getScreenForTask(ProShopTask task, ProShopScene proshopScene);
	
	/**
	 * Returns true if the task was handled, false if the task was not handled
	 */
	public boolean handleTaskWithoutScreen(ProShopTask task, ProShopScene proshopScene);
	
	static class Implementation implements ProShopScreenFactory {
		/**
		 * Both creator maps share lambdas, so the "pin" screen and the "pin" category build the
		 * same kind of screen. Both "main" and "quickplay" give a MainScreen.
		 */
		private Map<String, ProShopScreenCreator> screenIdentifierCreators, itemCategoryIdentifierCreators;
		private Map<String, ProShopTaskHandler> screenHandlers;
		
		Implementation(ProShop proShop) {
			final ProShop ps = proShop;
			// Each creator builds a fresh screen on every call rather than reusing one.
			ProShopScreenCreator energy = (ProShopScene proShopScene, ProShopTask task) -> new EnergyScreen(ps, proShopScene, task);
			ProShopScreenCreator opponents = (ProShopScene proShopScene, ProShopTask task) -> new QuickplayScreen(ps, proShopScene, Unlockables.Type.OPPONENT, task);
			ProShopScreenCreator venues = (ProShopScene proShopScene, ProShopTask task) -> new QuickplayScreen(ps, proShopScene, Unlockables.Type.LOCATION, task);
			ProShopScreenCreator oilpatterns = (ProShopScene proShopScene, ProShopTask task) -> new QuickplayScreen(ps, proShopScene, Unlockables.Type.OIL_PATTERN, task);
			ProShopScreenCreator balls = (ProShopScene proShopScene, ProShopTask task) -> new BallsScreen(ps, proShopScene, task);
			ProShopScreenCreator pins = (ProShopScene proShopScene, ProShopTask task) -> new BankScreen(ps, proShopScene, task);
			ProShopScreenCreator quickplay = (ProShopScene proShopScene, ProShopTask task) -> new MainScreen(ps, proShopScene, task);
			
			screenIdentifierCreators = new HashMap<>();
			screenIdentifierCreators.put("main", quickplay);
			screenIdentifierCreators.put("quickplay", quickplay);
			screenIdentifierCreators.put("pin", pins);
			screenIdentifierCreators.put("energy", energy);
			screenIdentifierCreators.put("quickplayOil", oilpatterns);
			screenIdentifierCreators.put("quickplayOpponents", opponents);
			screenIdentifierCreators.put("quickplayVenues", venues);
			screenIdentifierCreators.put("ball", balls);
			
			itemCategoryIdentifierCreators = new HashMap<>();
			itemCategoryIdentifierCreators.put("pin", pins);
			itemCategoryIdentifierCreators.put("energy", energy);
			itemCategoryIdentifierCreators.put("refill", energy);
			itemCategoryIdentifierCreators.put("oil", oilpatterns);
			itemCategoryIdentifierCreators.put("opponents", opponents);
			itemCategoryIdentifierCreators.put("venue", venues);
			itemCategoryIdentifierCreators.put("ball", balls);
			
			screenHandlers = new HashMap<>();
			// The notification is posted even when the offer wall is skipped.
			screenHandlers.put("offerwall", (ProShopScene store, ProShopTask task) -> {
				NotificationCenter.getDefaultCenter().postNotification(WatchButtonTappedNotification, store);
				// isUserAMonkey is true while the Android monkey stress tester drives the app, so
				// automated runs never open the offer wall.
				if (!ActivityManager.isUserAMonkey()) {
					TapjoyManager.tryShowOfferWall();
				}
				return true;
			});
			
			screenHandlers.put("tapjoyVideo", (ProShopScene store, ProShopTask task) -> {
				// Returns true even when the video is skipped, so the task still counts as
				// handled.
				if (!ActivityManager.isUserAMonkey()) WatchAd(store.proShop.saveGame);
				return true;
			});
			
			screenHandlers.put("bundles", (ProShopScene store, ProShopTask task) -> {
				// Returns true whether or not the bundle menu is shown.
				if (store.proShop.saveGame.bundles.shouldBundleBeVisible()) {
					store.proShop.saveGame.gameScene.getMainMenu().bundleButton.showBundleMenu();
				}
				return true;
			});	
		}
		
		/**
		 * Logs the analytics event on every call, repeats included. After each completed video it
		 * preloads the next ad and offers another. Choosing OK calls WatchAd again, so the chain
		 * continues until the user declines or a video does not complete.
		 */
		private void WatchAd(SaveGame saveGame) {
			Analytics.logEventWithTarget("Pro Shop Pins Watch Tapped", 2);
			AdManager.watchAd(saveGame, AdManager.Point.PROSHOP_WATCH_VIDEO, (sg, p, result) -> {
				AdManager.handleWatchAdCallback(sg, p, result);
				if (result == AdManager.WatchAdResult.COMPLETED) {
					AdManager.preloadAd(sg, AdManager.Point.PROSHOP_WATCH_VIDEO);
					AnimationDialog wantMoreDialog = AnimationDialog.createDialog(sg, "Success!", "I have more free ^ if you want it!", "Watch another to earn more ^ ?", "earn ^", "lose out");
					wantMoreDialog.showNonModal(() -> {
						if (wantMoreDialog.getResult() == DialogView.DialogResult.OK) {
							WatchAd(sg);
							Analytics.logEvent("WatchedAgain");
						}
					});
				}
			});
		}
		
		@Override
		public ProShopScreen<?> getScreenForTask(ProShopTask task, ProShopScene proShopScene) {
			ProShopScreenCreator creator;
			// A set but unknown screen identifier returns null without trying the item category.
			// Without a screen identifier, the task must carry an item, since getItem is
			// dereferenced.
			if (task.getScreenIdentifier() != null) {
				creator = screenIdentifierCreators.get(task.getScreenIdentifier());
				if (creator != null) {
					return creator.create(proShopScene, task);
				}
				
			} else {
				String itemCategoryIdentifier = task.getItem().getItemCategoryIdentifier();
				if (itemCategoryIdentifier != null) {
					creator = itemCategoryIdentifierCreators.get(itemCategoryIdentifier);
					if (creator != null) {
						return creator.create(proShopScene, task);
					}
				}
			}
			return null;
		}
		
		@Override
		public boolean handleTaskWithoutScreen(ProShopTask task, ProShopScene proshopScene) {
			// Tasks with no screen identifier, such as item tasks from the factory methods, are
			// never handled here.
			if (task.getScreenIdentifier() != null) {
				ProShopTaskHandler handler = screenHandlers.get(task.getScreenIdentifier());
				if (handler != null) {
					return handler.handleTask(proshopScene, task);
				}
			}
			return false;
		}
		
		private interface ProShopScreenCreator {
			public ProShopScreen<?> create(ProShopScene proshopScene, ProShopTask task);
		}
		
		private interface ProShopTaskHandler {
			public boolean handleTask(ProShopScene proshopScene, ProShopTask task);
		}
	}
}
