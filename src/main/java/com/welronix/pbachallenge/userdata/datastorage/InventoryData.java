/*
 * Tracks, for each integer item id, how much of the item has been earned and how much spent, in
 * two SparseIntArray maps. It saves them by hand as parallel arrays of keys and values. A new
 * instance starts with level 1 for three ids (INITIAL_VENUE, INITIAL_OIL_PATTERN and 4000) and
 * nothing spent, and hasNontrivialData reports whether the data has moved away from that start.
 * initWithStateLoader replaces both maps with what readDict finds, so the starting entries come
 * back only if they were saved.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseIntArray;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class InventoryData implements PLSavable {

   // The player starts with one basic venue and one oil pattern
   public static final int INITIAL_VENUE = 2000;
   public static final int INITIAL_OIL_PATTERN = 3000;

   SparseIntArray inventoryEarned;
   SparseIntArray inventorySpent;

   public InventoryData() {
      inventoryEarned = new SparseIntArray();
      inventorySpent = new SparseIntArray();
      
      inventoryEarned.put(INITIAL_VENUE, 1);
      inventoryEarned.put(INITIAL_OIL_PATTERN, 1);
      inventoryEarned.put(4000, 1);
   }

   public InventoryData(PLStateLoader in) {
   }

   public int getEarned(int itemId) {
      // SparseIntArray.get returns 0 for an id that was never put, so unknown items read as level
      // 0.
      return inventoryEarned.get(itemId);
   }

   public void setEarned(int itemId, int level) {
      inventoryEarned.put(itemId, level);
   }

   public int getSpent(int itemId) {
      return inventorySpent.get(itemId);
   }

   public void setSpent(int itemId, int level) {
      inventorySpent.put(itemId, level);
   }

   public boolean hasNontrivialData() {
      // Returns false only for the exact starting state: three earned entries, each starting id at
      // level 1, and an empty spent map.
      if (inventoryEarned.size() != 3 ||
            inventorySpent.size() != 0 ||
            inventoryEarned.get(INITIAL_VENUE) != 1 ||
            inventoryEarned.get(INITIAL_OIL_PATTERN) != 1 ||
            inventoryEarned.get(4000) != 1) {
         return true;
      } else {
         return false;
      }
   }

   public boolean differsFrom(InventoryData other) {
      if (inventoryEarned.size() != other.inventoryEarned.size()) return true;
      if (inventorySpent.size() != other.inventorySpent.size()) return true;
      // SparseIntArray keeps its keys in ascending order, so once the sizes match, comparing the
      // key and value at each index is the same as comparing the maps.
      int n = inventoryEarned.size();
      for (int i=0; i<n; i++) {
         if (other.inventoryEarned.keyAt(i) !=
            inventoryEarned.keyAt(i)) return true;
         if (other.inventoryEarned.valueAt(i) !=
            inventoryEarned.valueAt(i)) return true;
      }
      n = inventorySpent.size();
      for (int i=0; i<n; i++) {
         if (other.inventorySpent.keyAt(i) !=
            inventorySpent.keyAt(i)) return true;
         if (other.inventorySpent.valueAt(i) !=
            inventorySpent.valueAt(i)) return true;
      }
      return false;
   }

   public boolean validate() {
      if(inventoryEarned == null ||
            inventorySpent == null) {
         return false;
      } else {
         return true;
      }
   }

   @Override
   public void saveState(PLStateSaver out) throws StateSaverException {
      writeDict(out, inventoryEarned, "earned");
      writeDict(out, inventorySpent, "spent");
   }

   private void writeDict(PLStateSaver out, SparseIntArray arr, String key) throws StateSaverException {
      int numElements = arr.size();
      // Each map becomes two arrays of equal length, stored under key plus _keys and key plus
      // _values. For example, earned {2000:1, 3000:1} is written as earned_keys [2000, 3000] and
      // earned_values [1, 1].
      Integer[] keys = new Integer[numElements];
      Integer[] values = new Integer[numElements];
      for (int i=0; i<numElements; i++) {
         keys[i] = arr.keyAt(i);
         values[i] = arr.valueAt(i);
      }
      out.putArray(key+"_keys", keys);
      out.putArray(key+"_values", values);
   }

   @Override
   public void initWithStateLoader(PLStateLoader in) throws StateSaverException {
      inventoryEarned = new SparseIntArray();
      inventorySpent = new SparseIntArray();
      readDict(in, inventoryEarned, "earned");
      readDict(in, inventorySpent, "spent");
   }

   private void readDict(PLStateLoader in, SparseIntArray arr, String keyString) throws StateSaverException {
      String keysKey = keyString+"_keys";
      String valuesKey = keyString+"_values";
      if (!in.containsKey(keysKey) || !in.containsKey(valuesKey)) {
         throw new StateSaverException("Inventory data is missing required values");
      }
      Object[] keys = in.getSavedArray(keysKey);
      Object[] values = in.getSavedArray(valuesKey);
      // Throws when only one of the arrays is null or when their lengths differ. If both are null,
      // the map stays empty.
      if ((keys == null) != (values == null) ||
          (keys != null && keys.length != values.length)) {
         throw new StateSaverException("Inventory data has invalid data stored");
      }
      int count = keys == null ? 0 : keys.length;
      for (int i=0; i<count; i++) {
         // Each element is cast to Integer and unboxed. An element that is not an Integer throws
         // ClassCastException, and a null element throws NullPointerException.
         arr.put((Integer) keys[i], (Integer) values[i]);
      }
   }

}
