/*
 * Holds the shared pins and tickets balances and moves them to and from a ChangeTracker.
 * initializeWithData loads both balances and the local bookkeeping fields. reinitializeWithData
 * reloads the balances and applies two corrections. The first trims pins to match the startingPins
 * record. The second deducts the initial pins and starting tickets once on a device already listed
 * in syncedDevices. saveData writes the balances back and rewrites local data only when a tracked
 * field changed. Once either cleared flag is set, saveData adds this device to syncedDevices. The
 * load, reload and save methods lock on the class.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.Collections;
import java.util.List;

@Deprecated
public class CurrencyManager {
	@Deprecated
	public static final Currency PINS = new Currency(5, "pins");
	@Deprecated
	public static final Currency TICKETS = new Currency(100, "tickets");
	
	private static final String TAG = "CurrencyManager";

	private static final int STARTING_PINS = 5;
	private static final int STARTING_TICKETS = 100;
	
	private static boolean initialTapjoyPinsSet;
	private static boolean initialTapjoyPinsCleared;
	private static int initialTapjoyPins;
	private static int previouslyReportedTapjoyPins;
	private static Object currencyChangedReceipt;
	
	private static boolean initialIronSourcePinsSet;
	private static boolean initialIronSourcePinsCleared;
	private static int initialIronSourcePins;
	private static int previouslyReportedIronSourcePins;
	
	@Deprecated
	public static synchronized int getTickets() {
		return TICKETS.getAmount();
	}
	
	@Deprecated
	public static synchronized int getPins() {
		return PINS.getAmount();
	}
	
	@Deprecated
	public static boolean initializeWithData(ChangeTracker changes) {
		synchronized(CurrencyManager.class) {
			boolean initializedFromMemory = false;
			Currency pins = PINS;
			int pinsValue = changes.getInt("pins", STARTING_PINS);

			pins.setAmount(pinsValue, Currency.CURRENCY_CHANGE_TYPE_LOAD);
			// Records the default pins in startingPins only when the tracker had no pins value;
			// reinitializeWithData later compares against this record.
			if (!changes.containsKey("pins")){
				changes.incrementIntValue("startingPins", STARTING_PINS);
			}
			Currency tickets = TICKETS;
			
			tickets.setAmount(changes.getInt("tickets", STARTING_TICKETS), Currency.CURRENCY_CHANGE_TYPE_LOAD);

			// The method returns true when either balance was missing and fell back to its
			// default.
			if (!changes.containsKey("tickets") || !changes.containsKey("pins")){
				initializedFromMemory = true;
			}
			
			initialTapjoyPins = changes.getLocalData().getInt("initialTapjoyPins", 0);
			initialTapjoyPinsSet = changes.getLocalData().getBoolean("initialTapjoyPinsSet", false);
			initialTapjoyPinsCleared = changes.getLocalData().getBoolean("initialTapjoyPinsCleared", false);
			// A default of -1 separates a value never reported from a reported 0.
			previouslyReportedTapjoyPins = changes.getLocalData().getInt("previouslyReportedTapjoyPins", -1);
			
			initialIronSourcePins = changes.getLocalData().getInt("initialIronSourcePins", 0);
			initialIronSourcePinsSet = changes.getLocalData().getBoolean("initialIronSourcePinsSet", false);
			initialIronSourcePinsCleared = changes.getLocalData().getBoolean("initialIronSourcePinsCleared", false);
			previouslyReportedIronSourcePins = changes.getLocalData().getInt("previouslyReportedIronSourcePins", -1);
			
			Log.tagD(TAG, "Loaded values (pins=%d, tickets=%d)", pins.getPrimitiveAmount(), tickets.getPrimitiveAmount());
			return initializedFromMemory;
		}
	}
	
	public static int getPreviouslyReportedTapjoyPins() {
		return previouslyReportedTapjoyPins;
	}

	public static int getPreviouslyReportedIronSourcePins() {
		return previouslyReportedIronSourcePins;
	}
	
	@Deprecated
	public static void reinitializeWithData(ChangeTracker changes) {
		synchronized (CurrencyManager.class) {
			Currency pins = PINS;
			pins.setAmount(changes.getInt("pins", STARTING_PINS), Currency.CURRENCY_CHANGE_TYPE_LOAD);
			
			Currency tickets = TICKETS;
			tickets.setAmount(changes.getInt("tickets", STARTING_TICKETS), Currency.CURRENCY_CHANGE_TYPE_LOAD);

			// Example: a stored startingPins of 10 gives -5. Pins then drop by 5, and the
			// increment brings startingPins back to 5. A positive difference only corrects the
			// record and leaves pins unchanged.
			int difference = STARTING_PINS - changes.getInt("startingPins");
			Log.tagD(TAG, "Calculated offset of %d",difference );
			if (difference < 0){
				// If pins are below the deficit, the negative total hits the assertion in
				// setAmount and becomes 0.
				pins.setAmount(pins.getPrimitiveAmount() + difference, Currency.CURRENCY_CHANGE_TYPE_LOAD);
			}
			if (difference != 0) {
				changes.incrementIntValue("startingPins", difference);
				PersistentData.markDirty(2, true);
			}
			
			boolean deductedInitialTapjoyPins = false;
			// Runs once per cleared flag. The flag is set true afterwards whether or not a
			// deduction happened, and only reset clears it again.
			if(!initialTapjoyPinsCleared)
			{
				List<String> syncedDevices = changes.getList("syncedDevices");
				// A device ID lands in syncedDevices through saveData after a clearing pass.
				if (syncedDevices != null && syncedDevices.contains(ConcreteApplication.getConcreteApplication().getPersistentID()))
				{
					// setPrimitiveAmount skips the change notification and the dirty mark, so
					// persistent data is marked dirty explicitly below.
					pins.setPrimitiveAmount(Math.max(0, pins.getPrimitiveAmount() - initialTapjoyPins));
					tickets.setPrimitiveAmount(Math.max(0, tickets.getPrimitiveAmount() - STARTING_TICKETS));
					deductedInitialTapjoyPins = true;
				}
				initialTapjoyPins = 0;
				PersistentData.markDirty(2, true);
			}
			initialTapjoyPinsCleared = true;
			
			// Runs the same pass for initialIronSourcePins.
			if(!initialIronSourcePinsCleared) {
				List<String> syncedDevices = changes.getList("syncedDevices");
				if (syncedDevices != null && syncedDevices.contains(ConcreteApplication.getConcreteApplication().getPersistentID())) {
					pins.setPrimitiveAmount(Math.max(0, pins.getPrimitiveAmount() - initialIronSourcePins));
					// Note: don't deduct tickets twice if TJ has already deducted them. AKA, don't receive ticket deduction for both
					if (!deductedInitialTapjoyPins) {
						tickets.setPrimitiveAmount(Math.max(0, tickets.getPrimitiveAmount() - STARTING_TICKETS));
					}
				}
				initialIronSourcePins = 0;
				PersistentData.markDirty(2, true);
			}
			initialIronSourcePinsCleared = true;
		}
	}
	
	@Deprecated
	static void reset() { 
		// A clearing pass is re-armed only when both its Set and Cleared flags are true.
		if(initialTapjoyPinsCleared && initialTapjoyPinsSet)
		{
			initialTapjoyPins = 0;
			initialTapjoyPinsCleared = false;
		}
		if (initialIronSourcePinsCleared && initialIronSourcePinsSet) {
			initialIronSourcePins = 0;
			initialIronSourcePinsCleared = false;
		}
		// Zeroing goes through setAmount, so change notifications are posted if a balance was
		// non-zero.
		PINS.setAmount(0, Currency.CURRENCY_CHANGE_TYPE_LOAD);
		TICKETS.setAmount(0, Currency.CURRENCY_CHANGE_TYPE_LOAD);
	}
	
	@Deprecated
	public static void saveData(ChangeTracker changes) {
		synchronized (CurrencyManager.class) {
			// Pins are read through getAmount, which runs the checksum test. Tickets are read with
			// getPrimitiveAmount, which does not.
			changes.putIntAsIncrement("pins", PINS.getAmount());
			changes.putIntAsIncrement("tickets", TICKETS.getPrimitiveAmount());
			Dictionary localData = changes.getLocalData();
			// Writes the eight local fields only when at least one differs from what is stored, so
			// unchanged local data is never marked modified.
			if (localData.getInt("initialTapjoyPins") != initialTapjoyPins ||
					localData.getBoolean("initialTapjoyPinsSet") != initialTapjoyPinsSet ||
					localData.getBoolean("initialTapjoyPinsCleared") != initialTapjoyPinsCleared ||
					localData.getInt("initialIronSourcePins") != initialIronSourcePins ||
					localData.getBoolean("initialIronSourcePinsSet") != initialIronSourcePinsSet ||
					localData.getBoolean("initialIronSourcePinsCleared") != initialIronSourcePinsCleared ||
					localData.getInt("previouslyReportedTapjoyPins") != previouslyReportedTapjoyPins ||
					localData.getInt("previouslyReportedIronSourcePins") != previouslyReportedIronSourcePins) {
				localData.putInt("initialTapjoyPins", initialTapjoyPins);
				localData.putBoolean("initialTapjoyPinsSet", initialTapjoyPinsSet);
				localData.putBoolean("initialTapjoyPinsCleared", initialTapjoyPinsCleared);
				localData.putInt("initialIronSourcePins", initialIronSourcePins);
				localData.putBoolean("initialIronSourcePinsSet", initialIronSourcePinsSet);
				localData.putBoolean("initialIronSourcePinsCleared", initialIronSourcePinsCleared);
				localData.putInt("previouslyReportedTapjoyPins", previouslyReportedTapjoyPins);
				localData.putInt("previouslyReportedIronSourcePins", previouslyReportedIronSourcePins);
				changes.markLocalDataAsModified();
			}
			if (initialTapjoyPinsCleared || initialIronSourcePinsCleared) {
				changes.addAllToSet("syncedDevices", Collections.singleton(ConcreteApplication.getConcreteApplication().getPersistentID()));
			}
			changes.removeValue("offset");
		}
	}

}
