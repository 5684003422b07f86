package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * One device's Tapjoy offer-wall balance, kept in MergeableData under the device's persistent ID.
 * zeroValue is the last running total seen from the offer wall and earned is what was credited.
 */
public class TapjoyData extends ReflectionPLSavable {
   public SecureValue zeroValue;
   public SecureValue earned;

   public TapjoyData() {
      super(null);
      zeroValue = new SecureValue();
      earned = new SecureValue();
   }

   public TapjoyData(PLStateLoader in) {
      super(in);
   }

   @Override
   public int hashCode() {
      return zeroValue.get() * 349 + earned.get();
   }

   @Override
   public String toString() {
      return String.format("[TapjoyData: zero=%s, earned=%s]", zeroValue, earned);
   }
}
