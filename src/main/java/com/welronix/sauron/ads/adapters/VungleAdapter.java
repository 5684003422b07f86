/*
 * Connects the singleton VunglePub video SDK to InterstitialAdAdapter. The constructor initializes
 * the SDK with the configured app ID, forwards the application's pause and resume to it, and
 * registers this adapter as its event listener. Loading is driven entirely by the SDK's
 * playable-state events, so loadAd does nothing. Showing plays an ad with sound set from the
 * master audio setting. The modal notifications are split: willShow in showInterstitial, didShow
 * in onAdStart, and both hide notifications in onAdEnd.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.sound.Sound;
import com.welronix.util.Dictionary;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleAdapter extends InterstitialAdAdapter implements EventListener {
    private final VunglePub vunglePub;
    
    /**
     * Set when playAd is called and cleared by onAdEnd; the resume runnable reads it to close an
     * ad whose end event never arrived.
     */
    private boolean showingAnAd;

    protected VungleAdapter(Dictionary configuration, AdPoint adPoint) {
        super(configuration, adPoint, CreationRule.ONLY_ONE);
        vunglePub = VunglePub.getInstance();
                
        vunglePub.init(ConcreteApplication.getConcreteApplication().getApplicationContext(), configuration.getString("appID"));
            
        ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
            @Override
            public void run() {
                vunglePub.onPause();
            }
        });
        ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
            @Override
            public void run() {
                vunglePub.onResume();
                // On resume while still marked showing, onAdEnd is called directly so the hide
                // notifications are still sent and the flag is cleared.
                if (showingAnAd) {
                    Sauron.logV("CS VungleAdapater: In run before resume, even though we thought we were showing a Vungle ad!");
                    onAdEnd(false);
                }
            }
        });
        
        vunglePub.addEventListeners(new EventListener[]{this});
    }
    
    @Override
    protected void showInterstitial() {
        if (!vunglePub.isAdPlayable()) {
            // With nothing playable, the whole show-then-hide sequence is emitted immediately.
            Sauron.logV("CS VungleAdapater: showInterstitial called when no interstitial ready!");
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        } else {
            showingAnAd = true;
            // Only willShowModalView fires here; didShowModalView waits for onAdStart.
            willShowModalView();
            AdConfig config = new AdConfig();
            config.setSoundEnabled(Sound.getMasterAudioEnabled());
            vunglePub.playAd(config);
        }
    }

    @Override
    protected void loadAd() {}

    @Override
    public String getType() {
        return "Vungle";
    }

    @Override
    public String getNetwork() {
        return "Vungle";
    }

    public void onAdEnd(boolean wasCallToActionClicked) {
        willHideModalView();
        didHideModalView();
        showingAnAd = false;
    }

    public void onAdStart() {
        didShowModalView();
    }

    public void onAdUnavailable(String reason) {
        // Unavailability is reported as a load failure with 2 as the last argument.
        failedToLoadAd(reason, false, 2);
    }

    public void onVideoView(boolean isCompleted, int watchedMillis, int videoDurationMillis) {
        // Only a fully watched video completes the incentive; a partial view is ignored however
        // many milliseconds were watched.
        if (isCompleted) {
            incentivizedActionCompleted();
        }
    }

    public void onAdPlayableChanged(boolean isAdPlayable) {
        // Loaded is reported only when the change is to playable.
        if (isAdPlayable) {
            loadedAd();
        }
    }


}
