/*
 * Sells energy from the "shopEnergy" store list through a single shared store; items are priced in
 * pins and paid from premium currency. Each entry becomes one of two kinds: an upgrade item that
 * raises maximum energy, or, when its type is "refillBatch", a refill item whose quantity and
 * price scale with the energy the player is missing. Purchases go through buyItem, which spends
 * the currency and then calls applyItem; bundles call applyItem directly. Quantity searches
 * consider only upgrades, while getRefillItem picks the first non-upgrade.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;

import java.util.List;

public class EnergyStore extends Store<EnergyStore.EnergyPurchasableItem> {

	public static class EnergyPurchasableItem extends PurchasableItem {

		protected EnergyPurchasableItem(SaveGame saveGame, String identifier, int quantity, CurrencyType currencyType, int currencyAmount, PurchasableItem linkedItem) {
			super(saveGame, identifier, quantity, currencyType, currencyAmount, linkedItem);
		}

		EnergyPurchasableItem() {

		}

		/**
		 * Separates the two item kinds: getRefillItem takes the first item that returns false, and
		 * quantity searches keep only items that return true.
		 */
		public boolean isUpgrade() {
			return true;
		}
	}

	static class EnergyRefillPurchasableItem extends EnergyPurchasableItem {
		protected EnergyRefillPurchasableItem(SaveGame saveGame, String identifier, int quantity, CurrencyType currencyType, int currencyAmount, PurchasableItem linkedItem) {
			super(saveGame, identifier, quantity, currencyType, currencyAmount, linkedItem);
		}

		EnergyRefillPurchasableItem() {}

		// Quantity and price are scaled to the number of refill batches needed
		// to bring energy back up to the maximum.
		@Override
		public int getQuantity(SaveGame saveGame) {
			updateAmounts(saveGame);
			return quantity;
		}

		@Override
		public int getCurrencyAmount(SaveGame saveGame) {

			updateAmounts(saveGame);
			// Removes the offset applied in updateAmounts, so the result is the scaled price: the
			// base cost times the number of batches.
			return AMOUNT_OFFSET - __currencyAmount;
		}

		// stored as AMOUNT_OFFSET minus the actual price
		Integer __currencyAmount;
		int quantity;

		private void updateAmounts(SaveGame saveGame) {
			int remainder = (saveGame.energy.getMaximumEnergy() - saveGame.energy.getEnergy());

			// The parent's quantity and cost are the per-batch values read from the store entry.
			int recoveryAmount = super.getQuantity(saveGame);
			// Rounds the missing energy up to whole batches. For example, with maximum 100, energy
			// 35 and a batch of 20, the remainder of 65 gives (65 + 19) / 20 = 4 batches, so the
			// quantity is 80 and a base cost of 5 becomes 20. With full energy, both values come
			// out as 0.
			int quantityRead = (remainder + recoveryAmount - 1) / recoveryAmount;

			quantity = (recoveryAmount * quantityRead);
			__currencyAmount = AMOUNT_OFFSET - (super.getCurrencyAmount(saveGame) * quantityRead);

		}

		private static final int AMOUNT_OFFSET = 103984;

		@Override
		public boolean isUpgrade() {
			return false;
		}
	}

	private EnergyStore() {}

	public static class EnergyStoreItem extends StoreItem<EnergyPurchasableItem> {
		public EnergyStoreItem(EnergyPurchasableItem purchasableItem, Dictionary itemDefinition) {
			super(purchasableItem, itemDefinition);
		}

		public String getDisplaySequence() {
			return getItemDefinition().getString("displaySequence");
		}
	}

	private static EnergyStore instance = new EnergyStore();

	public static EnergyStore sharedEnergyStore() {
		return instance;
	}

	public EnergyPurchasableItem getRefillItem(SaveGame saveGame) {
		for (StoreItem<EnergyPurchasableItem> item : getAllItemsIncludingHidden(saveGame)) {
			if (!item.getPurchasableItem().isUpgrade()) {
				return item.getPurchasableItem();
			}
		}
		Assert.fail("Cannot get refill items for %s", saveGame);
		return null;
	}

	/**
	 * Energy that fits under the current maximum needs only a refill; anything above it needs an
	 * upgrade covering the shortfall. For example, maximum 100 and required 130 searches for 30.
	 */
	public EnergyPurchasableItem getPurchasableItemForRequiredEnergy(SaveGame saveGame, int requiredEnergy) {
		if (requiredEnergy <= saveGame.energy.getMaximumEnergy()) {
			return getRefillItem(saveGame);
		}
		return getPurchasableItemForRequiredQuantity(saveGame, requiredEnergy - saveGame.energy.getMaximumEnergy());
	}

	@Override
	protected List<StoreItem<EnergyPurchasableItem>> getItemsForQuantitySearch(SaveGame saveGame) {
		return CollectionUtil.objectsPassingTest(getItems(saveGame), new CollectionUtil.Predicate<StoreItem<EnergyPurchasableItem>>() {

			@Override
			public boolean test(StoreItem<EnergyPurchasableItem> object, int index, boolean[] stop) {
				return object.getPurchasableItem().isUpgrade();
			}
		});
	}

	@Override
	protected List<Dictionary> getProductDictionaries(Dictionary storeData) {
		return CollectionUtil.objectsOfType(storeData.getList("shopEnergy"), Dictionary.class);
	}

	@Override
	protected EnergyStoreItem createStoreItem(SaveGame saveGame, Dictionary iapDictionary, Dictionary storeData) {

		// The type decides both the subclass and the identifier prefix, "refill:" or "energy:";
		// entries without a product ID are skipped.
		boolean isRefill = "refillBatch".equals(iapDictionary.getString("type"));

		String pid = iapDictionary.getString("productID");
		if (pid == null) {
			return null;
		}

		if (!isRefill) {
			EnergyPurchasableItem item = new EnergyPurchasableItem(saveGame, "energy:" + pid, iapDictionary.getInt("energy"), CurrencyType.PINS, iapDictionary.getInt("cost"), null);
			return new EnergyStoreItem(item, iapDictionary);
		} else {
			EnergyRefillPurchasableItem item = new EnergyRefillPurchasableItem(saveGame, "refill:" + pid, iapDictionary.getInt("energy"), CurrencyType.PINS, iapDictionary.getInt("cost"), null);
			return new EnergyStoreItem(item, iapDictionary);
		}
	}

	/**
	 * Analytics is logged first, so it records the maximum and remaining energy from before the
	 * purchase. An upgrade raises the maximum before the refill, so the refill fills the new
	 * maximum, and both kinds end with energy at the maximum. pinsPrice and price are used only in
	 * the analytics event.
	 */
	public void applyItem(SaveGame saveGame, EnergyPurchasableItem item, TransactionData iapData, int pinsPrice, String price) {
		Analytics.logEvent("Energy Refreshed", String.valueOf(saveGame.energy.getMaximumEnergy()), "maxEnergy", String.valueOf(saveGame.energy.getEnergy()), "remainingEnergy", String.valueOf(pinsPrice),
				"price", price, "currency");
		if (item.isUpgrade()) {
			AnalyticsVariables.ENERGY_UPGRADES.increment();
			saveGame.energy.increaseMaxEnergy(item.getQuantity(saveGame), iapData);
		}
		saveGame.energy.awardEnergy(saveGame.energy.getMaximumEnergy());
	}

	public void buyItem(final SaveGame saveGame, final EnergyPurchasableItem energyItem, String actionSource, final Runnable onError, final Runnable onSuccess) {

		EnergyPurchasableItem item = energyItem;
		// For a refill, this is the scaled price for the energy currently missing.
		int costInTickets = item.getCurrencyAmount(saveGame);
		Currency.CurrencyResult status = saveGame.currency.premium.spend(costInTickets, null, null, actionSource);

		// On success, onSuccess is posted to the main thread; on any other result, the result's
		// own handler deals with onError.
		if (status == Currency.CurrencyResult.SUCCESS) {
			applyItem(saveGame, item, null, costInTickets, "pins");
			if (onSuccess != null)
				Director.runOnMainThread("buyItem", onSuccess);
			return;
		}

		status.handlePurchaseError(saveGame, costInTickets, 0, onError);
	}

}
