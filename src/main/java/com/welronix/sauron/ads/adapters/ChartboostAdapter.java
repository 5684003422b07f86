/*
 * Adapts Chartboost interstitial ads to the InterstitialAdAdapter interface. The constructor reads
 * appID, appSignature and adLocation from the parameters, starts Chartboost on the UI thread with
 * a Delegate bound to this adapter, and forwards the application's start, stop, resume, pause,
 * shutdown and back-press hooks to Chartboost. loadAd either reports a cached ad at once or
 * requests caching and starts polling; the notified flag lets only one of the delegate callback,
 * the poll or the 20-check timeout report each load. The Delegate turns Chartboost display, click,
 * close and failure callbacks into the base class's modal-view and failure notifications.
 */
package com.welronix.sauron.ads.adapters;

import android.os.Handler;
import android.os.StrictMode;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

public class ChartboostAdapter extends InterstitialAdAdapter implements LoadAdListener, ConcreteApplication.BackPressedInterruptionListener
{

	/**
	 * Static, so Chartboost's callbacks go to the Delegate of the most recently initialised
	 * adapter.
	 */
	static Delegate delegate;
	
	private String appID;
	private String appSignature;
	private String adLocation;
	private boolean notified;
	private int timeout;
	
	Handler handler;
	
	/**
	 * Ensures that initialize calls Chartboost.onStart only once.
	 */
	private static boolean calledStartSession;
	
	static {	
		// Sets a lax StrictMode thread policy on the UI thread when the class loads, so Chartboost
		// work run there does not trigger StrictMode penalties.
		Director.runOnUiThread(new Runnable() { public void run() {
				StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
			}
		}, false);
	}
	
	private static void initialize(final String appID, final String appSignature, final ChartboostAdapter adapter)
	{
		Runnable runner = new Runnable()
		{
			public void run()
			{
				// Initialisation is skipped only when a session was already started and no adapter
				// is given.
				if(!(calledStartSession && adapter == null))
				{
					Chartboost.startWithAppId(ConcreteApplication.getConcreteApplication(), appID, appSignature);
					Chartboost.onCreate(ConcreteApplication.getConcreteApplication());
					// The inner-class creation binds the Delegate to this adapter, so its
					// callbacks update that adapter's notified and timeout fields.
					delegate = adapter.new Delegate();
					Chartboost.setDelegate(delegate);
					if(!calledStartSession)
					{
						calledStartSession = true;
						Chartboost.onStart(ConcreteApplication.getConcreteApplication());
					}
				}
			}
		};
		ConcreteApplication.getConcreteApplication().runOnUiThread(runner);
	}
	
