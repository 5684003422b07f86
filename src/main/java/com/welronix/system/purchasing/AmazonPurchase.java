/*
 * Drives purchases through Amazon's PurchasingService and reports the outcomes to a
 * PurchaseDelegate. doInitialize must run first: it loads the preference store, registers the
 * inner observer and requests user data. A successful user-data response then triggers
 * getPurchaseUpdates, which replays existing receipts to the delegate. purchase records each
 * request ID against its SKU in the preferences under requestLock, and onPurchaseResponse looks
 * that entry up and removes it. requestProducts keeps the IDs and callback in fields that
 * onProductDataResponse uses and then clears, so a second call made before the response replaces
 * the first.
 */
package com.welronix.system.purchasing;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An Amazon-specific implementation of the Purchase class, built on the Amazon IAP PurchasingService.
 */
class AmazonPurchase extends Purchase
{
	/**
	 * Name of the preference store that holds the pending "request:<id>" to SKU entries.
	 */
	private static final String PREFERENCES_NAME = "AmazonPurchasePreferences";

	/**
	 * The lock is static, so every instance shares it while reading or writing the request-to-SKU
	 * entries.
	 */
	private static Object requestLock = new Object();
	
	private AmazonPurchasingObserver observer;

	private PurchaseDelegate delegate;
	
	private Preferences preferences;

    /**
     * These hold the IDs and callback of the latest requestProducts call and are set back to null
     * after any product-data response.
     */
    private String[] requestProductIdentifiers;
    private RequestProductCallback requestProductCallback;

	/**
	 * 
	 * @param delegate receives the results of purchases
	 */
	public AmazonPurchase(PurchaseDelegate delegate)
	{
		this.delegate = delegate;
	}
	
	@Override
	protected void doInitialize()
	{
        // Must happen before any purchase call, because purchase writes its request mapping into
        // these preferences.
        preferences = Preferences.getPreferences(PREFERENCES_NAME);
        observer = new AmazonPurchasingObserver();
        // Register your observer
        PurchasingService.registerListener(ConcreteApplication.getDefaultContext(), observer);
        
		// Request the current Amazon user
		PurchasingService.getUserData();
	}

	/**
	 * Initiate the purchase process.
	 *
     * @param identifier identifier (sku) for the product to purchase
     * @param success runs if the purchase was initiated
     * @param failure runs otherwise
     */
	@Override
	public void purchase(String identifier, Runnable success, Runnable failure)
	{
		// Stays false only for a null identifier, and decides whether success or failure runs;
		// success means the request was sent, not that the purchase finished.
		boolean result = false;

		if(identifier == null)
		{
			Asserts.CSAssert(false, "Null SKU provided when initiating purchase");
		}
		else
		{	
			Analytics.logEvent("In App Purchase Started", "AmazonIAP:" + identifier, "key");

            // Remember which SKU belongs to the request so the response can be matched to it
            synchronized (requestLock)
            {
            	// onPurchaseResponse takes the same lock, so a response handled on another thread
            	// waits until this request's SKU entry is stored.
            	RequestId requestId = PurchasingService.purchase(identifier);
            	preferences.set("request:" + requestId, identifier);
            }

            // Runs after the lock is released, so the save never holds requestLock.
            preferences.savePreferences();

            result = true;
		}

		// For example, a null identifier selects failure; either runnable may be null, and a null
		// one is simply skipped.
		Runnable outcome = result ? success : failure;
		if (outcome != null)
		{
			outcome.run();
		}
	}
	
	/**
     * @return always true
     */
	@Override
	public boolean isBillingSupported()
	{
		return true;
	}

	@Override
	public void consume(String purchaseToken)
	{
		// nothing to consume
	}

