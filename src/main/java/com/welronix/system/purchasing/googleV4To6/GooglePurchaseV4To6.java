/*
 * Connects the app's purchase layer to the Play Billing library. It builds one BillingClient,
 * keeps it connected with a retry delay that doubles after each failed setup, and queues consume,
 * acknowledge, product and restore requests made while the client is down until setup succeeds.
 * Product lookups go through queryProductDetailsAsync, and details that carry a one-time offer are
 * kept in a static cache that purchasing and revenue logging read first. Purchases from the
 * billing flow and from restore queries must have a product id and a valid signature before the
 * delegate hears of a completed purchase. Progress goes to the tagged log, the issue log and crash
 * reporting.
 */
package com.welronix.system.purchasing.googleV4To6;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.system.purchasing.googleV3.PurchaseInfo;
import com.welronix.system.purchasing.googleV4.Security;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.IssueDebug;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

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
 * Serves as the billing client's purchase listener and also as the callback for its consume and
 * acknowledge calls, so all three kinds of result arrive in this one object.
 */
public class GooglePurchaseV4To6 extends Purchase implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
	private static final String TAG = "GooglePurchaseV4To6";
	/**
	 * Log debug
	 */
	private static final boolean logDebug = true;

	/**
	 * Static, so every instance shares it. It is keyed by product id and filled only by
	 * cacheFetched, which skips products that have no one-time offer. Nothing in this class
	 * removes entries.
	 */
	private static Map<String, ProductDetails> productDetailsCache = new HashMap<>();

	/**
	 * Receives completed and failed purchases, and supplies the key used for signature checks.
	 */
	private final PurchaseDelegate delegate;

	/**
	 * Holds tokens whose consume call returned OK. handlePurchase and restore pass it to the
	 * restore check, and nothing here removes from it.
	 */
	private final Set<String> recentlyConsumedTokens = new HashSet<>();

	/**
	 * A purchased product id that starts with this prefix makes handlePurchase post the
	 * notification that disables the bundles button.
	 */
	private static final String BUNDLE_PREFIX = "pbavc_bundle_";

	/**
	 * The Google Play billing client used to make purchases.
	 */
	private BillingClient billingClient;

	/**
	 * Tracks whether the Google billing client is connected.
	 */
	private boolean billingClientConnected;

	/**
	 * The application context used to build the billing client and launch purchase flows.
	 */
	private ConcreteApplication mContext;

	/**
	 * Whether billing is supported on this device.
	 */
	private boolean billingSupported;

	/**
	 * Issue name under which logDebug and doLogPurchase write to the issue log.
	 */
	private final String IAPIssue = "IAP";

	/**
	 * Keys under which the raw purchase JSON and its signature go into the extra parameters given
	 * to delegate.completedPurchase.
	 */
	private static final String RESPONSE_INAPP_PURCHASE_DATA
			= "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE
			= "INAPP_DATA_SIGNATURE";

	/**
	 * Non-null while a reconnect is scheduled. tryToReconnectAfterDelay checks it so a second
	 * timer is not stacked, and tryReconnect and haltReconnectAttempt set it back to null.
	 */
	Handler timerScheduler;

	/**
	 * Doubled before each retry is scheduled. Starting from 1, the delays run 2, 4, 8 and so on up
	 * to the 256-second cap. A successful setup resets it to the base.
	 */
	private int currentReconnectRetrySeconds = 1;
	static final private int MaxReconnectRetrySeconds = 256;
	static final private int BaseReconnectRetrySeconds = 1;
	/**
	 * Kept in a field so that the same Runnable instance can later be removed from the handler.
	 */
	Runnable doTryReconnectDelayTimerFire = this::tryReconnect;

	/**
	 * This same instance is registered with runBeforeResume and removed on disconnect, so it must
	 * remain a single object.
	 */
	private Runnable restorePurchasesRunnable = this::restorePurchases;

	public GooglePurchaseV4To6(PurchaseDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Needs both a built client and a finished setup, so a client that is still connecting counts
	 * as unavailable.
	 */
	private boolean billingClientAvailable() {
		return billingClient != null && billingClientConnected;
	}

	/**
	 * Marks the client down first, so requests made in the meantime are queued, and then schedules
	 * a retry.
	 */
	private void billingServiceConnectionIssue() {
		billingClientConnected = false;
		tryToReconnectAfterDelay();
	}

	@Override
	protected void doInitialize() {
		mContext = ConcreteApplication.getConcreteApplication();

		startBillingClient();

		// The hook reads billingClient only when it runs, so it ends whichever client the field
		// holds at shutdown.
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(() -> billingClient.endConnection());
	}

	private void startBillingClient() {
		logDebug("Starting billing client");

		// Pending purchases are enabled for one-time products. handlePurchase returns without
		// granting any purchase whose state shouldGrant rejects.
		billingClient = BillingClient.newBuilder(mContext)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();

		// The result arrives in MyBillingClientStateListener, which sets billingClientConnected.
		// Until then, every queued request waits.
		billingClient.startConnection(new MyBillingClientStateListener());
	}

	// On purchase update we are able to handle purchase confirmed and cancellations. This method
	// is in concert with restore purchases method call to complete purchases initiated by user
	@Override
	public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
		// An OK code with a null list is not handled here. It falls to the else branch and is
		// logged under the OK case as a response with no purchases.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (com.android.billingclient.api.Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		} else {
			switch (result.getResponseCode()) {
				case BillingClient.BillingResponseCode.USER_CANCELED: {
					Analytics.logEvent("In App Purchase Canceled", "onPurchasesUpdated", "Location", "User canceled purchase", "Reason", result.getDebugMessage(), "Message");
					break;
				}
				case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
					Analytics.logEvent("In App Purchase Failure", "onPurchasesUpdated", "Location", "Item is unavailable", "Reason", result.getDebugMessage(), "Message");
					break;
				}
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
					Analytics.logEvent("In App Purchase Failure", "onPurchasesUpdated", "Location", "Item is already owned", "Reason", result.getDebugMessage(), "Message");
					break;
				}
				case BillingClient.BillingResponseCode.OK: {
					Analytics.logEvent("In App Purchase Failure", "onPurchasesUpdated", "Location", "No purchases included in response", "Reason", result.getDebugMessage(), "Message");
					break;
				}
				default:
					Analytics.logEvent("In App Purchase Failure", "onPurchasesUpdated", "Location", "Undocumented error", "Reason", result.getDebugMessage(), "Message");
			}

			logDebug("Unable to buy item, error response: " + result.getDebugMessage());
			// Maps the library's integer response code to the app's own code type before reporting
			// the failure.
			Consts.ResponseCode errorCode = Consts.ResponseCode.valueOf(result.getResponseCode());

			String productId = null;
			// One purchase gives its first product id, several give the list's text form, and none
			// leaves the id null.
			if (purchases != null && purchases.size() > 0) {
				productId = purchases.size() == 1 ? GooglePlayProductOffers.firstProductId(purchases.get(0).getProducts()) : purchases.toString();
			}
			delegate.failedPurchase(productId, errorCode);
		}
	}

	/**
	 * Starts a purchase for one product id. It uses cached details when present and otherwise
	 * queries them first. failure runs when the client is unavailable, the query fails, the
	 * product is missing or unfetched, or the product has no one-time offer.
	 */
	@Override
	public void purchase(String identifier, Runnable success, Runnable failure) {
		Analytics.logEvent("In App Purchase Started", "AndroidIAB:" + identifier, "key");

		if (!billingClientAvailable()) {
			Analytics.logEvent("In App Purchase Failure", "purchase", "Location", "The service is not available", "Reason");
			logDebug("Unable to make purchase because the service is not available.");
			if (failure != null) {
				failure.run();
			}
			return;
		}

		// A cache hit skips the query, and success runs only if launchPurchase found an offer.
		if (productDetailsCache.containsKey(identifier)) {
			if (launchPurchase(productDetailsCache.get(identifier), identifier, failure) && success != null) {
				success.run();
			}
			return;
		}

		billingClient.queryProductDetailsAsync(
				inAppProductQuery(Collections.singletonList(identifier)),
				(queryResult, productDetails) -> {
					// productQueryFailed is given the response code and whether the result object
					// was null.
					if (GooglePlayProductOffers.productQueryFailed(queryResult.getResponseCode(), productDetails == null)) {
						Analytics.logEvent("In App Purchase Failure", "purchase", "Location", "Query product failed", "Reason", identifier, "SKU", queryResult.getDebugMessage(), "Message");
						logDebug("queryProductDetailsAsync(...) failed for identifier %s: %s", identifier, queryResult.getDebugMessage());
						if (failure != null) {
							failure.run();
						}
						return;
					}

					// Null lists from the library become empty lists, so the loops below need no
					// null checks.
					List<ProductDetails> fetched = fetchedProducts(productDetails.getProductDetailsList());
					List<UnfetchedProduct> unfetched = unfetchedProducts(productDetails.getUnfetchedProductList());
					logUnfetched(unfetched);

					// All fetched details are cached before the lookup, so a later purchase of any
					// of them skips the query.
					cacheFetched(fetched);
					ProductDetails details = findFetched(fetched, identifier);
					// A product listed as unfetched is rejected even if details for the same id
					// were also returned.
					if (details == null || containsUnfetched(unfetched, identifier)) {
						Analytics.logEvent("In App Purchase Failure", "purchase", "Location", "Query product returned no product details", "Reason", identifier, "SKU");
						logDebug("queryProductDetailsAsync(...) did not return a one-time offer for identifier %s.", identifier);
						if (failure != null) {
							failure.run();
						}
						return;
					}

					launchPurchase(details, identifier, failure);
				}
		);
		if (success != null) {
			success.run();
		}
	}

	/**
	 * Builds billing flow parameters from the product's first one-time offer and launches the
	 * flow. It returns false, after running failure, only when the product has no such offer.
	 */
	private boolean launchPurchase(ProductDetails details, String identifier, Runnable failure) {
		ProductDetails.OneTimePurchaseOfferDetails offer = GooglePlayProductOffers.firstOffer(details);
		if (offer == null) {
			Analytics.logEvent("In App Purchase Failure", "doPurchase", "Location", "Product has no one-time offer", "Reason", identifier, "SKU");
			logDebug("No one-time offer for identifier " + identifier);
			if (failure != null) {
				failure.run();
			}
			return false;
		}

		BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(details)
				.setOfferToken(offer.getOfferToken())
				.build();

		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
				.build();

		// The launch holds the instance lock that handlePurchase, restore and logPurchase also
		// take, so it does not interleave with their delegate updates.
		synchronized (GooglePurchaseV4To6.this) {
			BillingResult billingResult = billingClient.launchBillingFlow(mContext, params);
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				Analytics.logEvent("In App Purchase Failure", "doPurchase", "Location", "Error launching purchase flow", "Reason", identifier, "SKU", billingResult.getDebugMessage(), "Message");
				logDebug("Error launching purchase flow for identifier " + identifier + ". Error: " + billingResult.getDebugMessage());
			}
		}
		return true;
	}

	/**
	 * Asks the library to consume a token. If the client is down, the call is queued and made
	 * again with the same token once setup succeeds. The outcome arrives in onConsumeResponse.
	 */
	@Override
	public void consume(String token) {
		if (!billingClientAvailable()) {
			Analytics.logEvent("In App Purchase Consume Failure", "consume", "Location", "The service is not available. (Will try again)", "Reason");
			logDebug("Unable to consume purchase because the billing service is not available. Trying again when the service becomes available.");
			onBillingClientConnected.add(() -> consume(token));
			return;
		}

		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(token)
						.build();

		billingClient.consumeAsync(consumeParams, this);
	}

	/**
	 * Works like consume. A queued call retries with the same token on connect, and the result
	 * arrives in onAcknowledgePurchaseResponse.
	 */
	@Override
	public void acknowledge(String token) {
		if (!billingClientAvailable()) {
			logDebug("Unable to acknowledge purchase because the billing service is not available. Trying again when the service becomes available.");
			onBillingClientConnected.add(() -> acknowledge(token));
			return;
		}

		AcknowledgePurchaseParams acknowledgePurchaseParams =
				AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(token)
						.build();

		billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
	}

	/**
	 * Only an OK result adds the token to recentlyConsumedTokens. A failed consume is logged and
	 * not retried here.
	 */
	@Override
	public void onConsumeResponse(BillingResult result, String purchaseToken) {
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			recentlyConsumedTokens.add(purchaseToken);
			logDebug("Successfully consumed purchase, token: " + result.getDebugMessage());
			Analytics.logEvent("In App Purchase Consumed");
		} else {
			logDebug("Unable to consume purchase " + purchaseToken + "; Error: " + result.getDebugMessage());
			Analytics.logEvent("In App Purchase Consume Failure", "onConsumeResponse", "Location", result.getDebugMessage(), "Message");
		}
	}


	// On requestProducts callback when successful we must parse through the product info and map to the local objects
	@Override
	public void requestProducts(String[] productIdentifiers, RequestProductCallback callback) {
		// A request made while the client is down is queued with its original ids and callback and
		// replayed on connect.
		if (!billingClientAvailable()) {
			Analytics.logEvent("In App Purchase Products Failure", "requestProducts", "Location", "The service is not available. (Will try again)", "Reason");
			logDebug("Unable to request products because the billing service is not available. Trying again when the service becomes available.");
			onBillingClientConnected.add(() -> requestProducts(productIdentifiers, callback));
			return;
		}

		// Copies the array into a list because inAppProductQuery takes a list of ids.
		List<String> androidIAPIds = new ArrayList<>();
		Collections.addAll(androidIAPIds, productIdentifiers);

		billingClient.queryProductDetailsAsync(
				inAppProductQuery(androidIAPIds),
				(queryResult, productDetails) -> {
					if (GooglePlayProductOffers.productQueryFailed(queryResult.getResponseCode(), productDetails == null)) {
						Analytics.logEvent("In App Purchase Products Failure", "requestProducts", "Location", "Query products failed", "Reason", queryResult.getDebugMessage(), "Message");
						logDebug("queryProductDetailsAsync(...) failed: %s", queryResult.getDebugMessage());
						if (callback != null) {
							callback.requestProductsFailed("Failed: " + queryResult.getDebugMessage());
						}
						return;
					}

					List<ProductDetails> fetched = fetchedProducts(productDetails.getProductDetailsList());
					logUnfetched(unfetchedProducts(productDetails.getUnfetchedProductList()));
					cacheFetched(fetched);

					List<ProductInfo> info = new ArrayList<>();
					// Only products with a one-time offer produce a ProductInfo. Others are logged
					// and left out, so the result may hold fewer entries than were asked for.
					for (ProductDetails details : fetched) {
						ProductDetails.OneTimePurchaseOfferDetails offer = GooglePlayProductOffers.firstOffer(details);
						if (offer == null) {
							logDebug("Fetched product %s has no one-time offer", details.getProductId());
							continue;
						}
						info.add(new ProductInfo(details.getProductId(), offer.getFormattedPrice()));
					}

					// When nothing usable comes back, the callback takes the failure path even
					// though the query itself succeeded.
					if (info.isEmpty()) {
						Analytics.logEvent("In App Purchase Products Failure", "requestProducts", "Location", "Query products returned no product details", "Reason", queryResult.getDebugMessage(), "Message");
						logDebug("queryProductDetailsAsync(...) returned no products with a one-time offer.");
						if (callback != null) {
							callback.requestProductsFailed("Failed: " + queryResult.getDebugMessage());
						}
						return;
					}

					if (callback != null) {
						callback.requestProductsSucceeded(info.toArray(new ProductInfo[0]));
					}
				}
		);
	}

	@Override
	public boolean isBillingSupported() {
		// Set on each successful setup. It stays false until then, and also when setup reports
		// billing unavailable.
		return billingSupported;
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		// Only logs the outcome; a failed acknowledge is not retried.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// The purchase has been successfully acknowledged.
			logDebug("Successfully acknowledged purchase.");
		} else {
			Analytics.logEvent("In App Purchase Consume Failure", "onAcknowledgePurchaseResponse", "Location", "Error acknowledging purchase", "Reason", billingResult.getDebugMessage(), "Message");
			logDebug("Unable to acknowledge purchase; Error: " + billingResult.getDebugMessage());
		}
	}

	// Helper to decipher multitude of purchase state & business rules
	private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
		// Pull the fields out of the purchase.
		final String jsonPurchaseInfo = purchase.getOriginalJson();
		// Checks the purchase in order: product id, purchase state, then signature. Only after all
		// three pass does it log revenue, possibly acknowledge, notify the delegate and handle
		// bundles.
		final String signature = purchase.getSignature();
		String productId = GooglePlayProductOffers.firstProductId(purchase.getProducts());
		// A purchase with an empty product list is reported to the delegate as failed, with a null
		// id.
		if (productId == null) {
			Analytics.logEvent("In App Purchase Failure", "handlePurchase", "Location", "Purchase has no product id", "Reason");
			logDebug("Purchase signature verification skipped; empty product list");
			delegate.failedPurchase(null, "Missing product id");
			return;
		}

		// A rejected state returns quietly, with no delegate call and no failure reported.
		if (!GooglePlayProductOffers.shouldGrant(purchase.getPurchaseState())) {
			logDebug("Purchase for %s is not PURCHASED (state %d); waiting", productId, purchase.getPurchaseState());
			return;
		}

		logDebug("Successful resultcode from purchase");
		logDebug("Purchase data: %s", jsonPurchaseInfo);
		logDebug("Data signature: %s", signature);

		// Verify signature.
		if (!Security.verifyPurchase(delegate.getSecretSauce(), jsonPurchaseInfo, signature)) {
			// The key for the check comes from delegate.getSecretSauce(). A mismatch is reported
			// to the delegate as a failed purchase.
			Analytics.logEvent("In App Purchase Failure", "handlePurchase", "Location", "Purchase signature verification failed", "Reason", productId, "SKU");
			logDebug("Purchase signature verification FAILED for sku " + productId);
			delegate.failedPurchase(productId, "Signature verification failed");
			return;
		}

		// Purchase data signature it's the same or expected result
		logDebug("Purchase signature successfully verified.");


		// PurchaseInfo reads the raw JSON, and its token is what the delegate receives as
		// consumableToken.
		PurchaseInfo info = new PurchaseInfo(jsonPurchaseInfo, signature);
		// Revenue logging starts before the delegate call and may finish later through its own
		// product query.
		logPurchase(productId, jsonPurchaseInfo, signature);

		// Acknowledges only a token that this instance has already consumed and that the library
		// still reports as unacknowledged.
		if (recentlyConsumedTokens.contains(purchase.getPurchaseToken()) && !purchase.isAcknowledged()) {
			acknowledge(purchase.getPurchaseToken());
		}

		synchronized (GooglePurchaseV4To6.this) {
			// shouldNotifyRestore gets the state, the token and the consumed set, so whether the
			// delegate hears of this purchase also depends on earlier consumes.
			if (GooglePlayProductOffers.shouldNotifyRestore(purchase.getPurchaseState(), info.getToken(), recentlyConsumedTokens)) {
				Dictionary extraParams = new Dictionary();
				extraParams.put("consumableToken", info.getToken());
				extraParams.put(RESPONSE_INAPP_PURCHASE_DATA, jsonPurchaseInfo);
				extraParams.put(RESPONSE_INAPP_SIGNATURE, signature);

				delegate.completedPurchase(productId, Consts.PurchaseState.PURCHASED, purchase.getOrderId(), extraParams);
				logDebug("Completing purchase");
			}
		}

		// Bundle purchases disable the bundles button.
		if (productId.startsWith(BUNDLE_PREFIX)) {
			// Posted on the main thread, with this object as the sender.
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread("disableBundlesButton", this);
		}
	}

	// List of runnables to execute when the Google billing client finally connects.
	private List<Runnable> onBillingClientConnected = new ArrayList<>();

	// restore purchases method call to find out all products purchased
	private void restorePurchases() {
		if (!billingClientAvailable()) {
			logDebug("Unable to restore purchases because the billing service is not available. Trying again when the service becomes available.");
			// Queues a method reference, so the restore runs again from the start on connect.
			onBillingClientConnected.add(this::restorePurchases);
			return;
		}

		logDebug("trying to restore google purchase");


		// Only in-app products are queried, so subscriptions are not part of the restore.
		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build(),
				(queryResult, purchases) -> {
					if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						Analytics.logEvent("In App Purchase Restore Failure", "restorePurchases", "Location", "Error trying to restore purchases", "Reason", queryResult.getDebugMessage(), "Message");
						logDebug("Error trying to restore purchases: " + queryResult.getDebugMessage());
						return;
					}

					// An empty list ends the restore with a log line and no delegate call.
					if (purchases == null || purchases.size() < 1) {
						logDebug("Unable to continue restoring purchases because the service failed to return a bundle");
						return;
					}

					// Unlike handlePurchase, this loop does not acknowledge or log revenue.
					// Invalid entries are skipped one at a time instead of being reported as
					// failures.
					for (com.android.billingclient.api.Purchase purchase : purchases) {
						final String jsonPurchaseInfo = purchase.getOriginalJson();
						final String signature = purchase.getSignature();
						String productId = GooglePlayProductOffers.firstProductId(purchase.getProducts());
						if (productId == null) {
							logDebug("restore skipped purchase with empty product list");
							continue;
						}

						// Verify signature.
						if (!Security.verifyPurchase(delegate.getSecretSauce(), jsonPurchaseInfo, signature)) {
							Analytics.logEvent("In App Purchase Restore Failure", "restorePurchases", "Location", "Purchase signature verification failed", "Reason", productId, "SKU");
							logDebug("purchase signature verification failed. not adding item.");
							logDebug("   Purchase data: " + jsonPurchaseInfo);
							logDebug("   Signature: " + signature);
							continue;
						}

						logDebug("Sku is owned: %s", productId);

						PurchaseInfo info = new PurchaseInfo(jsonPurchaseInfo, signature);
						// A purchase whose parsed token is empty or null is skipped, because the
						// token feeds both the restore check and the delegate.
						if (TextUtils.isEmpty(info.getToken())) {
							logDebug("empty/null token! Purchase data: %s", jsonPurchaseInfo);
							continue;
						}

						if (GooglePlayProductOffers.shouldNotifyRestore(purchase.getPurchaseState(), info.getToken(), recentlyConsumedTokens)) {
							synchronized (GooglePurchaseV4To6.this) {
								Dictionary extraParams = new Dictionary();
								extraParams.put("consumableToken", info.getToken());
								extraParams.put(RESPONSE_INAPP_PURCHASE_DATA, jsonPurchaseInfo);
								extraParams.put(RESPONSE_INAPP_SIGNATURE, signature);
								delegate.completedPurchase(productId, Consts.PurchaseState.PURCHASED, purchase.getOrderId(), extraParams);
								logDebug("successfully restored purchase");
							}
						}
					}
				}
		);
	}

	/**
	 * Logs revenue for a verified purchase at its offer price, and does nothing when the client is
	 * down. On a cache miss it queries the product, and that callback runs later, outside this
	 * lock.
	 */
	private void logPurchase(String productId, String rawJSON, String signature) {
		synchronized (GooglePurchaseV4To6.this) {
			if (!billingClientAvailable()) {
				return;
			}

			if (productDetailsCache.containsKey(productId)) {
				doLogPurchase(productId, rawJSON, signature, productDetailsCache.get(productId));
				return;
			}

			// if we don't have it in our cache, just make another request using the product ID
			billingClient.queryProductDetailsAsync(
					inAppProductQuery(Collections.singletonList(productId)),
					(queryResult, productDetails) -> {
						if (GooglePlayProductOffers.productQueryFailed(queryResult.getResponseCode(), productDetails == null)) {
							logDebug("failed to get product info. Response: " + queryResult.getDebugMessage());
							return;
						}

						List<ProductDetails> fetched = fetchedProducts(productDetails.getProductDetailsList());
						logUnfetched(unfetchedProducts(productDetails.getUnfetchedProductList()));
						if (fetched.isEmpty()) {
							return;
						}

						// Extra results are logged but still cached, and only the one matching
						// productId is used.
						if (fetched.size() > 1) {
							logDebug("Multiple items (" + fetched.size() + ") found in product details when we only expected 1!");
						}

						cacheFetched(fetched);
						ProductDetails details = findFetched(fetched, productId);
						if (details == null) {
							return;
						}

						doLogPurchase(productId, rawJSON, signature, details);
					}
			);
		}
	}

	/**
	 * The price comes from the first one-time offer, converted from micro-units by
	 * amountFromMicros. The token and developer payload are read from the raw JSON, and each is
	 * empty when absent.
	 */
	private void doLogPurchase(String productId, String rawJSON, String signature, ProductDetails details) {
		ProductDetails.OneTimePurchaseOfferDetails offer = GooglePlayProductOffers.firstOffer(details);
		if (offer == null) {
			logDebug("Skipping revenue log for %s; no one-time offer", productId);
			return;
		}
		try {
			JSONObject purchase = new JSONObject(rawJSON);
			String purchaseToken = purchase.has("purchaseToken") ? purchase.getString("purchaseToken") : "";
			String profileId = purchase.has("developerPayload") ? purchase.getString("developerPayload") : "";
			Analytics.logPurchase(productId,
					GooglePlayProductOffers.amountFromMicros(offer.getPriceAmountMicros()),
					GooglePlayProductOffers.analyticsCurrency(offer.getPriceCurrencyCode()),
					purchaseToken,
					profileId,
					rawJSON,
					signature);
		} catch (JSONException | NullPointerException e) {
			// For example, a JSONException with message m gives "Error parsing purchase data: m".
			// A NullPointerException gives "Missing product info" with its message appended
			// directly, with no separator.
			String errorString;
			if (e instanceof JSONException) {
				errorString = "Error parsing purchase data";
			} else {
				errorString = "Missing product info";
			}
			IssueDebug.log(IAPIssue, errorString + (e instanceof JSONException ? ": " : "") + e.getMessage());
			Log.tagE("ProductDetails", errorString, e);
			Analytics.logEvent("In App Purchase Failure", "doLogPurchase", "Location", errorString, "Reason");
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Builds one in-app product entry per id, in input order. An empty list gives a query with no
	 * products.
	 */
	private QueryProductDetailsParams inAppProductQuery(List<String> inAppIds) {
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		for (String productId : inAppIds) {
			products.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(BillingClient.ProductType.INAPP)
					.build());
		}
		return QueryProductDetailsParams.newBuilder()
				.setProductList(products)
				.build();
	}

	private List<ProductDetails> fetchedProducts(List<ProductDetails> details) {
		return details != null ? details : Collections.emptyList();
	}

	private List<UnfetchedProduct> unfetchedProducts(List<UnfetchedProduct> unfetched) {
		return unfetched != null ? unfetched : Collections.emptyList();
	}

	/**
	 * Only logs; unfetched products do not cause a failure here.
	 */
	private void logUnfetched(List<UnfetchedProduct> unfetched) {
		for (UnfetchedProduct product : unfetched) {
			logDebug("Unfetched product %s status %d", product.getProductId(), product.getStatusCode());
		}
	}

	/**
	 * Exact, case-sensitive id match. purchase uses it to reject ids the library could not fetch.
	 */
	private boolean containsUnfetched(List<UnfetchedProduct> unfetched, String productId) {
		for (UnfetchedProduct product : unfetched) {
			if (productId.equals(product.getProductId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first details whose id matches exactly, or null when none does.
	 */
	private ProductDetails findFetched(List<ProductDetails> fetched, String productId) {
		for (ProductDetails details : fetched) {
			if (productId.equals(details.getProductId())) {
				return details;
			}
		}
		return null;
	}

	/**
	 * Skips products without a one-time offer, so a cache hit in purchase has an offer to launch.
	 * A repeated id replaces the older entry.
	 */
	private void cacheFetched(List<ProductDetails> fetched) {
		for (ProductDetails details : fetched) {
			if (GooglePlayProductOffers.firstOffer(details) == null) {
				continue;
			}
			productDetailsCache.put(details.getProductId(), details);
		}
	}

	/**
	 * Receives setup results both for the first connection and for every reconnect.
	 */
	private class MyBillingClientStateListener implements BillingClientStateListener {
		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			logDebug("Google billing service 8.3.0 connected.");
			// BILLING_UNAVAILABLE still counts as connected, with billingSupported false, so
			// queued work runs and the retries stop.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
				// The billing client is ready. You can query purchases here.
				haltReconnectAttempt();
				billingClientConnected = true;
				currentReconnectRetrySeconds = BaseReconnectRetrySeconds;
				billingSupported = billingResult.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
				if (billingSupported) {
					Analytics.logEvent("In App Purchase State Available", "onBillingSetupFinished", "Location");
				} else {
					Analytics.logEvent("In App Purchase State Unavailable", "onBillingSetupFinished:unavailable", "Location", billingResult.getDebugMessage(), "Message");
				}
				// Restore runs once now on a background thread and is also registered to run
				// before the app resumes.
				Director.runOnBackgroundThread(restorePurchasesRunnable);
				mContext.runBeforeResume(restorePurchasesRunnable);

				// Hit any calls that have been waiting for the Google IAB service. Handles
				// instances where the calls are made before the service is actually available.
				if (onBillingClientConnected.size() > 0) {
					for (Runnable runnable : onBillingClientConnected) {
						runnable.run();
					}
					onBillingClientConnected.clear();
				}
			} else {
				Analytics.logEvent("In App Purchase State Unavailable", "onBillingSetupFinished:response", "Location", billingResult.getDebugMessage(), "Message");
				logDebug("Unexpected response code when setting up billing: " + billingResult.getDebugMessage());
				billingServiceConnectionIssue();
			}
		}

		/**
		 * Drops the resume-time restore registration; the next successful setup registers it
		 * again.
		 */
		@Override
		public void onBillingServiceDisconnected() {
			logDebug("Billing service disconnected.");
			Analytics.logEvent("In App Purchase State Unavailable", "onBillingServiceDisconnected", "Location");
			billingServiceConnectionIssue();
			mContext.removeRunnableResumeListener(restorePurchasesRunnable);
		}
	}

	/**
	 * Cancels a pending retry and clears the handler so that a new retry can be scheduled.
	 */
	private void haltReconnectAttempt() {
		if (timerScheduler != null) {
			timerScheduler.removeCallbacks(doTryReconnectDelayTimerFire);
		}
		timerScheduler = null;
	}

	private void tryToReconnectAfterDelay() {
		if (timerScheduler != null) {
			return;
		}
		haltReconnectAttempt();
		// For example, after three failures in a row the delay goes 1 to 2, then 4, then 8
		// seconds. At 256 it stays at 256.
		currentReconnectRetrySeconds = Math.min(currentReconnectRetrySeconds * 2, MaxReconnectRetrySeconds);
		logDebug(String.format("Attempting to reconnect to billing service after delay of %d seconds", currentReconnectRetrySeconds));
		timerScheduler = new Handler(Looper.getMainLooper());
		timerScheduler.postDelayed(doTryReconnectDelayTimerFire, currentReconnectRetrySeconds * 1000L);
	}

	/**
	 * Clears the handler first so that a failed attempt can schedule the next retry. It reconnects
	 * the existing client rather than building a new one.
	 */
	private void tryReconnect() {
		logDebug("Attempting to reconnect to billing service");
		timerScheduler = null;
		billingClient.startConnection(new MyBillingClientStateListener());
	}

	/**
	 * The tagged log receives the raw pattern and args. The issue log and crash log receive the
	 * text formatted once with String.format.
	 */
	private void logDebug(String message, Object... args) {
		Log.tagD(TAG, message, args);

		String formatted = String.format(message, args);
		IssueDebug.log(IAPIssue, formatted);
		FirebaseCrashlytics.getInstance().log(formatted);
	}
}
