package com.welronix.ads.concreteads;

import android.app.AlertDialog;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.RemotePackageManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.view.Scene;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;
import com.welronix.util.timing.TimeFrame;
import com.welronix.util.timing.TimeFrameFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A View that displays animated ads loaded from remote packages.
 */

public class AdView extends View{
    /** An interface for receiving updates about ad events.  
     *  It is recommended to use this with the methods {@link #setDelegate(com.welronix.ads.concreteads.AdView.Delegate)} and
     *  {@link #getDelegate()} to deal with memory management and thread safety.
     */
	public static interface Delegate {
        /** Called when the ad has finished loading successfully 
         */
		public void didReceiveAd(AdView ad);
		/** Called when the ad could not be loaded. */
		public void didNotReceiveAd(AdView ad);
		/** Called when an interstitial ad has been closed by the user. */
		public void didFinishShowingInterstitial(AdView ad);
		/** Called by the standard AdView Delegate when an ad button is clicked.
         * @param ad The ad that was clicked.
         * @param url For buttons that call {@code open()} for the URL, this is the URL that was going to be opened.
		*/
		public void adClicked(AdView ad, String url);
	}
	private Delegate delegate;
	/** Returns the delegate.  Use this instead of retaining a reference to the Delegate directly. */
	public Delegate getDelegate() {
		return delegate;
	}
	/** Sets the delegate.  This ads a layer of thread safety to make sure that the delegate doesn't get called while it is being set
     *
     * There is a possibility that a method on your delegate will be called after you call {@code setDelegate(null)} so that you have time to clean
     * up, but after you clear the delegate, you can be sure that that method will not be called again.
     */
	public synchronized void setDelegate(Delegate del) {
		delegate = del;
	}
	/** Custom properties associated with the ad that was loaded, or null if no ad is loaded. */
	private Map<String, String> customProperties;
	/** Returns custom properties associated with the ad.
	 * 
	 * @return Custom properties associated with the ad, or null if no ad is loaded.
	 */
	public Map<String, String> getProperties() {
		return customProperties;
	}
	/** Sets custom properties associated with the ad.  
	 * 
	 * This is used for specifying in-app purchase information for ad buttons.
	 * 
	 * @param props
	 */
	public void setProperties(Map<String, String> props) {
		customProperties = props;
	}
	
