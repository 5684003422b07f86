/*
 * Holds five integer favorites, one per slot from 0 to 4, and saves them through its
 * ReflectionPLSavable superclass. differsFrom compares the two arrays slot by slot, and validate
 * checks that the array has exactly NUMBER_OF_FAVORITES_SLOTS entries.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class FavoritesData extends ReflectionPLSavable {

   public static final int NUMBER_OF_FAVORITES_SLOTS = 5;

   private int favorites[];

   public FavoritesData() {
      super(null);
      favorites = new int[NUMBER_OF_FAVORITES_SLOTS];
   }

   public FavoritesData(PLStateLoader in) {
      super(in);
   }

   public int getFavorite(int slot) {
      // No range check is made here, so a slot outside 0 to 4 throws
      // ArrayIndexOutOfBoundsException.
      return favorites[slot];
   }

   public void setFavorite(int slot, int favorite) {
      favorites[slot] = favorite;
   }

   public boolean differsFrom(FavoritesData other) {
      for (int slot = 0; slot < NUMBER_OF_FAVORITES_SLOTS; slot++) {
            if (favorites[slot] != other.favorites[slot]) {
               return true;
            }
      }
      return false;
   }

   public boolean validate() {
      if (favorites.length!=NUMBER_OF_FAVORITES_SLOTS) {
         return false;
      }
      return true;
   }



}