	protected ChartboostAdapter(Dictionary parameters, AdPoint adPoint)
	{
		super(parameters, adPoint, CreationRule.ONLY_ONE );
		appID = parameters.getString("appID");
		appSignature = parameters.getString("appSignature");
		adLocation = parameters.getString("adLocation");
		initialize(appID, appSignature, this);
	
		ConcreteApplication.getConcreteApplication().runBeforeStart(new Runnable() {
			
			@Override
			public void run() {
				Director.runOnMainThread("chartboostAdapter", () ->
				{
					Director.runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							Chartboost.onStart(ConcreteApplication.getConcreteApplication());
							
						}
					}, false);
				});
				
			
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
			
			@Override
			public void run() {
				
				Chartboost.onStop(ConcreteApplication.getConcreteApplication());
			
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
					
					@Override
					public void run() {
						
						Chartboost.onDestroy(ConcreteApplication.getConcreteApplication());
					
					}
				});
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			
			@Override
			public void run() {
				
				Chartboost.onResume(ConcreteApplication.getConcreteApplication());
			
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			
			@Override
			public void run() {
				
				Chartboost.onPause(ConcreteApplication.getConcreteApplication());
			}
		});
		// Registration lets shouldInterruptOnBackPressed hand back presses to Chartboost.
		ConcreteApplication.getConcreteApplication().addBackInterrupter(this);
	}
	
	public boolean shouldInterruptOnBackPressed() {
		return Chartboost.onBackPressed();
	}
	
	protected void showInterstitial()
	{
		if (!Chartboost.hasInterstitial(adLocation))
		{
			// With nothing cached, all four modal callbacks fire in order at once, so callers see
			// a complete show-and-hide cycle even though nothing is displayed.
			Sauron.logV("CS ChartboostAdapter: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
			return;
		}
		// Only the will-show event is sent here; the rest come later from the Delegate's display,
		// dismiss and close callbacks.
		willShowModalView();
		Chartboost.showInterstitial(adLocation);
		
	}
	protected void loadAd()
	{
		// Resetting both fields starts a new load cycle; whichever path sets notified first
		// reports the result.
		notified = false;
		timeout = 0;
		if(Chartboost.hasInterstitial(adLocation))
		{
			notified = true;
			loadedAd();
		}
		else
		{
			listenForLoad(this, 1000);
			Chartboost.cacheInterstitial(adLocation);
		}

	}
	@Override
	public boolean isAdLoaded()
	{
		return Chartboost.hasInterstitial(adLocation);
	}
	
	@Override
	public boolean shouldNotifyAdLoaded()
	{
		// Returns true at most once per cycle and claims the report, so didCacheInterstitial will
		// not report the same load again.
		if(notified)
			return false;
		notified = true;
		return true;
	}
	@Override
	public boolean shouldContinueChecking()
	{
		if(notified)
			return false;
		timeout++;
		
		// Example: the 20th continued check raises timeout from 19 to 20, which reports failure
		// with code 1 and stops checking.
		if(timeout >= 20)
		{
			notified = true;
			timeout = 0;
			super.failedToLoadAd(null, false, 1);
			return false;
		}
	
		return true;
	}

	@Override
	public String getNetwork() {
		return "Chartboost";
	}

	@Override
	public String getType() {
		
		return "Chartboost";
	}

	
	/**
	 * The timeout is counted in shouldContinueChecking instead; this override schedules nothing.
	 */
	@Override
	protected void scheduleTimeout() {
		
	}
	private class Delegate extends ChartboostDelegate
	{
		@Override
		public boolean shouldRequestInterstitial(String location)
		{
			return true;
		}
		
		@Override
		public void didCacheInterstitial(String location)
		{
			// Skipped if the poll, the timeout or a failure already reported this load.
			if(notified)
				return;
			notified = true;
			timeout = 0;
			loadedAd();
		}
		
		@Override
		public boolean shouldDisplayInterstitial(String location)
		{
			return true;
		}
		
		@Override
		public void didClickInterstitial(String location)
		{
			
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Created on the UI thread, so the no-argument Handler is bound to that
					// thread's looper.
					if(handler == null)
						handler = new Handler();
					
					// adClicked and didHideModalView run 200 ms later on the UI thread, so a click
					// also counts as the ad closing.
					handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									adClicked();
									didHideModalView();
								}
							}, 200);
				}
			});
		
		}
		/**
		 * Close sends the did-hide event and dismiss the will-hide one, completing the cycle begun
		 * by willShowModalView and didDisplayInterstitial.
		 */
		@Override
		public void didCloseInterstitial(String location)
		{
			didHideModalView();
		}
		
		@Override
		public void didDismissInterstitial(String location)
		{
			willHideModalView();
		}
		
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
		{
			// Marks the cycle as reported so a pending poll stops; INTERNAL and NO_AD_FOUND pass
			// code 2 and other errors code 0.
			notified = true;
			timeout = 0;
			if(error == CBError.CBImpressionError.INTERNAL || error == CBError.CBImpressionError.NO_AD_FOUND)
				failedToLoadAd(error, false, 2);
			else 
				failedToLoadAd(error, false, 0);
		}
		
		@Override
		public void didDisplayInterstitial(String location)
		{
			didShowModalView();
		}

		@Override
		public void didFailToRecordClick(String location, CBError.CBClickError error)
		{
			failedToLoadAd(location, false, 1);
		}
	}
}
