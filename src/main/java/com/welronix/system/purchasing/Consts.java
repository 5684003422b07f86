package com.welronix.system.purchasing;

/**
 * Purchase states and billing response codes shared by the store implementations.
 */
public class Consts {
    /**
     * The state of a completed purchase, as passed to the purchase delegate.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED
    }

    /**
     * The billing response codes, in the order of their Play Billing numbers 0 to 8.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;

        /**
         * Maps a Play Billing response code to its constant; codes outside 0 to 8 (such as the
         * negative connection codes) give RESULT_ERROR.
         */
        public static ResponseCode valueOf(int code) {
            ResponseCode[] values = values();
            return code >= 0 && code < values.length ? values[code] : RESULT_ERROR;
        }
    }
}