	/** An optional delegate for dealing with ad content that comes from somewhere other than a file on disk.
	 * 
	 * @see AdView#setAdViewAnimatorAdDelegate
	 */
	public static interface AdViewAnimatorAdDelegate {
		/** Loads the animation with the given name or metadata. 
		 * 
		 * If the ad content is stored in a remote package, then the name has already been loaded into the cache
		 * by the time this method is called.  The options metadata has already been parsed and will be passed to
		 * future calls.  Options can include arbitrary metadata that will be passed to various calls so that the 
		 * delegate can pass around additional information about the ad.  Also, to be compatible with {@link Animation#load},
		 * the options can have the key "animation", and the value of that key is a String of the animation name to load.
		 * This is the value that is passed as {@code animationName} unless {@code options} is null, in which case it will be "ad.animation".
		 * 
		 * If the ad content is local, then {@code options} should always be null.
		 * @param view The {@code AdView} that is being loaded.
		 * @param animationName The name chosen for this ad content.
		 * @param options Custom options specified in the ad content.  These will be the key/values specified in the file
		 * at {@code animationName/metadata.plist}.
		 * @return The loaded {@code Animation}, or null if it failed.
		 */
		public Animation loadAnimation(AdView view, String animationName, Dictionary options);
		/** Allows callers to configure the animation.  This is called after the animation is loaded. */
		public void configureAnimation(AdView view, Animation animation, Dictionary options);
		/** Returns a delegate for the {@code AnimationView} that this ad is playing in. */
		public AdView.AdViewAnimationViewDelegate createDelegate(AdView view, Animation animation, Dictionary options);
		/** Returns a top level sequence (i.e. the sequence that will be passed to the delegate's onSequenceFinished() method. */
		public AnimationSequence getRootSequence(AdView view, Animation animation, Dictionary options);
	}
	/** Use this to set up an optional ad delegate. */
	public static void setAdViewAnimatorAdDelegate(AdViewAnimatorAdDelegate delegate) {
		adViewAnimatorAdDelegate = delegate;
	}
	/** Gets the AdViewAnimatorAdDelegate that has been registered with setAdViewAnimatorAdDelegate(). */
	public static AdViewAnimatorAdDelegate getAdViewAnimatorAdDelegate() {
		return adViewAnimatorAdDelegate;
	}
	/** Supplies the date used to decide which ad content is active. */
	public interface DateFetcher {
		public Date getDate();
	}
	/** Sets how this AdView gets the date. */
	public static void setDateFetcher(DateFetcher dateFetcher) {
		AdView.dateFetcher = dateFetcher;
	}
	private static AdViewAnimatorAdDelegate adViewAnimatorAdDelegate;
	private static final String REMOTE_PACKAGE_OWNER_NAME = "AdView";
	private static final String REMOTE_PACKAGE_RETAIN_OWNER_NAME = "AdViewRetainUntil";
	private static final String PREFERENCES_PREFIX = "CSMarketing:";
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMd", Locale.US);
	private static DateFetcher dateFetcher;
	private boolean delegateCanCancelLoad;
	private boolean loadCanceled;
	static {
		/* This block cleans up all the ad packages that are either owned by "AdView" with no 
		 * retain owner or are retained until a date in the past.  The intent is that if someone 
		 * has to retain ad content indefinitely, they will make one of their own retain owners, 
		 * which will get cleaned up in the same method.  This relies on the fact that RemotePackageManagers are 
		 * shared globally by the application.
		 */
		RemotePackageManager packageManager = RemotePackageManager.getSharedManager();
		// Owners that are neither "AdView" nor a retain date are left alone, so their packages
		// stay.
		for (String packageID : packageManager.packagesOwnedBy(null)) { 
			for (String owner : packageManager.ownersForPackage(packageID)) {
				if (owner.startsWith(REMOTE_PACKAGE_RETAIN_OWNER_NAME)) {
					// This owner has a date.  Parse the date.
					// This should look like yyyyMMd
					Date retainUntil = null;
					try {
						retainUntil = dateFormatter.parse(owner.substring(REMOTE_PACKAGE_RETAIN_OWNER_NAME.length()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					Calendar today = Calendar.getInstance();
					today.set(Calendar.HOUR_OF_DAY, 0);
					today.set(Calendar.MINUTE, 0);
					today.set(Calendar.SECOND, 0);
					today.set(Calendar.MILLISECOND, 0);
					// The comparison is against midnight today, so a package retained until today
					// is kept for the rest of today. An owner suffix that fails to parse leaves
					// retainUntil null and is released.
					if (retainUntil == null || retainUntil.before(today.getTime())) {
						packageManager.releasePackage(packageID, owner);
					}
				} else if (owner.equals(REMOTE_PACKAGE_OWNER_NAME)) {
					// This owner does not want to retain the package.  Release it.
					packageManager.releasePackage(packageID, owner);
				}
			}
		}
		dateFetcher = new DateFetcher() {
			@Override
			public Date getDate() {
				return new Date();
			}
		};
	}
	
	private AnimationView animatedAdView;
	private Animation adAnimation;
	private AdViewAnimationViewDelegate animatedAdViewDelegate;
	private boolean opaqueAnimatorAd;
	private String adPoint;
	private String adName;
	private String currentAdKey;
	private boolean requesting;
	private Size contentSize;
	
	/** Creates an {@code AdView} at the given ad point.  Does not begin loading an ad. 
	 * 
	 * @param adPoint The ad point to be used for loading ad content.
    */
	public AdView(String adPoint) {
		this.adPoint = adPoint;
	}
	/** Returns the ad point for this view. */
	public String getAdPoint() {
		return adPoint;
	}
	
	public String getAdViewID() {
		return adPoint + uid;
	}
	
	/**
	 * The delegate is called while holding the same lock as setDelegate, so setDelegate waits for
	 * a callback in progress, and a cleared delegate gets no later calls.
	 */
	private synchronized void notifyFail() {
		Delegate delegate = this.delegate;
		if (delegate != null)
			delegate.didNotReceiveAd(this);
	}
	private synchronized void notifySuccess() {
		Delegate delegate = this.delegate;
		if (delegate != null)
			delegate.didReceiveAd(this);
	}
	private synchronized void notifyClosedInterstitial() {
		Delegate delegate = this.delegate;
		if (delegate != null)
			delegate.didFinishShowingInterstitial(this);
	}
	/** Tells the {@code AdView} to begin loading the next ad.  Notifies the delegate when it has finished or failed.
	 * 
	 */
	public void requestAd() {
		// A request already in flight makes this a no-op until it succeeds or fails.
		if (requesting)
			return;
		requesting = true;
		Director.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				doRequestAd();
			}
		});
	}
	
