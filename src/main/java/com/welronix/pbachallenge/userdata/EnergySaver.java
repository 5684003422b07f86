package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.ChangeTracker.Change;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages a value that is distributed evenly across a time period and saves
 * it to a ChangeTracker.
 */
@Deprecated
public class EnergySaver {

	/** Sent whenever the amount of energy represented by the EnergySaver changes. */
	public static final String ENERGY_CHANGED_NOTIFICATION = "PBAEnergySaverEnergyChanged";

	/**
	 * Gives a reason why the energy changed: one of {@link #ENERGY_CHANGED_REASON_SET},
	 * {@link #ENERGY_CHANGED_REASON_NEW_DATA}, {@link #ENERGY_CHANGED_REASON_REGENERATED},
	 * or {@link #ENERGY_CHANGED_REASON_TIME_CHANGED}.
	 * These keys and values are used in the userInfo dictionary of the notification.
	 */
	public static final String ENERGY_CHANGED_REASON_KEY = "why";
	public static final String ENERGY_CHANGED_REASON_SET = "set";
	public static final String ENERGY_CHANGED_REASON_NEW_DATA = "newData";
	public static final String ENERGY_CHANGED_REASON_REGENERATED = "regenerated";
	public static final String ENERGY_CHANGED_REASON_TIME_CHANGED = "timeChanged";

	/**
	 * Only a (value, timestamp) pair is stored. The amount at time t is value + (t - timestamp) ms
	 * * energyPerSecond / 1000, clamped to [0, maxValue]. Example: value 2 with a charge rate of
	 * 60 s gives 2 + 90000 / 60 / 1000 = 3.5 after 90 s.
	 */
	private String key;
	private float maxValue;
	private float energyPerSecond;

	private ChangeTracker tracker;

	/**
	 * value and timestamp are guarded by rwlock. A timestamp of 0 means no saved data, and the
	 * elapsed time is then so large that the amount reads as maxValue.
	 */
	private float value;
	private long timestamp;

	private ReadWriteLock rwlock;
	private Lock readLock;
	private Lock writeLock;

	private float periodicNotificationInterval;
	private int nextNotificationLevel;
	private Object scheduledNotification;

	private Runnable runBeforeResume;

	/**
	 * Create a new EnergySaver.
	 * @param tracker the ChangeTracker to save to.
	 * @param key the key under which to save the data.
	 * @param maxValue the maximum value the EnergySaver can have.
	 * @param chargeRate how much time it takes to charge one unit of energy, in seconds.
	 */
	public EnergySaver(ChangeTracker tracker, String key, float maxValue, float chargeRate) {
		this.key = key;
		this.maxValue = maxValue;
		if (chargeRate > 0) {
			this.energyPerSecond = 1.0f / chargeRate;
		} else {
			// A non-positive charge rate makes no sense, so fall back to a very slow rate.
			Assert.fail("chargeRate <= 0: %f", chargeRate);
			this.energyPerSecond = 1e-9f;
		}

		rwlock = new ReentrantReadWriteLock();
		readLock = rwlock.readLock();
		writeLock = rwlock.writeLock();

		// With notifyChange false nothing is posted during construction. This call is also what
		// sets the tracker field.
		loadData(false, tracker);


		// The observer method is found by the name "timeUpdated", so renaming that method breaks
		// this.
		NotificationCenter.getDefaultCenter().addObserver(this, "timeUpdated", "CSServerTimeReceivedNotification", null);

		// The weak reference keeps the application's resume list from holding this object alive.
		// finalize removes the runnable.
		runBeforeResume = new RescheduleRunnable(this);
	        ConcreteApplication.getConcreteApplication().runBeforeResume(runBeforeResume);
	}

	@Override
	protected void finalize() {
		ConcreteApplication.getConcreteApplication().removeRunnableResumeListener(runBeforeResume);
	}

	/**
	 * A null tracker keeps the current one.
	 */
	public void reloadData() {
		loadData(true, null);
	}

	public void reloadData(ChangeTracker tracker) {
		loadData(true, tracker);
	}

