/*
 * Picks, downloads and shows animated ads for one named ad point, either embedded in a layout or
 * as a full-screen or overlay interstitial. requestAd hands work to a background thread:
 * doRequestAd chooses the next active entry from the cached configuration, loadAd fetches its
 * remote package, and the metadata-driven loadAd builds an AnimationView. That view is attached on
 * the main thread, after which the Delegate is told of success; any failure goes through
 * failLoadAd. All instances share the static package-retention bookkeeping in
 * RemotePackageManager, the replaceable date source and animator hook, and a preferences entry per
 * ad point that remembers the last shown entry.
 */
package com.welronix.sauron.concreteads;

import android.app.AlertDialog;

import com.welronix.sauron.Sauron;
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

public class AdView extends View {
	/**
	 * Owner name used while an ad package is in use; the static initializer drops every claim
	 * under this exact name whenever the class loads.
	 */
	private static final String REMOTE_PACKAGE_OWNER_NAME = "AdView";
	/**
	 * Prefix for retention owners; the end date of the retention is appended, so each distinct end
	 * date is a separate owner of the package.
	 */
	private static final String REMOTE_PACKAGE_RETAIN_OWNER_NAME = "AdViewRetainUntil";
	private static final String PREFERENCES_PREFIX = "CSMarketing:";
	/**
	 * Shared by the static initializer, which parses the dates, and by loadPackage, which writes
	 * them; the day field is not zero-padded.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMd", Locale.US);

	static {
		// On class load, walks packages and their owners: retention owners whose date cannot be
		// parsed or falls before today's midnight are released, while retention owners dated today
		// or later are kept.
		RemotePackageManager remotePackageManager = RemotePackageManager.getSharedManager();
		for (String packagePath : remotePackageManager.packagesOwnedBy(null)) {
			for (String owner : remotePackageManager.ownersForPackage(packagePath)) {
				if (owner.startsWith(REMOTE_PACKAGE_RETAIN_OWNER_NAME)) {
					String ownerDate = owner.substring(REMOTE_PACKAGE_RETAIN_OWNER_NAME.length());
					Date d;
					try {
						d = dateFormatter.parse(ownerDate);
					}
					catch (ParseException e) {
						e.printStackTrace();
						d = null;
					}
					// Midnight of the current day, so a retention ending today survives until a
					// class load on a later day.
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					if ((d == null) || d.before(c.getTime())) {
						remotePackageManager.releasePackage(packagePath, owner);
					}
				} else if (owner.equals(REMOTE_PACKAGE_OWNER_NAME)) {
					remotePackageManager.releasePackage(packagePath, owner);
				}
			}
		}
	}
	
	private static AdViewAnimatorAdDelegate adViewAnimatorAdDelegate;
	
	private Delegate delegate;
	private String adPoint;
	private String adName;
	private String currentAdKey;
	
	private boolean requesting;
	private Size contentSize;
    private Map<String, String> customProperties;
    
    private Animation adAnimation;
    private AnimationView animatedAdView;
    private AdViewAnimationViewDelegate animatedAdViewDelegate;
    private boolean opaqueAnimatorAd;
    
    private boolean loadCanceled;
    private boolean delegateCanCancelLoad;
    
    /**
     * Date source used only when deciding which entries are active in doRequestAd; loadPackage
     * reads the calendar directly instead.
     */
    private static DateFetcher dateFetcher;
    static {
    	dateFetcher = new DateFetcher() {
			public Date getDate() {
				return new Date();
			}
    	};
    }
    
    /**
     * Replaces the date source for every AdView, not just one instance.
     */
    public static void setDateFetcher(DateFetcher dateFetcher) {
    	AdView.dateFetcher = dateFetcher;
    }
    
    public Delegate getDelegate() {
		return delegate;
	}

	/**
	 * Synchronized on the same monitor as the notify methods, so swapping the delegate cannot
	 * interleave with a callback.
	 */
	synchronized public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public Map<String, String> getProperties() {
    	return customProperties;
    }
    
    public void setProperties(Map<String, String> properties) {
    	this.customProperties = properties;
    }
    
	public AdView(String adPoint) {
		super();
		this.adPoint = adPoint;
	}
	
