/*
 * Keeps the player's experience total inside the save game's player attributes and turns it into a
 * level using a table of cumulative level costs built once when the class loads. Awards pass
 * through an AmountMultiplier, whose config-driven entry is replaced each time a new config is
 * announced. When an award changes the level, bowling balls and favorites are told, a notification
 * is posted, and analytics and crash-report keys are updated. Nearly every instance method first
 * calls saveGame.checkThread, so callers must stay on that save game's thread.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 *
 * This class handles getting/awarding experience to the player.
 */
public class ExperienceManager {
	public static final String LEVEL_CHANGED_NOTIFICATION = "playerLevelChanged";
	public static final String OLD_LEVEL_KEY = "oldLevel";

    public static final String EXPERIENCE_CHANGED_NOTIFICATION = "playerExperienceChanged";

	public static final String NAME_CHANGED_NOTIFICATION = "nameChanged";

	public final static int ORIGINAL_MAX_LEVEL = 99;
	public final static int OLD_MAX_LEVEL = 199;
	public final static int ALMOST_MAX_LEVEL = 999;
	public final static int MAX_LEVEL = 9999;

	private final static int OVERRIDE_EXPERIENCE_LEVELS = 7;	// number of low levels with fixed XP requirements before the curve takes over

	private AmountMultiplier experienceMultiplier = new AmountMultiplier();
	/**
	 * Serves only as an identity key for the config-driven multiplier, so configLoaded can remove
	 * exactly the entry it added earlier.
	 */
	private Object ConfigMultiplier = new Object();

	/** Total experience needed to reach level (index + 1) */
    static private long[] levelBoundaries = new long[MAX_LEVEL];
    static {
        // Index 0 stays 0 because level 1 needs no experience; index i holds the total cost of
        // levels 1 through i, e.g. index 1 = 45, index 3 = 135, index 4 = 225.
        long sum = 0;
        for (int i = 1; i <= MAX_LEVEL - 1; i++ ) {
            sum += experienceRequiredToLevelUpFromLevel(i);
            levelBoundaries[i] = sum;
        }
    }
    
	private SaveGame saveGame;
    
    public ExperienceManager(SaveGame saveGame){
		this.saveGame = saveGame;

		// Reapply the config multiplier whenever a new config is loaded.
		NotificationCenter.getDefaultCenter().addObserver(this,"configLoaded","ConfigManagerNewConfigLoaded", null);
		configLoaded(null);
    }
    
    // Put the config in a function so we can recall it when the config changes
    private void configLoaded(Notification n) {
		// Removing first keeps repeated config loads from stacking; if the new config gives no
		// positive exp_multiplier (the fallback is -1), no config multiplier remains at all.
		removeExperienceMultiplier(ConfigMultiplier);

		float multiplier = ConfigManager.getCachedConfiguration().getFloat(ConfigManager.getRootKey("exp_multiplier"),-1.0f);

		if (multiplier > 0.0f) {
			addExperienceMultiplier(ConfigMultiplier, multiplier);
		}
	}
    
    private static long experienceRequiredToLevelUpFromLevel(int startingLevel) {
		
		if ( startingLevel <= OVERRIDE_EXPERIENCE_LEVELS ) {
			switch ( startingLevel ) {
			case 1: case 2: case 3: return 45;
			case 4: return 90;
			case 5: return 180;
			case 6: return 360;
			case 7: return 720;
			default:
				// Reached only for starting levels below 1, which the boundary loop never passes.
				Assert.fail("Invalid level number %d", startingLevel);
				return 1000;
			}
		} else if (startingLevel < ORIGINAL_MAX_LEVEL) {

			// logistic curve
			final int top_end = 10000;
			final double k = 0.15;
			final double knee = 4.0;
			// Worked example for level 8: exp(4 - 1.2) is about 16.44, 10000 / 17.44 is about
			// 573.3, times 0.2 rounds to 115, so 1150 XP.
			final float result = (float) (top_end / ((float) Math.exp(knee - k * startingLevel) + 1.0));
			return  (10 * (Math.round(result * 0.20f)));


		} else if (startingLevel < OLD_MAX_LEVEL) {
			// slow exponential growth
			return (10 * (Math.round((float) (5000.0f + 5000.0f * Math.pow(1.03, (startingLevel - 99))) * 0.20f)));

		} else if (startingLevel < ALMOST_MAX_LEVEL) {
            // EXPONENTIAL experience and points
            return 35 * (int) Math.round(2005.0 *( Math.pow(1.00165250150003 ,(startingLevel - 200))));

		} else {
			// From level 999 on, the cost grows linearly, e.g. level 999 costs 263 * 999 = 262737.
			return 263 * startingLevel;
		}
	}


