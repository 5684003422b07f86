/*
 * Builds a carousel of purchasable quickplay items from the store's "quickplay" data and keeps
 * their buttons in step with purchases. The items are opponents, then locations, then oil
 * patterns. Buttons are made lazily by makeStoreItem, so the buttons array can hold nulls for
 * items never shown. A purchase notification and an unlock notification both lead into
 * updateItemsAfterPurchase. That method disables the bought item and updates the location and oil
 * pattern entries linked to it. An item can be queued to buy when the screen appears, and the
 * starting selection can be set by index or by identifier.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.ui.CarouselButton;
import com.welronix.pbachallenge.ui.CarouselItem;
import com.welronix.pbachallenge.ui.navcontent.QuickplayContentItem;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Map;

public class QuickplayItems extends CarouselScreen {
	/**
	 * Identifier queued by setItemToBuyOnOpen; didAppear uses it and then clears it.
	 */
	private String itemToBuyOnOpen;
	private QuickplayContentItem[] items;
	/**
	 * Carousel index to start on; it stays 0 until one of the setInitiallySelectedItem overloads
	 * sets it.
	 */
	private int initiallySelectedItem;
	/**
	 * Parallel to items; each entry stays null until makeStoreItem builds that index.
	 */
	private CarouselButton[] buttons;

	public QuickplayItems(ProShop proShop) {
		super(proShop);
		// Observers are registered by method name, so the private methods quickplayItemPurchased
		// and unlockableUnlocked must keep these exact names.
		NotificationCenter.getDefaultCenter().addObserver(this, "quickplayItemPurchased", "CSQuickplayContentItemPurchased", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "unlockableUnlocked", "PBUnlockablesUnlocked", null);
		int opponents = QuickplayContentItem.countOpponentQuickplayItems();
		int locations = QuickplayContentItem.countLocationQuickplayItems();
		int oilPatterns = QuickplayContentItem.countOilQuickplayItems();
		// Items sit in three contiguous blocks. With 4 opponents, 3 locations and 2 oil patterns,
		// locations start at 4 and oil patterns at 7, matching the offsets passed to the create
		// calls below.
		items = new QuickplayContentItem[opponents + locations + oilPatterns];
		buttons = new CarouselButton[items.length];

		Dictionary storeQuickplayDictionary = proShop.getStoreData().getDictionary("quickplay");

		QuickplayContentItem.createOpponentQuickplayItems(items, 0, storeQuickplayDictionary);
		QuickplayContentItem.createQuickplayLocations(items, opponents, storeQuickplayDictionary);
		QuickplayContentItem.createQuickplayOilPatterns(items, opponents + locations, storeQuickplayDictionary);
	}

	@Override protected int getInitiallySelectedOption() {
		return initiallySelectedItem;
	}

	@Override protected int getCarouselItemCount() {
		return items.length;
	}

	@Override protected CarouselButton makeStoreItem(int itemIndex) {
		// The item index becomes the button's tag, which buyQuickplayItem later reads to find the
		// item again.
		buttons[itemIndex] = items[itemIndex].createCarouselButton(this, "buyQuickplayItem", itemIndex);
		return buttons[itemIndex];
	}

	@Override protected String getSelectedItemName(int selectedItemIndex) {
		return items[selectedItemIndex].displayName;
	}

	public void setItemToBuyOnOpen(String itemToBuyOnOpen) {
		this.itemToBuyOnOpen = itemToBuyOnOpen;
	}

	@Override public void didAppear() {
		super.didAppear();
		// Only the first item whose identifier matches is bought. The request is cleared even when
		// nothing matched, so each queued identifier is acted on at most once.
		if (itemToBuyOnOpen != null) {
			for (QuickplayContentItem item : items) {
				if (item.unlockableIdentifier.equals(itemToBuyOnOpen)) {
					item.buy(null, true);
					break;
				}
			}
			itemToBuyOnOpen = null;
		}
	}

	/**
	 * After a purchase made through a carousel button, the callback reopens the shop on the same
	 * quickplay index.
	 */
	private void buyQuickplayItem(final AbstractButton<AnimationButton> button) {
		items[button.tag].buy(new Runnable() {
			@Override
			public void run() {
				proShop.openShopToQuickplay(null, button.tag, false);
			}
		}, false);
	}

	private void quickplayItemPurchased(Notification notification) {
		QuickplayContentItem item = (QuickplayContentItem) notification.getObject();
		updateItemsAfterPurchase(item);
	}

	/**
	 * Items not found in this carousel are ignored. For a location, the oil pattern it requires is
	 * disabled too. For an oil pattern, every location that requires it is refreshed. Each changed
	 * button's carousel cell is flagged for a buffer update so it redraws.
	 */
	protected void updateItemsAfterPurchase(QuickplayContentItem item) {
		int itemIndex = CollectionUtilities.indexOfInstance(items, item);
		if (itemIndex >= 0 && itemIndex < buttons.length) {
			AbstractButton<AnimationButton> button = buttons[itemIndex];
			CarouselItem carouselItem = null;
			if (button != null) {
				button.setDisabled(true);
				carouselItem = (CarouselItem) button.getSuperview();
				if (carouselItem != null) {
					carouselItem.setBufferNeedsUpdate(true);
				}
			}

			if (item.unlockableType == Unlockables.Type.LOCATION) {
				// Disable the oil pattern that this location requires
				Location loc = (Location) item.object;
				String oilName = loc.getRequiredOil();
				if (oilName != null) {
					for (int i = 0; i < items.length; i++) {
						if (items[i].object instanceof OilPattern && ((OilPattern) items[i].object).getName().equals(oilName)) {
							// Buttons not yet built are skipped here.
							if (buttons[i] == null) continue;
							buttons[i].setDisabled(true);
							carouselItem = (CarouselItem) buttons[i].getSuperview();
							if (carouselItem != null) {
								carouselItem.setBufferNeedsUpdate(true);
							}
						}
					}
				}

			} else if (item.unlockableType == Unlockables.Type.OIL_PATTERN) {
				// Refresh the locations that require this oil pattern
				for (int i = 0; i < items.length; i++) {
					// Compares the purchased pattern's name with each location's required oil name
					// to find the dependent locations.
					if (items[i].object instanceof Location && ((OilPattern) item.object).getName().equals(((Location) items[i].object).getRequiredOil())) {
						items[i].updateCarouselButton(buttons[i]);
						if (buttons[i] != null && buttons[i].getSuperview() != null) {
							carouselItem = (CarouselItem) buttons[i].getSuperview();
							carouselItem.setBufferNeedsUpdate(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the first item matching the notification's type and id and handles it exactly as if it
	 * had been purchased.
	 */
	private void unlockableUnlocked(Notification notification) {
		Map<String, ?> info = notification.getUserInfo();
		Unlockables.Type type = (Unlockables.Type) info.get("type");
		String id = (String) info.get("id");
		for (int i = 0; i < items.length; i++) {
			if (items[i].unlockableType == type && items[i].unlockableIdentifier.equals(id)) {
				updateItemsAfterPurchase(items[i]);
				break;
			}
		}
	}

    /**
     * Stores the index and resets the scroll position to it at once, so the change shows even
     * while the screen is visible.
     */
    public void setInitiallySelectedItem(int quickplayIndex) {
        initiallySelectedItem = quickplayIndex;
		resetScrollViewToInitiallySelectedOption();
    }

    /**
     * If no identifier matches, the previous selection is kept, but the scroll view is still
     * reset.
     */
    public void setInitiallySelectedItem(String identifier) {
		for (int i = 0; i < items.length; i++) {
			QuickplayContentItem item = items[i];
			if (item.unlockableIdentifier.equals(identifier)) {
				initiallySelectedItem = i;
				break;
			}
		}
		resetScrollViewToInitiallySelectedOption();
	}
}
