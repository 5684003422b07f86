/*
 * Tracks item balances by id as three counts combined: transaction amounts from the mergeable
 * data, plus items earned in game, minus items spent, with the last two kept in the game data's
 * inventory. Spending and awarding change only the earned and spent counters, then post a
 * balance-changed notification carrying the item id and request a save. When the mergeable data
 * adds or updates a transaction, the observers registered here route it to
 * inventoryBalanceChanged, which reposts the balance-changed notification for each positive item
 * id in that transaction. get, spend and awardInGame all call saveGame.checkThread first.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.userdata.datastorage.InventoryData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class InventoryManager
{
	public static final String ITEM_ID_KEY = "id";
	public static final String BALANCE_CHANGED_NOTIFICATION = "InventoryDataBalanceChanged";

	private MergeableData transactions;
	private InventoryData inventory;
	private final SaveGame saveGame;

	public InventoryManager(SaveGame saveGame)
	{
		this.saveGame = saveGame;
		this.transactions = saveGame.mergeableData;
		this.inventory = saveGame.gameData.inventory;

		// The handler is named by the string "inventoryBalanceChanged", so it must stay in step
		// with the private method below.
		NotificationCenter.getDefaultCenter().addObserver(this, "inventoryBalanceChanged", "MergeableDataTransactionAdded", transactions);
		NotificationCenter.getDefaultCenter().addObserver(this, "inventoryBalanceChanged", "MergeableDataTransactionUpdated", transactions);

	}

	public int get(int id)
	{
		saveGame.checkThread();
		// For example, 5 from transactions, 3 earned and 2 spent gives 6.
		return transactions.getInventory(id) + inventory.getEarned(id) - inventory.getSpent(id);
	}

	public boolean spend(int id, int amount)
	{
		saveGame.checkThread();
		if (id <= 0)
		{
			throw new IllegalArgumentException("Invalid item ID: " + id);
		}
		if (amount < 0)
		{
			throw new IllegalArgumentException("Spent amounts must be postive, but was " + amount);
		}
		// This check runs before the zero test, so spending 0 returns true with no change unless
		// the balance is negative.
		if (get(id) < amount)
		{
			return false;
		}
		if (amount > 0)
		{
			// Spent only accumulates: spent 2 plus a spend of 4 stores 6.
			inventory.setSpent(id, inventory.getSpent(id) + amount);
			noteBalanceChanged(id);
		}
		return true;
	}

	public void awardInGame(int id, int amount)
	{
		saveGame.checkThread();
		if (id <= 0)
		{
			throw new IllegalArgumentException("Invalid item ID: " + id);
		}
		// An amount of zero is a silent no-op with no notification or save.
		if (amount > 0)
		{
			inventory.setEarned(id, inventory.getEarned(id) + amount);
			noteBalanceChanged(id);
		}else if(amount < 0)
		{
			throw new IllegalArgumentException("Awards must be positive, but was " + amount);
		}
	}

	private void noteBalanceChanged(int id)
	{
		NotificationCenter.getDefaultCenter().postNotification(BALANCE_CHANGED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(Integer.valueOf(id), ITEM_ID_KEY));
		SaveManager.requestSave();
	}

	private void inventoryBalanceChanged(Notification note)
	{
		// The notification must carry a TransactionData under "Transaction", or the cast or the
		// size call fails.
		TransactionData transaction = (TransactionData) note.getUserInfo().get("Transaction");
		int numItems = transaction.contents.size();
		for (int i = 0; i < numItems; i++)
		{
			// Ids of zero or below are skipped, matching the id rule that spend and awardInGame
			// enforce.
			if (transaction.contents.keyAt(i) > 0)
			{
				NotificationCenter.getDefaultCenter().postNotification(BALANCE_CHANGED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(Integer.valueOf(transaction.contents.keyAt(i)), ITEM_ID_KEY));
			}
		}
	}

}
