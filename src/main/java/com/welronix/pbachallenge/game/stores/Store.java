/*
 * Base class for stores that build their item lists lazily from store data and rebuild them when
 * that data changes or a timed override becomes due. Subclasses supply the list of product
 * dictionaries and turn each dictionary into a store item, or into null to skip it. The built list
 * is sorted by descending sort order and shared by every caller. getItems filters out items hidden
 * for a given save game, while identifier lookups search all items.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class Store<PurchasableItemType extends PurchasableItem> {

	/**
	 * Null until the first access builds it; the StoreDataChanged observer is registered at that
	 * same moment.
	 */
	private List<StoreItem<PurchasableItemType>> allItems;
	/**
	 * Set during a build from the timestamp filled in by override lookups; null means no
	 * time-based rebuild.
	 */
	Date nextUpdateTime;
	boolean storeUpdated;

	public PurchasableItemType getPurchasableItem(SaveGame saveGame, String identifier) {
		return getStoreItem(saveGame, identifier).getPurchasableItem();
	}

	/**
	 * Searches every item, hidden ones included, and returns the first match or null.
	 */
	public StoreItem<PurchasableItemType> getStoreItem(SaveGame saveGame, String identifier) {
		List<StoreItem<PurchasableItemType>> items = getAllItemsIncludingHidden(saveGame);
		for (StoreItem<PurchasableItemType> item : items) {
			if (item.getPurchasableItem().getIdentifierInsideCategory().equals(identifier)) {
				return item;
			}
		}
		return null;
	}
	/**
	 * Among visible items, moves up while the current pick is below the target and down to the
	 * smallest quantity still at or above it. Example: quantities 5, 20, 10 with a target of 8
	 * give 5, then 20, then 10. Returns null when there are no visible items.
	 */
	public PurchasableItemType getPurchasableItemForRequiredQuantity(SaveGame saveGame, int requiredQuantity) {
		PurchasableItem theOne = null;
		for (StoreItem<PurchasableItemType> item : getItems(saveGame)) {
			if (theOne == null) {
				theOne = item.getPurchasableItem();
			} else {
				PurchasableItemType current = item.getPurchasableItem();
				if ((theOne.getQuantity(saveGame) < requiredQuantity && current.getQuantity(saveGame) > theOne.getQuantity(saveGame))
						|| (theOne.getQuantity(saveGame) > requiredQuantity && current.getQuantity(saveGame) >= requiredQuantity
						&& current.getQuantity(saveGame) < theOne.getQuantity(saveGame))) {
					theOne = current;
				}
			}
		}
		return (PurchasableItemType) theOne;
	}
	/**
	 * Builds a filtered list on each call, because hidden conditions depend on the save game.
	 */
	public synchronized List<StoreItem<PurchasableItemType>> getItems(final SaveGame saveGame) {
		createItemsIfNecessary(saveGame);
		final List<StoreItem<PurchasableItemType>> items;
		items = CollectionUtil.objectsPassingTest(allItems, new CollectionUtil.Predicate<StoreItem<PurchasableItemType>>() {
			@Override
			public boolean test(StoreItem<PurchasableItemType> object,
					int index, boolean[] stop) {
				return !object.isHidden(saveGame);
			}
		});
		return items;
	}
	/**
	 * Returns the store's own list, so callers share it.
	 */
	public synchronized List<StoreItem<PurchasableItemType>> getAllItemsIncludingHidden(SaveGame saveGame) {
		createItemsIfNecessary(saveGame);
		return allItems;
	}

	private void createItemsIfNecessary(SaveGame saveGame) {
		if (allItems == null) {
			// Registers storeUpdated as the handler for "StoreDataChanged".
			NotificationCenter.getDefaultCenter().addObserver(this, "storeUpdated", "StoreDataChanged", null);
		}
		if (storeUpdated) {
			allItems = null;
		} else if (nextUpdateTime != null && nextUpdateTime.getTime() < TimeUtils.bestGuessCurrentTimestamp()) {
			allItems = null;
		}
		if (allItems == null) {
			Dictionary storeData = StoreData.getStoreData();
			List<Dictionary> dictionaries = getProductDictionaries(storeData);
			if (dictionaries != null) {
				allItems = new ArrayList<StoreItem<PurchasableItemType>>(dictionaries.size());
				// Starts at zero and is passed to every override lookup; if it ends above zero,
				// the store rebuilds once that time has passed.
				Date timestamp = new Date(0);
				for (Dictionary item : dictionaries) {
					item = StoreData.getDictionaryWithOverrides(item, timestamp);
					StoreItem<PurchasableItemType> storeItem = createStoreItem(saveGame, item, storeData);
					if (storeItem != null) allItems.add(storeItem);
				}
				nextUpdateTime = timestamp.getTime() > 0 ? timestamp : null;

				// Sorts in descending order, so sort orders 1, 5 and 3 come out as 5, 3, 1.
				Collections.sort(allItems, new Comparator<StoreItem<PurchasableItemType>>() {
					@Override
					public int compare(StoreItem<PurchasableItemType> lhs, StoreItem<PurchasableItemType> rhs) {
						int a = lhs.getSortOrder();
						int b = rhs.getSortOrder();
						return b - a;
					}

				});
			} else {
				allItems = new ArrayList<StoreItem<PurchasableItemType>>();
			}
			// Cleared only after a rebuild, so a notification that arrives in the meantime still
			// forces the next one.
			storeUpdated = false;
		}
	}

	/**
	 * Only sets the flag; the list is rebuilt on the next access.
	 */
	void storeUpdated(Notification notif) {
		storeUpdated = true;
	}

	protected List<StoreItem<PurchasableItemType>> getItemsForQuantitySearch(SaveGame saveGame) {
		return getItems(saveGame);
	}

	protected abstract List<Dictionary> getProductDictionaries(Dictionary storeData);
	protected abstract StoreItem<PurchasableItemType> createStoreItem(SaveGame saveGame, Dictionary dict, Dictionary storeData);
}
