/*
 * Connects to the Tapjoy SDK, keeps an offer-wall placement loaded, and tracks the player's Tapjoy
 * currency balance, all through static state shared by the methods below. initializeTapjoy builds
 * the two listener objects and starts tryTapjoyConnect. A successful connect registers lifecycle
 * hooks and calls initializeOfferwall, which sets the user ID and requests placement content. It
 * then starts a balance check. Failed connects, user-ID calls and balance queries each reschedule
 * themselves with a growing delay, and an unchanged balance is re-queried a few times at tripling
 * intervals. Callers read the cached balance, call tryShowOfferWall, and listen for the three
 * notification names.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import java.math.BigInteger;
import java.util.Hashtable;

public class TapjoyManager {
    /**
     * These are posted on the main thread: the closed name when the offer wall is dismissed, the
     * failed name when content is missing or a request fails, and the balance name only when a
     * fetched balance differs from the cached one.
     */
    public static final String OFFERWALL_CLOSED_NOTIFICATION = "TapjoyOfferwallClosed";
    public static final String OFFERWALL_FAILED_NOTIFICATION = "TapjoyOfferwallFailed";
    public static final String TAPJOY_BALANCE_UPDATED = "TapjoyBalanceUpdated";

    private static final int InitialUserIDRetryDelay = 3;
    private static final int InitialTapjoyConnectRetryDelay = 3;
    private static final int InitialCurrencyRequeryDelay = 1;

    /**
     * Caps for the doubling connect and user-ID delays give 3, 6, 12, 24, 48, then 90 for every
     * later attempt, because 96 is clamped. For balance re-queries the cap is a stop condition
     * instead: 1 tripled gives 3, 9, 27 and 81, and 243 exceeds 90, so no further re-query is
     * scheduled.
     */
    private static final int MaxUserIDRetryDelay = 90;
    private static final int MaxTapjoyConnectRetryDelay = 90;
    private static final int MaxCurrencyRequeryDelay = 90;

    private static final String TapjoyAppID = "YOUR_TAPJOY_APP_ID";
    private static final String OfferwallPlacementString = "pre_offer_wall";
    /**
     * Starts at -1, so the first successful balance fetch differs from it and posts
     * TAPJOY_BALANCE_UPDATED. Until then getTapjoyCurrency returns -1.
     */
    private static final SecureValue cachedTapjoyBalance = new SecureValue(-1);

    private static int userIDRetryCooldown = InitialUserIDRetryDelay;
    /**
     * Delay for retrying a failed balance fetch. It doubles on each failure with only an overflow
     * guard as a limit, and any successful response sets it back to 1.
     */
    private static int retryCooldown = InitialCurrencyRequeryDelay;
    private static int tapjoyConnectRetryCooldown = InitialTapjoyConnectRetryDelay;
    /**
     * Delay for re-querying an unchanged balance. recheckTapjoyBalance resets it to 1, and each
     * unchanged response triples it.
     */
    private static int requeryDelay = InitialCurrencyRequeryDelay;

    private static boolean connectedToTapjoy = false;
    /**
     * These guards stop a second connect or set-user-ID call from starting while one is in flight.
     * Each is cleared on every exit path of its operation.
     */
    private static boolean attemptingToSetUserID = false;
    private static boolean attemptingToConnect = false;
    /**
     * Set by the userInteractedWithView observer. A true value makes the next showOfferWall skip
     * showContent once.
     */
    private static boolean shouldCancelDisplay = false;

    /**
     * Handles returned by Director.runOnMainThread, kept so that a pending balance retry or
     * re-query can be cancelled.
     */
    private static Object retryReceipt;
    private static Object requeryReceipt;

    private static TapjoyPlacementCallbacks placementCallbacks;
    private static TapjoyCurrencyCallbacks currencyCallbacks;
    private static TJPlacement offerwallPlacement;

    // region Setting up Tapjoy Initially
    public static void initializeTapjoy() {
        // The listeners must exist before connecting, because the connect callback registers
        // currencyCallbacks and initializeOfferwall hands placementCallbacks to the placement.
        currencyCallbacks = new TapjoyCurrencyCallbacks();
        placementCallbacks = new TapjoyPlacementCallbacks();

        tryTapjoyConnect();
    }

    private static void tryTapjoyConnect() {
        // This runs at startup, from delayed retries and from ensureContentLoading, so it does
        // nothing once connected or while a connect is pending.
        if (isTapjoyConnected() || attemptingToConnect) {
            return;
        }

        // We are going to attempt to connect and this is in flight.
        attemptingToConnect = true;

        // With no network, the flag is cleared right after scheduling, so the delayed retry can
        // pass the guard above.
        if (!Reachability.isNetworkReachable()) {
            Log.w("Not connecting to Tapjoy servers because we are not " +
                    "connected to the internet. Trying again later.");
            scheduleNextConnectAttempt();
            attemptingToConnect = false;
            return;
        }

        final Hashtable<String, String> connectFlags = new Hashtable<>();
        BigInteger userID = AppInstanceInfo.getCurrentAppInstanceInfo().getUserID();
        // A null ID, or one whose intValue is 0, is left out, and Tapjoy assigns its own user ID.
        if (userID != null && (userID.intValue() != 0)) {
            connectFlags.put("TJC_OPTION_USER_ID", userID.toString());
        }
        ConcreteApplication app = ConcreteApplication.getConcreteApplication();
        Tapjoy.setActivity(app);
        Tapjoy.connect(app.getApplicationContext(), TapjoyAppID, connectFlags, new TJConnectListener(){

            public void onConnectSuccess() {
                Log.d("Tapjoy connection successful.");

                attemptingToConnect = false;
                connectedToTapjoy = true;
                // Resetting the delay means any later connect failure backs off from 3 again.
                tapjoyConnectRetryCooldown = InitialTapjoyConnectRetryDelay;

                Tapjoy.setDebugEnabled(false);
                Tapjoy.setEarnedCurrencyListener(currencyCallbacks);

                ConcreteApplication activity = app;
                // From here on, the application's start and stop callbacks are forwarded to the
                // SDK.
                app.runBeforeStart(()-> Tapjoy.onActivityStart(activity));
                app.runBeforeStop(()-> Tapjoy.onActivityStop(activity));

                // recheckTapjoyBalance cancels any pending balance timers, resets the re-query
                // delay and fetches the balance immediately.
                initializeOfferwall();
                recheckTapjoyBalance();
            }

            public void onConnectFailure(int code, String detail) {
                Log.d("Tapjoy connection failed. Code: %d. Message: %s", code, detail);

                attemptingToConnect = false;
                connectedToTapjoy = false;

                // connectedToTapjoy stays false, so isTapjoyConnected reports false until a retry
                // succeeds.
                scheduleNextConnectAttempt();
            }
        });
    }

    private static void initializeOfferwall() {
        // Make sure we do these operations on the UI thread so that callbacks
        // from Tapjoy aren't incorrectly handled
        Director.runOnUiThread(() -> {
            // Every resume of the application re-fetches the balance; updateTapjoyPins does
            // nothing while disconnected.
            ConcreteApplication.getConcreteApplication().runBeforeResume(
                    TapjoyManager::updateTapjoyPins);
            offerwallPlacement = Tapjoy.getPlacement(OfferwallPlacementString, placementCallbacks);
            setUserIDAndRequestOfferwallContent();
        }, false);
    }

    private static void setUserIDAndRequestOfferwallContent() {
        // Defensively make sure we have been initialized
        if (offerwallPlacement == null) {
            return;
        }

        // Skips the call while a setUserID callback is still pending, for example when a dismiss
        // and an ensureContentLoading call overlap.
        if (attemptingToSetUserID) {
            return;
        }

        attemptingToSetUserID = true;

        // Set a user ID with the Tapjoy SDK if we have user data
        BigInteger userID = AppInstanceInfo.getCurrentAppInstanceInfo().getUserID();
        // Without a usable ID, content is requested at once and the user-ID backoff is reset.
        if (userID == null || (userID.intValue() == 0)) {
            Log.d("Allowing Tapjoy to set the user ID");

            attemptingToSetUserID = false;
            userIDRetryCooldown = InitialUserIDRetryDelay;

            offerwallPlacement.requestContent();
            return;
        }

        Tapjoy.setUserID(userID.toString(), new TJSetUserIDListener() {
            public void onSetUserIDSuccess() {
                Log.d("Successfully set Tapjoy ID: " + userID);

                attemptingToSetUserID = false;
                userIDRetryCooldown = InitialUserIDRetryDelay;

                offerwallPlacement.requestContent();
            }

            public void onSetUserIDFailure(String error) {
                Log.d("Failed to set Tapjoy ID: " + userID + ". Error: " + error);

                attemptingToSetUserID = false;
                // No content is requested on this path. The retry requests it once the ID is
                // accepted.
                scheduleNextSetUserIDAttempt();
            }
        });
    }

    private static void scheduleNextConnectAttempt() {
        // Try again with an exponential backoff up to the max
        Director.runOnUiThread(TapjoyManager::tryTapjoyConnect,
                    tapjoyConnectRetryCooldown);
        // The delay doubles after the retry is scheduled, so the first retry waits 3 and the next
        // waits 6.
        tapjoyConnectRetryCooldown = Math.min(tapjoyConnectRetryCooldown * 2, MaxTapjoyConnectRetryDelay);
    }

    private static void scheduleNextSetUserIDAttempt() {
        // Try again with an exponential backoff up to the max cooldown
        Director.runOnUiThread(TapjoyManager::setUserIDAndRequestOfferwallContent,
                userIDRetryCooldown);
        // Follows the same schedule as connect retries: 3, 6, 12, 24, 48, then 90.
        userIDRetryCooldown = Math.min(userIDRetryCooldown * 2, MaxUserIDRetryDelay);
    }
    // endregion

    // region Functions to update/get the Tapjoy balance
    public static int getTapjoyCurrency() {
        return cachedTapjoyBalance.get();
    }

    private static void recheckTapjoyBalance() {
        // Cancelling both timers first keeps an older retry or re-query from firing alongside the
        // fresh fetch.
        stopRetryingGetTapjoyCurrency();
        stopRequeryingTapjoyCurrency();

        requeryDelay = InitialCurrencyRequeryDelay;
        updateTapjoyPins();
    }

    private static void stopRetryingGetTapjoyCurrency() {
        // If we had been retrying, stop.
        if(retryReceipt != null) {
            Director.cancelRunOnMainThread(retryReceipt);
            retryReceipt = null;
            // Halving eases the failure backoff when a pending retry is cancelled: 16 becomes 8,
            // while 1 stays 1.
            if (retryCooldown > 1) {
                retryCooldown = retryCooldown / 2;
            }
        }
    }

    private static void stopRequeryingTapjoyCurrency() {
        if(requeryReceipt != null) {
            Director.cancelRunOnMainThread(requeryReceipt);
            requeryReceipt = null;
        }
    }

    /**
     * The balance reply arrives in TapjoyCurrencyCallbacks, which decides whether to retry or
     * re-query by calling back here.
     */
    private static void updateTapjoyPins() {
        // Check to see if we are identified with Tapjoy.
        if(isTapjoyConnected()) {
            // We are identified. Queue up getting the currency balance.
            Tapjoy.getCurrencyBalance(currencyCallbacks);
        }
    }
    // endregion

    // region Logic for offer wall
    public static void tryShowOfferWall() {
        // When the wall is not ready, callers are told through OFFERWALL_FAILED_NOTIFICATION, and
        // loading is started so a later call can succeed.
        if (isOfferWallAvailable()) {
            showOfferWall();
        } else {
            failedToLoadPlacement();
            ensureContentLoading();
        }
    }

    private static void showOfferWall() {
        // The observer names setShouldCancelDisplay by string, so that handler must keep its name
        // and its Notification parameter.
        NotificationCenter.getDefaultCenter().addObserver(TapjoyManager.class, "setShouldCancelDisplay", "userInteractedWithView", null);
        // handleShouldCancelDisplay removes the observer again and consumes the flag, so one
        // earlier interaction suppresses exactly one display.
        if (!handleShouldCancelDisplay()) {
            offerwallPlacement.showContent();
        }
    }

    // Cancels a pending offer wall display once the user has interacted with the view
    private static void setShouldCancelDisplay(Notification notification) {
        shouldCancelDisplay = true;
        NotificationCenter.getDefaultCenter().removeObserver(TapjoyManager.class, "userInteractedWithView", null);
    }

    /**
     * Returns true at most once per setting of the flag, clearing it, so a single cancel never
     * blocks later displays.
     */
    private static boolean handleShouldCancelDisplay() {
        // Defensively remove the observer
        NotificationCenter.getDefaultCenter().removeObserver(TapjoyManager.class, "userInteractedWithView", null);

        if (shouldCancelDisplay) {
            shouldCancelDisplay = false;
            return true;
        }

        return false;
    }

    private static void failedToLoadPlacement() {
        Log.w("Failed to retrieve offers");
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(OFFERWALL_FAILED_NOTIFICATION, null);
    }

    /**
     * Does nothing while offline. When disconnected it only connects, because a successful connect
     * requests content through initializeOfferwall. When connected it requests content unless some
     * is already available.
     */
    private static void ensureContentLoading() {
        if (Reachability.isNetworkReachable()) {
            if (!isTapjoyConnected()) {
                if (!attemptingToConnect) {
                    tryTapjoyConnect();
                }
            } else if (!isOfferWallAvailable()) {
                setUserIDAndRequestOfferwallContent();
            }
        }
    }

    /**
     * The conditions are short-circuited in order, so offerwallPlacement is null-checked before
     * isContentAvailable is called on it.
     */
    private static boolean isOfferWallAvailable() {
        return Reachability.isNetworkReachable() &&
                isTapjoyConnected() &&
                offerwallPlacement != null &&
                offerwallPlacement.isContentAvailable();
    }

    private static boolean isTapjoyConnected() {
        // Both the SDK's state and the local flag must agree, and the flag is set only in
        // onConnectSuccess.
        return Tapjoy.isConnected() && connectedToTapjoy;
    }
    // endregion

    // region Tapjoy currency callbacks
    private static class TapjoyCurrencyCallbacks implements TJEarnedCurrencyListener,
            TJGetCurrencyBalanceListener {
        public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
            retryCooldown = 1; // not a networking error

            // A changed balance is cached and announced, and re-querying stops. An unchanged
            // balance schedules another fetch at a tripled delay until that delay exceeds
            // MaxCurrencyRequeryDelay.
            if (balance != cachedTapjoyBalance.get()) {
                cachedTapjoyBalance.set(balance);
                requeryReceipt = null;

                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(TAPJOY_BALANCE_UPDATED, null);
            } else {
                requeryDelay *= 3;
                if(requeryDelay <= MaxCurrencyRequeryDelay) {
                    requeryReceipt = Director.runOnMainThread("onGetCurrencyBalanceResponse", () -> updateTapjoyPins(), requeryDelay);
                } else {
                    requeryReceipt = null;
                }
            }
        }

        public void onGetCurrencyBalanceResponseFailure(String errorMessage) {
            // The guard keeps the doubling from overflowing an int; beyond Integer.MAX_VALUE / 2
            // the delay stays fixed. Each failure schedules one retry and stores its handle in
            // retryReceipt.
            if (retryCooldown <= Integer.MAX_VALUE / 2) {
                retryCooldown *= 2;
            }
            retryReceipt = Director.runOnMainThread("onGetCurrencyBalanceResponseFailure", () -> updateTapjoyPins(), retryCooldown);
        }

        public void onEarnedCurrency(String currencyName, int amount) {
            // Only logs the earned amount as an analytics event. The balance itself is refreshed
            // through getCurrencyBalance.
            Analytics.logEvent("Premium Currency from Offer Wall", "", "label", String.valueOf(amount), "amount");
        }
    }
    // endregion

    // region Tapjoy placement callbacks
    private static class TapjoyPlacementCallbacks implements TJPlacementListener {
        public void onRequestSuccess(TJPlacement tjPlacement) {
            Log.d("RequestContent completed for %s. Content Available: %s",
                    tjPlacement.getName(), String.valueOf(tjPlacement.isContentAvailable()));

            // A completed request with no content is reported the same way as a failed request.
            if (!tjPlacement.isContentAvailable()) {
                failedToLoadPlacement();
            }
        }

        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            Log.d("RequestContent failed for %s. %s", tjPlacement.getName(), tjError.message);

            failedToLoadPlacement();
        }

        public void onContentReady(TJPlacement tjPlacement) {
            Log.d("Content preloaded for %s", tjPlacement.getName());
        }

        public void onContentShow(TJPlacement tjPlacement) {
            // Director is stopped while Tapjoy content is shown and restarted in onContentDismiss.
            Director.stop();
        }

        @Override
        public void onContentDismiss(final TJPlacement tjPlacement) {
            Director.start();
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(OFFERWALL_CLOSED_NOTIFICATION, this);
            // After a dismissal, fresh content is requested for the next show, and the balance is
            // re-fetched with the re-query schedule reset.
            setUserIDAndRequestOfferwallContent();
            recheckTapjoyBalance();
        }

        public void onClick(TJPlacement tjPlacement) {
            Log.d("Click detected for %s. Content Available: %s",
                    tjPlacement.getName(), String.valueOf(tjPlacement.isContentAvailable()));
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String sku) {
            Log.w("Purchase request %s (%s) , but this is not supported", tjActionRequest.getRequestId(), sku);
            // Purchase and reward actions from the placement are declined by marking each request
            // cancelled.
            tjActionRequest.cancelled();
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String sku, int amount) {
            Log.w("Reward request %s (%s x %d) , but this is not supported", tjActionRequest.getRequestId(), sku, amount);
            tjActionRequest.cancelled();
        }
    }
    // endregion
}
