/*
 * Saved currency totals as SecureValues: basic and premium amounts earned and spent, plus a flag
 * for pins earned for a negative rate response. A fresh record starts with INITIAL_BASIC and
 * INITIAL_PREMIUM already earned and nothing spent. Only these totals are stored; no balance field
 * is kept here.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class CurrencyData extends ReflectionPLSavable {

  /**
   * The field initializers can use the constants declared below them because they are compile-time
   * constants.
   */
  public SecureValue basicEarned = new SecureValue(INITIAL_BASIC);
  public SecureValue basicSpent = new SecureValue(0);
  public SecureValue premiumEarned = new SecureValue(INITIAL_PREMIUM);
  public SecureValue premiumSpent = new SecureValue(0);
  @OptionalField
  public boolean earnedPinsForNegativeRateResponse = false;

  public final static int INITIAL_BASIC = 100;
  public final static int INITIAL_PREMIUM = 5;
  
  public CurrencyData() {
    super(null);
  }

  public CurrencyData(PLStateLoader stateLoader) {
    super(stateLoader);
  }

  /**
   * True once any counter has moved from its starting value or the flag is set. For example, a
   * record with 100 basic earned and nothing else changed is trivial.
   */
  public boolean hasNontrivialData() {
    return basicEarned.get() != INITIAL_BASIC || basicSpent.get() != 0 || premiumEarned.get() != INITIAL_PREMIUM || premiumSpent.get() != 0 || earnedPinsForNegativeRateResponse;
  }

  /**
   * A null record always counts as different.
   */
  public boolean differsFrom(CurrencyData data) {
    if (data == null) {
      return true;
    }
    
    return (!basicEarned.equals(data.basicEarned) || 
        !basicSpent.equals(data.basicSpent) || 
        !premiumEarned.equals(data.premiumEarned) || 
        !premiumSpent.equals(data.premiumSpent) || 
        earnedPinsForNegativeRateResponse != data.earnedPinsForNegativeRateResponse);
  }

  public boolean validate() {
    return true;
  }
  
}
