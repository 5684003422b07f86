/*
 * Sends analytics events to a Google Analytics tracker that the constructor creates for the given
 * ID, with IP anonymizing and advertising ID collection turned on. logEventI first turns "Scene
 * Shown" and "View Shown" events into screen views. It then splits other event names on " - " into
 * a category and an action, and sends one hit per property. Three flags gate navigation, event and
 * variable-change logging. setVariableI and changeVariableI force logEvents on during their call
 * and then restore it. Purchases send nothing, and includedIn picks this adapter by flag bit 8.
 */
package com.welronix.system.analytics;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.PropertyListFetcher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Adapter to connect Google Analytics to the Concrete analytics event system. 
 *
 */
public class GoogleAnalytics extends Analytics {
	private String googleID;
	private Tracker googleTracker;

	private boolean logEvents = true, logNavigation = true, logVariableChanges = true;
	
	public GoogleAnalytics(String googleID) {
		this.googleID = googleID;
		// The tracker comes from the Google Analytics singleton for the application context, so
		// the application object must already exist when this runs.
		googleTracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(ConcreteApplication.getConcreteApplication()).newTracker(this.googleID);
		googleTracker.setAnonymizeIp(true);
		googleTracker.enableAdvertisingIdCollection(true);
	}
	
	public void setLogEvents(boolean logEvents) {
		this.logEvents = logEvents;
	}
	
	public boolean isLoggingEvents() {
		return logEvents;
	}
	
	public void setLogNavigation(boolean logNavigation) {
		this.logNavigation = logNavigation;
	}
	
	public boolean isLoggingNavigation() {
		return this.logNavigation;
	}
	
	public void setLogVariableChanges(boolean logVariableChanges) {
		this.logVariableChanges = logVariableChanges;
	}
	
	public boolean isLoggingVariableChanges() {
		return this.logVariableChanges;
	}

	/**
	 * The label is always "production", because getTestOrProductionLabel returns nothing else.
	 */
	public void logGAEvent(String category, String action) {
		googleTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(getTestOrProductionLabel()).build());
	}
	
	public void logGAEvent(String category, String action, long value) {
		googleTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(getTestOrProductionLabel()).setValue(value).build());
	}

	public void logEventI(String eventName, Map<String, Object> propertyTable) {
		// sending google analytics screen views for scene/view navigation
		if (logNavigation && propertyTable != null) {
			if (eventName.equals("Scene Shown") && propertyTable.get("sceneName") != null) {
				googleTracker.setScreenName(String.valueOf(propertyTable.get("sceneName")));
				googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
			} else if (eventName.equals("View Shown") && propertyTable.get("view") != null) {
				googleTracker.setScreenName(String.valueOf(propertyTable.get("view")));
				googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
		
		if (!logEvents) {
			return;
		}
		
		// prevent sending bowling events
		if (eventName.equals("Bowled")) {
			return;
		}
	
		// prevent sending any ads events
		if (eventName.startsWith("Ad ")) {
			return;
		}
	
		String category, action;
		// The limit of 2 keeps any later separators in the action, so "Shop - Buy - Gem" gives
		// category "Shop" and action "Buy - Gem", while "Level Up" gives one part and falls into
		// "Uncategorized".
		String[] categoryAndActionNames = eventName.split(" - ", 2);
		if (categoryAndActionNames.length == 1)
		{
			category = "Uncategorized";
			action = eventName;
		}
		else
		{
			category = categoryAndActionNames[0];
			action = categoryAndActionNames[1];
		}

		// With no properties, one hit is sent with no label and no value.
		if (propertyTable == null || propertyTable.isEmpty()) {	
			googleTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
		} else {
			// specific custom case for logging virtual good purchases
			if (eventName.equals("Virtual Good Bought")) {
				String customCategory = eventName + " - " + propertyTable.get("good");

				String customAction;
				Object customLabel;
				long customValue;
				
				for (String key : propertyTable.keySet()) {
					if (key.equals("currencyAvailable") || key.equals("good")) continue;
					
					customAction = key;
					customLabel = propertyTable.get(key);
					customValue = 1;
					
					googleTracker.send(new HitBuilders.EventBuilder()
													  .setCategory(customCategory)
													  .setAction(customAction)
													  .setLabel(String.valueOf(customLabel))
													  .setValue(customValue)
													  .build());
				}
			} else {					
				// Each property becomes its own hit, labelled with the key. Its value is converted
				// with 0 passed as the fallback, so a map with three entries sends three hits
				// under the same category and action.
				for (String key : propertyTable.keySet()) {
					long value = PropertyListFetcher.convertToLong(propertyTable.get(key), 0);
					googleTracker.send(new HitBuilders.EventBuilder()
													  .setCategory(category)
													  .setAction(action)
													  .setLabel(key)
													  .setValue(value)
													  .build());
				}
			}
		}
	}

	public void logPurchaseI(String transactionID, double priceInLocalCurrency, String currencyCode, String itemID, String itemName, String storeID, String extra) {
	}

	public void setVariableI(String key, int setValue) {
		if (logVariableChanges) {
			// The previous flag is saved and restored, so variable logging works even when event
			// logging is off and leaves the caller's setting unchanged.
			boolean wasLoggingEvents = logEvents;
			logEvents = true;
			logEventI("Set Variable - " + key, Integer.toString(setValue), "value");
			logEvents = wasLoggingEvents;
		}
	}

	public void changeVariableI(String key, int changeAmount) {
		if (logVariableChanges) {
			boolean wasLoggingEvents = logEvents;
			logEvents = true;
			logEventI("Change Variable - " + key, Integer.toString(changeAmount), "change amount");
			logEvents = wasLoggingEvents;
		}
	}

	/**
	 * Unlike the variable methods, this is not gated by logVariableChanges, and it does not force
	 * logEvents on.
	 */
	public void setUserAppInstanceValueI(String key, String value) {
		logEventI("Set User App Instance - " + key, value, "value");
	}
	
	public void setAppConfigI(long configID) {
		logEventI("App Config Downloaded", Long.toString(configID), "App Config ID");
	}
	
	public State getStateI() {
		return State.Running;
	}
	
	private String getTestOrProductionLabel() {
    	return "production";
	}

	protected boolean includedIn(int flags) {
		// flag bit for the Google Analytics service
		return (flags & 8) != 0;
	}
}
