/*
 * Manages money trees, each a dictionary in the mergeable data that pays a fixed number of pins
 * per day over a set number of days. AddMoneyTree creates an entry; HarvestMoneyTrees opens a
 * claim dialog for each tree with days left that was not used since today's local midnight;
 * AwardDailyPins uses up one day and stamps today's midnight. Pins awarded are never stored as a
 * sum but derived as days used times pins per day, which is what
 * GetTotalCurrencyAwardedFromAllMoneyTrees adds up. Merge joins two tree lists by identifier,
 * keeping the lower days remaining.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.ui.dialogs.MoneyTreeClaimDialog;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class MoneyTreeManager
{
	public static final String TOTAL_DAYS_KEY = "totalDays";
	public static final String PINS_PER_DAY_KEY = "pinsPerDay";
	public static final String DAYS_REMAINING_KEY = "daysRemaining";
	public static final String LAST_DAY_USED_KEY = "lastDayUsed";
	public static final String IDENTIFIER_KEY = "identifier";
	
	private final SaveGame saveGame;
	
	public MoneyTreeManager(SaveGame saveGame)
	{
		this.saveGame = saveGame;
	}

	public void AddMoneyTree(int numReward, int numDays, String suffix)
	{
		Dictionary money = new Dictionary();
		money.put(TOTAL_DAYS_KEY, numDays);
		money.put(DAYS_REMAINING_KEY, numDays);
		// Integer division drops the remainder: 100 pins over 7 days gives 14 a day, 98 in all;
		// numDays of 0 throws ArithmeticException.
		money.put(PINS_PER_DAY_KEY, numReward/numDays);
		// Merge matches trees by this identifier, so two trees added with the same suffix count as
		// one.
		money.put(IDENTIFIER_KEY, "g" + suffix);
		// Zero lies before any midnight, so a new tree can be claimed on the first harvest.
		money.put(LAST_DAY_USED_KEY, 0);
		saveGame.mergeableData.moneyTrees.add(money);
	}
	
	public void HarvestMoneyTrees()
	{
		for(Dictionary money: saveGame.mergeableData.moneyTrees)
		{
			// Several eligible trees open several dialogs in one pass.
			if(CanConsume(money.getLong(LAST_DAY_USED_KEY)) && money.getInt(DAYS_REMAINING_KEY) > 0)
			{
				ShowClaimDialog(money);
			}
		}
	}
	
	public void AwardDailyPins(Dictionary money)
	{
		// With no days left this becomes -1 and nothing changes.
		int daysRemaining = money.getInt(DAYS_REMAINING_KEY)-1;
		if(daysRemaining >= 0)
		{
			int lastCurrency = GetCurrencyAwardedFromMoneyTree(money);
			money.put(DAYS_REMAINING_KEY, daysRemaining);
			long currentTime = GetMidnightTime(TimeUtils.currentTime());
			money.put(LAST_DAY_USED_KEY, currentTime);
			
			// Before and after values differ by pinsPerDay: 7 days at 14 with 5 left gives 28,
			// then 42 with 4 left, so 14 is logged.
			int newCurrency = GetCurrencyAwardedFromMoneyTree(money);
			// No balance is written here; the change is only signalled through the premium
			// currency.
			saveGame.currency.premium.notifyCurrencyChange();
			
			if(newCurrency > lastCurrency)
				Currency.logEarned(newCurrency-lastCurrency, CurrencyType.PINS, "moneyTree");
		}
	}
	
	private void ShowClaimDialog(Dictionary tree)
	{
		MoneyTreeClaimDialog dialog = new MoneyTreeClaimDialog(saveGame, tree);
		dialog.display();
	}
	
	private boolean CanConsume(long lastDaySaved)
	{
		long currentDay = GetMidnightTime(TimeUtils.currentTime());
		// Strictly later is needed, so a second claim on the same day, or after the clock moves
		// back, is refused.
		return currentDay > lastDaySaved;
	}
	
	private long GetMidnightTime(long currentTime)
	{
		// The calendar uses the default time zone, so days roll over at local midnight.
		GregorianCalendar now = new GregorianCalendar();
		now.setTimeInMillis(currentTime);
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		
		return now.getTimeInMillis();
	}
	
	public boolean HasActiveTree()
	{
		if(saveGame.mergeableData.moneyTrees.size() > 0)
		{
			for(Dictionary money: saveGame.mergeableData.moneyTrees)
			{
				if(money.getInt(DAYS_REMAINING_KEY) > 0)
					return true;
			}
		}
		
		return false;
	}
	
	private static int GetCurrencyAwardedFromMoneyTree(Dictionary money)
	{
		int daysLeft = money.getInt(DAYS_REMAINING_KEY);
		int pinsPerDay = money.getInt(PINS_PER_DAY_KEY);
		int totalDays = money.getInt(TOTAL_DAYS_KEY);
		int daysUsed = totalDays - daysLeft;

		return daysUsed*pinsPerDay;
	}
	
	public static int GetTotalCurrencyAwardedFromAllMoneyTrees(ArrayList<Dictionary> moneyTrees)
	{
		int totalPins = 0;
		
		for(Dictionary money: moneyTrees)
		{
			totalPins += GetCurrencyAwardedFromMoneyTree(money);
		}
		
		return totalPins;
	}
	
	public static ArrayList<Dictionary> Merge(ArrayList<Dictionary> toBeModified, ArrayList<Dictionary> other)
	{
		if(toBeModified == null)
		{
			// With no list of its own it returns a copy of other; a null other throws.
			return new ArrayList<Dictionary>(other);
		}
		
		
		HashSet<String> uniqueID = new HashSet<String>();
		for(Dictionary money: toBeModified)
		{
			uniqueID.add(money.getString(IDENTIFIER_KEY));
		}
		
		for(Dictionary otherMoneyTree: other)
		{
			String theirID = otherMoneyTree.getString(IDENTIFIER_KEY);
			if(uniqueID.contains(theirID))
			{
				//we already have this money tree, take the lower daysRemaining
				for(Dictionary myTree: toBeModified)
				{
					if(myTree.getString(IDENTIFIER_KEY).equals(theirID))
					{
						// Fewer days remaining means more days used, so the copy that has awarded
						// more pins wins: 5 against 3 keeps 3. LAST_DAY_USED is not reconciled.
						if(otherMoneyTree.getInt(DAYS_REMAINING_KEY) < myTree.getInt(DAYS_REMAINING_KEY))
							myTree.put(DAYS_REMAINING_KEY, otherMoneyTree.getInt(DAYS_REMAINING_KEY));
					}
				}
			}else
			{
				//this one is unique and not in my data: add it and save it in uniqueID so that we don't get double adds
				toBeModified.add(otherMoneyTree);
				// Recording the id also folds a later duplicate within other into this entry,
				// which is the same dictionary object other holds.
				uniqueID.add(theirID);
			}
		}
		// The list passed in is changed in place and returned.
		return toBeModified;
	}
}
