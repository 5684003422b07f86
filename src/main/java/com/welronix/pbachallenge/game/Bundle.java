/*
 * Tracks one timed store bundle offer, from whether it shows now to when it expires, and keeps its
 * state in the save game's bundle data. The constructor resolves the purchasable item, derives a
 * key from the timeframe's end date, loads any saved end date for that key, then subscribes to
 * resource-load notifications and asks for the dialog image. tryActivate decides whether the offer
 * is live. The expiry timer starts only after both tryActivate has run and the image has loaded,
 * in either order. When it fires, it posts a disable notification and saves the bundle as expired.
 */
package com.welronix.pbachallenge.game;

import android.app.AlertDialog;

import com.welronix.pbachallenge.game.stores.BundlePurchasableItem;
import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.BundleData;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.timing.NeverTimeFrame;
import com.welronix.util.timing.TimeFrame;
import com.welronix.util.timing.TimeFrameFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Bundle {

	/**
	 * Display length in seconds, used when the dictionary gives none: 86400 seconds is 24 hours
	 * after first activation.
	 */
	private static final double defaultBundleDuration = 86400.0;

	private final SaveGame saveGame;
	private final String identifier;
	private final String imageURL;
	private final String fullImageURL;
	private final BundlePurchasableItem bundlePurchasable;

	private TimeFrame timeFrame;
	private boolean active;
	private int key;
	private long displayDuration;
	private Date endDate;
	private Timer expirationTimer;
	private boolean imageLoaded;
	/**
	 * Set by tryActivate; together with imageLoaded it gates tryStartTimer.
	 */
	private boolean calculatedState;

	public Bundle(SaveGame saveGame, Dictionary dict, Dictionary resources) {
		this.saveGame = saveGame;

		identifier = dict.getString("id");
		imageURL = StoreResources.getUniqueIdentifier(resources.getList("dialogImage"));
		fullImageURL = resources.getList("dialogImage").get(0).toString();

		bundlePurchasable = BundlePurchasableItem.getBundlePurchasableItem(saveGame, identifier);

		// A missing store item leaves the bundle inactive under a NeverTimeFrame and returns
		// before key, endDate or the image observer are set up.
		if (bundlePurchasable == null && !CheatCodes.forceBundleButton) {
			Assert.fail("Bundle not found in store file! ID: " + identifier);
			timeFrame = new NeverTimeFrame(null);
			active = false;
			return;
		}

		// An owned bundle also returns early with a NeverTimeFrame, so it is never offered again.
		if (owned() && !CheatCodes.forceBundleButton) {
			timeFrame = new NeverTimeFrame(null);
			active = false;
			return;
		}

		Dictionary timing = dict.getDictionary("timing");
		timeFrame = TimeFrameFactory.createTimeFrame(timing.getDictionary("timeframe"));

		// The cast drops fractional seconds, so 3600.9 becomes 3600.
		displayDuration = (long) timing.getDouble("displayDuration", defaultBundleDuration);

		Date currentDate = TimeUtils.currentDate();
		// The key must be set before getEndDate and updateSaveData, since both compare it with the
		// saved entry's instanceID.
		key = calculateKey(timeFrame.getEndDate(currentDate));
		// Called for its side effect of filling the endDate cache; the return value is not needed
		// here.
		getEndDate();
		updateSaveData();

		// Subscribes before asking for the download; imageLoaded ignores notifications for other
		// resources.
		NotificationCenter.getDefaultCenter().addObserver(this, "imageLoaded", "PBAStoreResourcesLoaded", null);
		StoreResources.downloadLazyRemoteResource(fullImageURL);
	}

	public boolean isActive() {
		return active;
	}

	public boolean owned() {
		return bundlePurchasable.contentsOwned(saveGame);
	}

	public Date getEndDate() {

		// The epoch marks an unset date, so save data is read again on each call until setActive
		// gives a real date.
		if (endDate == null || endDate.equals(new Date(0))) {

			Date storedEndDate;

			// Check the saved bundle data for an end date (does the instanceID match?)
			BundleData.Entry entry = saveGame.gameData.bundleData.getData(this);

			// A mismatched instanceID means the saved entry belongs to an older instance, so this
			// one starts unset.
			if (entry.instanceID == key) {
				// We have a valid entry with the same key, return the date.
				storedEndDate = entry.endDate;
			} else {
				// The saved entry belongs to another instance. Assign a new date.
				storedEndDate = new Date(0L);
			}

			endDate = storedEndDate;

			// A matching entry may still hold a null date, which becomes the epoch.
			if (endDate == null) {
				// Fall back to the epoch when no date was saved.
				endDate = new Date(0);
			}

		}

		return endDate;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getKey() {
		return key;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void cancelTimer() {
		if (expirationTimer != null) {
			expirationTimer.cancel();
			expirationTimer.purge();
			expirationTimer = null;
		}
	}

	public void purchase() {

		// When billing is not supported this returns without logging; a missing Purchase instance
		// is handled further down.
		if (Purchase.sharedInstance() != null && !Purchase.sharedInstance().isBillingSupported()) {
			return;
		}

		if (identifier == null) {
			Log.v("Identifier not set for purchase.");
			return;
		}

		if (Purchase.sharedInstance() == null) {
			Log.v("Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
			return;
		}

		// The first callback logs analytics; the second builds the failure alert on the UI thread.
		Purchase.sharedInstance().purchase(identifier, () -> Analytics.logEvent("Main menu bundle: started IAP"), () -> Director.runOnUiThread(() -> {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
			dialogBuilder.setTitle("Purchase Failed");
			dialogBuilder.setMessage("Purchase was canceled, or the billing service isn't available. Please try again later.");
			dialogBuilder.setPositiveButton("Ok", null);
			dialogBuilder.show();
		}, 0.1f));
	}


	/**
	 * Outside the timeframe the bundle is inactive. An epoch end date means a first activation; a
	 * passed end date means it has expired; otherwise it is still running. Example: with 86400
	 * seconds, activation at 10:00 gives an end at 10:00 the next day, so a call at 11:00 that day
	 * returns false.
	 */
	public boolean tryActivate() {
		Date now = TimeUtils.currentDate();
		if (timeFrame != null && timeFrame.isActive(now)) {
			if (getEndDate().getTime() == 0) {
				setActive();
			} else if (now.after(getEndDate())) {
				active = false;
			} else {
				active = true;
			}
		} else {
			active = false;
		}

		// Saves on every call, then marks the state calculated so the timer may start.
		updateSaveData();
		calculatedState = true;
		tryStartTimer();

		return active;
	}

	private void tryStartTimer() {
		if (calculatedState && imageLoaded) {
			if (active) {
				// Cancels any earlier timer so only one expiry is ever pending.
				if (expirationTimer != null) {
					expirationTimer.cancel();
				}

				expirationTimer = new Timer();
				// The expiry runs on the Timer thread at the end date; a date already past runs it
				// at once.
				expirationTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						expireBundle();
					}
				}, getEndDate());
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread("enableBundlesButton", this);
			}
		}
	}


	private void setActive() {
		active = true;
		// The end date is now plus displayDuration seconds, computed in the timeframe's time zone.
		Calendar cal = new GregorianCalendar(timeFrame.getTimeZone(), Locale.US);
		cal.setTime(TimeUtils.currentDate());
		cal.add(Calendar.SECOND, (int) displayDuration);

		endDate = cal.getTime();
	}

	/**
	 * Runs on the Timer thread; the notification is posted to the main thread and the expired
	 * state is saved.
	 */
	private void expireBundle() {
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread("disableBundlesButton", this);
		active = false;
		updateSaveData();
	}

	private void imageLoaded(Notification n) {
		String urlStr = (String)n.getUserInfo().get("resourcecName");
		// The user info key is used exactly as it stands, so a notification for another resource
		// returns here.
		if (!fullImageURL.equals(urlStr)){
			return;
		}

		// Stops observing after the match, so this path runs once per bundle.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAStoreResourcesLoaded", null);
		imageLoaded = true;
		tryStartTimer();
	}

	/**
	 * Calculate the instance ID for this specific instance of the bundle.  This is to ensure that different instances are treated as different objects.
	 */
	private static int calculateKey(Date endDate) {
		// A null end date gives key 0.
		if (endDate == null) {
			return 0;
		}
		Calendar firstAnniversary = Calendar.getInstance();
		firstAnniversary.set(2020, Calendar.JANUARY, 1, 0, 0, 0);
		firstAnniversary.set(Calendar.MILLISECOND, 0);
		firstAnniversary.setTimeZone(TimeZone.getTimeZone("UTC"));
		long millis = endDate.getTime() - firstAnniversary.getTimeInMillis();
		// Whole hours from the fixed reference moment built above to endDate; 48.5 hours gives 48,
		// and a date before the reference gives a negative key.
		return (int)(millis / 3600000);
	}


	private void updateSaveData() {
		BundleData.Entry entry = saveGame.gameData.bundleData.getData(this);
		// A different key means a new instance, so the entry is reset to drop the older instance's
		// fields before it is overwritten.
		if (entry.instanceID != key) {
			entry.reset();
		}
		entry.instanceID = key;
		entry.endDate = endDate;
		entry.expired = !active;
	}
}