	public String getAdName() {
		return adName;
	}
	
	public void setAdContentSize(Size size){
		if(size != null){
			// The size is copied into a Size owned by this view, so later changes to the caller's
			// object don't affect it.
			if(this.contentSize == null) this.contentSize = new Size();
			this.contentSize.set(size);
		}else{
			this.contentSize = null;
		}
	}
	
	private void doRequestAd() {
		Dictionary adContent = getAdContentDict();
		ArrayList<String> keys = new ArrayList<String>(adContent.keySet());
		Collections.sort(keys);
		String key = PREFERENCES_PREFIX + adPoint;
		String lastAdContent = Preferences.getSharedPreferences().getString(key);
		// The time is read once, so the activity filter and getContent below judge against the
		// same instant.
		Date now = dateFetcher.getDate();
		List<AdContent> content = new ArrayList<AdContent>();
		int currentIndex = -1;
		for (String k : keys) {
			Object value = adContent.getObject(k);
			AdContent ad = new AdContent(k, value);
			if (ad.isActive(now)) {
				content.add(ad);
			}
			// lastAdContent is matched against every key, active or not, and currentIndex becomes
			// the position of the last active entry at or before it. With sorted keys a, b, c all
			// active and b stored, currentIndex is 1 and the increment below picks c. If b were
			// inactive, content would be [a] at that point, currentIndex 0, and the pick is still
			// c, the next active key after it.
			if (currentIndex == -1 && lastAdContent != null && lastAdContent.equals(k)) {
				currentIndex = content.size() - 1;
			}
		}
		// Either an empty config or no entry active at this moment counts as a failed load.
		if (adContent.size() == 0 || content.size() == 0) {
			Log.v("No active Concrete ads for ad point " + adPoint);
			failLoadAd();
			return;
		}
		// Advance past the ad shown last time and wrap around. With three active entries and c
		// stored, 2 becomes 3 and 3 % 3 gives a. With no match, -1 becomes 0, the first active
		// key.
		currentIndex++;
		AdContent ad = content.get(currentIndex % content.size());
		adName = ad.getContent(now);
		currentAdKey = ad.key;
		loadAd();
	}
	
	private Dictionary getAdContentDict() {
		String path = ConfigManager.getRootKey("AdPoints") + "." + adPoint;
		Dictionary result = ConfigManager.getCachedConfiguration().getChildDictionary(path, true);
		return result.getDictionary("content", true);
	}
	
	public void recordAdKey() {
		String key = PREFERENCES_PREFIX + adPoint;
		Preferences.getSharedPreferences().set(key, currentAdKey);
	}
	
	private void loadAd() {
		String packageName = "remote://ads/" + adName + ".tar.gz";
		boolean success = loadPackage(packageName, 0);
		if (!success) {
			failLoadAd();
			return;
		}
		File metaDataFile = new File(RemotePackageManager.getSharedManager().pathForFile("metadata.plist", packageName));
		loadAd(metaDataFile.exists() ? Dictionary.getDictionaryWithContentsOfFile(metaDataFile) : null, packageName + ":");
	}
	
	/** Loads ad content described by the given metadata, with no remote package prefix.
	 * @param metaData The ad metadata, or null to use the defaults.
	 */
	
	public void loadAd(Dictionary metaData) {
		// Local content has no name, so getAdName returns null for it.
		adName = null;
		loadAd(metaData, null);
	}
	
