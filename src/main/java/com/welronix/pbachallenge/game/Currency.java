/*
 * Keeps one in-game currency balance in memory and reports every change. The balance is never
 * stored directly: rawAmount holds amountOffset minus the amount, and a checksum over both values
 * is refreshed on each write. When getAmount finds a different checksum, it posts an
 * in-memory-change notification. Changes made through setAmount, spend or award post a change
 * notification carrying the type and signed delta, then mark persistent data dirty.
 * setPrimitiveAmount writes the value without notifying or marking dirty.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.Currency.CurrencyResult;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

@Deprecated
public class Currency {
	public static final String CURRENCY_CHANGED_NOTIFICATION = "PBACurrencyChanged";
	public static final String CURRENCY_CHANGED_IN_MEMORY_NOTIFICATION = "PBACurrencyChangedInMemory";
	public static final String CURRENCY_CHANGE_TYPE_KEY = "type";
	public static final String CURRENCY_CHANGE_AMOUNT_KEY = "amount";
	public static final String CURRENCY_CHANGE_TYPE_SPEND = "spend";
	public static final String CURRENCY_CHANGE_TYPE_EARN = "earn";
	public static final String CURRENCY_CHANGE_TYPE_LOAD = "load";
	
	private final String currencyName;
	private final Integer amountOffset;
	private final int startingAmount;
	/**
	 * Holds amountOffset minus the balance, so an offset of 50000 and a balance of 5 store 49995.
	 */
	private Integer rawAmount;
	private int check;//checksum of the stored values, used to detect changes made outside of this class
	
	public Currency(int startingAmount , String currencyName) {
		this.startingAmount = startingAmount;
		// The offset is drawn per instance, so the same balance has a different raw value in each
		// Currency object.
		amountOffset = Random.sharedRandom.nextInt(10000, 100000);
		this.currencyName = currencyName;
		
		// Writes through setPrimitiveAmount so the checksum is set before any read, and no
		// notification is posted during construction.
		setPrimitiveAmount(startingAmount);
 	}

	protected void setAmount(int amount, String changeType) {
		// A negative total fails the assertion and is stored as 0; this also catches an award
		// whose sum wraps past the int range.
		if (amount < 0) {
			Assert.isTrue(false, "Trying to set a negative currency (%s) total (%d)", currencyName, amount);
			amount = 0;
		}
		int oldAmount = getPrimitiveAmount();
		// Setting the current value again posts nothing and leaves persistent data untouched.
		if (oldAmount != amount) {
			setPrimitiveAmount(amount);
			
			// The amount entry is the signed delta, so spending 3 from 10 posts -3.
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(CURRENCY_CHANGED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(changeType, CURRENCY_CHANGE_TYPE_KEY, amount - oldAmount, CURRENCY_CHANGE_AMOUNT_KEY));
			
			PersistentData.markDirty(2);
		}
	}
	
	void setPrimitiveAmount(int amount) {
		// Recomputes the checksum with each write, so only writes made through this method stay
		// matched with check.
		rawAmount = amountOffset - amount;
		check = check();
	}
	
	public int getAmount() {
		int newCheck = check();
		// A mismatch is reported once, because the stored checksum is then replaced with the new
		// value.
		if (newCheck != check) {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(CURRENCY_CHANGED_IN_MEMORY_NOTIFICATION,this);
			check = newCheck;
		}
		return getPrimitiveAmount();
	}
	
	int getPrimitiveAmount() {
		return amountOffset - rawAmount;
	}
	
	public int getStartingAmount() {
		return startingAmount;
	}
	
	public int check() {
		// Mixes the raw value and the offset, so a raw value changed on its own gives a different
		// result.
		return (rawAmount^amountOffset) + 13*rawAmount +31*amountOffset + (rawAmount&21) + ((amountOffset&60)>>2);
	}
	
	public String getCurrencyName() {
		return currencyName;
	}
	
	CurrencyResult spend(int amount, String detailEvent, String timerPrefix, String purchase) {
		// Spending 0 passes this test and returns SUCCESS, but setAmount posts nothing because the
		// value does not change.
		if (amount < 0) {
			Assert.isTrue(false, "Trying to spend invalid amount: %d %s", amount, currencyName);
			return CurrencyResult.INVALID_AMOUNT;
		}
		// Each getAmount call also runs the checksum test, which may post the in-memory
		// notification.
		if (amount > getAmount()) {
			// Both analytics events are logged only when timerPrefix is non-null.
			if (timerPrefix != null) {
				Analytics.logEvent("Currency Was Insufficient", detailEvent, "goodType", timerPrefix, "good", purchase, "source", String.valueOf(amount), "price", currencyName, "currency", String.valueOf(getAmount()), "currencyAvailable");
			}
			return CurrencyResult.INSUFFICIENT_AMOUNT;
		}
		// Logs the balance from before the deduction as the currency available.
		logGoodBought(amount, getAmount(), detailEvent, timerPrefix, purchase);
		
		setAmount(getAmount() - amount, CURRENCY_CHANGE_TYPE_SPEND);
		return CurrencyResult.SUCCESS;
	}
	
	CurrencyResult award(int amount) {
		// Unlike spend, an amount of 0 is rejected here.
		if (amount <= 0) {
			Assert.isTrue(false, "Trying to award invalid amount: %d %s", amount, currencyName);
			return CurrencyResult.INVALID_AMOUNT;
		}
		setAmount(getAmount() + amount, CURRENCY_CHANGE_TYPE_EARN);
		return CurrencyResult.SUCCESS;
	}
	
	public void logGoodBought(int purchaseAmount, int currencyAmount, String detailEvent, String timerPrefix, String purchase) {
		if (timerPrefix != null) {
			Analytics.logEvent("Virtual Good Bought", detailEvent, "goodType", timerPrefix, "good", purchase, "source", String.valueOf(purchaseAmount), "price", currencyName, "currency", String.valueOf(currencyAmount), "currencyAvailable");
		}
	}
}
