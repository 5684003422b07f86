/*
 * Sells quickplay opponents, venues and oil patterns, with one shared store instance for each kind
 * of item. Each store reads its own list from the "quickplay" section of the store data. It skips
 * entries whose game object is unknown, or, for opponents, not available for quickplay, and gives
 * each identifier an "opponent:", "venue:" or "oil:" prefix. A venue that needs an oil pattern
 * links to the oil store's item, so the venue's price includes the oil while the oil is locked and
 * buying the venue unlocks both. A purchase spends premium currency, unlocks the item, counts it
 * for analytics and reports success on the main thread.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.Unlockables.Type;
import com.welronix.pbachallenge.userdata.Currency.CurrencyResult;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;

import java.util.List;

public class QuickplayItemsStore extends Store<QuickplayItemsStore.QuickplayPurchasableItem> {
	/**
	 * The private constructor means these three stores, created when the class loads, are the only
	 * instances; getStore and the instance getters hand them out.
	 */
	private static final QuickplayItemsStore opponentStore = new QuickplayItemsStore(Type.OPPONENT);
	private static final QuickplayItemsStore venueStore = new QuickplayItemsStore(Type.LOCATION);
	private static final QuickplayItemsStore oilStore = new QuickplayItemsStore(Type.OIL_PATTERN);
	private final Type storeType;

	/**
	 * Any kind other than the three store kinds fails the assertion and returns null.
	 */
	public static QuickplayItemsStore getStore(Type type) {
		switch (type) {
		case OPPONENT:
			return opponentStore;
		case LOCATION:
			return venueStore;
		case OIL_PATTERN:
			return oilStore;
		default:
			Assert.fail("Cannot get store %s", type);
			return null;
		}
	}

	/**
	 * These instance getters return the shared static stores no matter which store they are called
	 * on.
	 */
	public QuickplayItemsStore getOpponentStore() {
		return opponentStore;
	}

	public QuickplayItemsStore getVenueStore() {
		return venueStore;
	}

	public QuickplayItemsStore getOilStore() {
		return oilStore;
	}

	private QuickplayItemsStore(Type storeType) {
		this.storeType = storeType;
	}

	@Override
	protected List<Dictionary> getProductDictionaries(Dictionary storeData) {
		// Each store reads only its own list under "quickplay": "opponents", "venues" or "oil".
		Dictionary dictionary = storeData.getDictionary("quickplay");
		if (dictionary != null) {
			switch (storeType) {
			case OPPONENT:
				return CollectionUtil.objectsOfType(dictionary.getList("opponents"), Dictionary.class);
			case LOCATION:
				return CollectionUtil.objectsOfType(dictionary.getList("venues"), Dictionary.class);
			case OIL_PATTERN:
				return CollectionUtil.objectsOfType(dictionary.getList("oil"),	Dictionary.class);
			}
		}
		// Reached when the store data has no "quickplay" section, because every instance is built
		// with one of the three switched types.
		Assert.fail("Cannot get product dictionaries for %s", storeData);
		return null;
	}

	@Override
	protected QuickplayStoreItem createStoreItem(SaveGame saveGame, Dictionary item, Dictionary storeData) {
		// Returning null drops the entry, because Store.createItemsIfNecessary adds only non-null
		// items to its list.
		String identifier = item.getString("productID");
		int cost = item.getInt("cost");
		QuickplayPurchasableItem requiredItem = null;
		switch (storeType) {
		case OPPONENT:
			if (!ComputerPlayer.isPlayerAvailableForQuickplay(identifier)) return null;
			// The prefix lets initialize recover the item kind from a bare identifier.
			identifier = "opponent:" + identifier;
			break;
		case LOCATION: {
			Location location = Location.getLocation(identifier);
			if (location == null) return null;
			// For a venue with a required oil, the oil store's item becomes requiredItem, so the
			// venue is priced as its own cost plus the oil's cost until the oil is unlocked.
			String requiredOil = location.getRequiredOil();
			if (requiredOil != null) {
				requiredItem = oilStore.getPurchasableItem(saveGame, requiredOil);
			}
			identifier = "venue:" + identifier;
			break;
		}
		case OIL_PATTERN:
			if (OilPattern.oilPatternNamed(identifier) == null) return null;
			identifier = "oil:" + identifier;
			break;
		}

		// Every quickplay item is priced in pins and sold with a quantity of 1, which the item's
		// constructor fixes.
		QuickplayPurchasableItem purchasableItem = new QuickplayPurchasableItem(saveGame, identifier,
				storeType, CurrencyType.PINS, cost, requiredItem);
		return new QuickplayStoreItem(purchasableItem, item);
	}

	public Type getStoreType() {
		return storeType;
	}

	public void buyItem(SaveGame saveGame, QuickplayPurchasableItem item, String analyticsName, final Runnable failureCallback, final Runnable successCallback) {
		// The price comes from getCurrencyAmount, so it already includes a required oil that is
		// still locked, and one spend pays for both.
		int price = item.getCurrencyAmount(saveGame);
		String category;
		switch (item.getType()) {
		case OPPONENT:
			category = "opponent";
			break;
		case LOCATION:
			category = "location";
			break;
		case OIL_PATTERN:
			category = "oil";
			break;
		default:
			category = "error";
			break;
		}
		// The category, the identifier inside the category and analyticsName are passed along with
		// the price, so the spend is recorded against this item.
		CurrencyResult purchaseResult = saveGame.currency.premium.spend(price, category, item.getIdentifierInsideCategory(), analyticsName);
		if (purchaseResult == CurrencyResult.SUCCESS) {
			Unlockables.setLocked(saveGame, item.getType(), item.getIdentifierInsideCategory(), false, "other");
			QuickplayPurchasableItem itemWeBoughtTheRequiredItemFor = item.getIncludedRequiredPurchase();
			incrementAnalyticsVariable(item.getType());
			// The required item is unlocked only if it is still locked, which matches
			// getCurrencyAmount charging for it only in that case.
			if (itemWeBoughtTheRequiredItemFor != null && !itemWeBoughtTheRequiredItemFor.isUnlocked(saveGame)) {
				Unlockables.setLocked(saveGame, itemWeBoughtTheRequiredItemFor.getType(), itemWeBoughtTheRequiredItemFor.getIdentifierInsideCategory(), false, "other");
			}
			// Success is posted to the main thread. On failure the failure callback goes to
			// handlePurchaseError together with the price and 0.
			if (successCallback != null) {
				Director.runOnMainThread("buyItem", successCallback);
			}
		} else {
			purchaseResult.handlePurchaseError(saveGame, price, 0, failureCallback);
		}
	}
	/**
	 * Raises the purchase counter for the item's kind; any other type changes nothing.
	 */
	private void incrementAnalyticsVariable(Type type) {
		switch (type) {
		case OPPONENT:
			AnalyticsVariables.OPPONENTS_PURCHASED.increment();
			break;
		case LOCATION:
			AnalyticsVariables.LOCATIONS_PURCHASED.increment();
			break;
		case OIL_PATTERN:
			AnalyticsVariables.OIL_PATTERNS_PURCHASED.increment();
			break;
		}
	}

	/**
	 * Adds bonus text, a display title, an image name and a circuit-only flag, read from the item
	 * definition or from the game object the identifier names.
	 */
	public static class QuickplayStoreItem extends StoreItem<QuickplayPurchasableItem> {
		public QuickplayStoreItem(QuickplayPurchasableItem item,
				Dictionary definition) {
			super(item, definition);
		}

		public String getBonusText() {
			return getItemDefinition().getString("bonus");
		}

		/**
		 * For example, an OPPONENT identifier that names no player is looked up next as an oil
		 * pattern and then as a location. If none of them match, the assertion fails and null is
		 * returned.
		 */
		public String getTitle() {
			String product = getPurchasableItem().getIdentifierInsideCategory();
			// A failed lookup falls through and tries the next kind of item.
			switch (getPurchasableItem().getType()) {
			case OPPONENT: {
				Player player = Player.getPlayer(product);
				if (player != null) {
					return player.getName();
				}
			}
			case OIL_PATTERN: {
				OilPattern oilPattern = OilPattern.oilPatternNamed(product);
				if (oilPattern != null) {
					return oilPattern.getDisplayName();
				}
			}
			case LOCATION: {
				Location location = Location.getLocation(product);
				if (location != null) {
					return location.getName();
				}
				break;
			}
			}
			Assert.fail("Cannot get title for %s", this);
			return null;
		}

		/**
		 * Falls through the same way as getTitle. An opponent yields an image only when it is a
		 * ComputerPlayer; otherwise the lookup goes on to oil patterns and locations.
		 */
		public String getImage() {
			String product = getPurchasableItem().getIdentifierInsideCategory();
			switch (getPurchasableItem().getType()) {
			case OPPONENT: {
				Player player = Player.getPlayer(product);
				if (player instanceof ComputerPlayer)
					return ((ComputerPlayer) player).getQuickplayImageName();
			}
			case OIL_PATTERN: {
				OilPattern oilPattern = OilPattern.oilPatternNamed(product);
				if (oilPattern != null) {
					return oilPattern.getQuickplayImageName();
				}
			}
			case LOCATION: {
				Location location = Location.getLocation(product);
				if (location != null)
					return location.getQuickplayImageName();
				break;
			}
			}
			Assert.fail("Cannot get image for %s", this);
			return null;
		}

		public boolean isCircuitOnly() {
			return getItemDefinition().getBoolean("circuitOnly");
		}

	}

	public static class QuickplayPurchasableItem extends PurchasableItem {
		private QuickplayPurchasableItem includedRequiredPurchase;
		/**
		 * True only for items built with the no-argument constructor, whose type and required
		 * purchase are set later in initialize.
		 */
		private boolean uninitialized;

		protected QuickplayPurchasableItem(SaveGame saveGame, String identifier,
				Type type, CurrencyType currencyType, Integer currencyAmount,
				QuickplayPurchasableItem requiredPurchase) {
			super(saveGame, identifier, 1, currencyType, currencyAmount, null);
			this.includedRequiredPurchase = requiredPurchase;
			this.type = type;
		}
		QuickplayPurchasableItem() {
			this.uninitialized = true;
		}
		@Override
		protected void initialize(SaveGame saveGame, String identifier,
				int quantity, CurrencyType currencyType, Integer currencyAmount,
				PurchasableItem requiredPurchase) {
			super.initialize(saveGame, identifier, quantity, currencyType, currencyAmount, requiredPurchase);
			// For such items the kind comes from the identifier prefix. The required purchase is
			// then copied from the store's own item that has the same identifier inside the
			// category.
			if (uninitialized) {
				if (identifier.startsWith("opponent"))
					type = Type.OPPONENT;
				else if (identifier.startsWith("oil"))
					type = Type.OIL_PATTERN;
				else if (identifier.startsWith("venue"))
					type = Type.LOCATION;
				includedRequiredPurchase = QuickplayItemsStore.getStore(type).getPurchasableItem(saveGame, getIdentifierInsideCategory()).getIncludedRequiredPurchase();
			}
		}

		private Type type;

		public Type getType() {
			return type;
		}

		public boolean isUnlocked(SaveGame saveGame) {
			return Unlockables.isUnlocked(saveGame, type, getIdentifierInsideCategory());
		}

		@Override
		public int getCurrencyAmount(SaveGame saveGame) {
			// Example: a venue costing 500 whose required oil costs 200 and is locked yields 700;
			// once the oil is unlocked it yields 500.
			int cost = super.getCurrencyAmount(saveGame);
			if (includedRequiredPurchase != null && !includedRequiredPurchase.isUnlocked(saveGame)) {
				cost += includedRequiredPurchase.getCurrencyAmount(saveGame);
			}
			return cost;
		}
		
		public QuickplayPurchasableItem getIncludedRequiredPurchase() {
			return includedRequiredPurchase;
		}
	}
}