	private void loadAd(Dictionary metaData, String package_) {
		Object animationName = metaData == null ? null : metaData.get("animation");
		String animation = PropertyListFetcher.convertToString(animationName, "ad.animation");
		if (package_ != null) {
			animation = package_ + animation;
		}
		Animation animationObject = null;
		// From here until after getRootSequence, abortLoadingAd may set loadCanceled. It is
		// checked after each delegate call so a cancel stops the load at the next step and reports
		// failure.
		delegateCanCancelLoad = true;
		loadCanceled = false;
		AdViewAnimatorAdDelegate adViewAnimatorAdDelegate = getAdViewAnimatorAdDelegate();
		if (adViewAnimatorAdDelegate != null) {
			animationObject = adViewAnimatorAdDelegate.loadAnimation(this, animation, metaData);
		}
		if (animationObject == null && !loadCanceled) {
			animationObject = Animation.load(animation, true);
		}
		if (animationObject == null || loadCanceled) {
			failLoadAd();
			return;
		}
		adAnimation = animationObject;
		if (adViewAnimatorAdDelegate != null) {
			adViewAnimatorAdDelegate.configureAnimation(this, animationObject, metaData);
		}
		if (loadCanceled) {
			failLoadAd();
			return;
		}
		AdViewAnimationViewDelegate animationDelegate = null;
		if (adViewAnimatorAdDelegate != null) {
			animationDelegate = adViewAnimatorAdDelegate.createDelegate(this, animationObject, metaData);
		}
		if (loadCanceled) {
			failLoadAd();
			return;
		}
		if (animationDelegate == null) {
			animationDelegate = new AdViewAnimationViewDelegate(this);
		}
		AnimationSequence sequence = null;
		if (adViewAnimatorAdDelegate != null) {
			sequence = adViewAnimatorAdDelegate.getRootSequence(this, animationObject, metaData);
		}
		// The cancel window closes before the last check, so any later abortLoadingAd call hits
		// the assertion instead.
		delegateCanCancelLoad = false;
		if (loadCanceled) {
			failLoadAd();
			return;
		}
		if (sequence == null) {
			sequence = animationObject.getSequence(metaData == null ? "ad" : metaData.getString("sequence", "ad"));
		}
		if (sequence == null) {
			failLoadAd();
			return;
		}
		final AnimationView adView = new AnimationView();
		adView.setDelegate(animationDelegate);
		//Use the ad content's contentSize if set else use the animation size
		Size contentSize = this.contentSize;
		Size animSize = sequence.getSize(new Size());
		// A missing or non-positive content size falls back to the sequence's own size, and then
		// no stretch happens.
		if(contentSize == null || contentSize.width <= 0f || contentSize.height <= 0f) contentSize = animSize;
		
		adView.setSize(contentSize);
		setSize(contentSize);

		// These are the extra width and height to add, not ratios, and they are never negative, so
		// the animation is only ever enlarged. A 320x50 content size over a 300x50 sequence
		// stretches by 20 and 0.
		float scaleX = Math.max(contentSize.width - animSize.width, 0f);
		float scaleY = Math.max(contentSize.height - animSize.height, 0f);
		if (scaleX > 0 || scaleY > 0) {
			animationObject.stretchAnimation(scaleX, scaleY);
		}

		try {
			adView.setSequence(sequence);
		} catch (RuntimeException e) {
			Log.e("Error loading animator ad with metadata %s at point %s", e, metaData, adPoint);
			FirebaseCrashlytics.getInstance().log(String.format("Error loading animator ad with metadata %s at point %s", metaData, adPoint));
			FirebaseCrashlytics.getInstance().recordException(e);
			failLoadAd();
			return;
		}
		
		boolean opaque = true;
		if (metaData != null) {
			opaque = metaData.getBoolean("opaque", true);
		}
		opaqueAnimatorAd = opaque;
		animatedAdView = adView;
		animatedAdViewDelegate = animationDelegate;
		Director.runOnMainThread("loadAd", new Runnable() {
			@Override
			public void run() {
				removeAllSubviews();
				addSubview(adView);
				notifySuccess();
				// requesting is cleared only after the view is swapped in on the main thread, so
				// requestAd calls made before then are ignored.
				requesting = false;
			}
		});
	}
	/** Downloads all content for the ad point.  Main use of this is in interstitial ads to make sure all content is available before displaying it and to avoid 
	 * seeing stale content downloaded over the ad point.  Don't use this with ads that push up remote packages containing ads that will be displayed immediately.
	 */
	
	public void loadAllAds() {

		Dictionary adContent = getAdContentDict();
		for (String k : adContent.keySet()) {
			Object value = adContent.getObject(k);
			AdContent ad = new AdContent(k, value);
			List<String> content = ad.getAllContent();
			for (String name : content) {
				// Each name goes through the full load. Every success notifies the delegate and
				// replaces the subview, so the view ends up showing the last one that loaded. This
				// runs on the calling thread.
				adName = name;
				currentAdKey = k;
				loadAd();
			}
		}
	}
	
