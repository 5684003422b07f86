/*
 * Declares the store-independent purchasing API and keeps one process-wide backend. initialize
 * reads the app's store from AppInstanceInfo, builds the matching Purchase subclass (NullPurchase
 * when none applies or loading fails), then calls its doInitialize. Callers reach it through
 * sharedInstance. Outcomes of purchases come back asynchronously through the PurchaseDelegate
 * given to initialize.
 */
package com.welronix.system.purchasing;

import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.purchasing.googleV4To6.GooglePurchaseV4To6;
import com.welronix.util.Dictionary;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class Purchase {

    /**
     * Immutable pair of a product id and its price, kept as a display string.
     */
    public static class ProductInfo {
       public final String id;
       public final String price;
       
       public ProductInfo(String id_, String price_) {
           id = id_;
           price = price_;
       }
    }
    
    /**
     * Receives the reply to requestProducts; the backends here with no product lookup call
     * requestProductsFailed at once.
     */
    public static interface RequestProductCallback {
        public void requestProductsSucceeded(ProductInfo[] products);
        public void requestProductsFailed(String reason);
    }

    public static final String CONSUMABLE_TOKEN_KEY = "consumableToken";

    abstract public void requestProducts(String[] pids, RequestProductCallback callback);

    abstract public void consume(String token);

    /**
     * Confirms a purchase to the store. Nothing to do by default.
     */
    public void acknowledge(String token) {
    }

    /**
     * By default a consumable goes through the same flow as any other purchase; subclasses can
     * override this to treat it differently.
     */
    public void purchaseConsumable(String itemId, Runnable success, Runnable failure) {
        purchase(itemId, success, failure);
    }

    /**
     * Starts a purchase. success runs once the purchase flow has started, failure when it cannot;
     * the outcome reaches the PurchaseDelegate.
     */
    abstract public void purchase(String itemId, Runnable success, Runnable failure);

    /**
     * Called by initialize right after the backend is chosen, to set up its store connection.
     */
    abstract protected void doInitialize();

    public interface PurchaseDelegate {
        void completedPurchase(String itemName, Consts.PurchaseState purchaseState, String signedData, Dictionary otherData);
        void completedAsCanceledOrRefunded(String productId, Consts.PurchaseState purchaseState, String signedData);
        void failedPurchase(String itemId, Object failureReason);
        boolean consumesItems();
        /**
         * GooglePurchase returns this value from getPublicKey.
         */
        String getSecretSauce();

    }
    
    abstract public boolean isBillingSupported();

    public static final String BUNDLE_AVAILABLE_NOTIFICATION = "enableBundlesButton";
    public static final String BUNDLE_NOT_AVAILABLE_NOTIFICATION = "disableBundlesButton";

    /**
     * Set by initialize, and each further call replaces it.
     */
    private static Purchase instance;
    
    public static void initialize(PurchaseDelegate delegate) {
        AppStore store = AppInstanceInfo.getCurrentAppInstanceInfo().getStore();
        // The store comes from analytics setup, so initialize fails fast when that has not
        // happened yet.
        if (store == null) throw new IllegalStateException("Initialize store (by initializing analytics) prior to initializing purchases");
        FirebaseCrashlytics.getInstance().log("Initializing billing service with store " + store.getStoreName());
        switch (store) {
            case GOOGLE:
            case DT:
                // GOOGLE and DT share one backend.
                instance = new GooglePurchaseV4To6(delegate);
                break;
            case SAMSUNG:
                try {
                    // Looked up by name at run time; any exception, such as a missing class or a
                    // failing constructor, is printed and falls back to NullPurchase, so
                    // initialization still completes.
                    instance = (Purchase) Class.forName("com.welronix.system.purchasing.SamsungPurchase").getDeclaredConstructor(PurchaseDelegate.class).newInstance(delegate);
                } catch (Exception e) {
                    e.printStackTrace();
                    instance = new NullPurchase();
                }
                break;
            case AMAZON:
                try {
                    // Loaded by name in the same way as the Samsung backend, with the same
                    // NullPurchase fallback on any exception.
                    instance = (Purchase) Class.forName("com.welronix.system.purchasing.AmazonPurchase").getDeclaredConstructor(PurchaseDelegate.class).newInstance(delegate);
                } catch (Exception e) {
                    e.printStackTrace();
                    instance = new NullPurchase();
                }
                break;
            default:
                instance = new NullPurchase();
                
        }
        // Runs after instance is assigned, so sharedInstance already returns the new backend
        // during its own initialization.
        instance.doInitialize();
    }
    
    public static Purchase sharedInstance() {
        // Null until initialize has been called.
        return instance;
    }
    
    /**
     * No-op by default.
     */
    public void setTestPurchases(boolean testPurchases) {
    }
}
