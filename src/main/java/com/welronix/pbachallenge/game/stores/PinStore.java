/*
 * Sells pin packs for real money from the "pins" store list through a single shared store, and
 * each pack can carry a gift ball chosen through "iapGifts". It also opens the pins-to-tickets
 * conversion dialog. When the player lacks the pins for a required ticket count, it sends them to
 * the pro shop and retries the conversion once afterwards.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.ConvertDialog;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;

import java.util.List;

public class PinStore extends Store<PurchasableItem> {

	public static class PinStoreItem extends StoreItem<PurchasableItem> {
		PinStoreItem(PurchasableItem storeItem, Dictionary itemDefinition) {
			super(storeItem, itemDefinition);
		}

		public String getBonusText() {
			return getItemDefinition().getString("bonus");
		}

		public String getTitle() {
			return getItemDefinition().getString("title", "Pin Pack");
		}

		/**
		 * Falls back to a default pack image when the definition has no image list; a missing
		 * sticker list simply means no sticker.
		 */
		public String getImage() {
			List storeImageIdentifier = getItemDefinition().getList("image");
			if (storeImageIdentifier == null) {
				return "pin_pack1.ctx";
			}
			return StoreResources.getUniqueIdentifier(storeImageIdentifier);
		}

		public String getSticker() {
			List storeStickerIdentifier = getItemDefinition().getList("sticker");
			if (storeStickerIdentifier == null) {
				return null;
			}
			return StoreResources.getUniqueIdentifier(storeStickerIdentifier);
		}
	}

	private static final PinStore instance = new PinStore();

	public static PinStore sharedPinStore() {
		return instance;
	}

	private PinStore() {}

	public void convertPinsToTickets(final SaveGame saveGame, String actionSource) {
		ConvertDialog dialog = new ConvertDialog(saveGame);
		dialog.setSource(actionSource);
		dialog.setConversionType(ConvertDialog.ConvertType.PINS_TO_TICKETS);
		dialog.display();
	}

	public void convertPinsToRequiredTicketCount(SaveGame saveGame, int requiredTickets, String actionSource, final Runnable onClose) {
		convertPinsToRequiredTicketCount(saveGame, requiredTickets, actionSource, onClose, true);
	}

	/**
	 * When the dialog cannot be set up for the required tickets, one of three paths runs. It can
	 * open the pro shop at a pin pack covering the shortfall and retry on return with purchases
	 * disallowed, which prevents a second trip. It can tell the player that pins cannot be bought
	 * and then run onClose. On the retry, it just runs onClose.
	 */
	private void convertPinsToRequiredTicketCount(final SaveGame saveGame, final int requiredTickets, final String actionSource, final Runnable onClose, boolean allowPurchase) {
		ConvertDialog dialog = new ConvertDialog(saveGame);
		dialog.setSource(actionSource);

		if (!dialog.setRequiredTickets(requiredTickets)) {
			if (MainApplication.getMainApplication().canPurchasePins() && allowPurchase) {
				ProShopTask task = new ProShopTask(ProShopTask.TaskType.VIEW_ITEM, getPurchasableItemForRequiredQuantity(saveGame, dialog.getRequiredFromAmount()), "pin", actionSource, null);
				saveGame.getProShop().openToTask(task, new Runnable() {

					@Override
					public void run() {
						convertPinsToRequiredTicketCount(saveGame, requiredTickets, actionSource, onClose, false);
					}
				});
			} else if (!MainApplication.getMainApplication().canPurchasePins()) {
				AnimationDialog.showDialog(saveGame, "Not enough ^", "You don't have enough ^", "Bowl more to get more pins, or try the daily spinner!", "Okay", null);
				if (onClose != null) {
					onClose.run();
				}
			} else if (onClose != null) {
				onClose.run();
			}
			return;
		}
		dialog.setRunOnClose(onClose);
		dialog.setConversionType(ConvertDialog.ConvertType.PINS_TO_TICKETS);
		dialog.display();
	}

	@Override
	public PinStoreItem getStoreItem(SaveGame saveGame, String tierIdentifier) {
		return (PinStoreItem) super.getStoreItem(saveGame, tierIdentifier);
	}

	@Override
	protected List<Dictionary> getProductDictionaries(Dictionary storeData) {
		return CollectionUtil.objectsOfType(storeData.getList("pins"), Dictionary.class);
	}

	@Override
	protected PinStoreItem createStoreItem(SaveGame saveGame, Dictionary iapDictionary, Dictionary storeData) {
		Dictionary iapGifts = storeData.getDictionary("iapGifts");
		// The gift key is the entry's "gift" value, or "default" if it has none; a key with no
		// dictionary under iapGifts gives the pack no gift.
		Dictionary giftDictionary = iapGifts.getDictionary(iapDictionary.getString("gift", "default"), false);
		PurchasableItem gift = giftDictionary != null ? PurchasableItem.createPurchasableItem(saveGame, "ball:" + giftDictionary.getString("ball")) : null;

		// The quantity is the pin count and the price is in cents; for example, 4.99 becomes 499.
		PurchasableItem i = new PurchasableItem(saveGame, "pin:" + iapDictionary.getString("productID"), iapDictionary.getInt("pins"), CurrencyType.DOLLARS, (int) Math.round(iapDictionary.getDouble("price") * 100), gift);
		return new PinStoreItem(i, iapDictionary);
	}
}