	/** If the ad view calls a method on its delegate up to when the delegate's didReceiveAd
	 * method is called, but the application decides it doesn't want to display the ad yet for some reason,
	 * call this method to tell the ad view that it can stop what it's doing and not send any more messages.
	 */
	public void abortLoadingAd() {
		// Canceling is only allowed while loadAd is inside its delegate calls. Outside that window
		// this asserts.
		if (delegateCanCancelLoad) {
			loadCanceled = true;
			return;
		}
		Assert.fail("AdView delegateCanCancelLoad is false");
	}
	
	
	/** Loads the ad content at the given remote package and retains it as specified by {@code retainDays}.
	 * 
	 * @param packageID The remote identifier referring to the content to pack into the ad content cache.
	 * @param retainDays How many days to retain the content starting from today.  This parameter is taken into consideration
	 * in combination with the {@code retainDays} field in the package's {@code metadata.plist}, if present, by default
	 * retaining it for two days.
	 * @return {@code true} if the content was successfully loaded.
	 * @see RemotePackageManager#loadPackage(String, String)
	 */
	
	public boolean loadPackage(String packageID, int retainDays) {
		// Loading under the plain "AdView" owner alone keeps the package only until the next time
		// this class is initialized.
		boolean success = RemotePackageManager.getSharedManager().loadPackage(packageID, REMOTE_PACKAGE_OWNER_NAME);
		if (!success)
			return false;
		File metaDataFile = new File(RemotePackageManager.getSharedManager().pathForFile("metadata.plist", packageID));
		Dictionary metaData = null;
		if (metaDataFile.exists()) {
			metaData = Dictionary.getDictionaryWithContentsOfFile(metaDataFile);
		}
		
		if (metaData != null || retainDays > 0) {
			// The package's own retainDays defaults to 2 when metadata exists, and the larger of
			// that and the argument wins. Metadata without the key plus retainDays 0 keeps it 2
			// days; no metadata plus 0 adds no retain owner.
			retainDays = Math.max(metaData != null ? metaData.getInt("retainDays", 2) : 0, retainDays);
			if (retainDays > 0) {
				Calendar today = Calendar.getInstance();
				today.add(Calendar.DAY_OF_MONTH, retainDays);
				String formattedDate = dateFormatter.format(today.getTime());
				// formattedDate should be yyyyMMd
				RemotePackageManager.getSharedManager().retainPackage(packageID, REMOTE_PACKAGE_RETAIN_OWNER_NAME + formattedDate);
			}
		}
		return true;
	}
	
	private void failLoadAd() {
		// The key is recorded even on failure, so the next request rotates past content that
		// failed.
		recordAdKey();
		notifyFail();
		requesting = false;
	}
	/** Displays a fullscreen ad.  Opaque ads are shown in a new scene pushed onto the scene stack;
	 * other ads are shown as an overlay view that receives key events.
	 */
	
	public void displayAdAsInterstitial() {
		Director.runOnMainThread("displayAdAsInterstitial", new Runnable() {
			@Override
			public void run() {
				recordAdKey();
				if (opaqueAnimatorAd) {
					Scene scene = new Scene() {
						@Override
						public boolean popScene() {
							AdView.this.close();
							return true;
						}
					};
					scene.addSubview(AdView.this);
					Director.pushScene(scene);
				} else {
					Director.addOverlayView(AdView.this);
					// A non-opaque overlay gets key events so escapePressed can close it. close
					// turns this off again.
					Director.getKeyWindow().setSendKeyEvents(AdView.this, true);
				}
			}
		});
	}
	
	@Override
	public boolean escapePressed(KeyEvent event) {
		close();
		return true;
	}
	private void close() {
		Director.runOnMainThread("close", new Runnable() {
			public void run() {
				if (opaqueAnimatorAd) {
					ArrayList<Scene> sceneStack = new ArrayList<Scene>(Director.getSceneStack());
					// The ad's scene is removed wherever it sits in the stack, not only from the
					// top.
					sceneStack.remove(getScene());
					Director.setSceneStack(sceneStack);
					removeFromParent();
				} else {
					Director.getKeyWindow().setSendKeyEvents(AdView.this, false);
					Director.removeOverlayView(AdView.this);
				}
				// The animation view and the button delegate are detached before notifying, so
				// neither keeps calling into this view after it closes.
				if (animatedAdView != null) {
					animatedAdView.setDelegate(null);
				}
				animatedAdView = null;
				adAnimation = null;
				if (animatedAdViewDelegate != null) {
					animatedAdViewDelegate.setButtonTarget(null);
				}
				animatedAdViewDelegate = null;
				notifyClosedInterstitial();
			}
		});
	}
	/** A delegate that handles basic ad functionality for animations, such as closing the ad, opening urls,
	 * opening the app store and purchases.
	 * 
	 * @see Delegate#adClicked(AdView, String)
	 * 
	 */
	public static class AdViewAnimationViewDelegate extends AnimationViewCommonDelegate {
		protected final AdView adView;
		/** Creates a delegate for the given ad view. */
		
