/*
 * Runs purchases through the Samsung IAP helper and reports the results to a PurchaseDelegate.
 * doInitialize gets the helper in production mode, and setTestPurchases can replace it with a
 * helper in test or production mode. purchase starts a payment with this object as the listener,
 * so each result comes back through onPayment, which maps it to a delegate call. Billing counts as
 * supported only once a helper has been obtained. requestProducts never queries the store and,
 * when given a callback, always reports failure.
 */
package com.welronix.system.purchasing;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

/**
 * A Samsung-specific implementation of the Purchase class
 */
class SamsungPurchase extends Purchase implements OnPaymentListener {
    private  SamsungIapHelper mIapHelper = null;
    private static final  int PRODUCTION_MODE = 0;
    private static final  int TEST_MODE = 1;
    private PurchaseDelegate delegate;


    public SamsungPurchase(PurchaseDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void doInitialize() {
        mIapHelper = SamsungIapHelper.getInstance(ConcreteApplication.getConcreteApplication(), PRODUCTION_MODE);
    }

    @Override
    public void setTestPurchases(boolean testing) {
        // Replaces whatever helper doInitialize obtained, so the mode in force is the one from the
        // most recent call.
        mIapHelper = SamsungIapHelper.getInstance(ConcreteApplication.getConcreteApplication(), testing ? TEST_MODE : PRODUCTION_MODE);
    }

    @Override
    public boolean purchase(String identifier) {
        boolean result = false;

        if (identifier == null) {
            Asserts.CSAssert(false, "Null SKU provided when initiating purchase");
        } else {
            Analytics.logEvent("In App Purchase Started", "SamsungIAP:" + identifier, "key");

            synchronized (this) {
                // Passing this as the listener routes the result to onPayment; a true return only
                // means the payment was started.
                mIapHelper.startPayment(identifier, true, this);
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean isBillingSupported() {
        return mIapHelper != null;
    }

    @Override
    public boolean consume(String purchaseToken) {
        return true; // nothing to consume
    }

    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // The SKU stays null when no purchase details are supplied, and the delegate then receives
        // null.
        String sku = null;
        if (null != purchaseVo) {
            sku = purchaseVo.getItemId();
        }

        // A missing error object is treated as a generic error rather than as success.
        if (null == errorVo) {
            delegate.failedPurchase(sku, Consts.ResponseCode.RESULT_ERROR);
        } else {
            int errorCode = errorVo.getErrorCode();

            switch (errorCode) {
                case 0: // Purchase Succeeded
                    delegate.completedPurchase(sku, Consts.PurchaseState.PURCHASED, purchaseVo.getPurchaseId(), null);
                    break;
                case 1: // Purchase Canceled
                    delegate.failedPurchase(sku, Consts.ResponseCode.RESULT_USER_CANCELED);
                    break;
                case -1003: // Already purchased
                    delegate.failedPurchase(sku, Consts.ResponseCode.RESULT_ITEM_ALREADY_OWNED);
                    break;
                default:
                    delegate.failedPurchase(sku, Consts.ResponseCode.RESULT_ERROR);
                    break;
            }
        }
    }

    @Override
    public void requestProducts(String[] productIDs, RequestProductCallback callback) {
        if (callback != null) {
            callback.requestProductsFailed("Not implemented");
        }
    }

}
