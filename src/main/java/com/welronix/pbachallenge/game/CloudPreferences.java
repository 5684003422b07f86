/*
 * Static accessors read older game settings and daily spin state through one shared ChangeTracker.
 * initialize must run before any getter, because every getter dereferences that static field.
 * Quickplay settings come from a versioned dictionary when one exists; otherwise they come from
 * shared preferences, and those keys are then removed. Loading the class also calls
 * Statistics.getFirstBuildNumber through the static block.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.system.Preferences;
import com.welronix.util.Dictionary;

import java.util.Date;

@Deprecated
public class CloudPreferences {
	/**
	 * Stays null until initialize assigns it, so an earlier getter call fails on the dereference.
	 */
	private static ChangeTracker tracker;
	
    public static void initialize(ChangeTracker tracker) {
        CloudPreferences.tracker = tracker;
    }
    
    @Deprecated
    public static Dictionary getCircuitsSeenByType() {
    	return tracker.getChangeTracker("circuitsSeenByType").toDictionary();
    }
    
    @Deprecated
    public static QuickplaySettings getQuickplaySettings(boolean multiplayer) {
    	// The mode picks the key, e.g. multiplayer=true reads "multiplayerSettings" and false
    	// reads "quickplaySettings".
    	Object settingsDict = tracker.getVersionedObject(multiplayer ? "multiplayerSettings" : "quickplaySettings");
        // If the object is missing or is not a Dictionary, the fallback constructor reads the
        // mode's keys from shared preferences instead.
        if (settingsDict instanceof Dictionary) {
            return new QuickplaySettings((Dictionary)settingsDict);
        } else {
            return new QuickplaySettings(multiplayer);
        }
    }
    
    @Deprecated
    public static int getDailySpinCount() {
        int i = tracker.getLocalData().getInt("DailySpinCount");
        // A negative stored count is clamped, e.g. -1 returns 0.
        return (i < 0) ? 0 : i;
    }
    
    @Deprecated
    public static boolean getDailySpinCanSpinAgain() {
        return tracker.getLocalData().getBoolean("DailySpinCanSpinAgain");
    }
    
    @Deprecated
    public static Date getDailySpinLastSpunDay() {
        // Returns null when no day has been stored.
        return tracker.getLocalData().getDate("dailySpinLastSpunDay", null);
    }
    
    @Deprecated
    public static int getDailySpinConsecutiveSpunDays() {
        int i = tracker.getLocalData().getInt("dailySpinConsecutiveSpunDays");
        return (i < 0) ? 0 : i;
    }
    
    @Deprecated
    public static class QuickplaySettings {
        public final String opponentID;
        public final String locationID;
        public final String oilID;
        
        /**
         * A null dictionary gives all-null IDs, and each missing key also falls back to null.
         */
        private QuickplaySettings(Dictionary d) {
            if (d == null) {
                opponentID = null;
                locationID = null;
                oilID = null;
            } else {
                opponentID = d.getString("opponent", null);
                locationID = d.getString("location", null);
                oilID = d.getString("oil", null);
            }
        }
        
        public QuickplaySettings(boolean multiplayer) {
            Preferences prefs = Preferences.getSharedPreferences();
            
            if (multiplayer) {
                // Multiplayer keeps no opponent, so opponentID is always null in this branch.
                opponentID = null;
                locationID = prefs.getString("multiplayerLastLocation");
                oilID = prefs.getString("multiplayerLastOil");
                
                // The keys are removed once read, so a later construction in this mode no longer
                // finds these values in shared preferences.
                prefs.remove("multiplayerLastLocation");
                prefs.remove("multiplayerLastOil");
            } else {
                opponentID = prefs.getString("quickPlayLastOpponent");
                locationID = prefs.getString("quickPlayLastLocation");
                oilID = prefs.getString("quickPlayLastOil");
                
                prefs.remove("quickPlayLastOpponent");
                prefs.remove("quickPlayLastLocation");
                prefs.remove("quickPlayLastOil");
            }
        }
    }
    
    static {
    	//get the first build number using the Statistics mechanism.
    	Statistics.getFirstBuildNumber();
    }
}