	public String getAdPoint() {
		return adPoint;
	}
	
	/**
	 * Combines the ad point with the uid inherited from View.
	 */
	public String getAdViewID() {
		return adPoint + uid;
	}
	
	public static void setAdViewAnimatorAdDelegate(AdViewAnimatorAdDelegate newDelegate) {
		adViewAnimatorAdDelegate = newDelegate;
	}
	
	public static AdViewAnimatorAdDelegate getAdViewAnimatorAdDelegate() {
		return adViewAnimatorAdDelegate;
	}
	
    private synchronized void notifyFail() {
    	Delegate delegate = getDelegate();
    	if (delegate != null) {
    		delegate.didNotReceiveAd(this);
    	}
    }
    
    private synchronized void notifySuccess() {
    	Delegate delegate = getDelegate();
    	if (delegate != null) {
    		delegate.didReceiveAd(this);
    	}
    }

    private synchronized void notifyClosedInterstitial() {
    	Delegate delegate = getDelegate();
    	if (delegate != null) {
    		delegate.didFinishShowingInterstitial(this);
    	}
    }
    
	/**
	 * The requesting flag stays set until failLoadAd or the main-thread step of loadAd clears it,
	 * so repeated calls during a load are ignored.
	 */
	public void requestAd() {
		if (requesting) {
			return;
		}
		requesting = true;
		final AdView adView = this;
		Director.runOnBackgroundThread(() -> adView.doRequestAd());
	}
	
	public String getAdName() {
		return adName;
	}

	/**
	 * Copies into a Size owned by this view, so later edits to the caller's object have no effect;
	 * null clears it and the ad's own size is used.
	 */
	public void setAdContentSize(Size size) {
		if (size != null) {
			if (contentSize == null) {
				contentSize = new Size();
			}
			contentSize.set(size);
		}
		else {
			contentSize = null;
		}
	}

	/**
	 * Rotates through active entries in sorted key order, starting after the key saved by
	 * recordAdKey. With keys a, b, c all active and b saved, startIndex is 1 and c is chosen. With
	 * c saved, the index wraps to 0. With no saved key, the index is also 0. If the saved key b is
	 * inactive, startIndex takes the position of the last active key before it (a, at 0), so c,
	 * the next active key, is still chosen.
	 */
	private void doRequestAd() {
		Dictionary allAdContent = getAdContentDict();
		List<String> keys = new ArrayList<String>(allAdContent.keySet());
		Collections.sort(keys);
		
		String key = PREFERENCES_PREFIX + adPoint;
		Preferences prefs = Preferences.getSharedPreferences();
		String prevKey = prefs.getString(key);

        Date now = dateFetcher.getDate();
        List<AdContent> active = new ArrayList<AdContent>();
        int startIndex = -1;
		for (String adContentKey : keys) {
			Object adContentObject = allAdContent.getObject(adContentKey);
			AdContent adContent = new AdContent(adContentKey, adContentObject);
			if (adContent.isActive(now)) {
				active.add(adContent);
			}
			
			// Only the first match counts, and it is recorded against the active list as it stands
			// at that point, not against the full key list.
			if (startIndex == -1 && prevKey != null && prevKey.equals(adContentKey)) {
				startIndex = active.size() - 1;
			}
		}
		
		boolean success = false;
		if (allAdContent.size() != 0 && active.size() != 0) {
			int index = (startIndex + 1) % active.size();
			AdContent adContent = active.get(index);
			// The entry's timeframe picks which of its content names is used right now; see
			// AdContent.getContent.
			adName = adContent.getContent(now);
			currentAdKey = adContent.key;

			success = true;
			// Runs synchronously on the background thread; loadAd reports its own failures, so
			// success here only means an entry was chosen.
			loadAd();
		}

		if (!success) {
			Sauron.logV("No active Concrete ads for ad point " + adPoint);
			failLoadAd();
		}
	}
	
	private Dictionary getAdContentDict() {
		Dictionary adPointDictionary = ConfigManager.getCachedConfiguration().getChildDictionary(ConfigManager.getRootKey("AdPoints")+ "." + adPoint, true);
		return adPointDictionary.getDictionary("content", true);
	}
	
