/*
 * Decides whether external ads show: purchases grant an ad-free window measured from the latest
 * dated transaction, and otherwise a remote config flag can still turn ads off. The window lengths
 * come from store data merged with the config's iapAdFree section.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.pbachallenge.util.AdLogic;
import com.welronix.pbachallenge.util.CollectionUtils;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.Dictionary;

import java.util.Date;
import java.util.List;

public class FirebaseAdLogic extends AdLogic {
    private static final String PER_IAP_AD_FREE_DAYS_KEY = "perIapAdFreeDays";
    private static final String IAP_AD_FREE_DAYS_KEY = "iapAdFreeDays";
    private static final String IAP_AD_FREE_KEY = "iapAdFree";
    private static final String DISABLE_EXTERNAL_ADS_KEY = "disable_external_ads";
    private static final int DEFAULT_IAP_AD_FREE_DAYS = 30;
    private static final int DEFAULT_PER_IAP_AD_FREE_DAYS = 0;

    @Override
    protected boolean shouldShowExternalAds(SaveGame save) {
        List<TransactionData> transactionData = save.mergeableData.getTransactions();
        Dictionary fromStoreData = StoreData.getStoreData();
        if(fromStoreData == null) return false; // if the store data hasn't been loaded yet, don't show ads

        Dictionary config = ConfigManager.getCachedConfiguration();
        // Store data and the config's iapAdFree section are merged, and both day counts are read
        // from the result.
        Dictionary merged = CollectionUtils.mergeDictionaryWithConfig(fromStoreData, config.getDictionary(ConfigManager.getRootKey(IAP_AD_FREE_KEY), true));

        boolean adFree = checkAdFreeFromIAPs(transactionData, merged);
        if(adFree) return false;

        // With no ad-free window in force, ads show unless disable_external_ads is set true.
        return !config.getBoolean(ConfigManager.getRootKey(DISABLE_EXTERNAL_ADS_KEY), false);
    }

    private boolean checkAdFreeFromIAPs(List<TransactionData> transactionData, Dictionary merged) {
        if(transactionData.size() < 1) return false;

        int adFreeDays = merged.getInt(IAP_AD_FREE_DAYS_KEY, DEFAULT_IAP_AD_FREE_DAYS);
        int perPurchaseAdFreeDays = merged.getInt(PER_IAP_AD_FREE_DAYS_KEY, DEFAULT_PER_IAP_AD_FREE_DAYS);

        // The first purchase gives adFreeDays and each further one adds perIapAdFreeDays; for
        // example 3 purchases with 30 and 10 give 30 + 10 * 2 = 50 days, and with the default
        // per-purchase value of 0 always 30.
        int totalAdFreeDays = adFreeDays + perPurchaseAdFreeDays * (transactionData.size() - 1);

        Date latestTransactionDate = new Date(0);
        TransactionData latestTransaction = null;
        for(TransactionData transaction: transactionData) {
            // Transactions without a date are skipped; if none has one, the window starts at the
            // epoch and has long passed, so ads are not suppressed.
            if(transaction.transactionDate != null && transaction.transactionDate.after(latestTransactionDate)) {
                latestTransactionDate = transaction.transactionDate;
                latestTransaction = transaction;
            }
        }

        // The long constant keeps the day-to-millisecond product from overflowing int.
        long adFreeEndMillis = latestTransactionDate.getTime() + totalAdFreeDays * 86400000L;
        Date adFreeDate = new Date(adFreeEndMillis);

        IssueManager.LogIssue(IssueManager.IssueType.IAP, "End of ad free date: " + adFreeDate +
                ". From transaction: " + (latestTransaction == null ? "null" : latestTransaction.identifier) +
                ". Transactions count: " + transactionData.size());
        return TimeUtils.currentDate().before(adFreeDate);
    }
}
