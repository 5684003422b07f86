/*
 * Connects the NativeX monetization SDK as an interstitial. The first instance with a nonzero
 * appID starts a session on the UI thread and registers app lifecycle hooks. These recreate the
 * session on resume, end it on pause and release the SDK on shutdown. loadAd fetches the placement
 * once the SDK is initialized; otherwise it starts a session whose completion callback does the
 * fetch. onEvent maps SDK events to the base class's loaded, failed, expired and hidden
 * notifications.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

public class NativeXInterstitialAdapter extends InterstitialAdAdapter
		implements OnAdEventV2, SessionListener {
	/**
	 * Static, so the session setup and lifecycle hooks are registered once per process; an
	 * instance whose appID is 0 leaves it unset.
	 */
	private static boolean initialized = false;
	private String placement;
	private int appID;

	protected NativeXInterstitialAdapter(Dictionary parameters, AdPoint adPoint) {
		super(parameters, adPoint, CreationRule.ONLY_ONE);
		// A missing appID reads as 0, which skips setup here; loadAd would still start a session
		// with "0".
		appID = parameters.getInt("appID", 0);
		if(!initialized && appID != 0){
			Sauron.logV("NativeXInterstitial initialize");
			initialized = true;
			// The hooks pass this first instance as the session listener, so sessions they create
			// fetch this instance's placement.
			final NativeXInterstitialAdapter adapter = this;
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				MonetizationManager.createSession(ConcreteApplication.getConcreteApplication(), String.valueOf(appID), adapter);
				ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
					@Override
					public void run() {
						// Each hook checks isInitialized, so it does nothing before the SDK is set
						// up.
						if(MonetizationManager.isInitialized()){
							MonetizationManager.createSession(ConcreteApplication.getConcreteApplication(), String.valueOf(appID), adapter);
						}
					}
				});
				ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
					@Override
					public void run() {
						if(MonetizationManager.isInitialized()){
							MonetizationManager.endSession();
						}
					}
				});
				ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
					@Override
					public void run() {
						if(MonetizationManager.isInitialized()){
							MonetizationManager.release();
						}
					}
				});
			}});
			
			
		}
		placement = parameters.getString("placement");
	}

	@Override
	public String getType() {
		return "NativeXInterstitial";
	}

	@Override
	protected void loadAd() {
		Sauron.logV("NativeXInterstitial Load ad");
		if(MonetizationManager.isInitialized()){
			Sauron.logV("NativeXInterstitial Load ad is initialized");
			MonetizationManager.fetchAd(ConcreteApplication.getConcreteApplication(), placement, this);
		}else{
			Sauron.logV("NativeXInterstitial Load ad initializing");
			// No fetch here; it follows in createSessionCompleted once the session exists.
			MonetizationManager.createSession(ConcreteApplication.getConcreteApplication(), String.valueOf(appID), this);
			
		}
	}

	@Override
	protected void showInterstitial() {
		willShowModalView();
		MonetizationManager.showAd(ConcreteApplication.getConcreteApplication(), placement);
		// Shown is reported right after showAd, while hidden waits for the DISMISSED event.
		didShowModalView();
	}

	@Override
	public void onEvent(AdEvent event0, AdInfo info, String error) {
		System.out.println("NativeXInterstitialAdapter onEvent:"+error+"|"+event0);
		if(event0 == AdEvent.FETCHED){
			loadedAd();
		}else if(event0 == AdEvent.ERROR || event0==AdEvent.NO_AD){
			// Errors and no-ad are reported alike; events other than these four are ignored.
			failedToLoadAd(error, false, 2);
		}else if(event0 == AdEvent.EXPIRED){
			adExpired();
		}else if(event0 == AdEvent.DISMISSED){
			willHideModalView();
			didHideModalView();
		}
	}

	@Override
	public void createSessionCompleted(boolean success, boolean isNewSession,
			String error) {
		Sauron.logV("NativeXInterstitial session created");
		// When the session completes without a placement, no fetch is made.
		if(placement != null && !placement.isEmpty()){
			MonetizationManager.fetchAd(ConcreteApplication.getConcreteApplication(), placement, this);
		}
	}
}
