/*
 * Builds and caches the real-money bundles described under "bundles" in the store data, and each
 * bundle turns its listed identifiers into purchasable items when it is constructed. The shared
 * static cache is rebuilt lazily inside getBundlePurchasableItem in two cases: a store-data or
 * bowling-ball notification has set the dirty flag, or the computed next update time has passed.
 * On purchase, giveContents walks the inner items by category, unlocking or awarding each one and
 * recording it in the transaction data when that is supplied. contentsOwned compares how many of
 * the bundle's balls the player owns against the bundle's limit.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BundlePurchasableItem extends PurchasableItem {
	private List<PurchasableItem> bundleContents;
	private int maxAllowedBallsOwned;

	private static HashMap<String, BundlePurchasableItem> allItems;
	private static boolean bundlesNeedUpdating;
	private static Date nextUpdateTime;

	/**
	 * Holds the class lock across both the rebuild and the lookup, so a caller never reads a
	 * half-filled map; an unknown identifier returns null.
	 */
	public static BundlePurchasableItem getBundlePurchasableItem(SaveGame saveGame, String identifier) {
		synchronized (BundlePurchasableItem.class) {
			createItemsIfNecessary(saveGame);
			return allItems.get(identifier);
		}
	}

	private static void createItemsIfNecessary(SaveGame saveGame) {
		// Runs only on the first call, because every rebuild below leaves a map assigned.
		if (allItems == null) {
			// Register to hear when the store data or the bowling balls change,
			// so the bundles get rebuilt.
			NotificationCenter.getDefaultCenter().addObserver(BundlePurchasableItem.class, "storeUpdated", "StoreDataChanged", null);
			NotificationCenter.getDefaultCenter().addObserver(BundlePurchasableItem.class, "ballsUpdated", "BowlingBallsChanged", null);
		}
		// Reduces to: rebuild if a notification set the flag, or if a next update time exists and
		// is already behind the best-guess current timestamp.
		if ((!bundlesNeedUpdating && nextUpdateTime != null && nextUpdateTime.getTime() < TimeUtils.bestGuessCurrentTimestamp()) || (bundlesNeedUpdating)) {
			allItems = null;
		}
		if (allItems == null) {
			allItems = new HashMap<String, BundlePurchasableItem>();

			Dictionary storeData = StoreData.getStoreData();
			Date lastUpdateDate = null;
			Dictionary bundles = storeData.getDictionary("bundles");
			if (bundles != null) {
				// If the store data has no bundles dictionary, the empty map from above stays and
				// every lookup returns null.
				allItems = new HashMap<String, BundlePurchasableItem>(bundles.size());
				// Starts at time 0 and is passed to each override lookup; if it is still 0 after
				// the loop, nextUpdateTime becomes null and only a notification triggers the next
				// rebuild.
				Date bundleExpiredDate = new Date(0);
				for (String productId : bundles.keySet()) {
					Dictionary iapDictionary = bundles.getDictionary(productId, false);
					if (iapDictionary != null) {

						iapDictionary = StoreData.getDictionaryWithOverrides(iapDictionary, bundleExpiredDate);
						BundlePurchasableItem item = createBundle(saveGame, iapDictionary, storeData);
						if (item != null) {
							// Bundles whose contents list or product ID is missing are skipped; if
							// two entries share an identifier, only the later one is kept.
							allItems.put(item.getIdentifierInsideCategory(), item);
						}
					} else {
						// A missing or non-dictionary entry is reported and skipped, and the
						// remaining bundles are still built.
						Assert.failSeverely("Failed to find product for key " + productId + " while creating bundles");
						Log.i("Product for key " + productId + " does not exist or is not a dictionary");
					}
				}
				lastUpdateDate = bundleExpiredDate.getTime() > 0 ? bundleExpiredDate : null;
				nextUpdateTime = lastUpdateDate;
			}
			bundlesNeedUpdating = false;
		}
	}

	/**
	 * Creates the BundlePurchasableItem for the specified dictionary.
	 * 
	 * @param saveGame
	 *            The SaveGame representing the local player.
	 * @param iapDictionary
	 *            The dictionary with the bundle data to use to create the item.
	 * @param storeData
	 *            The top-level store data in case any other information needs
	 *            to be relative to that.
	 * @return The BundlePurchasableItem for the specified dictionary.
	 */
	private static BundlePurchasableItem createBundle(SaveGame saveGame, Dictionary iapDictionary, Dictionary storeData) {
		List<String> contents = CollectionUtil.objectsOfType(iapDictionary.getList("contents"), String.class);
		if (contents == null) {
			return null;
		}
		String pid = iapDictionary.getString("productID");
		if (pid == null) {
			return null;
		}

		// Converts the dollar price to integer cents; rounding instead of truncating keeps 1.99,
		// whose product with 100 can land just below 199, at 199 cents.
		return new BundlePurchasableItem(saveGame, "bundle:" + pid, contents, CurrencyType.DOLLARS, (int) Math.round(iapDictionary.getDouble("price") * 100), iapDictionary.getInt("maxBallsOwned"));
	}

	/**
	 * Only marks the cache dirty; the rebuild happens on the next getBundlePurchasableItem call.
	 */
	private static void storeUpdated(Notification n) {
		bundlesNeedUpdating = true;
	}

	private static void ballsUpdated(Notification n) {
		bundlesNeedUpdating = true;
	}

	/**
	 * The bundle itself always has quantity 1 and no linked item. Inner identifiers that fail to
	 * resolve are logged and dropped, so a bundle can end up with fewer items than listed, or with
	 * none.
	 */
	public BundlePurchasableItem(SaveGame saveGame, String identifier, List<String> innerIdentifiers, CurrencyType currencyType, Integer currencyAmount, int maxAllowedBallsOwned) {
		super(saveGame, identifier, 1, currencyType, currencyAmount, null);
		this.maxAllowedBallsOwned = maxAllowedBallsOwned;
		bundleContents = new ArrayList<PurchasableItem>();

		for (String innerIdentifier : innerIdentifiers) {
			// Bundles may not contain other bundles.
			if (innerIdentifier.startsWith("bundle:")) {
				Log.d("Bundle \"%s\" contains another bundle which is not allowed.", identifier);
				continue;
			}

			PurchasableItem i = PurchasableItem.createPurchasableItem(saveGame, innerIdentifier);
			if (i != null) {
				bundleContents.add(i);
			} else {
				IssueManager.LogIssue(IssueManager.IssueType.IAP, "Failed to create purchasable item " + innerIdentifier + " for bundle " + identifier);
			}
		}
	}

	/**
	 * Bundles count as consumable only while the cheat flag is set, and in that case contentsOwned
	 * always reports false.
	 */
	public boolean isConsumable() {
		if (CheatCodes.consumeBundles)
			return true;
		return false;
	}

	public boolean giveContents(SaveGame saveGame, TransactionData iapData) {
		IssueManager.LogIssue(IssueManager.IssueType.IAP, "Giving bundle contents");
		// Starts false for an empty bundle, so giving nothing never counts as success; later, only
		// the ball and opponent/venue/oil branches can clear it.
		boolean allItemsGivenSuccessfully = bundleContents.size() > 0;
		for (PurchasableItem innerItem : bundleContents) {
			IssueManager.LogIssue(IssueManager.IssueType.IAP, "Giving bundle item: " + innerItem.getIdentifier());
			String category = innerItem.getItemCategoryIdentifier();
			if (category.equals("ball")) {
				BowlingBall ball = BowlingBall.getBowlingBall(innerItem.getIdentifierInsideCategory());
				if (ball == null) {
					IssueManager.LogIssue(IssueManager.IssueType.IAP, "Bowling ball does not exist for identifier: " + innerItem.getIdentifierInsideCategory());
					allItemsGivenSuccessfully = false;
				} else {
					IssueManager.LogIssue(IssueManager.IssueType.IAP, "BundlePurchasableItem.giveContents(...): giving bowling ball: " + innerItem.getIdentifierInsideCategory());
					ball.setOwned(saveGame, true);
					// Balls, circuits and unlockables are granted immediately whether or not
					// transaction data exists; the transaction only records them.
					if (iapData != null) {
						iapData.addContents(ball.getNumericIdentifier(), 1);
					}
				}
			} else if (category.equals("circuit")) {
				Unlockables.setLocked(saveGame, Unlockables.Type.CIRCUIT, innerItem.getIdentifierInsideCategory(), false, "other");
				if (iapData != null) {
					iapData.addContents(Circuit.getCircuitByName(innerItem.getIdentifierInsideCategory()).getNumericIdentifier(), 1);
				}
			} else if (category.equals("opponent") || category.equals("venue") || category.equals("oil")) {
				QuickplayItemsStore.QuickplayPurchasableItem item = (QuickplayItemsStore.QuickplayPurchasableItem) innerItem;
				if (item == null) {
					allItemsGivenSuccessfully = false;
				} else {
					Unlockables.setLocked(saveGame, item.getType(), innerItem.getIdentifierInsideCategory(), false, "other");
					if (iapData != null) {
						iapData.addContents(item.getType().convertIdentifier(innerItem.getIdentifierInsideCategory()), 1);
					}
				}
			} else if (category.equals("pin")) {
				// With transaction data the pins are only recorded here, not awarded; without it
				// they are awarded straight away, with the bundle as the source.
				if (iapData != null) {
					// -1 identifies premium currency in the transaction contents
					iapData.addContents(-1, innerItem.getQuantity(saveGame));
				} else {
					saveGame.currency.premium.awardInGame(innerItem.getQuantity(saveGame), "bundle");
				}
			} else if (category.equals("ticket")) {
				if (iapData != null) {
					// -2 identifies basic currency in the transaction contents
					iapData.addContents(-2, innerItem.getQuantity(saveGame));
				} else {
					saveGame.currency.basic.awardInGame(innerItem.getQuantity(saveGame), "bundle");
				}
			} else if (category.equals("energy")) {
				EnergyStore.EnergyPurchasableItem item = (EnergyStore.EnergyPurchasableItem) innerItem;
				// Passes the bundle's own price and currency label, not the energy item's;
				// applyItem uses them only for analytics.
				EnergyStore.sharedEnergyStore().applyItem(saveGame, item, iapData, getCurrencyAmount(saveGame), getCurrencyType().getDisplayString());
			} else {
				// An unknown category is logged but leaves the success result unchanged.
				IssueManager.LogIssue(IssueManager.IssueType.IAP, "Unexpected bundle content category: " + category);
			}
		}
		return allItemsGivenSuccessfully;
	}

	/**
	 * Counts the owned balls among the contents and reports the bundle as owned only when that
	 * count is above the limit. For example, with a limit of 1, owning two of three balls gives
	 * true and owning one gives false. Items of other categories are not counted.
	 */
	public boolean contentsOwned(SaveGame saveGame) {
		if (isConsumable()) {
			return false;
		}

		int numBalls = 0;
		for (PurchasableItem innerItem : bundleContents) {
			String category = innerItem.getItemCategoryIdentifier();
			if (category.equals("ball")) {
				BowlingBall ball = BowlingBall.getBowlingBall(innerItem.getIdentifierInsideCategory());
				if (ball.owned(saveGame)) {
					numBalls++;
				}
			}
		}
		return numBalls > maxAllowedBallsOwned;
	}
}
