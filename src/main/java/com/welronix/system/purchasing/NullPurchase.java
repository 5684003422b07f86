/*
 * Purchase used when no store backend is available: billing is reported as unsupported, product
 * requests and purchases fail at once, and initialization and consume do nothing.
 */
package com.welronix.system.purchasing;

class NullPurchase extends Purchase {
    @Override
    public void consume(String token) {
    }

    @Override
    public void requestProducts(String[] pids, RequestProductCallback callback) {
        if (callback != null) {
            callback.requestProductsFailed("Not supported");
        }
    }

    @Override
    public void doInitialize() {

    }

    @Override
    public boolean isBillingSupported() {
        return false;
    }

    @Override
    public void purchase(String itemId, Runnable success, Runnable failure) {
        if (failure != null) {
            failure.run();
        }
    }
}
