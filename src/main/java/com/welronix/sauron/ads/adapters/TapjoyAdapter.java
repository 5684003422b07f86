/*
 * Wraps Tapjoy display ads as a banner adapter around one shared Tapjoy connection. A static
 * one-time initializer posts the connect request to the UI thread. It tags the session with an
 * in-app-purchase segment, records success or failure in public static flags, and registers pause
 * and resume hooks that forward only once connected. Each adapter sets the display-ad size from
 * its banner point and turns auto refresh off on the shared instance. Every load requests a new
 * display ad; the returned view is stored and reported to the base class.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;

import java.util.Hashtable;

public class TapjoyAdapter extends BannerAdAdapter implements TapjoyDisplayAdNotifier {
    private View adView;
    /**
     * Static, so every adapter requests ads with the id given at initialization.
     */
    private static String savedAppID;
    /**
     * Set as soon as the request is queued, not when the connection succeeds; it only means
     * initialization was started.
     */
    private static boolean initialized;

    public static boolean connected = false;
    public static boolean failedToConnect = false;

    public static void initializeTapjoy(String tapjoyAppID, final String tapjoySecretKey, final boolean hasMadeInAppPurchase, final Runnable connectedCallback) {
        // A second call throws, but a call with a null id or key returns before the flag is set,
        // so it can be repeated.
        if (initialized) {
            throw new IllegalStateException("Tapjoy is already initialized.  It cannot be reinitialized.");
        }
        if (tapjoyAppID == null || tapjoySecretKey == null) {
            return;
        }
        initialized = true;
        savedAppID = tapjoyAppID;

        Director.runOnUiThread(new Runnable() {
            public void run() {
                ConcreteApplication app = ConcreteApplication.getConcreteApplication();
                Hashtable<String, Object> segmentationParameters = new Hashtable<String, Object>();
                segmentationParameters.put("IAP", hasMadeInAppPurchase);
                Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
                connectFlags.put("segmentation_params", segmentationParameters);

                TapjoyConnect.requestTapjoyConnect(app, savedAppID, tapjoySecretKey, connectFlags, new TapjoyConnectNotifier() {
                    public void connectSuccess() {
                        connected = true;
                        Sauron.logV("Tapjoy connection successful.");
                        // The callback runs on success and on failure alike, so callers must check
                        // connected or failedToConnect to tell them apart.
                        if (connectedCallback != null) {
                            connectedCallback.run();
                        }
                    }

                    public void connectFail() {
                        failedToConnect = true;
                        Sauron.logV("Tapjoy connection failed.");
                        if (connectedCallback != null) {
                            connectedCallback.run();
                        }
                    }
                });

                // The hooks are registered right away but check connected on each run, so a pause
                // before the connection completes does nothing.
                app.runBeforePause(new Runnable() {
                    public void run() {
                        if (connected) {
                            TapjoyConnect.getTapjoyConnectInstance().appPause();
                        }
                    }
                });
                app.runBeforeResume(new Runnable() {
                    public void run() {
                        if (connected) {
                            TapjoyConnect.getTapjoyConnectInstance().appResume();
                        }
                    }
                });
            }
        }, false);
    }

    protected TapjoyAdapter(Dictionary args, AdPoint adPoint) {
        super(args, adPoint);

        // Sizes are compared in raw units without density scaling, and unlike loadAd this code
        // does not check initialized before using the shared Tapjoy instance.
        Size monSize = ((BannerAdPoint) adPoint).getMaxBannerSize();

        // Example: 800x120 gives 768x90, 700x100 gives 640x100, and 700x95 falls to 320x50; since
        // the size is set on the shared instance, the most recently constructed adapter's choice
        // applies.
        if ((monSize.width >= 768.0f) && (monSize.height >= 90.0f))
            TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("768x90");
        else if ((monSize.width >= 640.0f) && (monSize.height >= 100.0f))
            TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("640x100");
        else
            TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("320x50");

        // Auto refresh is off, so a new ad comes only when the base class calls loadAd.
        TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
    }

    @Override
    protected View getView() {
        return adView;
    }

    @Override
    protected void unloadAd() {
        adView = null;
    }

    @Override
    protected void loadFreshBannerAd() {
        // No view is reused; a fresh banner is a full new request.
        loadAd();
    }

    @Override
    protected void loadAd() {
        if (!initialized) {
            // Marked true, so this failure is kept apart from ordinary load failures.
            failedToLoadAd("Tapjoy must be initialized within the app.  Make sure to call TapjoyAdapter.initializeTapjoy ", true);
        } else {
            // The saved app id is passed as the currency id.
            TapjoyConnect.getTapjoyConnectInstance().getDisplayAdWithCurrencyID(ConcreteApplication.getConcreteApplication(), savedAppID, this);
        }
    }

    @Override
    public String getType() {
        return "Tapjoy";
    }

    public void getDisplayAdResponse(View aView) {
        // Stored before loadedAd so getView already returns the new view when the base class
        // reacts.
        adView = aView;
        loadedAd();
    }

    public void getDisplayAdResponseFailed(String error) {
        // Reported as a normal failure, unlike the failure when Tapjoy was never initialized.
        failedToLoadAd(error, false);
    }
}
