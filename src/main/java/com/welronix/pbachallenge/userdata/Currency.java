/*
 * Tracks one currency balance (pins or tickets) for a save game by keeping running earned and
 * spent counters in the save's currency data on top of base totals read from the mergeable data.
 * Awards add to the earned counter, and spend checks the balance before adding to the spent
 * counter. Each change posts a currency-changed notification and logs analytics events. spend
 * returns a CurrencyResult, and a failed result can be passed to handlePurchaseError, which shows
 * the matching dialog.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.game.stores.PinStore;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughPinsDialog;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.datastorage.CurrencyData;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Assert;
import com.welronix.util.NotificationCenter;

public class Currency {
	public static final String CURRENCY_CHANGED_NOTIFICATION = "PBACurrencyChanged";


	private SaveGame saveGame;
	/**
	 * Currency record taken from the save game's data; the pins and tickets instances built for
	 * the same save read and write their own counters in this one object.
	 */
	private CurrencyData currency;
	private CurrencyType type;

	public Currency(SaveGame saveGame, CurrencyType type) {
		// type must be non-null because it selects which pair of earned/spent counters every
		// method reads and writes.
		Assert.notNull(type, "type is null");

		this.saveGame = saveGame;
		this.currency = saveGame.gameData.currency;
		this.type = type;
	}

    /**
     * Updates the total number of pins awarded by completed offers.
     *
     * @param newTotalAwarded The total number of pins awarded by completed offers.
     */
    void updateTotalAwardedFromTapjoyOffers(int newTotalAwarded) {
		// Only a pins instance accepts offer totals; a tickets instance throws.
		if (type != CurrencyType.PINS) {
			throw new UnsupportedOperationException("Basic currency cannot be obtained by completing offers.");
		}

		// The mergeable data takes the new running total and returns the pins gained by it;
		// nothing else happens unless that gain is positive.
		int earnedPins = saveGame.mergeableData.setTapjoyTotal(newTotalAwarded);

		if (earnedPins > 0) {
			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "earn pins from offer " + earnedPins);
			// Revenue is pins over the pins-per-dollar setting, e.g. 260 pins at the default 130
			// gives 2.0.
			final float offerRevenue = (float) earnedPins / StoreData.getStoreData().getInt("tapjoyPinsPerDollar", 130);
			Analytics.logEvent("Offer Completed", String.valueOf(earnedPins), "amount",
					"pins", "vcUnit",
					String.valueOf(offerRevenue), "revenue");
			notifyCurrencyChange();
		}
    }
	
	/**
	 * Outcome of spend: SUCCESS when the amount was deducted, INSUFFICIENT_AMOUNT when it exceeds
	 * the balance, INVALID_AMOUNT when it is negative.
	 */
	public enum CurrencyResult {
		SUCCESS,
		INSUFFICIENT_AMOUNT,
		INVALID_AMOUNT;
		
		/**
		 * Shows the dialog for this failure; SUCCESS shows nothing. A positive premium requirement
		 * takes precedence, so the basic branch runs only when minimumPremiumRequired is zero or
		 * less. continuation is passed on only to the not-enough-pins dialog and to the
		 * pin-to-ticket conversion.
		 */
		public void handlePurchaseError(SaveGame saveGame, int minimumPremiumRequired, int minimumBasicRequired, Runnable continuation) {
			switch (this) {
			case INSUFFICIENT_AMOUNT:
				// Three premium cases: when pins cannot be purchased, an informational dialog
				// only; otherwise, when not isSuperclean, the not-enough-pins dialog; otherwise a
				// yes/no prompt whose OK opens the pro shop on the item for the required quantity.
				if (minimumPremiumRequired > 0) {
					if (!MainApplication.getMainApplication().canPurchasePins()) {
						AnimationDialog.showDialog(saveGame, "Not enough ^", "You don't have enough ^", "Bowl more to get more pins, or try the daily spinner!", "Okay", null);
					} else if (!(MainApplication.getMainApplication().isSuperclean())) {
						NotEnoughPinsDialog.displayNotEnoughPinsDialog(saveGame, minimumPremiumRequired, continuation);
					} else {
						DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, "Not enough ^",
							"You don't have enough ^", "Convert ¢ to ^ now?", "Yes", "Later");
						if (result == DialogView.DialogResult.OK) {
							ProShopTask task = new ProShopTask(ProShopTask.TaskType.VIEW_ITEM,
															   PinStore.sharedPinStore().getPurchasableItemForRequiredQuantity(saveGame, minimumPremiumRequired),
															   "pin", "insufficientPinsDialog", null);
							saveGame.getProShop().openToTask(task);
						}
					}
				} else if (minimumBasicRequired > 0) {
					DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, "Not enough \u00a2",
						"You don't have enough \u00a2", MainApplication.getMainApplication().isSuperclean() ?
							"Convert ^ to \u00a2 now?" : "Get more ¢ now?", "Yes", "Later");
					// On OK, the required ticket count and continuation go to the pin store's
					// conversion.
					if (result == DialogView.DialogResult.OK) {
						PinStore.sharedPinStore().convertPinsToRequiredTicketCount(saveGame,
							minimumBasicRequired, "insufficientTicketDialog", continuation);
					}
				}
				break;
			case INVALID_AMOUNT:
				AnimationDialog.showDialog(saveGame, "Invalid Request", "The purchase could not be completed because application memory appears to have been corrupted. Please restart the application and try again.", "", "OK", null);
				break;
			}
		}
	}

    /**
     * Non-positive amounts are ignored entirely: no counter change, log or notification.
     */
    public void awardInGame(int howMuch, String source) {
    	if (howMuch > 0) {
			if (type == CurrencyType.PINS) {
				IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "award pins " + howMuch);
				currency.premiumEarned.add(howMuch);
			} else {
				IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "award tickets " + howMuch);
				currency.basicEarned.add(howMuch);
			}
			logEarned(howMuch, type, source);
	        notifyCurrencyChange();
    	}
    }
    
    private String getCurrencyName() {
		return type.getDisplayString();
	}
    
    /**
     * Checks run in order, negative amount first and then balance, and the amount is deducted only
     * when both pass. A zero amount passes both and still goes through doSpend.
     */
    public CurrencyResult spend(int howMuch, String goodType, String good, String source) {
    	IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "spend " + getCurrencyName() + " amount: " + howMuch + " type: " + goodType + " good: " + good + " source: " + source);
    	if (howMuch < 0) {
			Assert.isTrue(false, "Trying to spend invalid amount: %d %s", howMuch, getCurrencyName());
    		return CurrencyResult.INVALID_AMOUNT;
    	} else if (howMuch > getBalance()) {
			// A shortfall is logged only when a good is named.
			if (good != null) {
				logCurrencyWasInsufficient(goodType, good, source, howMuch);
			}
    		return CurrencyResult.INSUFFICIENT_AMOUNT;
    	}

		// The balance is logged before the deduction, so currencyAvailable is the pre-purchase
		// amount.
		logGoodBought(howMuch, getBalance(), goodType, good, source);
    	
        // The spend source joins source, good type and good with colons, e.g. "shop", "ball",
        // "blue" gives "shop:ball:blue".
        doSpend(howMuch, source + ":" + goodType + ":" + good);
        
        return CurrencyResult.SUCCESS;
    }

	private void logCurrencyWasInsufficient(String goodType, String good, String source, int howMuch) {
		Analytics.logEvent("Currency Was Insufficient", goodType, "goodType",
				good, "good", source, "source", String.valueOf(howMuch), "price", getCurrencyName(), "currency", String.valueOf(getBalance()), "currencyAvailable");
	}

	public void logGoodBought(int howMuch, int balance, String goodType, String good, String source) {
		// Nothing is logged when good is null.
		if (good != null) {
			Analytics.logEventWithTarget("Virtual Good Bought", -5,
					goodType, "goodType", good, "good", source, "source", String.valueOf(howMuch), "price", getCurrencyName(), "currency", String.valueOf(balance), "currencyAvailable");
			Analytics.logEventWithTarget("af_spent_credits", 4, goodType, "af_content_type",
					good, "af_content", source, "source", howMuch, "af_price", getCurrencyName(), "af_virtual_currency_name");
		}
	}

    /**
     * Gets the <i>current</i> balance of this currency
     * @return The currency balance
     */
    public int getBalance() {
		// Balance is the base total from mergeable data plus locally earned minus locally spent,
		// e.g. 100 + 20 - 30 = 90.
		int earned, spent;
		if (type == CurrencyType.PINS) {
			earned = saveGame.mergeableData.getTotalPremiumCurrency() + currency.premiumEarned.get();
			spent = currency.premiumSpent.get();
		} else {
			// -2 is the inventory item holding tickets
			earned = saveGame.mergeableData.getInventory(-2) + currency.basicEarned.get();
			spent = currency.basicSpent.get();
		}

		return earned - spent;
    }

    /**
     * Adds to this type's spent counter, then logs, notifies and requests a save; it does not
     * check the balance, so callers go through spend.
     */
    private void doSpend(int howMuch, String source) {

    	if (type == CurrencyType.PINS) {
			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "doSpend pins " + howMuch);
    		currency.premiumSpent.add(howMuch);
    	} else {
    		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "doSpend tickets " + howMuch);
    		currency.basicSpent.add(howMuch);
    	}

		logSpent(howMuch, type, source);


    	notifyCurrencyChange();
        SaveManager.requestSave();
    }

	/**
	 * Tells listeners that the balance totals available to this user have changed for this currency type.
	 * This might mean the balance is changed or that the amount that might be available has changed.
	 */
    public void notifyCurrencyChange() {
		// Posts on the main thread with this Currency as sender, then records the recalculated
		// balance as an analytics variable named after the currency.
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread(CURRENCY_CHANGED_NOTIFICATION, this, null);
		Analytics.setVariable(getCurrencyName(), Integer.toString(getBalance()));
	}

	/**
	 * For use only by classes that are informed of changes to the total amount of currency in the user's game
	 * that would result in a different result when getBalance() is called.
	 */
	public void balanceMayHaveChanged() {
		notifyCurrencyChange();
	}


	/**
	 * Static so it takes any type; awardInGame calls it with this instance's type.
	 */
	public static void logEarned(final int awardedAmount, final CurrencyType currencyType, final String source) {
		Analytics.logEventWithTarget("earn_virtual_currency", 2,
				awardedAmount, "value", currencyType.getDisplayString(), "virtual_currency_name",
				source, "reason");
		Analytics.logEventWithTarget("Currency Gained", -3,
				awardedAmount, currencyType.getDisplayString());
	}

	private static void logSpent(int howMuch, CurrencyType type, String source) {
		Analytics.logEventWithTarget("spend_virtual_currency", 2,
				howMuch, "value", type.getDisplayString(), "virtual_currency_name",
				source, "item_name");
		Analytics.logEventWithTarget("Currency Spent", -3,
				howMuch, type.getDisplayString());
	}

}
