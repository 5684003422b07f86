/*
 * Tracks the maximum energy and regeneration rate and wraps an EnergySaver that holds the energy
 * itself. Calls must run in order. initializeWithData reads the bonus, computes the maximum and
 * rate, and keeps the tracker. ballsLoaded then builds the EnergySaver from that tracker, once.
 * reinitializeWithData dereferences the saver, so it needs ballsLoaded to have run. After a
 * store-data change, both the maximum and the rate are recomputed. Saver notifications are
 * reposted under this class's notification name with translated reasons.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.userdata.EnergySaver;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

@Deprecated
public class EnergyManager {
	@Deprecated
	public static final String ENERGY_CHANGED_NOTIFICATION = "PBAEnergyManagerEnergyChanged";
	@Deprecated
	public static final String MAX_ENERGY_CHANGED_NOTIFICATION = "PBAEnergyManagerMaxEnergyChanged";
	@Deprecated
	public static final String ENERGY_CHANGED_REASON_KEY = "why";
	@Deprecated
	public static final String MAX_ENERGY_CHANGED_REASON_KEY = "reason";
	
	@Deprecated
	public static final String ENERGY_REGENERATED_REASON = "regenerated";
	@Deprecated
	public static final String NEW_DATA_LOADED_REASON = "loaded";
	@Deprecated
	public static final String ENERGY_SPENT_REASON = "spent";
	@Deprecated
	public static final String ENERGY_AWARDED_REASON = "awarded";
	@Deprecated
	public static final String LEVELED_UP_REASON = "lvlup";
	@Deprecated
	public static final String UPGRADE_PURCHASED_REASON = "upgraded";
	@Deprecated
	public static final String ENERGY_RELOADED_REASON = "newData";
	@Deprecated
	public static final String BONUS_MAX_ENERGY_MULTIPLIER_CHANGED_REASON = "multiplied";

	private static EnergySaver energy;
	private static int maximumEnergy;
	private static int bonusMaxEnergy;
	private static float energyRegenInterval;
	
	private static Object storeDataChangedNotificationRegistrationReceipt;
	private static Object energyChangedNotificationRegistrationReceipt;
	private static Object levelChangedNotificationRegistrationReceipt;
	
	private static AmountMultiplier energyRegenerationMultiplier = new AmountMultiplier();
	private static AmountMultiplier energyMaxMultiplier = new AmountMultiplier();
	
	/**
	 * Overwritten from store data on each regeneration recalculation; 5 is used only when store
	 * data has no energyPerMinute.
	 */
	private static float BASE_ENERGY_REGEN_PER_MINUTE = 5.0f;
	
	/**
	 * Non-null only between initializeWithData and ballsLoaded; clearing it makes ballsLoaded run
	 * its setup once.
	 */
	private static ChangeTracker initialLoadChangeTracker;
	
	@Deprecated
	public static void initializeWithData(ChangeTracker changes) {
		bonusMaxEnergy = changes.getInt("bonus", 0);
		
		// The saver does not exist yet, so this only sets maximumEnergy, which ballsLoaded passes
		// to the EnergySaver constructor.
		recalculateMaxEnergy(NEW_DATA_LOADED_REASON);
		
		storeDataChangedNotificationRegistrationReceipt = NotificationCenter.getDefaultCenter().addObserver("StoreDataChanged", null, new NotificationCenter.NotificationRunnable() {
			@Override
			public void run(Notification notification) {
				recalculateEnergyRegenerationMultiplier();
				recalculateMaxEnergy(NEW_DATA_LOADED_REASON);
			}
		});
		// Sets energyRegenInterval before ballsLoaded reads it to build the saver.
		recalculateEnergyRegenerationMultiplier();
		
		if (changes.containsKey("energyChanges")) {
			changes.removeValue("energyChanges");
		}
		
		initialLoadChangeTracker = changes;
	}
	
	@Deprecated
	public static void ballsLoaded() {
		if (initialLoadChangeTracker != null) {
			// Built with the maximum and interval computed in initializeWithData or by later
			// store-data updates.
			energy = new EnergySaver(initialLoadChangeTracker, "energySaver", maximumEnergy, energyRegenInterval);
			energy.setPeriodicNotificationInterval(1.0f);
			energyChangedNotificationRegistrationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBAEnergySaverEnergyChanged", energy, new NotificationCenter.NotificationRunnable() {
				@Override
				public void run(Notification notification) {
					String reason = (String) notification.getUserInfo().get("why");
					// "set" is reported as spent and "timeChanged" as regenerated; any other
					// reason is passed through unchanged.
					if (reason.equals("set")) {
						reason = ENERGY_SPENT_REASON;
					} else if (reason.equals("timeChanged")) {
						reason = ENERGY_REGENERATED_REASON;
					}
					NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, null, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, reason));
				}
			});
			initialLoadChangeTracker = null;
		}
	}
	
	@Deprecated
	public static void reinitializeWithData(ChangeTracker changes) {
		// Unlike initializeWithData, this reads bonus with no explicit default.
		bonusMaxEnergy = changes.getInt("bonus");
		
		energy.reloadData(changes);
		recalculateMaxEnergy(NEW_DATA_LOADED_REASON);
		recalculateEnergyRegenerationMultiplier();
	}
	
	@Deprecated
	public static void saveData(ChangeTracker changes) {
		changes.putIntAsIncrement("bonus", bonusMaxEnergy);
	}

	private static void setMaximumEnergy(int newMaxEnergy, String reason) {
		// An unchanged maximum posts nothing and does not touch the saver or analytics.
		if (maximumEnergy != newMaxEnergy) {
			maximumEnergy = newMaxEnergy;
			// Before ballsLoaded there is no saver, so only the field changes.
			if (energy != null) {
				// Only loaded data passes the extra true flag to setMaxValue.
				if (NEW_DATA_LOADED_REASON.equals(reason)) {
					energy.setMaxValue(newMaxEnergy, true);
				} else {
					energy.setMaxValue(newMaxEnergy);
				}
			}
			
			Analytics.setVariable("possible_energy", Integer.toString(maximumEnergy));
			NotificationCenter.getDefaultCenter().postNotification(MAX_ENERGY_CHANGED_NOTIFICATION, null, Dictionary.dictionaryWithObjectsAndKeys(reason, MAX_ENERGY_CHANGED_REASON_KEY));
		}
	}

	private static void recalculateEnergyRegenerationMultiplier() {
		// Reread from store data on every call, so a store update changes the base rate.
		BASE_ENERGY_REGEN_PER_MINUTE = StoreData.getStoreData().getFloat("energyPerMinute", 5.0f);
		float chargeRate;
		synchronized (energyRegenerationMultiplier) {
			float energyPerMinute = energyRegenerationMultiplier.getValue(BASE_ENERGY_REGEN_PER_MINUTE);
			// The interval is 60 divided by the multiplied energy per minute: 5 per minute gives
			// 12, so it is seconds per energy point. A multiplied rate of 0 makes the float
			// division give infinity.
			chargeRate = energyRegenInterval = 60.0f / energyPerMinute;
		}
		EnergySaver energy = EnergyManager.energy;
		if (energy != null) {
			energy.setChargeRate(chargeRate);
		}
	}
	
	private static void recalculateMaxEnergy(String reason) {
		int level = ExperienceManager.getLevelForExperience(HumanPlayer.getSharedHumanPlayer().getExperience());
		int newMaxEnergy;
		synchronized (energyMaxMultiplier) {
			int baseMaxEnergy = com.welronix.pbachallenge.userdata.EnergyManager.getMaximumEnergyForLevel(level) + bonusMaxEnergy;
			// The cast truncates: a multiplied value of 37.5 gives a maximum of 37.
			newMaxEnergy = (int) energyMaxMultiplier.getValue(baseMaxEnergy);
		}
		// The maximum depends on the player's current experience, so it is recomputed only when
		// this method is called.
		setMaximumEnergy(newMaxEnergy, reason);
	}
	
	@Deprecated
	public static int getBonusMaxEnergy() {
		return bonusMaxEnergy;
	}
}