	private class AmazonPurchasingObserver implements PurchasingListener
	{
		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
		{
			final RequestId requestId = purchaseResponse.getRequestId();
			final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
			String sku;

            synchronized (requestLock)
            {
            	// The entry is removed whatever the status, so stored request mappings do not
            	// build up.
            	String temp = "request:" + requestId;
    			sku = preferences.getString(temp);
    			preferences.remove(temp);

    			// A successful response carries the SKU in its receipt
    			if (status == PurchaseResponse.RequestStatus.SUCCESSFUL)
    			{
    				// On success, the receipt's SKU takes priority over the stored one.
    				sku = purchaseResponse.getReceipt().getSku();
    			}

                if (sku == null)
                {
                	// When neither source gives a SKU, the delegate is still called, with an empty
                	// string.
                	sku = ""; // So that failed purchase doesn't crash
                    Asserts.CSAssert(false, "No SKU found for request %s with status %s", requestId, status);
                }
            }

            Log.d("AmazonPurchase.onPurchaseResponse (requestId=%s; " + " sku=%s; status=%s)", requestId, sku, status);

			switch (status)
			{
				// There is no break here, so a success is logged and then fulfilled and handed to
				// the delegate through the ALREADY_PURCHASED branch.
				case SUCCESSFUL:
					Analytics.logEvent("In App Purchase Completed", "AmazonIAP:" + sku, 
							"key", purchaseResponse.getReceipt().getReceiptId(), "receiptId", purchaseResponse.getUserData().getUserId(), "userId");
				case ALREADY_PURCHASED:
					PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
					// Grant the entitlement
					delegate.completedPurchase(sku, Consts.PurchaseState.PURCHASED, purchaseResponse.getReceipt().getReceiptId(), null);
					break;
				// FAILED is reported as a user cancel; any status without a case here reaches no
				// delegate call.
				case FAILED:
					delegate.failedPurchase(sku, Consts.ResponseCode.RESULT_USER_CANCELED);
					break;
				case INVALID_SKU:
					delegate.failedPurchase(sku, "Invalid product sku (" + sku + ")");
					break;
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
		{
			Log.d("AmazonPurchase.onPurchaseUpdatesResponse (status=%s)", purchaseUpdatesResponse.getRequestStatus());

			// Only SUCCESSFUL is acted on; every other status is just logged.
			switch (purchaseUpdatesResponse.getRequestStatus())
			{
				case SUCCESSFUL:
					// Process receipts
					for (final Receipt receipt : purchaseUpdatesResponse.getReceipts())
					{
						// Canceled receipts are marked UNAVAILABLE and reported as canceled or
						// refunded; all others are fulfilled and reported as purchased.
						if (receipt.isCanceled())
						{
							PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
							delegate.completedAsCanceledOrRefunded(receipt.getSku(), Consts.PurchaseState.CANCELED, null);
						}
						else
						{
							//Grant the entitlement to the user.
							PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
							delegate.completedPurchase(receipt.getSku(), Consts.PurchaseState.PURCHASED, receipt.getReceiptId(), null);
						}
					}
					// If more data is available, call getPurchaseUpdates again
					if (purchaseUpdatesResponse.hasMore())
					{
						// The next page of receipts arrives through another call to this method,
						// which repeats until hasMore is false.
						PurchasingService.getPurchaseUpdates(false);
					}
					break;
			}
		}

		@Override
		public void onUserDataResponse(final UserDataResponse userDataResponse)
		{
       		Log.d("AmazonPurchase.onGetUserIdResponse (status=%s)", userDataResponse.getRequestStatus());

			switch (userDataResponse.getRequestStatus())
			{
				// A successful user lookup starts the receipt fetch, so initialization also
				// restores earlier purchases.
				case SUCCESSFUL:
					userDataResponse.getRequestId();
					// Get the latest receipts for this user
					PurchasingService.getPurchaseUpdates(false);
					break;

				default:
					break;
			}
		}

		@Override
		public void onProductDataResponse(final ProductDataResponse productDataResponse)
		{
       		Log.d("AmazonPurchase.onProductDataResponse (status=%s)", productDataResponse.getRequestStatus());

			switch (productDataResponse.getRequestStatus())
			{
				case SUCCESSFUL:
					final Map <String, Product> productData = productDataResponse.getProductData();

					ArrayList<ProductInfo> results = new ArrayList<ProductInfo>();
					// Looping over the requested IDs keeps the caller's order and drops IDs the
					// store did not return; for example, requesting [a, b] when only b comes back
					// gives [b].
					for (String productID : requestProductIdentifiers)
					{
						if (productData.containsKey(productID))
						{
							final Product product = productData.get(productID);
							results.add(new ProductInfo(product.getSku(), product.getPrice()));
						}
					}

					if (results.size() > 0)
					{
						requestProductCallback.requestProductsSucceeded(results.toArray(new ProductInfo[results.size()]));
					}
					else
					{
						requestProductCallback.requestProductsFailed("No products found");
					}
					
					break;

				case FAILED:
					requestProductCallback.requestProductsFailed("Get product data failed.");
					break;

				case NOT_SUPPORTED:
					requestProductCallback.requestProductsFailed("Get product data not supported?");
					break;
			}
			
			// Cleared after every status, so each product request is answered once.
			requestProductIdentifiers = null;
			requestProductCallback = null;
		}
	}
	
	/**
	 * request particular products from this specific store and return a result to the callback
	 */
	@Override
	public void requestProducts(String[] productIDs, RequestProductCallback callback)
	{
		// With a null callback nothing is requested and the pending fields stay as they were.
		if (callback != null)
		{
			requestProductIdentifiers = productIDs;
			requestProductCallback = callback;

			// Duplicate IDs collapse in the set, but the response is still checked once for each
			// original ID.
			final Set<String> productSkus = new HashSet<String>();
			for (String productID : productIDs)
			{
				productSkus.add(productID);
			}
			PurchasingService.getProductData(productSkus);
		}
		
	}
}