	private void levelChanged(int oldLevel, int newLevel) {
		// Levels should only change on the gamelogic thread
		saveGame.checkThread();
		
		// Every award calls this, so returning here keeps awards that stay within a level from
		// triggering notifications or analytics.
		if(oldLevel == newLevel){
			return;
		}

		// Fires only on the award that crosses from below 5 to 5 or more, so a jump from 3 to 7
		// logs it once and later awards never do.
		if (oldLevel < 5 && newLevel >= 5) {
			Analytics.logEvent("Level Up To 5");
		}
		
		saveGame.bowlingBalls.levelChanged(newLevel);
		saveGame.favorites.levelChanged(newLevel);
		
		NotificationCenter.getDefaultCenter().postNotification(LEVEL_CHANGED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(oldLevel, OLD_LEVEL_KEY));
		
		Analytics.setVariable("level", Integer.toString(newLevel));
		Analytics.logEventWithTarget("level_up", 2, String.valueOf(newLevel), "level");

		Analytics.logEventWithTarget("af_level_achieved", 4, newLevel, "af_level");

		FirebaseCrashlytics.getInstance().setCustomKey("level", newLevel);
	}
	
	public long getExperience() {
		saveGame.checkThread();
		return this.saveGame.gameData.playerAttributes.experience;
	}
	
	protected void setExperience(long value) {
		saveGame.checkThread();
		this.saveGame.gameData.playerAttributes.experience=value;
	}
	
	public void awardExperience(long experience)
    {
		saveGame.checkThread();
		awardExperience(experience,true);
    }
	
	public void awardExperience(long experience, boolean applyMultiplier) {
		saveGame.checkThread();
		
		int level=0;
		int newLevel=0;
		
		// The read of the old level, the update and the read of the new level happen under one
		// monitor so both levels describe the same before and after totals.
		synchronized (this) {
			level = getLevelForExperience(getExperience());
			// The multiplier, when applied, scales only the awarded amount, never the existing
			// total.
			setExperience(getExperience() + (int)(applyMultiplier ? experienceMultiplier.getValue(experience) : experience));
			newLevel = getLevelForExperience(getExperience());
		}

		NotificationCenter.getDefaultCenter().postNotification(EXPERIENCE_CHANGED_NOTIFICATION, this, null);
		levelChanged(level, newLevel);
	}
	
	public int getLevel() {
		saveGame.checkThread();
		return getLevelForExperience(getExperience());
    }

    public static int getLevelForExperience(long experience) {

		// Binary search for the highest boundary that the experience has reached
		int high = levelBoundaries.length - 1;
		int low = 0;
		while (low < high) {
			// Rounding mid up ensures low = mid always moves forward; the loop ends on the highest
			// index whose boundary is at most the experience, e.g. 100 XP gives index 2, so level
			// 3.
			int mid = (low + high + 1) >> 1;
			if (levelBoundaries[mid] <= experience) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}

        return low+1;  // indices are zero based and levels start at 1, so add 1
    }
    
	public static long getBaseLevelExperience(int level) {
		// Expects levels 1 through MAX_LEVEL; level 1 maps to index 0, whose value is 0.
		return levelBoundaries[level-1];
	}

	/**
	 * Gets the number of experience points required to reach 1 level beyond the passed in level
	 */
	public static long getExperienceToNextLevel(int level) {
		// MAX_LEVEL has no further boundary, so it reports Long.MAX_VALUE; otherwise, e.g. level 4
		// gives 225 - 135 = 90.
		if (level >= levelBoundaries.length) { // assumes level-boundaries starts from level 1
			return Long.MAX_VALUE;
		}
		return levelBoundaries[level] - levelBoundaries[level-1];
	}
	
	/////////////////////////////////////////////////////////////
	//Experience Multipliers
	/////////////////////////////////////////////////////////////
	public void addExperienceMultiplier(Object source, float multiplier){
		saveGame.checkThread();
		experienceMultiplier.addMultiplier(source, multiplier);
	}
	
	public void removeExperienceMultiplier(Object source){
		saveGame.checkThread();
		experienceMultiplier.removeMultiplier(source);
	}

	public float getExperienceMultiplier() {
		saveGame.checkThread();
		return experienceMultiplier.getMultiplier();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
}
