/*
 * Bridges the InMobi interstitial SDK to the InterstitialAdAdapter lifecycle. The constructor
 * schedules a one-time SDK initialization on the UI thread, guarded by a static flag shared by
 * every instance. loadAd then builds a fresh IMInterstitial and registers this object for both
 * normal and incentivised callbacks. Each callback except incentive completion first checks that
 * it came from the current interstitial, then becomes a base-class loaded, failed, clicked or
 * modal-view notification. While the ad screen is up, the Director is stopped and audio is flagged
 * interrupted; both are restored on dismissal.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.sound.Sound;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

public class InMobiInterstitialAdapter extends InterstitialAdAdapter implements IMInterstitialListener, IMIncentivisedListener {
    /**
     * Static, so InMobi.initialize runs at most once per process however many adapters are built;
     * it is only read and set inside the UI-thread runnable below.
     */
    private static boolean initialized = false;
    
    private IMInterstitial interstitial;
    private String appID;  

    protected InMobiInterstitialAdapter(Dictionary configuration, AdPoint adPoint) {
        super(configuration, adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
                                
        appID = configuration.getString("appID");
        Sauron.logV("Initializing InMobi adapter with ID " + appID);

        Director.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    InMobi.initialize(ConcreteApplication.getConcreteApplication(), appID);
                    initialized = true;
                }
            }
        }, false);
    }

    @Override
    protected void loadAd() {        
        // A new IMInterstitial replaces the field on every load, so callbacks still arriving from
        // the previous object fail the identity checks below and are dropped.
        interstitial = new IMInterstitial(ConcreteApplication.getConcreteApplication(), appID);
        
        interstitial.setIMInterstitialListener(this);
        
        // Incentivized support
        interstitial.setIMIncentivisedListener(this);
        
        interstitial.loadInterstitial();
    }

    @Override
    protected void showInterstitial() {
        if (interstitial != null && interstitial.getState() == IMInterstitial.State.READY) {
            interstitial.show();
        } else {
            // Without a READY ad, the base class still gets the complete will-show, did-show,
            // will-hide, did-hide sequence in that order, as if an ad opened and closed at once.
            Sauron.logV("CS InMobiInterstitial: showInterstitial called when no interstitial ready!");
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        }        
    }

    @Override
    public String getType() {
        return "InMobiInterstitial";
    }
    
    public void onInterstitialLoaded(IMInterstitial ad) {
        if (ad == interstitial) {
            super.loadedAd();
        }
    }

    public void onInterstitialFailed(IMInterstitial ad, IMErrorCode error) {
        if (ad == interstitial) {
            Sauron.logV("CS InMobi Interstitial: request failed error code = " + error);
            // NO_FILL and INTERNAL_ERROR pass 2 as the last argument to failedToLoadAd; every
            // other error code passes 0.
            if (error == IMErrorCode.NO_FILL || error == IMErrorCode.INTERNAL_ERROR) {
                super.failedToLoadAd(error, false, 2);
            } else {
                super.failedToLoadAd(error, false, 0);
            }
        }
    }

    public void onShowInterstitialScreen(IMInterstitial ad) {
        if (ad == interstitial) {
            willShowModalView();
            didShowModalView();
            // The Director is stopped and audio flagged only after both show notifications;
            // onDismissInterstitialScreen undoes both, in the same order, after its hide
            // notifications.
            Director.stop();
            Sound.setAudioInterrupted(true);
        }
    }

    public void onDismissInterstitialScreen(IMInterstitial ad) {
        if (ad == interstitial) {
            willHideModalView();
            didHideModalView();
            Director.start();
            Sound.setAudioInterrupted(false);
        }
    }

    public void onLeaveApplication(IMInterstitial ad) {
        // Leaving the application and an in-ad interaction both report adClicked, so a single ad
        // can report more than one click.
        if (ad == interstitial) {
            super.adClicked();
        }
    }

    public void onInterstitialInteraction(IMInterstitial anInterstitial, Map<String, String> params) {
        if (anInterstitial == interstitial) {
            super.adClicked();
        }
    }

    public void onIncentCompleted(IMInterstitial anInterstitial, Map<Object, Object> params) {
        // The completion is forwarded without comparing anInterstitial to the current
        // interstitial, and params is not read.
        incentivizedActionCompleted();
    }

    @Override
    public String getNetwork() {
        return "InMobi";
    }
}