	/**
	 * Saving the key is what advances the rotation. It happens on failure and when shown as an
	 * interstitial, but not on a successful load, so an ad that is loaded but never displayed is
	 * chosen again next time.
	 */
	public void recordAdKey() {
		String key = PREFERENCES_PREFIX + adPoint;
		Preferences prefs = Preferences.getSharedPreferences();
		prefs.set(key, currentAdKey);
	}
	
	/**
	 * Load the current animator ad from the network. If network loading succeeds, this method will call loadAd(metadata, pathPrefix)
	 */
	private void loadAd() {
		// The package path is derived purely from adName; the trailing colon added below makes
		// animation names resolve inside this package.
		String packagePath = "remote://ads/" + adName + ".tar.gz";
		
		// A minimum of zero days leaves the retention period entirely to the package's metadata.
		boolean success = loadPackage(packagePath, 0);
		if (!success) {
			failLoadAd();
			return;
		}
		File metadataFile = new File(RemotePackageManager.getSharedManager().pathForFile("metadata.plist", packagePath));
		Dictionary metadata = metadataFile.exists() ? Dictionary.getDictionaryWithContentsOfFile(metadataFile) : null;

		loadAd(metadata, packagePath + ":");
	}
	
	/**
	 * Entry point for metadata supplied by the caller: no package prefix is added, and adName is
	 * cleared because no remote package is involved.
	 */
	public void loadAd(Dictionary metadata) {
		adName = null;
		loadAd(metadata, null);
	}
	
	private void loadAd(Dictionary metadata, String pathPrefix) {
		String animationName = PropertyListFetcher.convertToString((metadata == null ? null : metadata.get("animation")), "ad.animation");
		if (pathPrefix != null) {
			animationName = pathPrefix + animationName;
		}

		// Opens the window in which the animator hook may call abortLoadingAd; loadCanceled is
		// checked after each hook call until delegateCanCancelLoad is cleared.
		loadCanceled = false;
		delegateCanCancelLoad = true;
		Animation loadedAnimation = null;

		AdViewAnimatorAdDelegate delegate = getAdViewAnimatorAdDelegate();
		if (delegate != null) {
			loadedAnimation = delegate.loadAnimation(this, animationName, metadata);
		}
		// The built-in loader is used only when the hook returned nothing and did not cancel.
		if (loadedAnimation == null && !loadCanceled) {
			loadedAnimation = Animation.load(animationName, true);
		}
		
		if (loadedAnimation == null || loadCanceled) {
			failLoadAd();
			return;
		}
		// Stored before configureAnimation runs; the button-property lookup in
		// AdViewAnimationViewDelegate resolves views through this field.
		this.adAnimation = loadedAnimation;
		if (delegate != null) {
			delegate.configureAnimation(this, loadedAnimation, metadata);
		}
		
		if (loadCanceled) {
			failLoadAd();
			return;
		}
			
		AdViewAnimationViewDelegate viewDelegate = null;
		if (delegate != null) {
			viewDelegate = delegate.createDelegate(this, loadedAnimation, metadata);
		}
		if (loadCanceled) {
			failLoadAd();
			return;
		}
		if (viewDelegate == null) {
			viewDelegate = new AdViewAnimationViewDelegate(this);
		}
		
		AnimationSequence rootSequence = null;
		if (delegate != null) {
			rootSequence = delegate.getRootSequence(this, loadedAnimation, metadata);
		}
		// From here on abortLoadingAd asserts instead of cancelling, because the remaining steps
		// are not checked for cancellation.
		delegateCanCancelLoad = false;
		if (loadCanceled) {
			failLoadAd();
			return;
		}
		
		// Without a hook-supplied sequence, the metadata's "sequence" name is used, defaulting to
		// "ad".
		if (rootSequence == null) {
			String rootSequenceName = metadata == null ? "ad" : metadata.getString("sequence", "ad");
			rootSequence = loadedAnimation.getSequence(rootSequenceName);
		}
		if (rootSequence == null) {
			failLoadAd();
			return;
		}
		
		AnimationView animationView = new AnimationView();
		animationView.setDelegate(viewDelegate);

		// If contentSize is missing or has a non-positive side, the view takes the sequence's own
		// size. The animation is only ever stretched, never shrunk. Example: contentSize 320x100
		// with a 300x100 ad stretches by 20 and 0, while a 200x50 contentSize with the same ad
		// stretches by nothing.
		Size adSize = rootSequence.getSize(new Size());
		
		Size viewSize = contentSize;
		if (viewSize == null || viewSize.width <= 0 || viewSize.height <= 0) {
			viewSize = adSize;
		}
		animationView.setSize(viewSize);
		setSize(viewSize);
		
		float width = Math.max(viewSize.width - adSize.width, 0);
		float height = Math.max(viewSize.height - adSize.height, 0);
		if (width > 0 || height > 0) {
			loadedAnimation.stretchAnimation(width, height);
		}
	
		// A sequence that fails to build is logged locally and to Crashlytics, then treated like
		// any other load failure.
		try {
			animationView.setSequence(rootSequence);
		} 
		catch (RuntimeException e) {
			Log.e("Error loading animator ad with metadata %s at point %s", e, metadata, adPoint);
			FirebaseCrashlytics.getInstance().log(String.format("Error loading animator ad with metadata %s at point %s", metadata, adPoint));
			FirebaseCrashlytics.getInstance().recordException(e);
			failLoadAd();
			return;
		}
		
		// Default is to assume that the animator ad is opaque.
		opaqueAnimatorAd = metadata == null ? true : metadata.getBoolean("opaque", true);
		animatedAdView = animationView;
		animatedAdViewDelegate = viewDelegate;

		// View changes happen on the main thread, and requesting is cleared only there, so a new
		// request cannot start until the new view is in place.
		Director.runOnMainThread("loadAd", () -> {
            removeAllSubviews();
            addSubview(animationView);
            notifySuccess();
            requesting = false;
        });
				
	}
    
