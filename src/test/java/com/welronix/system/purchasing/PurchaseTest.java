/*
 * Checks that a consumable purchase through the Google store, for an id with no product on sale,
 * reports "started" and then "not purchased" and grants nothing. A Delegate records the item name
 * of each completed purchase. The main Looper is idled after initialize and again after the
 * purchase request, so work posted to it runs before the assertions read the results.
 */
package com.welronix.system.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppInstanceValues;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /** Records what the store grants. */
    private static class Delegate implements Purchase.PurchaseDelegate {
        /**
         * Only completedPurchase adds to this list; the other callbacks record nothing.
         */
        final List<String> granted = new ArrayList<>();

        @Override
        public void completedPurchase(String itemName, Consts.PurchaseState purchaseState, String signedData, Dictionary otherData) {
            granted.add(itemName);
        }

        @Override
        public void completedAsCanceledOrRefunded(String productId, Consts.PurchaseState purchaseState, String signedData) {
        }

        @Override
        public void failedPurchase(String itemId, Object failureReason) {
        }

        @Override
        public boolean consumesItems() {
            // Returns true to match the consumable purchase this test makes.
            return true;
        }

        @Override
        public String getSecretSauce() {
            return null;
        }
    }

    @Test
    public void aGooglePlayPurchaseEndsNotPurchasedAndGrantsNothing() {
        Robolectric.buildActivity(ConcreteApplication.class).get();
        AppInstanceInfo.setCurrentAppInstanceInfo(new AppInstanceInfo("bowling", "test", (short) 0, AppStore.GOOGLE, null, new AppInstanceValues()));
        Delegate delegate = new Delegate();
        Purchase.initialize(delegate);
        // Idling runs the tasks that initialize queued on the main looper, so billing support can
        // be asserted right after.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Purchase.sharedInstance().isBillingSupported());

        List<String> outcome = new ArrayList<>();
        // The two callbacks append to outcome, and the assertion below expects each exactly once
        // and in this order.
        Purchase.sharedInstance().purchaseConsumable("pins_500", () -> outcome.add("started"), () -> outcome.add("not purchased"));
        // A second idle lets answers posted to the main looper arrive before the outcome is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The product query was made and answered: nothing of that id is on sale.
        assertEquals(Arrays.asList("started", "not purchased"), outcome);
        assertTrue(delegate.granted.isEmpty());
    }
}
