/*
 * Checks that a PurchaseInfo built from a purchase JSON string and a signature exposes the
 * orderId, the purchaseTime and the purchaseToken fields.
 */
package com.welronix.system.purchasing.googleV3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseInfoTest {
    @Test
    public void readsOrderIdTimeAndTokenFromThePurchaseJson() {
        String json = "{\"orderId\":\"GPA.3301-2213-4567-89012\",\"packageName\":\"com.example.game\","
                + "\"productId\":\"pins_500\",\"purchaseTime\":1712345678901,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-abc\",\"acknowledged\":false}";
        PurchaseInfo info = new PurchaseInfo(json, "signature");
        assertEquals("GPA.3301-2213-4567-89012", info.getOrderId());
        // 1712345678901 is above the int range, so the time has to come back as a long.
        assertEquals(1712345678901L, info.getPurchaseTime());
        assertEquals("token-abc", info.getToken());
    }
}
