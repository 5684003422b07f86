/*
 * Sells favorite ball slots from the "ballFavorites" list through a single shared store, each
 * priced in pins. A slot's index is parsed from its "slot_" product ID. Slots must be unlocked in
 * order, which canBePurchased checks by looking up the previous slot by its list position.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;

import java.util.List;

public class FavoriteSlotStore extends Store<FavoriteSlotStore.FavoriteSlotPurchasableItem> {

	public static class FavoriteSlotPurchasableItem extends PurchasableItem {
		private int level;
		private int slotIndex;

		private FavoriteSlotPurchasableItem(SaveGame saveGame, String identifier, int cost, int level) {
			super(saveGame, identifier, 1, CurrencyType.PINS, Integer.valueOf(cost), null);
			this.level = level;

			// Only the length is checked, not the prefix. "slot_3" yields index 3, an unparsable
			// suffix yields 0, and an ID no longer than the prefix asserts and leaves the index at
			// 0.
			if (identifier.length() > "slot_".length()) {
				slotIndex = PropertyListFetcher.convertToInt(identifier.substring("slot_".length()), 0);
			} else {
				Assert.isTrue(false, "Invalid product ID for favorite slot: %s", identifier);
			}
		}

		public int getLevel() {
			return level;
		}

		public int getSlotIndex() {
			return slotIndex;
		}

		public boolean isUnlocked(SaveGame saveGame) {
			return saveGame.favorites.isSlotUnlocked(slotIndex);
		}

		public boolean canBePurchased(SaveGame saveGame) {
			// Slot 0 can be bought whenever it is locked. Slot 2 also needs slot 1 unlocked, which
			// is read from position 1 of the item list, so the list order is expected to match the
			// slot indexes.
			return !isUnlocked(saveGame) && (slotIndex == 0 || sharedSlotStore().getPurchasableItemForSlot(saveGame, slotIndex - 1).isUnlocked(saveGame));
		}
	}

	private static final FavoriteSlotStore instance = new FavoriteSlotStore();

	public static FavoriteSlotStore sharedSlotStore() {
		return instance;
	}

	@Override
	protected List<Dictionary> getProductDictionaries(Dictionary storeData) {
		return CollectionUtil.objectsOfType(storeData.getList("ballFavorites"), Dictionary.class);
	}

	@Override
	protected StoreItem<FavoriteSlotStore.FavoriteSlotPurchasableItem> createStoreItem(SaveGame saveGame, Dictionary iapDictionary, Dictionary storeData) {
		FavoriteSlotPurchasableItem purchasableItem = new FavoriteSlotPurchasableItem(saveGame, iapDictionary.getString("productID"), iapDictionary.getInt("cost"), iapDictionary.getInt("level"));
		return new StoreItem<FavoriteSlotStore.FavoriteSlotPurchasableItem>(purchasableItem, iapDictionary);
	}

	public FavoriteSlotPurchasableItem getPurchasableItemForSlot(SaveGame saveGame, int slot) {
		List<StoreItem<FavoriteSlotPurchasableItem>> items = getItems(saveGame);
		// Looks up by list position rather than by slotIndex, and returns null past the end of the
		// list.
		if (slot < items.size()) {
			return items.get(slot).getPurchasableItem();
		}
		return null;
	}

	private FavoriteSlotStore() {}
}
