/*
 * Forwards analytics events and verified purchases to a Facebook app events logger that the
 * constructor creates once per instance. logEventI turns the parameter map into a Bundle of
 * strings. When a "value" or "price" entry parses to a positive number, it is logged as the
 * event's numeric value. Verified purchases also set Crashlytics keys and record a non-fatal
 * exception before logging the purchase at 70 percent of the price. Several other hooks are empty,
 * and includedIn accepts only types with the lowest bit set.
 */
package com.welronix.system.analytics;

import android.os.Bundle;
import android.util.Log;

import com.welronix.system.ConcreteApplication;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class FacebookAnalytics extends Analytics {
	private AppEventsLogger logger;
	
	FacebookAnalytics() {
		Log.i("Facebook","Initializing facebook analytics");
		logger = AppEventsLogger.newLogger(ConcreteApplication.getConcreteApplication());
	}
	
	@Override
	public void logEventI(String eventName, Map<String,Object> params) {
		double eventValue = 0;

		if (params == null || params.isEmpty()) {
			logger.logEvent(eventName);
		} else {
			String stringValue = "";
			
			// When both keys exist, "value" takes priority over "price".
			if(params.containsKey("value"))
			{
				stringValue = String.valueOf(params.get("value"));
			}
			else if(params.containsKey("price"))
			{
				stringValue = String.valueOf(params.get("price"));
			}
			
			// Example: a price of "0.99" gives 0.99 and a valued event. The text "free" throws, is
			// reported to Crashlytics and leaves the value at 0, so the plain event is logged.
			if (stringValue != null && stringValue.length() > 0) {
				try {
					eventValue = Double.parseDouble(stringValue);
				} catch (NumberFormatException e) {
										FirebaseCrashlytics.getInstance().recordException(e);
				}
			}			
			Bundle parameters = new Bundle();
		    // Every entry, including value or price, is copied as its string form; null values
		    // become "null".
		    for (String key : params.keySet()) {
		    	parameters.putString(key,String.valueOf(params.get(key)));
		    }
			// Zero or negative values fall through to the event without a numeric value.
			if (eventValue > 0) {
				logger.logEvent(eventName, eventValue, parameters);
			}
			else
			logger.logEvent(eventName,parameters);
		}
	}

	@Override
	public void setAppConfigI(long appConfigId) {
		// Logs the config id as text through the base class's three-argument logEventI.
		logEventI("App Config Downloaded",Long.toString(appConfigId),"App Config ID");
	}

	@Override
	public void changeVariableI(String facetName, int deltaValue) {	}

	@Override
	public Analytics.State getStateI() {
		return Analytics.State.Running;
	}

	@Override
	protected boolean includedIn(int type) {
		// Example: types 1, 3 and 5 are included; 2 and 4 are not.
		return (type & 1) != 0;
	}

	@Override
	public void setUserAppInstanceValueI(String key, String value) {
	}

	@Override
	public void setVariableI(String facetName, String newValue) {
	}

	@Override
	public void logPurchaseI(String item, double price, String currency,
			String storeKey, String purchaseData, String signature, String stamp) {
	}

	@Override
	public void logVerifiedPurchaseI(String item, double price, String currency, String storeKey,
			String purchaseData, String signature, String stamp) {
		FirebaseCrashlytics.getInstance().setCustomKey("verifiedPurchaseSku",item);
		FirebaseCrashlytics.getInstance().setCustomKey("verifiedPurchaseAmount",price);
		FirebaseCrashlytics.getInstance().setCustomKey("verifiedPurchaseCurrency",currency);
		FirebaseCrashlytics.getInstance().setCustomKey("verifiedPurchaseToken",storeKey);
		FirebaseCrashlytics.getInstance().recordException(new Exception("Verified Purchase of "+item+" for "+price+" "+currency));
		// Example: a price of 2.0 is logged as 1.4. Currency.getInstance throws for a currency
		// code it does not recognise.
		BigDecimal decimal = BigDecimal.valueOf(price * 0.7);
		logger.logPurchase(decimal, Currency.getInstance(currency));
	}
}
