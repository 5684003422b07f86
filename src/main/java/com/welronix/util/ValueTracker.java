/*
 * Turns ad views, pin gains and dollars spent into point counts and logs each one as a
 * "valuePointsGained" event with the amount under "points".
 */
package com.welronix.util;

import com.welronix.system.analytics.Analytics;

public class ValueTracker {
    private static final int IMAGE_POINT_VALUE = 2;
    private static final int VIDEO_POINT_VALUE = 6;
    private static final int DOLLAR_SPENT_POINT_VALUE = 280;
    private static final int OFFER_WALL_PIN_GAINED_POINT_VALUE = 3;

    public static void imageAdViewed() {
        logPoints(IMAGE_POINT_VALUE);
    }

    public static void videoAdViewed() {
        logPoints(VIDEO_POINT_VALUE);
    }

    /**
     * Both pin methods use 3 points per pin, so 5 pins log 15 points.
     */
    public static void offerWallPinsGained(int pins) {
        logPoints(pins * OFFER_WALL_PIN_GAINED_POINT_VALUE);
    }

    public static void tapjoyPinsGained(int pins) {
        logPoints(pins * OFFER_WALL_PIN_GAINED_POINT_VALUE);
    }

    public static void dollarsSpent(double dollars) {
        // For 1.99 dollars, 1.99 × 280 is 557.2, which floors to 557 points; a negative amount
        // gives negative points.
        logPoints((int) Math.floor(dollars * DOLLAR_SPENT_POINT_VALUE));
    }

    private static void logPoints(Integer value) {
        Analytics.logEvent("valuePointsGained", value, "points");
    }
}
