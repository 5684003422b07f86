/*
 * Collects purchase transactions and per-device offer-wall earnings in a form that can be combined
 * with another copy without losing or double counting anything. merge de-duplicates transactions
 * by identifier and combines Tapjoy and ironSource device records by taking the maximum of earned
 * and zeroValue. Money trees are merged by MoneyTreeManager. Balances are summed on demand and
 * cached in the unsaved knownBalances array; each method that changes the underlying data deletes
 * the affected cache entries or clears the whole cache. Adding or updating a transaction posts a
 * notification on the main thread, and becomeCurrentGame and resignCurrentGame add and remove this
 * object as an observer.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseIntArray;

import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.MoneyTreeManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class MergeableData extends ReflectionPLSavable {
    public static final String TRANSACTION_ADDED_NOTIFICATION = "MergeableDataTransactionAdded";
    public static final String TRANSACTION_UPDATED_NOTIFICATION = "MergeableDataTransactionUpdated";
    public static final String TRANSACTION_KEY = "Transaction";
    
    // cache keys in knownBalances for the merged offer-wall balances
    private static final int TAPJOY_BALANCE_ID = -3;
    private static final int IRONSOURCE_BALANCE_ID = -4;

    public boolean madeLegacyInAppPurchase;

    private ArrayList<TransactionData> transactions = new ArrayList<TransactionData>();
    private Dictionary tapjoyBalances = new Dictionary();
    @OptionalField
    private Dictionary ironSourceBalances = new Dictionary();

    /**
     * Lowest build seen: a new object stores the running build, merge keeps the minimum, and
     * MAX_VALUE lets any real build replace it.
     */
    public int firstBuildNumber = Integer.MAX_VALUE;
    
    @OptionalField
    public ArrayList<Dictionary> moneyTrees = new ArrayList<>();
    
    /**
     * Maps a balance id or item id to its cached sum; it is not saved, so it starts empty after
     * loading and is refilled lazily.
     */
    @NonSerialized
    private SparseIntArray knownBalances = new SparseIntArray();
    
    public MergeableData() {
        super(null);
        this.firstBuildNumber = ConcreteApplication.getConcreteApplication().getBuildNumberInt();
    }

    public MergeableData(PLStateLoader state) {
        super(state);
    }

    /**
     * Only transactions whose identifier is new here are appended and announced. Example: this
     * holds A and B and other holds B and C, so this ends with A, B, C and only C is posted.
     */
    public void merge(MergeableData other) {
        HashSet<String> oldTransactionIds = new HashSet<String>();
        ArrayList<TransactionData> newTransactions = new ArrayList<TransactionData>();
        for (TransactionData td : transactions) {
            oldTransactionIds.add(td.identifier);
        }
        for (TransactionData td : other.transactions) {
            if (!oldTransactionIds.contains(td.identifier)) {
                // Recording the id also keeps duplicates within other from being added twice.
                oldTransactionIds.add(td.identifier);
                transactions.add(td);
                newTransactions.add(td);
            }
        }

        for (String key : other.tapjoyBalances.keySet()) {
            if (this.tapjoyBalances.containsKey(key)) {
                TapjoyData attrs1 = (TapjoyData) tapjoyBalances.get(key);
                TapjoyData attrs2 = (TapjoyData) other.tapjoyBalances.get(key);
                // Both copies hold running totals for the same device, so the larger wins rather
                // than the sum: earned 50 here and 80 there gives 80, not 130.
                attrs1.earned.set(Math.max(attrs1.earned.get(), attrs2.earned.get()));
                attrs1.zeroValue.set(Math.max(attrs1.zeroValue.get(), attrs2.zeroValue.get()));
            } else {
                this.tapjoyBalances.put(key, other.tapjoyBalances.get(key));
            }
        }
        
        for (String key : other.ironSourceBalances.keySet()) {
            if (this.ironSourceBalances.containsKey(key)) {
                IronSourceData attrs1 = (IronSourceData) ironSourceBalances.get(key);
                IronSourceData attrs2 = (IronSourceData) other.ironSourceBalances.get(key);
                attrs1.earned.set(Math.max(attrs1.earned.get(), attrs2.earned.get()));
                attrs1.zeroValue.set(Math.max(attrs1.zeroValue.get(), attrs2.zeroValue.get()));
            } else {
                this.ironSourceBalances.put(key, other.ironSourceBalances.get(key));
            }
        }
        
        if(other.moneyTrees != null) {
            this.moneyTrees = MoneyTreeManager.Merge(this.moneyTrees, other.moneyTrees);
        }
        
        // Everything merged above can change any sum, so the whole cache is dropped rather than
        // selected keys.
        knownBalances.clear();
        firstBuildNumber = Math.min(firstBuildNumber, other.firstBuildNumber);
        this.madeLegacyInAppPurchase = this.madeLegacyInAppPurchase || other.madeLegacyInAppPurchase;
        
        // Notifications are posted only after all merged state is in place.
        for (TransactionData td : newTransactions) {
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(TRANSACTION_ADDED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(td, TRANSACTION_KEY));
        }
    }

    public int getTotalPremiumCurrency() {
        // Adds both offer-wall totals across all devices, premium currency from transactions and
        // money-tree awards; all but the money-tree part come from knownBalances when cached.
        return getTapjoyMergedCurrency() + getIronSourceMergedCurrency() + getInventory(TransactionData.PREMIUM_CURRENCY_ITEM_ID) + MoneyTreeManager.GetTotalCurrencyAwardedFromAllMoneyTrees(this.moneyTrees);
    }

    public int getTapjoyMergedCurrency() {
        // Sums earned over every device record once and caches it until setTapjoyTotal or merge
        // drops the entry.
        int idx = knownBalances.indexOfKey(TAPJOY_BALANCE_ID);
        if (idx < 0) {
            int sum = 0;
            // The raw Collection cast lets the dictionary's values be iterated as TapjoyData; a
            // value of another type throws ClassCastException here.
            for (TapjoyData attrs : (Collection<TapjoyData>) (Collection) tapjoyBalances.values()) {
                sum += attrs.earned.get();
            }
            knownBalances.put(TAPJOY_BALANCE_ID, sum);
            return sum;
        } else {
            return knownBalances.valueAt(idx);
        }
    }

    public int getLocalTapjoyCurrency() {
        String key = ConcreteApplication.getConcreteApplication().getPersistentID();
        TapjoyData attrs = (TapjoyData) tapjoyBalances.get(key);
        return (attrs == null) ? 0 : attrs.earned.get();
    }
    
    /**
     * totalEarned is this device's running offer-wall total and zeroValue is the last total
     * already credited; only the increase is added to earned and returned. Example: zeroValue 100
     * and total 130 add 30, set zeroValue to 130 and return 30; a total of 90 credits nothing and
     * keeps 100.
     */
    public int setTapjoyTotal(int totalEarned) {
        int localEarnedDelta = 0;
        String key = ConcreteApplication.getConcreteApplication().getPersistentID();
        TapjoyData attrs = (TapjoyData) tapjoyBalances.get(key);
        // A device seen for the first time takes the current total as its baseline, so the check
        // below is false and 0 is returned.
        if (attrs == null) {
            attrs = new TapjoyData();
            attrs.zeroValue.set(totalEarned);
        }
        
        if (attrs.zeroValue.get() < totalEarned) {
            localEarnedDelta = totalEarned - attrs.zeroValue.get();
            attrs.earned.add(localEarnedDelta);
            attrs.zeroValue.set(totalEarned);
            Currency.logEarned(localEarnedDelta, CurrencyType.PINS, "offer:tapjoy");
        }

        // Stored even when nothing was credited, so a new device's baseline is kept; the
        // merged-sum cache entry is dropped.
        tapjoyBalances.put(key, attrs);
        knownBalances.delete(TAPJOY_BALANCE_ID);
        return localEarnedDelta;
    }

    public int getIronSourceMergedCurrency() {
        // Same scheme as getTapjoyMergedCurrency, cached under IRONSOURCE_BALANCE_ID.
        int idx = knownBalances.indexOfKey(IRONSOURCE_BALANCE_ID);
        if (idx < 0) {
            int sum = 0;
            for (IronSourceData attrs : (Collection<IronSourceData>) (Collection) ironSourceBalances.values()) {
                sum += attrs.earned.get();
            }
            knownBalances.put(IRONSOURCE_BALANCE_ID, sum);
            return sum;
        } else {
            return knownBalances.valueAt(idx);
        }
    }

    /**
     * The ironSource offer wall's counterpart of setTapjoyTotal: credits this device with what
     * totalEarned adds to the last total seen, and returns that amount.
     */
    public int setIronSourceTotal(int totalEarned) {
        int localEarnedDelta = 0;
        String key = ConcreteApplication.getConcreteApplication().getPersistentID();
        IronSourceData attrs = (IronSourceData) ironSourceBalances.get(key);
        if (attrs == null) {
            attrs = new IronSourceData();
            attrs.zeroValue.set(totalEarned);
        }

        if (attrs.zeroValue.get() < totalEarned) {
            localEarnedDelta = totalEarned - attrs.zeroValue.get();
            attrs.earned.add(localEarnedDelta);
            attrs.zeroValue.set(totalEarned);
            Currency.logEarned(localEarnedDelta, CurrencyType.PINS, "offer:ironsource");
        }

        ironSourceBalances.put(key, attrs);
        knownBalances.delete(IRONSOURCE_BALANCE_ID);
        return localEarnedDelta;
    }

    public int getLocalIronSourceCurrency() {
        String key = ConcreteApplication.getConcreteApplication().getPersistentID();
        IronSourceData attrs = (IronSourceData) ironSourceBalances.get(key);
        return (attrs == null) ? 0 : attrs.earned.get();
    }

    public int getInventory(int type) {
        // Sums td.get(type) over all transactions and caches it under the item id; addTransaction,
        // updateTransaction, merge, clearTransactions and validate's refill affect it.
        int idx = knownBalances.indexOfKey(type);
        if (idx < 0) {
            int sum = 0;
            for (TransactionData td : this.transactions) {
                sum += td.get(type);
            }
            knownBalances.put(type, sum);
            return sum;
        } else {
            return knownBalances.valueAt(idx);
        }
    }

    public int getCount() {
        return transactions.size();
    }

    /**
     * Rejects a null identifier or one already present, logging an IAP issue and returning false;
     * the duplicate check scans the whole list.
     */
    public boolean addTransaction(TransactionData data) {
        if (data.identifier == null) {
            IssueManager.LogIssue(IssueManager.IssueType.IAP, "Failed to add transaction because it has a null identifier. Date: " + data.transactionDate);
            return false;
        }
        for (TransactionData td : this.transactions) {
            if (td.identifier != null && td.identifier.equals(data.identifier)) {
                IssueManager.LogIssue(IssueManager.IssueType.IAP, "Failed to add transaction because it is already added. ID: " + data.identifier + " Date: " + data.transactionDate);
                return false;
            }
        }
        transactions.add(data);
        // Only the cached sums for item ids this transaction contains are dropped, since no other
        // sum changes.
        int len = data.contents.size();
        for (int i = 0; i < len; i++) {
            knownBalances.delete(data.contents.keyAt(i));
        }
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(TRANSACTION_ADDED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(data, TRANSACTION_KEY));
        return true;
    }

    /**
     * Leaves the list unchanged; it drops cached sums for item ids in data.contents and posts
     * TRANSACTION_UPDATED, so changes to a contained transaction are counted on the next read.
     */
    public boolean updateTransaction(TransactionData data) {
        if(!transactions.contains(data)) {
            return false;
        }
        int len = data.contents.size();
        for (int i = 0; i < len; i++) {
            knownBalances.delete(data.contents.keyAt(i));
        }
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(TRANSACTION_UPDATED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(data, TRANSACTION_KEY));
        return true;
    }

    public void becomeCurrentGame() {
        // Registers the private handler by method name and then calls it once directly, so the
        // analytics purchase count is set right away.
        NotificationCenter.getDefaultCenter().addObserver(this,
                "transactionVerified",
                "TransactionVerified",
                null
        );
        transactionVerified(null);
    }

    public void resignCurrentGame() {
        // Removes every observation registered for this object.
        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

    private void transactionVerified(Notification n) {
        Analytics.setVariable("purchase_count", String.valueOf(transactions.size()));
    }

    public void clearTransactions(SaveGame currentSave) {
        // Inventory sums read zero afterwards; offer-wall balances and money trees are kept and
        // simply re-summed.
        knownBalances.clear();
        transactions.clear();
    }

    public ArrayList<TransactionData> getTransactions() {
        // Returns the live list; adding to it directly skips the duplicate check, cache
        // invalidation and notifications.
        return transactions;
    }

    public boolean getMadeInAppPurchase() {
        // True after any recorded transaction, or when the legacy purchase flag is set.
        return transactions.size() > 0 || madeLegacyInAppPurchase;
    }

    public boolean validate() {
        // Keeps the first transaction for each identifier and removes later repeats; after a
        // removal j and len go down so the element shifted into j is also checked. Example: ids A,
        // B, A, A leave A, B. The method always returns true.
        for (int i = 0, len = transactions.size(); i < len; ++i) {
            String transactionID = transactions.get(i).identifier;
            for (int j = i + 1; j < len; ++j) {
                if (transactionID.equals(transactions.get(j).identifier)) {
                    transactions.remove(j);
                    --len;
                    --j;
                }
            }
        }
        
        // Result unused; called to refill the balance cache.
        this.getTotalPremiumCurrency();
        return true;
    }
}