		public AdViewAnimationViewDelegate(AdView adView) {
			this.adView = adView;
		}
		
		public Dictionary getPropertiesForButton(AbstractButton<?> button) {
			AnimationView animationView = (AnimationView) button.getParentNode();
			// Button settings are the static config of the matching view in the loaded animation,
			// looked up by the button's ID.
			return animationView.getSequence().getStaticConfig(adView.adAnimation.getView(button.getID()));
		}
		
		public void close() {
			adView.close();
		}
		
		private void gotoURL(AbstractButton<?> button) {
			Dictionary config = getPropertiesForButton(button);
			String url = config.getString("url");
			ConcreteApplication.getConcreteApplication().gotoURL(url);
		}
		
		private void rate() {

		}

		private void openStore(AbstractButton<?> button) {
			Dictionary config = getPropertiesForButton(button);
			
			Director.runOnUiThread(() -> {
                AppStore store = AppInstanceInfo.getCurrentAppInstanceInfo().getStore();

                String storeName = config.getString("store");
                // A "store" entry in the button config overrides the running app's store. Only
                // "google" and "amazon" are recognized.
                if ("google".equals(storeName)) {
                    store = AppStore.GOOGLE;
                } else if ("amazon".equals(storeName)) {
                    store = AppStore.AMAZON;
                }

                String packageName = null;
                switch (store) {
                    case GOOGLE:
                        // A store-specific package key wins over the generic "package". With
                        // neither, the store is opened without a package.
                        packageName = config.getString("googlePackage", config.getString("package", null));
                        break;
                    case AMAZON:
                        packageName = config.getString("amazonPackage", config.getString("package", null));
                        break;
                    default:
                        break;
                }
                if (packageName != null) {
                    store.openStore(packageName);
                } else {
                    store.openStore();
                }
            }, false);
		}
		
		private void purchase(AbstractButton<?> button) {
			// Without billing support the button does nothing.
			if (!Purchase.sharedInstance().isBillingSupported()) {
				return;
			}
			Dictionary config = getPropertiesForButton(button);
			String productID = config.getString("id");
			if (productID != null) {
				if (Purchase.sharedInstance() != null) {
					// The first callback logs that the purchase started. The second shows a
					// failure dialog on the UI thread.
					Purchase.sharedInstance().purchase(productID, () -> Analytics.logEvent("Inbox/Ad started IAP"), () -> ConcreteApplication.getConcreteApplication().runOnUiThread(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
                        builder.setTitle("Purchase Failed");
                        builder.setMessage("Sorry, the billing service isn't available.  Please try again later.");
                        builder.setPositiveButton("Ok", null);
                        builder.show();
                    }));
				} else {
					Log.v("Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
				}
			} else {
				Log.v("Identifier not set for purchase.");
			}
		}
	}
	private static class AdContent {
		public final String key;
		private final List<String> content;
		private final TimeFrame timeFrame;
		
		AdContent(String key, Object value) {
			this.key = key;
			// A Dictionary entry carries a content list and a timeframe. Any other value becomes a
			// single name that is always active.
			if (value instanceof Dictionary) {
				Dictionary dict = (Dictionary) value;
				content = dict.getList("content");
				Dictionary timeframeDict = dict.getDictionary("timeframe");
				timeFrame = TimeFrameFactory.createTimeFrame(timeframeDict);
			} else {
				content = Collections.singletonList(String.valueOf(value));
				timeFrame = null;
			}
		}
		
		boolean isActive(Date date) {
			return timeFrame == null || timeFrame.isActive(date);
		}
		
		String getContent(Date date) {
			if (!isActive(date)) {
				return null;
			}
			int index = timeFrame == null ? 0 : timeFrame.getIndex(date);
			// The timeframe index is clamped to the list. With three entries, -1 gives the first
			// and 5 gives the last. An empty content list fails here.
			if (index < 0) {
				return content.get(0);
			} else if (index >= content.size()) {
				return content.get(content.size() - 1);
			} else {
				return content.get(index);
			}
		}
		
		List<String> getAllContent() {
			return content;
		}
	}
}
