/*
 * Wraps TapForTap's static interstitial as an interstitial adapter, with only one instance allowed
 * and the SDK initialised from the configured API key. The interstitial state lives in the
 * TapForTap Interstitial class, not in this adapter, so loadAd and showInterstitial both check
 * Interstitial.isPrepared. A dismiss and an app resume before close share onDismiss, which stops
 * resume listening and reports the hide.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.tapfortap.Interstitial;
import com.tapfortap.TapForTap;

@SuppressWarnings("JavadocReference")
public class TapForTapInterstitialAdapter extends InterstitialAdAdapter implements Interstitial.InterstitialListener {

	/**
	 * Custom network adapter constructor.
	 * @param params Dictionary of adapter parameters
	 * @param adPoint The ad point instantiating this network adapter
	 */
	protected TapForTapInterstitialAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint, InterstitialAdAdapter.CreationRule.ONLY_ONE);

		TapForTap.initialize(ConcreteApplication.getConcreteApplication(),
				params.getString("apiKey"));
	}

	@Override
	public String getType() {

		return "TapForTapInterstitial";
	}

	@Override
	protected void loadAd() {

		// An interstitial that is already prepared is reported loaded at once; otherwise this
		// adapter waits for onReceiveAd or onFail.
		if (Interstitial.isPrepared()) {
			loadedAd();
		} else {
			Interstitial.prepare(ConcreteApplication.getConcreteApplication(), this);
		}
	}

	@Override
	public void onDismiss() {

		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onFail(String err) {

		failedToLoadAd(err, false, 1);
	}

	@Override
	public void onReceiveAd() {
		loadedAd();
	}

	@Override
	public void onShow() {
		didShowModalView();
	}
	
	@Override
	protected void resumedBeforeClose() {
		onDismiss();
	}

	@Override
	protected void showInterstitial() {

		if(Interstitial.isPrepared()){
			
			willShowModalView();
			Interstitial.show(ConcreteApplication.getConcreteApplication());
			
			listenForAppResume();
		} else {
			// With nothing to show, the full show-then-hide sequence is still reported so the
			// modal callbacks stay paired.
			Sauron.logV("CS TapForTapInterstitial: showInterstitial called when no interstitial ready!");
			
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

}