    /**
     * Loads every content name of every entry, ignoring timeframes and rotation, on the caller's
     * thread. Each success replaces the subview and fires didReceiveAd, leaving adName and
     * currentAdKey at the last item attempted.
     */
    public void loadAllAds() {
        Dictionary allAdContent = getAdContentDict();
        for (String adContentKey : allAdContent.keySet()) {
            Object adContentObject = allAdContent.getObject(adContentKey);
            AdContent adContent = new AdContent(adContentKey, adContentObject);
            for (String adName : adContent.getAllContent()) {
                this.adName = adName;
                currentAdKey = adContentKey;
                loadAd();
            }
        }
    }

	/**
	 * Valid only while an AdViewAnimatorAdDelegate callback is running inside loadAd; outside that
	 * window it triggers an assertion.
	 */
	public void abortLoadingAd() {
		if (delegateCanCancelLoad) {
			loadCanceled = true;
		}
		else {
			Assert.fail("AdView delegateCanCancelLoad is false");
		}
	}
	
	/** 
	 * Load a content package to insure it is not deleted from underneath the ad while it is retained
	 * @param packagePath Path to package
	 * @param minimumRetainDays Minimum days to retain the package. It will be retained for the max of minimumRetainDays and retainDays specified in metadata.plist 
	 * @return Must return true in order to call loadAd();
	 */
	public boolean loadPackage(String packagePath, int minimumRetainDays) {
		// The package is claimed under the shared "AdView" owner, and the call returns false if
		// the claim fails.
		boolean success = RemotePackageManager.getSharedManager().loadPackage(packagePath, REMOTE_PACKAGE_OWNER_NAME);
		if (!success) {
			return false;
		}
		File metadataFile = new File(RemotePackageManager.getSharedManager().pathForFile("metadata.plist", packagePath));
		Dictionary metadata = metadataFile.exists() ? Dictionary.getDictionaryWithContentsOfFile(metadataFile) : null;
		
		// retainDays is the larger of the metadata value (default 2) and the minimum. Example:
		// metadata without retainDays and a minimum of 0 retains for 2 days from now. With no
		// metadata and a minimum of 0, no retention owner is added.
		if (metadata != null || minimumRetainDays > 0) {
			int retainDays = Math.max(metadata == null ? 0 : metadata.getInt("retainDays", 2), minimumRetainDays);
			if (retainDays > 0) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, retainDays);
				String endDate = dateFormatter.format(c.getTime());
				RemotePackageManager.getSharedManager().retainPackage(packagePath, REMOTE_PACKAGE_RETAIN_OWNER_NAME + endDate);
			}
		}
		return true;
	}
	
	/**
	 * Runs on whichever thread failed, unlike the success path. Recording the key first makes the
	 * next request move past the failing entry.
	 */
	private void failLoadAd() {
		recordAdKey();

		notifyFail();
		requesting = false;
	}

	/**
	 * Opaque ads get their own Scene whose popScene closes the ad. Translucent ads become an
	 * overlay that receives key events, so escapePressed can close them.
	 */
	public void displayAdAsInterstitial() {
		Director.runOnMainThread("displayAdAsInterstitial", () -> {
            recordAdKey();
            if (opaqueAnimatorAd) {
                Scene scene = new Scene() {
                    public boolean popScene() {
                        AdView.this.close();
                        return true;
                    }
                };
                scene.addSubview(AdView.this);
                Director.pushScene(scene);
            }
            else {
                Director.addOverlayView(AdView.this);
                Director.getKeyWindow().setSendKeyEvents(AdView.this, true);
            }
        });
	}

	@Override
	public boolean escapePressed(KeyEvent k) {
		close();
		return true;
	}

	/**
	 * Removes the view from the scene stack or overlay, then detaches the animation view's
	 * delegate and the button target and drops the animation, before reporting the close.
	 */
	private void close() {
		Director.runOnMainThread("close", () -> {
            if (opaqueAnimatorAd) {
                // Edits a copy of the stack and sets it back rather than popping, so the ad's
                // scene is removed even if it is not on top.
                List<Scene> sceneStack = new ArrayList<Scene>(Director.getSceneStack());
                sceneStack.remove(getScene());
                Director.setSceneStack(sceneStack);
                removeFromParent();
            }
            else {
                Director.getKeyWindow().setSendKeyEvents(AdView.this, false);
                Director.removeOverlayView(AdView.this);
            }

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
        });
	}

	/**
	 * Default view delegate. Buttons read their settings from the static config of the root
	 * sequence, looked up by the button's ID in the owning AdView's animation.
	 */
	public static class AdViewAnimationViewDelegate extends AnimationViewCommonDelegate {
	    
	    protected final AdView adView;
	    
	    public AdViewAnimationViewDelegate(AdView adView) {
	        this.adView = adView;
	    }

		public Dictionary getPropertiesForButton(AbstractButton<?> button) {
			// Assumes the button's parent is the AnimationView; this needs adAnimation, which
			// close sets to null.
			AnimationSequence rootSequence = ((AnimationView) button.getParentNode()).getSequence();
			Dictionary animatorProperties = rootSequence.getStaticConfig(adView.adAnimation.getView(button
					.getID()));
			return animatorProperties;
		}
		
	    public void close() {
	        adView.close();
	    }
	    
	    private void gotoURL(AbstractButton<?> button) {
			Dictionary info = getPropertiesForButton(button);
	        ConcreteApplication app = ConcreteApplication.getConcreteApplication();
			app.gotoURL(info.getString("url"));
	    }
	    
	    /**
	     * An explicit "store" value of google or amazon overrides the app's own store. The
	     * identifier comes from the store-specific key, falling back to "package"; if none is
	     * found, the store opens without one.
	     */
	    private void openStore(AbstractButton<?> button) {
			final Dictionary info = getPropertiesForButton(button);
			Director.runOnUiThread(() -> {
                AppStore store = AppInstanceInfo.getCurrentAppInstanceInfo().getStore();
                String specifiedStore = info.getString("store");
                if ("google".equals(specifiedStore)) {
                    store = AppStore.GOOGLE;
                }
                else if ("amazon".equals(specifiedStore)) {
                    store = AppStore.AMAZON;
                }

                String identifier = null;
                switch (store) {
                    case GOOGLE:
                        identifier = info.getString("googlePackage", info.getString(
                                "package", null));
                        break;
                    case AMAZON:
                        identifier = info.getString("amazonPackage",
                                info.getString("package", null));
                        break;
                }
                if (identifier != null) {
                    store.openStore(identifier);
                }
                else {
                    store.openStore();
                }
            }, false);
	    }
	    
	    private void rate() {
            Sauron.gotoRateApp(null);
	    }
	    
	    /**
	     * Does nothing unless billing is supported and the button defines an "id". A started
	     * purchase logs an analytics event, and a failed one shows an alert on the UI thread.
	     */
	    private void purchase(AbstractButton<?> button) {
	    	Purchase purchase = Purchase.sharedInstance();
            if (purchase.isBillingSupported()) {
                Dictionary info = getPropertiesForButton(button);
                String identifier = info.getString("id");
                if (identifier != null) {
                    Purchase iabManager = Purchase.sharedInstance();
                    if (iabManager != null) {
                        Runnable runOnSuccess = () -> Analytics.logEvent(
                                "Inbox/Ad started IAP");
                        Runnable runOnFailure = () -> ConcreteApplication.getConcreteApplication().runOnUiThread(() -> {
                            AlertDialog.Builder b = new AlertDialog.Builder(
                                    ConcreteApplication.getConcreteApplication());
                            b.setTitle("Purchase Failed");
                            b.setMessage(
                                    "Sorry, the billing service isn't available.  Please try again later.");
                            b.setPositiveButton("Ok", null);
                            b.show();
                        });
                        iabManager.purchase(identifier, runOnSuccess, runOnFailure);
                    }
                    else {
                        Sauron.logV(
                                "Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
                    }
                }
                else {
                    Sauron.logV("Identifier not set for purchase.");
                }
            }
	    }
	}

	/**
	 * Callbacks go to the current delegate through synchronized notify methods; didReceiveAd
	 * always runs on the main thread, while didNotReceiveAd can run on the loading thread.
	 */
	public static interface Delegate {
	    void didReceiveAd(AdView adView);

        void didNotReceiveAd(AdView adView);

        void didFinishShowingInterstitial(AdView adView);
        
        void adClicked(AdView adView, String action);
	}

	/**
	 * Called in the order loadAnimation, configureAnimation, createDelegate, getRootSequence from
	 * a background thread; any null result falls back to the built-in behaviour.
	 */
	public static interface AdViewAnimatorAdDelegate {

		public Animation loadAnimation(AdView adView, String animatorName, Dictionary metadata);

        public void configureAnimation(AdView adView, Animation animation,
                                       Dictionary metadata);

        AdViewAnimationViewDelegate createDelegate(AdView adView, Animation animation,
                                                   Dictionary metadata);

		AnimationSequence getRootSequence(AdView adView, Animation animation, Dictionary metadata);

	}

	// Supplies the current date; replaceable via setDateFetcher.
	public static interface DateFetcher {
		public Date getDate();
	}
	
	/**
	 * A config entry is either a dictionary with a "content" list and a "timeframe", or a plain
	 * value turned into a one-item list that is always active.
	 */
	private static class AdContent {
		
		public final String key;
		private final List<String> content;
		private final TimeFrame timeFrame;
		
		AdContent(String key, Object object) {
			this.key = key;
			
			if (object instanceof Dictionary) {
				Dictionary dict = (Dictionary) object;
				this.content = dict.getList("content");
				this.timeFrame = TimeFrameFactory.createTimeFrame(dict.getDictionary("timeframe"));
			}
			else {
				this.content = Collections.singletonList(String.valueOf(object));
				this.timeFrame = null;
			}
		}
		
		boolean isActive(Date now) {
			return timeFrame == null || timeFrame.isActive(now);
		}
		
		/**
		 * Clamps the timeframe's index into the list. With three names, an index of 5 gives the
		 * last and an index of -1 gives the first. With no timeframe, the first name is returned.
		 */
		String getContent(Date now) {
			if (!isActive(now)) {
				return null;
			}
			
			int index = timeFrame == null ? 0 : timeFrame.getIndex(now);
			if (index < 0) {
				return content.get(0);
			}
			if (index >= content.size()) {
				return content.get(content.size() - 1);
			}
			return content.get(index);
		}
		
		/**
		 * Returns the list itself rather than a copy, regardless of timeframe; loadAllAds relies
		 * on this to reach every name.
		 */
		List<String> getAllContent(){
		    return content;
        }
	}
}
