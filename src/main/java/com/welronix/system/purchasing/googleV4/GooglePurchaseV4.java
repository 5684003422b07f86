/*
 * Connects the app's Purchase abstraction to the Google Play Billing client. Initializing builds a
 * BillingClient; once setup finishes, it restores owned in-app items and runs any calls that were
 * queued while no client existed. Purchases start in purchase(), which gets SkuDetails from a
 * static cache filled by requestProducts or from a one-item query, then launches the billing flow;
 * results come back through onPurchasesUpdated into handlePurchase. Both handlePurchase and the
 * restore path check each purchase with Security.verifyPurchase and report it to the delegate
 * unless its token was already consumed. A disconnect nulls the client, so purchase() fails at
 * once while consume, requestProducts and restore are queued.
 */
package com.welronix.system.purchasing.googleV4;

import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.IssueDebug;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is registered as the client's purchases listener and also passed as the listener
 * for its own consume and acknowledge calls, so all three kinds of callback arrive here.
 */
public class GooglePurchaseV4 extends Purchase
        implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {

    private static final String TAG = "GooglePurchaseV4";
    /**
     * A verified purchase whose sku starts with this prefix also posts the disableBundlesButton
     * notification on the main thread.
     */
    private static final String BUNDLE_PREFIX = "pbavc_bundle_";
    private static final String DETAILS_CURRENCY_CODE = "price_currency_code";
    private static final String DETAILS_MICRO_PRICE = "price_amount_micros";
    /**
     * Used as keys in the Dictionary handed to delegate.completedPurchase, next to the consumable
     * token, so the receiver gets the raw purchase JSON and its signature.
     */
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Receives every completed or failed purchase and supplies the key string that
     * Security.verifyPurchase checks signatures against.
     */
    private final PurchaseDelegate delegate;
    /**
     * Null before initialization, after an unexpected setup result and after a disconnect; most
     * methods test it to decide whether to act now, fail or queue.
     */
    private BillingClient billingClient;
    private ConcreteApplication mContext;
    /**
     * Stays false until setup succeeds; the BILLING_UNAVAILABLE result also leaves it false even
     * though the client is kept.
     */
    private boolean billingSupported;
    private static final boolean logDebug = true;
    /**
     * Tokens the store confirmed as consumed; purchase handling and restore skip calling
     * completedPurchase for these, so a consumed item is not granted twice. Entries are only ever
     * added.
     */
    private final Set<String> recentlyConsumedTokens = new HashSet<>();
    /**
     * Static, so it is shared by every instance; requestProducts fills it, and purchase() and
     * logPurchase read it to skip a details query.
     */
    private static Map<String, SkuDetails> skuDetailsCache = new HashMap<>();
    /**
     * Issue key under which every IssueDebug entry from this class is recorded.
     */
    private final String IAPIssue = "IAP";
    /**
     * Kept in a field so the same Runnable object can be registered with runBeforeResume and later
     * removed on disconnect.
     */
    private Runnable restorePurchasesRunnable = () -> restorePurchases();
    /**
     * Calls deferred while billingClient was null; they run once, in order, after the next
     * successful setup, and the list is then cleared.
     */
    private List<Runnable> onBillingClientConnected = new ArrayList<>();

    public GooglePurchaseV4(final PurchaseDelegate initDelegate) {
        delegate = initDelegate;
    }

    @Override
    protected void doInitialize() {
        // Must be set before the client is built, because the builder and later launchBillingFlow
        // use this context.
        mContext = ConcreteApplication.getConcreteApplication();
        startBillingClient();
    }

    private void startBillingClient() {
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connection is asynchronous; until onBillingSetupFinished runs, billingClient is non-null
        // but not yet ready.
        billingClient.startConnection(new MyBillingClientStateListener());
    }

    private class MyBillingClientStateListener implements BillingClientStateListener {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            logDebug("Google billing service v4 connected.");

            // Only OK and BILLING_UNAVAILABLE keep the client. Any other code discards it, and
            // queued calls are left waiting for a later successful setup.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    && billingResult.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                logDebug(
                        "Unexpected response code when setting up billing: " + billingResult.getDebugMessage());
                billingClient = null;
                return;
            }

            billingSupported =
                    (billingResult.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);

            // Restore runs now on a background thread and again before each resume, so purchases
            // made outside the app are picked up when it returns to the foreground.
            Director.runOnBackgroundThread(restorePurchasesRunnable);
            mContext.runBeforeResume(restorePurchasesRunnable);

            // Runs the deferred calls only after billingClient is known to be usable, so they take
            // their normal path instead of queuing themselves again.
            if (onBillingClientConnected.size() > 0) {
                for (Runnable r : onBillingClientConnected) {
                    r.run();
                }
                onBillingClientConnected.clear();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            logDebug("Billing service disconnected.");
            // Nulling the client makes later calls queue or fail, and unregistering the resume
            // hook stops restores from running against a dead connection.
            billingClient = null;
            mContext.removeRunnableResumeListener(restorePurchasesRunnable);
        }
    }

    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        int response = billingResult.getResponseCode();
        // A null list with OK counts as a failure, and the else branch then reports a null sku.
        if (response == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else { // purchase failed
            logDebug("Unable to buy item, error response: " + billingResult.getDebugMessage());
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response);

            // With several purchases, rather than picking an arbitrary Sku, the whole list is
            // passed as a string to preserve as much information as possible about the failure.
            String sku = null;
            if (purchases != null && purchases.size() > 0) {
                // With one failed purchase its first sku is reported. With, say, three purchases,
                // the whole list's toString is passed instead.
                sku = (purchases.size() == 1) ? purchases.get(0).getSkus().get(0) : purchases.toString();
            }
            delegate.failedPurchase(sku, responseCode);
        }
    }

    @Override
    public void purchase(final String identifier, final Runnable onSuccess, final Runnable onFailure) {
        // Logged before any check, so a start event is recorded even when the purchase cannot
        // begin.
        Analytics.logEvent("In App Purchase Started", "AndroidIAB:" + identifier, "key");

        if (billingClient == null) {
            logDebug("Unable to make purchase because the service is not available.");
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }

        // A cache hit launches the flow at once. Only requestProducts fills the cache; the
        // single-item query below does not store its result.
        if (skuDetailsCache.containsKey(identifier)) {
            doPurchase(skuDetailsCache.get(identifier));
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        // We apparently have to query for the list of SkuDetails for each item before
        // we can use the launchBillingFlow API to launch the purchase flow.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        ArrayList<String> productList = new ArrayList<>();
        productList.add(identifier);
        builder.setSkusList(productList).setType(BillingClient.SkuType.INAPP);

        // The query completes asynchronously, so the success callback below runs right after it is
        // issued, before the result arrives; onFailure may still run later from this lambda.
        billingClient.querySkuDetailsAsync(builder.build(), (BillingResult result, List<SkuDetails> skuDetailsList) -> {
            if (skuDetailsList == null || skuDetailsList.size() == 0) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logDebug("querySkuDetailsAsync(...) failed for identifier %s: %s", identifier,
                                    result.getDebugMessage());
                } else {
                    logDebug(
                                    "querySkuDetailsAsync(...) returned a bundle with neither an error nor a sku details list for identifier %s.",
                                    identifier);
                }
                if (onFailure != null) {
                    onFailure.run();
                }
                return;
            }

            // Exactly one result is expected for a one-sku query; any other count is treated as a
            // failure and no flow is launched.
            if (skuDetailsList.size() != 1) {
                logDebug("querySkuDetailsAsync(...) returned unexpected number of products. Expected identifier: %s. Actual size: %i",
                                identifier, skuDetailsList.size());
                if (onFailure != null) {
                    onFailure.run();
                }
                return;
            }

            doPurchase(skuDetailsList.get(0));
        });

        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    private void doPurchase(SkuDetails sku) {
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build();

        // Serialises flow launches with the other sections that lock this object, such as token
        // checks and logPurchase.
        synchronized (this) {
            BillingResult result = billingClient.launchBillingFlow(mContext, purchaseParams);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logDebug(
                        "Error launching purchase flow for identifier " + sku.getSku() + ". Error: " + result.getDebugMessage());
            }
        }
    }

    @Override
    public void consume(final String purchaseToken) {
        if (billingClient == null) {
            logDebug("Unable to consume purchase because the billing service is not available. Trying again when the service becomes available.");
            // The retry reuses the same token, so a consume asked for while disconnected still
            // happens after the next successful setup.
            onBillingClientConnected.add(() -> consume(purchaseToken));
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The result arrives in onConsumeResponse, which records the token so later reports of the
        // same purchase are skipped.
        billingClient.consumeAsync(consumeParams, this);
    }

    @Override
    public void acknowledge(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The result arrives in onAcknowledgePurchaseResponse, which only logs it.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String outToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Adding the token here is what keeps handlePurchase and restore from calling
            // completedPurchase again for this purchase.
            recentlyConsumedTokens.add(outToken);
            logDebug("Successfully consumed purchase, token: " + billingResult.getDebugMessage());
        } else {
            logDebug("Unable to consume purchase " + outToken + "; Error: " + billingResult.getDebugMessage());
        }
    }
    @Override
    public void requestProducts(final String[] identifiers, final RequestProductCallback callback) {
        if (billingClient == null) {
            logDebug("Unable to request products because the billing service is not available. Trying again when the service becomes available.");
            onBillingClientConnected.add(() -> requestProducts(identifiers, callback));
            return;
        }

        ArrayList<String> productList = new ArrayList<>();
        // All identifiers go into one query, so a single callback reports every product found.
        // Identifiers the store does not return are simply missing from the result.
        Collections.addAll(productList, identifiers);

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(productList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(builder.build(), (BillingResult result, List<SkuDetails> skuDetailsList) -> {
            if (skuDetailsList == null || skuDetailsList.size() == 0) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logDebug("querySkuDetailsAsync(...) failed: %s", result.getDebugMessage());
                } else {
                    logDebug(
                                    "querySkuDetailsAsync(...) returned a bundle with neither an error nor a sku details list.");
                }
                if (callback != null) {
                    callback.requestProductsFailed("Failed: " + result.getDebugMessage());
                }
                return;
            }

            // Each result becomes a ProductInfo of sku and store-formatted price and is cached.
            // Asking for "a" and "b" when only "a" exists yields one ProductInfo, and only "a" is
            // cached.
            ArrayList<Purchase.ProductInfo> productInfoList = new ArrayList<>();
            for (SkuDetails item : skuDetailsList) {
                productInfoList.add(new Purchase.ProductInfo(item.getSku(), item.getPrice()));
                skuDetailsCache.put(item.getSku(), item);
            }
            if (callback != null) {
                callback.requestProductsSucceeded(productInfoList.toArray(new Purchase.ProductInfo[0]));
            }
        });
    }

    @Override
    public boolean isBillingSupported() {
        // Reflects only the last setup result; it is not reset on disconnect.
        return billingSupported;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult outToken) {
        if (outToken.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            logDebug("Successfully acknowledged purchase.");
        } else {
            logDebug("Unable to acknowledge purchase; Error: " + outToken.getDebugMessage());
        }
    }

    private void handlePurchase(final com.android.billingclient.api.Purchase purchase) {
        String purchaseData = purchase.getOriginalJson();
        String dataSignature = purchase.getSignature();
        // Only the first sku of the purchase is used for verification logs, analytics and delegate
        // reporting.
        String sku = purchase.getSkus().get(0);

        logDebug("Successful resultcode from purchase");
        logDebug("Purchase data: %s", purchaseData);
        logDebug("Data signature: %s", dataSignature);

        // An unverified purchase is reported as failed with a text reason and goes no further: no
        // analytics logging, acknowledgement or completion.
        if (!Security.verifyPurchase(delegate.getSecretSauce(), purchaseData, dataSignature)) {
            logDebug("Purchase signature verification FAILED for sku " + sku);
            delegate.failedPurchase(sku, "Signature verification failed");
            return;
        }
        logDebug("Purchase signature successfully verified.");
        PurchaseInfo purchaseInfo = new PurchaseInfo(purchaseData, dataSignature);
        // Logged to analytics before the token check, so a purchase seen again after consumption
        // is still logged.
        logPurchase(sku, purchaseData, dataSignature);

        // If the purchase is complete, already consumed and not yet acknowledged, acknowledge it.
        if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                && recentlyConsumedTokens.contains(purchase.getPurchaseToken())
                && !purchase.isAcknowledged()) {
            acknowledge(purchase.getPurchaseToken());
        }

        // The lock keeps the consumed-token check and completedPurchase together with respect to
        // other blocks that lock this object.
        synchronized (this) {
            if (!recentlyConsumedTokens.contains(purchaseInfo.getToken())) {
                Dictionary otherData = new Dictionary();
                otherData.put("consumableToken", purchaseInfo.getToken());
                otherData.put(RESPONSE_INAPP_PURCHASE_DATA, purchaseData);
                otherData.put(RESPONSE_INAPP_SIGNATURE, dataSignature);
                delegate.completedPurchase(sku, Consts.PurchaseState.PURCHASED, purchase.getOrderId(), otherData);
                logDebug("Completing purchase");
            }
        }

        // Checked for every verified purchase, whether or not completedPurchase was called above.
        if (sku.startsWith(BUNDLE_PREFIX)) {
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread("disableBundlesButton", this);
        }
    }

    private void restorePurchases() {
        if (billingClient == null) {
            logDebug("Unable to restore purchases because the billing service is not available. Trying again when the service becomes available.");
            // The retry is queued, so it runs after the next successful setup, alongside the
            // restore that setup schedules itself.
            onBillingClientConnected.add(() -> restorePurchases());
            return;
        }

        logDebug("trying to restore google purchase");
        PurchasesResponseListener listener = (BillingResult result, List<com.android.billingclient.api.Purchase> purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logDebug("Error trying to restore purchases: " + result.getDebugMessage());
                return;
            }

            // An empty list ends the restore with a log line; nothing is reported to the delegate
            // when no items are owned.
            if (purchases.size() < 1) {
                logDebug("Unable to continue restoring purchases because the service failed to return a bundle");
                return;
            }

            // Each purchase's original JSON holds all the info for that purchase.
            for (com.android.billingclient.api.Purchase item : purchases) {
                String purchaseData = item.getOriginalJson();
                String dataSignature = item.getSignature();
                String sku = item.getSkus().get(0);

                // Items that fail verification are logged and skipped. Unlike handlePurchase, the
                // delegate hears nothing about them.
                if (Security.verifyPurchase(delegate.getSecretSauce(), purchaseData, dataSignature)) {
                    logDebug("Sku is owned: %s", sku);

                    PurchaseInfo purchaseInfo = new PurchaseInfo(purchaseData, dataSignature);
                    // A purchase whose parsed token is empty is logged and not reported, since the
                    // token is what the delegate needs for a later consume.
                    if (TextUtils.isEmpty(purchaseInfo.getToken())) {
                        logDebug("empty/null token! Purchase data: %s", purchaseData);
                    } else {
                        synchronized (this) {
                            if (!recentlyConsumedTokens.contains(purchaseInfo.getToken())) {
                                Dictionary otherData = new Dictionary();
                                otherData.put("consumableToken", purchaseInfo.getToken());
                                otherData.put(RESPONSE_INAPP_PURCHASE_DATA, purchaseData);
                                otherData.put(RESPONSE_INAPP_SIGNATURE, dataSignature);
                                delegate.completedPurchase(sku, Consts.PurchaseState.PURCHASED, item.getOrderId(), otherData);
                                logDebug("successfully restored purchase");
                            }
                        }
                    }
                } else {
                    logDebug("purchase signature verification failed. not adding item.");
                    logDebug("   Purchase data: " + purchaseData);
                    logDebug("   Signature: " + dataSignature);
                }
            }
        };

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
    }

    private void logPurchase(final String sku, final String purchaseData, final String dataSignature) {
        // Returns with no analytics when there is no client. On a cache miss the lock is held only
        // while the query is issued; the listener runs later, outside it.
        synchronized (this) {
            if (billingClient == null) {
                return;
            }

            if (skuDetailsCache.containsKey(sku)) {
                doLogPurchase(sku, purchaseData, dataSignature, skuDetailsCache.get(sku));
                return;
            }

            // Sku details are queried so the logged purchase can include price and currency.
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            ArrayList<String> productList = new ArrayList<>();
            productList.add(sku);
            builder.setSkusList(productList).setType(BillingClient.SkuType.INAPP);

            final SkuDetailsResponseListener myListener = (BillingResult result, List<SkuDetails> skuDetailsList) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An OK result with no details drops the analytics event without logging
                    // anything.
                    if (skuDetailsList == null || skuDetailsList.size() == 0) {
                        // Deadend reached.
                        return;
                    }
                    if (skuDetailsList.size() > 1) {
                        logDebug("Multiple items ("
                                        + skuDetailsList.size()
                                        + ") found in skuDetailsList when we only expected 1!");
                    }

                    // Normally there's just one item, so we only come into the body once.
                    for (SkuDetails item : skuDetailsList) {
                        doLogPurchase(sku, purchaseData, dataSignature, item);
                    }
                } else {
                    logDebug("failed to get sku info. Response: " + result.getDebugMessage());
                }
            };
            billingClient.querySkuDetailsAsync(builder.build(), myListener);
        }
    }

    private void doLogPurchase(String sku, String purchaseData, String dataSignature, SkuDetails skuDetails) {
        try {
            final JSONObject details = new JSONObject(skuDetails.getOriginalJson());
            final JSONObject purchaseJson = new JSONObject(purchaseData);
            // A missing purchaseToken or developerPayload is sent to analytics as an empty string
            // rather than failing the event.
            String token = purchaseJson.has("purchaseToken") ? purchaseJson.getString("purchaseToken") : "";
            String developerPayload =
                    purchaseJson.has("developerPayload") ? purchaseJson.getString("developerPayload") : "";

            // The store gives the price in micro-units. For example, a price_amount_micros of
            // 1990000 becomes 1990000 / 1000000.0 = 1.99 in the currency named by
            // price_currency_code.
            double price = (double) details.getDouble(DETAILS_MICRO_PRICE) / 1000000.0;
            String currencyCode = details.getString(DETAILS_CURRENCY_CODE);
            Analytics.logPurchase(sku, price, currencyCode, token, developerPayload, purchaseData, dataSignature);
        } catch (JSONException e) {
            IssueDebug.log(IAPIssue, "Error parsing sku details: " + e.getMessage());
            Log.tagE("ProductDetails", "Error parsing sku details", e);
        } catch (NullPointerException n) {
            IssueDebug.log(IAPIssue, "Missing sku info" + n.getMessage());
            Log.tagE("ProductDetails", "Missing sku info", n);
        }
    }

    /**
     * Formats through Log.tagD with the class tag, and each call also records an IssueDebug entry
     * of fixed text under the IAP key, not the formatted message.
     */
    private void logDebug(String aLogMsg, Object... args) {
        Log.tagD(TAG, aLogMsg, args);
        IssueDebug.log(IAPIssue, "Google billing service v4 connected");
    }
}
