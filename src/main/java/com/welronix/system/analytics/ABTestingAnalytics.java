package com.welronix.system.analytics;

import com.welronix.util.ABTestingManager;

import java.util.Map;

/**
 * Submodule of Analytics dedicated to notifying the ABTestingManager of specific analytics events, without sending these events to any other analytics system.
 */
public class ABTestingAnalytics extends Analytics {
	public ABTestingAnalytics() {
	}
	
	@Override
	protected boolean includedIn(int flags) {
		// All analytics must be sent to the ABTestingAnalytics system
		return true; 
	}

	/**
	 * Only the event name reaches the manager, and the property table is ignored. Events logged
	 * before ABTestingManager.initialize runs are dropped, not queued.
	 */
	@Override
	public void logEventI(String eventName, Map<String, Object> propertyTable) {
		if (ABTestingManager.instance != null) {
			ABTestingManager.instance.alertToEvent(eventName);
		}

	}

	@Override
	public void logPurchaseI(String transactionID, double priceInLocalCurrency, String currencyCode, String itemID, String itemName, String storeID, String extra) {
	}

	@Override
	public void setAppConfigI(long configID) {
	}

	/**
	 * Reports Running unconditionally, since there is no connection or setup to wait on.
	 */
	@Override
	public State getStateI() {
		return State.Running;
	}

	@Override
	public void changeVariableI(String key, int changeAmount) {
	}

	@Override
	public void setVariableI(String key, int setValue) {
	}

	@Override
	public void setUserAppInstanceValueI(String key, String value) {
	}
}
