/*
 * Keeps the player's energy meter: a float amount in the save's energy data that regenerates over
 * time, is spent and awarded by callers, and is capped by a maximum derived from level, bonus
 * inventory items and multipliers. Every change posts an energy-changed notification with a reason
 * and rebuilds a main-thread timer that fires when regeneration reaches the next whole unit, so
 * displays follow the refill. Level-change notifications raise the maximum and award a refill.
 * becomeCurrentGame and resignCurrentGame attach and detach the server-time observer, resume hook
 * and timer. Most methods first call saveGame.checkThread.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.datastorage.EnergyData;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

public class EnergyManager {
	public static final String ENERGY_CHANGED_NOTIFICATION = "PBAEnergyManagerEnergyChanged";
	public static final String ENERGY_CHANGED_REASON_KEY = "why";
	public static final String ENERGY_SPENT_REASON = "spent";
	public static final String ENERGY_AWARDED_REASON = "awarded";
	public static final String ENERGY_REGENERATED_REASON = "regenerated";
	public static final String ENERGY_RELOADED_REASON = "newData";

	public static final String MAX_ENERGY_CHANGED_NOTIFICATION = "PBAEnergyManagerMaxEnergyChanged";
	public static final String MAX_ENERGY_CHANGED_REASON_KEY = "reason";
	public static final String LEVELED_UP_REASON = "lvlup";
	public static final String NEW_DATA_LOADED_REASON = "loaded";
	public static final String UPGRADE_PURCHASED_REASON = "upgraded";
	public static final String BONUS_MAX_ENERGY_MULTIPLIER_CHANGED_REASON = "multiplied";
	/**
	 * Inventory item whose count is added to the level-based maximum.
	 */
	public static final int BONUS_ENERGY_ITEM_ID = 2;

	/**
	 * Piecewise curve by level: logistic up to 99, a shifted logistic up to 199, exponential
	 * growth up to 999, then a flat 10000. E.g. level 0: 2000/(e^3.05+1) ≈ 90.4, giving 90; level
	 * 200: 3005.
	 */
	public static int getMaximumEnergyForLevel(int realLevel) {
		float desiredEnergy;
		int level = realLevel;
		if (level <= 99) {
			desiredEnergy = (float)(2000.0 / (Math.exp(3.05 - 0.1 * level) + 1.0));
		} else if (level <= 199) {
			desiredEnergy = 1898.1f + (float)(2000.0 / (Math.exp(6.0 - 0.0312 * level) + 1.0));
		} else if (level <= 999) {
			desiredEnergy = (float)(3005.0 * Math.pow(1.00150589809045, realLevel - 200));
		} else {
			desiredEnergy = 10000.0f;
		}

		// round to a multiple of 5
		float real = desiredEnergy * 0.2f;

		return Math.round(real) * 5;
	}

	/**
	 * Cached result of recalculateMaxEnergy, also pushed into the energy data that the timer
	 * compares against.
	 */
	private int maximumEnergy;
	/**
	 * Next whole energy level at which a regeneration notification is due; each reschedule moves
	 * it to the current whole level plus one.
	 */
	private int nextNotificationLevel;
	private final SaveGame saveGame;
	public final EnergyData energy;
	private AmountMultiplier energyRegenerationMultiplier = new AmountMultiplier();
	private AmountMultiplier energyMaxMultiplier = new AmountMultiplier();
	/**
	 * Handle of the pending main-thread callback, kept so it can be cancelled; null when none is
	 * pending.
	 */
	private Object scheduledNotification;
	private Runnable runBeforeResume;

	public EnergyManager(SaveGame saveGame) {
		this.saveGame = saveGame;
		this.energy = saveGame.gameData.energy;

		// Starting rate of 1/12 per second, the same as the 5-per-minute default over 60 used when
		// regeneration multipliers change.
		energy.setEnergyRegenerationRate(1f / 12f);
		recalculateMaxEnergy(ENERGY_RELOADED_REASON);

		NotificationCenter.getDefaultCenter().addObserver(this, "levelChanged",
				"playerLevelChanged", saveGame.experienceManager);
	}
	/**
	 * The maximum is recalculated first, so the award added to current energy is the new maximum.
	 */
	private void levelChanged(Notification notif) {
		saveGame.checkThread();
		recalculateMaxEnergy(LEVELED_UP_REASON);
		awardEnergy(maximumEnergy);
	}

	public boolean spendEnergy(int numberSpent) {
		saveGame.checkThread();
		// Compares the rounded energy, so 9.6 counts as 10 and allows spending 10; on failure
		// energy is untouched and only an event is logged.
		if (getEnergy() >= numberSpent) {
			adjustEnergy(-numberSpent, ENERGY_SPENT_REASON);
			// Only spending requests a save here; awardEnergy does not.
			SaveManager.requestSave();
			return true;
		}
		Analytics.logEvent("Energy Ran Out");
		return false;
	}

	public void awardEnergy(int numberGained) {
		saveGame.checkThread();
		adjustEnergy(numberGained, ENERGY_AWARDED_REASON);
	}

	private void adjustEnergy(int delta, String why) {
		saveGame.checkThread();
		// The delta is applied to the stored float without clamping here; a notification and a
		// reschedule follow every adjustment.
		energy.setEnergy(energy.getEnergy()+delta);
		NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, why));
		rescheduleEnergyNotification(false);
	}

	public int getEnergy() {
		saveGame.checkThread();
		return Math.round(energy.getEnergy());
	}

	public int getMaximumEnergy() {
		saveGame.checkThread();
		return maximumEnergy;
	}

	public void increaseMaxEnergy(int increase, TransactionData transaction) {
		saveGame.checkThread();
		if (transaction != null) {
			transaction.addContents(BONUS_ENERGY_ITEM_ID, increase);
		} else {
			// With a transaction, the bonus item goes into its contents instead of being awarded
			// directly.
			saveGame.inventory.awardInGame(BONUS_ENERGY_ITEM_ID, increase);
		}
		recalculateMaxEnergy(UPGRADE_PURCHASED_REASON);
	}
	public void setBonusMaxEnergy(int newBonus) {
		saveGame.checkThread();
		int bonusEnergy = saveGame.inventory.get(BONUS_ENERGY_ITEM_ID);
		// Moves the bonus count to newBonus by awarding or spending only the difference: with 30
		// held, 50 awards 20 and spends 0, and 10 awards 0 and spends 20.
		saveGame.inventory.awardInGame(BONUS_ENERGY_ITEM_ID, Math.max(newBonus - bonusEnergy, 0));
		saveGame.inventory.spend(BONUS_ENERGY_ITEM_ID, Math.max(bonusEnergy - newBonus, 0));
		recalculateMaxEnergy(UPGRADE_PURCHASED_REASON);
	}

	private void setMaximumEnergy(int dasEnergy, String reason) {
		saveGame.checkThread();
		// Unchanged values are skipped, so repeated recalculations post nothing.
		if (maximumEnergy != dasEnergy) {
			maximumEnergy = dasEnergy;
			energy.setMaxEnergy(maximumEnergy);

			Analytics.setVariable("possible_energy",
					Integer.toString(maximumEnergy));

			NotificationCenter.getDefaultCenter().postNotification(
					MAX_ENERGY_CHANGED_NOTIFICATION, this,
					Dictionary
							.dictionaryWithObjectsAndKeys(reason, MAX_ENERGY_CHANGED_REASON_KEY));
			rescheduleEnergyNotification(false);
		}
	}

	public void addEnergyRegenerationMultiplier(Object key, float value) {
		saveGame.checkThread();
		energyRegenerationMultiplier.addMultiplier(key, value);
		recalculateEnergyRegenerationMultiplier();
	}

	public void removeEnergyRegenerationMultiplier(Object key) {
		saveGame.checkThread();
		energyRegenerationMultiplier.removeMultiplier(key);
		recalculateEnergyRegenerationMultiplier();
	}
	private void recalculateEnergyRegenerationMultiplier() {
		saveGame.checkThread();
		float energyPerMinute = StoreData.getStoreData().getFloat("energyPerMinute", 5.0f);
		// The rate is per second: the multiplied per-minute value over 60, e.g. 5 per minute gives
		// 1/12.
		float energyPerSecond = energyRegenerationMultiplier.getValue(energyPerMinute) / 60.0f;
		energy.setEnergyRegenerationRate(energyPerSecond);
		rescheduleEnergyNotification(false);
	}

	public void addEnergyMaxMultiplier(Object key, float value) {
		saveGame.checkThread();
		synchronized (energyMaxMultiplier) {
			energyMaxMultiplier.addMultiplier(key, value);
		}
		recalculateMaxEnergy(BONUS_MAX_ENERGY_MULTIPLIER_CHANGED_REASON);
	}

	public void removeEnergyMaxMultiplier(Object key) {
		saveGame.checkThread();
		synchronized (energyMaxMultiplier) {
			energyMaxMultiplier.removeMultiplier(key);
		}
		recalculateMaxEnergy(BONUS_MAX_ENERGY_MULTIPLIER_CHANGED_REASON);
	}

	private void recalculateMaxEnergy(final String reason) {
		saveGame.checkThread();
		int dasLevel = saveGame.experienceManager.getLevel();
		// Maximum is the level curve plus bonus items, then multiplied and truncated to int by the
		// cast.
		int newMaximumMeter = getMaximumEnergyForLevel(dasLevel) + saveGame.inventory.get(BONUS_ENERGY_ITEM_ID);

		setMaximumEnergy((int)energyMaxMultiplier.getValue(newMaximumMeter), reason);
	}

	public float getTimeToFill() {
		saveGame.checkThread();
		// Seconds until full: missing energy over the per-second rate, e.g. 40 of 100 at 1/12
		// gives 720.
		return (maximumEnergy - getEnergy()) / energy.getEnergyRegenerationRate();
	}

	/**
	 * Schedules a callback for when the float energy reaches the next whole unit; it posts a
	 * regenerated notification and schedules the next, a chain that stops once energy reaches the
	 * maximum. The new callback is scheduled before the old one is cancelled. With update true, it
	 * also posts if the whole level reached the previous target.
	 */
	private void rescheduleEnergyNotification(boolean update) {
		Object priorNotification = scheduledNotification;
		if (priorNotification != null) {
			scheduledNotification = null;
		}
		float realLevel = energy.getEnergy();
		int visibleLevelNow = (int)realLevel;
		boolean energyDidChange = visibleLevelNow >= nextNotificationLevel;
		nextNotificationLevel = visibleLevelNow + 1;
		float aNextNotificationLevel = (float)nextNotificationLevel;
		if (realLevel < energy.getMaxEnergy()) {
			// E.g. energy 40.3, target 41, rate 1/12: (41 - 40.3) × 12 = 8.4 seconds.
			float secondsToNotification = (aNextNotificationLevel - realLevel) / energy.getEnergyRegenerationRate();
			scheduledNotification = Director.runOnMainThread(
				"rescheduleEnergyNotification",
				() -> {
					NotificationCenter.getDefaultCenter().postNotification(
							EnergyManager.ENERGY_CHANGED_NOTIFICATION,
							EnergyManager.this,
							Collections.singletonMap(
									EnergyManager.ENERGY_CHANGED_REASON_KEY,
									EnergyManager.ENERGY_REGENERATED_REASON
							)
					);
					scheduledNotification = null;
					rescheduleEnergyNotification(false);
				},
				secondsToNotification);
		}
		if (priorNotification != null) {
			Director.cancelRunOnMainThread(priorNotification);
		}
		if (update && energyDidChange) {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_REGENERATED_REASON));
		}
	}

	/**
	 * Paired with resignCurrentGame, which removes this observer and the hook kept in
	 * runBeforeResume and cancels the pending timer.
	 */
	public void becomeCurrentGame() {
		NotificationCenter.getDefaultCenter().addObserver(this, "timeUpdated", "CSServerTimeReceivedNotification", null);
		ConcreteApplication.getConcreteApplication().runBeforeResume(runBeforeResume = new Runnable() {
			@Override
			public void run() {
				// On resume, update true posts a notification if energy regenerated past the
				// target while away.
				rescheduleEnergyNotification(true);
			}
		});
	}

	public void resignCurrentGame() {
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServerTimeReceivedNotification", null);
		ConcreteApplication.getConcreteApplication().removeRunnableResumeListener(runBeforeResume);
		Director.cancelRunOnMainThread(scheduledNotification);
	}

	void timeUpdated(Notification notification) {
		// When server time arrives, listeners get a regenerated notification and the timer is
		// rebuilt from the current amount.
		NotificationCenter.getDefaultCenter().postNotification(ENERGY_CHANGED_NOTIFICATION, this, Collections.singletonMap(ENERGY_CHANGED_REASON_KEY, ENERGY_REGENERATED_REASON));
		rescheduleEnergyNotification(false);
	}
}
