package com.welronix.system.purchasing.googleV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of a Google Play purchase read from its signed JSON (the purchase's original JSON).
 * A missing field reads as empty, or 0 for the time; JSON that does not parse leaves all of them so.
 */
public class PurchaseInfo {
    private String orderId = "";
    private String token = "";
    private long purchaseTime;

    /**
     * @param purchaseData the purchase JSON as Google Play signed it
     * @param signature its signature, which callers verify beforehand
     */
    public PurchaseInfo(String purchaseData, String signature) {
        try {
            JSONObject json = new JSONObject(purchaseData);
            orderId = json.optString("orderId");
            token = json.optString("purchaseToken");
            purchaseTime = json.optLong("purchaseTime");
        } catch (JSONException e) {
            // The fields keep their empty values.
        }
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * The purchase token, which consuming or acknowledging the purchase needs.
     */
    public String getToken() {
        return token;
    }

    /**
     * When the purchase was made, in milliseconds since the epoch.
     */
    public long getPurchaseTime() {
        return purchaseTime;
    }
}
