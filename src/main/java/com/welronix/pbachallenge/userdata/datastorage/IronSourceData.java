/*
 * Holds two SecureValue fields, zeroValue and earned, and saves them through the
 * ReflectionPLSavable superclass. A new instance starts both fields with fresh SecureValue
 * objects.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class IronSourceData extends ReflectionPLSavable {
   public SecureValue zeroValue;
   public SecureValue earned;

   public IronSourceData() {
      super(null);
      zeroValue = new SecureValue();
      earned = new SecureValue();
   }
   
   public IronSourceData(PLStateLoader in) {
      super(in);
   }
   
   @Override
   public boolean equals(Object o) {
      return super.equals(o);
   }
   
   @Override
   public int hashCode() {
      // Combines the two stored values as zeroValue times 349 plus earned, so values 2 and 5 give
      // 703.
      return zeroValue.get() * 349 + earned.get();
   }

   @Override
   public String toString() {
      return String.format("[IronSourceData: zero=%s, earned=%s]", zeroValue, earned);
   }
}