	private void loadData(boolean notifyChange, ChangeTracker tracker) {
		long now = TimeUtils.bestGuessCurrentTimestamp();
		// Old and new amounts use the same now, so only a change in stored data triggers the
		// notification, not time passing.
		float oldValue = this.valueAt(now);

		writeLock.lock();
		// If we're assigning to a different tracker, drop the old one.
		if (tracker != null) {
			this.tracker = tracker;
		}

		// A missing tracker or a non-Dictionary entry resets to value 0 and timestamp 0, which
		// reads as full.
		Object obj = this.tracker != null ? this.tracker.get(key) : null;
		if (obj instanceof Dictionary) {
			Dictionary d = (Dictionary) obj;
			value = d.getFloat("value");
			timestamp = d.getLong("timestamp");
		} else {
			value = 0;
			timestamp = 0;
		}

		writeLock.unlock();


		float newValue = this.valueAt(now);
		if (notifyChange && oldValue != newValue) {
			NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, (Object) ENERGY_CHANGED_REASON_NEW_DATA));
		}

		rescheduleEnergyNotification(false);
	}

	private float clampValue(float amount) {
		if (amount < 0) {
			return 0;
		} else if (amount > maxValue) {
			return maxValue;
		} else {
			return amount;
		}
	}

	/**
	 * Get the amount of energy available at this point, based on {@link TimeUtils#bestGuessCurrentTimestamp()}.
	 */
	public float value() {
		final long now = TimeUtils.bestGuessCurrentTimestamp();
		return valueAt(now);
	}

	private float valueAt(long now) {
		readLock.lock();
		float v = getValueAtUnlocked(now);
		readLock.unlock();

		return v;
	}

	private float getValueAtUnlocked(long now) {
		// The caller must hold a lock. A clock behind timestamp counts as no elapsed time, so it
		// never drains energy. Dividing by 1000 converts milliseconds.
		long timeSinceChange = Math.max(now - timestamp, 0);
		return clampValue(value + (timeSinceChange * energyPerSecond) / 1000.0f);
	}

	/**
	 * Force the energy to be a particular amount. If there was a periodic notification set up, it
	 * will be cancelled and rescheduled.
	 * @param newValue the new amount of energy.
	 */
	public void setValue(float newValue) {
		long now = TimeUtils.bestGuessCurrentTimestamp();
		writeLock.lock();

		float oldValue = getValueAtUnlocked(now);
		value = clampValue(newValue);
		timestamp = now;
		float newValueObserved = getValueAtUnlocked(now);

		writeLock.unlock();

		// Saved and notified outside the lock. The comparison uses amounts at the same now.
		saveValues();

		if (oldValue != newValueObserved) {
			NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, (Object) ENERGY_CHANGED_REASON_SET));
		}


		// The time of the next threshold crossing depends on the new amount.
		rescheduleEnergyNotification(false);
	}

	/**
	 * Get the amount of time, in seconds, to charge one unit of energy.
	 */
	public float chargeRate() {
		return 1.0f / energyPerSecond;
	}

	/**
	 * Change the charge rate, without affecting how much energy is currently available. This allows changing the
	 * energy generation rate without it *seeming* discontinuous. If there was a periodic notification set up, it
	 * will be rescheduled.
	 * @param newChargeRate the amount of time, in seconds, to charge one unit of energy.
	 */
	public void setChargeRate(float newChargeRate) {
		final float newEnergyPerSecond = 1.0f / newChargeRate;

		if (newEnergyPerSecond != energyPerSecond) {
			long now = TimeUtils.bestGuessCurrentTimestamp();
			writeLock.lock();
			// Fold the energy charged at the old rate into value so the amount does not jump.
			// valueAt takes the read lock while this thread holds the write lock, which
			// ReentrantReadWriteLock allows. A zero timestamp is left alone, so it still reads as
			// full.
			if (timestamp != 0) {
				value = valueAt(now);
				timestamp = now;
			}
			energyPerSecond = newEnergyPerSecond;
			writeLock.unlock();

			saveValues();

			rescheduleEnergyNotification(false);
		}
	}

	public float periodicNotificationInterval() {
		return periodicNotificationInterval;
	}

	/**
	 * A non-positive interval turns periodic notifications off.
	 */
	public void setPeriodicNotificationInterval(float periodicNotificationInterval) {
		this.periodicNotificationInterval = periodicNotificationInterval;

		rescheduleEnergyNotification(false);
	}

	public float getMaxValue() {
		return maxValue;
	}

	/**
	 * Change the max value. If the EnergySaver was at the max before the call, it
	 * will stay at the max after.
	 * @param newMaxValue the new maximum value.
	 */
	public void setMaxValue(float newMaxValue) {
		setMaxValue(newMaxValue, false);
	}

	/**
	 * Change the max value.
	 * @param newMaxValue the new maximum value.
	 * @param postNotification set to true to force a notification even if the value was full when the call began.
	 */
	public void setMaxValue(float newMaxValue, boolean postNotification) {
		long now = TimeUtils.bestGuessCurrentTimestamp();

		readLock.lock();
		float beforeValue = getValueAtUnlocked(now);
		// When postNotification is true, the rebase below is skipped.
		boolean wasFull = !postNotification && beforeValue == maxValue;
		readLock.unlock();

		writeLock.lock();
		// Rebasing a full saver to now makes a raised max charge from the old max instead of
		// jumping by time already elapsed. Example: full at 5 for an hour, max raised to 10: the
		// amount stays 5 and then charges.
		if (wasFull) {
			now = TimeUtils.bestGuessCurrentTimestamp();
			value = valueAt(now);
			timestamp = now;
		}
		float beforeValueAfterUpdated = getValueAtUnlocked(now);
		maxValue = newMaxValue;
		float afterValue = getValueAtUnlocked(now);
		writeLock.unlock();

		// maxValue is not saved, so only a rebase changes stored data.
		if (wasFull) {
			saveValues();
		}

		if (beforeValueAfterUpdated != afterValue) {
			NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, (Object) ENERGY_CHANGED_REASON_SET));
		}

		rescheduleEnergyNotification(false);
	}


	/**
	 * Notifies each time the amount crosses a multiple of periodicNotificationInterval. Example:
	 * with interval 1, amount 2.4 and charge rate 60 s, the next level is 3, scheduled (3 - 2.4) *
	 * 60 = 36 s later.
	 */
	private void rescheduleEnergyNotification(boolean postNotification) {
		long now = TimeUtils.bestGuessCurrentTimestamp();
		writeLock.lock();
		boolean postNotificationNow = false;

		Object oldNotification = scheduledNotification;
		if (oldNotification != null) {
			scheduledNotification = null;
		}

		if (periodicNotificationInterval > 0) {
			float currentValue = getValueAtUnlocked(now);
			float interval = periodicNotificationInterval;
			int newLevel = (int) (currentValue / interval) + 1;
			// A rise in level since the last schedule means thresholds were passed unobserved,
			// such as while paused. It is posted only when postNotification is true, as on resume.
			if (newLevel > nextNotificationLevel) {
				postNotificationNow = true;
			}
			nextNotificationLevel = newLevel;

			// Nothing is scheduled once full.
			if (currentValue < maxValue) {
				float time = (newLevel * interval - currentValue) / energyPerSecond;

				// The callback clears its own handle before rescheduling, so the next call does
				// not cancel it.
				final Object[] handle = new Object[1];
				handle[0] = Director.runOnMainThread("rescheduleEnergyNotification", () -> {
					NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, (Object) ENERGY_CHANGED_REASON_REGENERATED));
					writeLock.lock();
					if (this.scheduledNotification == handle[0]) {
						this.scheduledNotification = null;
					}
					writeLock.unlock();
					rescheduleEnergyNotification(false);
				}, time);
				scheduledNotification = handle[0];
			}
		}



		writeLock.unlock();


		if (oldNotification != null) {
			Director.cancelRunOnMainThread(oldNotification);
		}

		if (postNotification && postNotificationNow) {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, (Object) ENERGY_CHANGED_REASON_REGENERATED));
		}
	}

	private void saveValues() {
		final float value;
		final long timestamp;
		final ChangeTracker tracker;

		// Snapshot under the read lock, then call the tracker without holding it. With no tracker
		// nothing is saved.
		readLock.lock();
		tracker = this.tracker;
		value = this.value;
		timestamp = this.timestamp;
		readLock.unlock();

		if (tracker != null) {
			tracker.change(key, new EnergyChanger(value, timestamp));
		}
	}

	void timeUpdated(Notification n) {
		NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, (Object) ENERGY_CHANGED_REASON_TIME_CHANGED));
	}

	static class RescheduleRunnable implements Runnable {
	        WeakReference<EnergySaver> ref;
	        public RescheduleRunnable(EnergySaver saver) {
	                ref = new WeakReference<EnergySaver>(saver);
	        }
	        public void run() {
	                EnergySaver saver = ref.get();
	                if (saver != null) {
	                        saver.rescheduleEnergyNotification(true);
	                }
	        }
	}

	private static class EnergyChanger implements Change {

		private static final long MAX_TIMESTAMP_INCONSISTENCY = 1 * 60 * 1000; // allowed clock difference, in milliseconds

		float value;
		private long timestamp;

		public EnergyChanger(float value, long timestamp) {
			this.value = value;
			this.timestamp = timestamp;
		}

		/**
		 * Fields are filled by initWithStateLoader.
		 */
		EnergyChanger(PLStateLoader loader) {};

		@Override
		public void initWithStateLoader(PLStateLoader loader) {
			value = loader.getFloat("value");
			timestamp = loader.getLong("timestamp");
		}

		@Override
		public void saveState(PLStateSaver stateSaver) {
			// Keys match the ones loadData reads.
			stateSaver.putFloat("value", value);
			stateSaver.putLong("timestamp", timestamp);
		}

		@Override
		public Object apply(Object base) {
			Assert.isTrue(base == null || base instanceof Dictionary, "strange object for base: %s", base);

			if (base instanceof Dictionary) {
				Dictionary baseDictionary = (Dictionary) base;
				long baseTimestamp = baseDictionary.getLong("timestamp");
				// A newer stored pair wins unless its timestamp is more than a minute past the
				// current time. In that case this change overwrites it.
				if (baseTimestamp > timestamp && baseTimestamp < TimeUtils.bestGuessCurrentTimestamp() + MAX_TIMESTAMP_INCONSISTENCY) {
					// The base value is newer, so keep it.
					return baseDictionary;
				}
			}

			return Dictionary.dictionaryWithObjectsAndKeys(timestamp, "timestamp", value, "value");
		}

		@Override
		public Change combine(Change anotherChange) {
			if (anotherChange instanceof EnergyChanger) {
				EnergyChanger altChange = (EnergyChanger) anotherChange;
				// The later timestamp wins, and on a tie this change is kept. Other Change types
				// give null.
				if (altChange.timestamp > timestamp) {
					return altChange;
				} else {
					return this;
				}
			} else {
				return null;
			}
		}
		@Override
		public boolean relevant(Object base) {
			// Not relevant when the stored pair is newer (and not over a minute in the future) or
			// identical. Otherwise it is relevant, including when base is not a Dictionary.
			if (base instanceof Dictionary) {
				Dictionary baseDictionary = (Dictionary) base;
				long baseTimestamp = baseDictionary.getLong("timestamp");

				if (baseTimestamp > TimeUtils.bestGuessCurrentTimestamp() + MAX_TIMESTAMP_INCONSISTENCY) {
					return true;
				} else if (baseTimestamp > timestamp) {
					return false;
				} else if (baseTimestamp < timestamp) {
					return true;
				} else if (baseDictionary.getFloat("value") == value) {
					return false;
				}
			}

			return true;
		}

		@Override
		public String toString() {
			return String.format("%s={timestamp = %d, value = %f}", super.toString(), timestamp, value);
		}
	}
}
