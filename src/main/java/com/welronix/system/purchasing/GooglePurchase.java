/*
 * Connects the app to a BillingService and turns its callbacks into PurchaseDelegate calls.
 * doInitialize binds the service to the application, asks whether billing is supported, tries a
 * one-time restore of past transactions and registers an unbind for shutdown. The service then
 * reports back through setBillingSupported, launchBuyingPage, completePurchase, failedPurchase and
 * restorePurchasesComplete. The support flags and a pending restore task are shared state, read
 * and written inside synchronized methods.
 */
package com.welronix.system.purchasing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Log;

class GooglePurchase extends Purchase {
    /**
     * Holds the last value passed to setBillingSupported and stays false until the first report
     * arrives.
     */
    private boolean inAppBillingSupported;
    /**
     * Set to true by the first setBillingSupported call and never reset, so a restore is deferred
     * at most until that first report.
     */
    private boolean billingSupportKnown;
    /**
     * Restore task parked by restorePurchases while support is unknown; setBillingSupported runs
     * it once and clears it, and a second park before then replaces the first.
     */
    private Runnable runAfterBillingSupportKnown;

    private Purchase.PurchaseDelegate delegate;

    GooglePurchase(PurchaseDelegate delegate_) {
        delegate = delegate_;
    }

    private BillingService mBillingService;

    @Override
    protected void doInitialize() {
        // The context is set before the support check and restorePurchases because both use the
        // service.
        mBillingService = new BillingService();
        mBillingService.setContext(ConcreteApplication.getConcreteApplication());
        mBillingService.checkBillingSupported();
        restorePurchases();

        ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
            public void run () {
                // Guards the shutdown task, which runs later, against a service reference that is
                // no longer set.
                if (mBillingService != null) {
                    mBillingService.unbind();
                }
            }
        });

    }

    @Override
    public synchronized boolean purchase(String itemId) {
        Analytics.logEvent("In App Purchase Started", "AndroidIAB:"+itemId, "key");
        // A new check is requested, but the decision reads the flag as it stands on return, i.e.
        // the last value given to setBillingSupported.
        mBillingService.checkBillingSupported();
        boolean result = isBillingSupported();
        if (result) {
            result = mBillingService.requestPurchase(itemId);
        }

        return result;
    }

    @Override
    public void requestProducts(String[] pids, RequestProductCallback callback) {
        if (callback != null) {
            // Product lookup is not implemented here, so any caller gets an immediate failure.
            callback.requestProductsFailed("Not supported");
        }
    }

    @Override
    public boolean consume(String productId) {
        // Reports success without contacting the store.
        return true;

    }

    /**
     * Preference flag that is true only after a restore reply of RESULT_OK, which makes the
     * restore a once-per-install attempt.
     */
    private static final String AlreadyRestoredPurchasesKey = "com.welronix.system.Purchase.restored";

    private synchronized boolean restorePurchases() {
        boolean result = false;
        Log.tagI("Purchase", "Beginning to restore purchases");
        Preferences prefs = Preferences.getSharedPreferences();

        if(prefs.getBoolean(AlreadyRestoredPurchasesKey)){
            // An earlier successful restore makes this a no-op that returns false.
            result = false;
        } else {  
            Log.tagI("Purchase", "Attempting to restore purchases");
            mBillingService.checkBillingSupported();
            if (billingSupportKnown) {
                // With support already known the restore runs now, and the result says whether the
                // restore request was issued.
                result = isBillingSupported();
                if (result) {
                    result = mBillingService.restoreTransactions();
                }
            } else {
                // Returns true because the restore is only scheduled; setBillingSupported runs it
                // once support is reported, and the task's own outcome is ignored.
                result = true;
                runAfterBillingSupportKnown = new Runnable() {
                    @Override
                    public void run() {
                        if (isBillingSupported()) {
                        mBillingService.restoreTransactions();
                            }
                        }
                };
            }
        }

        return result;
    }

    @Override
    public synchronized boolean isBillingSupported() {
        return inAppBillingSupported;
    }
    
    public String getPublicKey() {
        // With no delegate an empty string is returned instead of calling getSecretSauce.
        return delegate == null ? "" : delegate.getSecretSauce();
    }

    public void completePurchase(BillingService billingService, Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime){
        Log.tagI("Purchase", "Completed purchase of "+productId+ ": "+purchaseState);
        // Only PURCHASED reaches completedPurchase, with orderId in the signedData slot and no
        // extra data; every other state counts as cancelled or refunded.
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            Analytics.logEvent("Verified In App Purchase", "AndroidIAB:"+productId, "key", orderId, "orderID");
            delegate.completedPurchase(productId, purchaseState, orderId, null);
        } else {
            delegate.completedAsCanceledOrRefunded( productId, purchaseState, orderId);
        }
    }

    public void launchBuyingPage(PendingIntent pendingIntent, Intent intent){

        try {
            // All flag and mask arguments are zero; if sending fails the error is only logged and
            // the delegate hears nothing.
            ConcreteApplication.getConcreteApplication().startIntentSender(
                    pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.tagE("Purchase", "Error launching buying page", e);
        }

    }

    public synchronized void setBillingSupported(boolean supported) {
        Log.tagI("Purchase", "Billing supported reports %s", supported);


        inAppBillingSupported = supported;
        billingSupportKnown = true;

        // The pending restore runs while this lock is held; its isBillingSupported call re-enters
        // the same lock and sees the value just stored.
        if (runAfterBillingSupportKnown != null) {
            runAfterBillingSupportKnown.run();
            runAfterBillingSupportKnown = null;
        }
    }

    public void failedPurchase(Object failureReason, String productId){
        Log.tagI("Purchase", "Failed purchase of "+productId+ ": "+failureReason);
        delegate.failedPurchase(productId, failureReason);
    }
    public void restorePurchasesComplete(Consts.ResponseCode responseCode) {
        Log.tagI("Purchase", "Attempted to restore purchases: "+responseCode);
        Preferences prefs = Preferences.getSharedPreferences();
        // Any code other than RESULT_OK stores false, so the next doInitialize tries the restore
        // again.
        boolean result = responseCode == Consts.ResponseCode.RESULT_OK;
        prefs.set(AlreadyRestoredPurchasesKey, result);
    }

}
