package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.ObjectUtil;

import java.util.Date;

/**
 * This record will keep track of the user's progress for daily spins.
 */
public class DailySpinData extends ReflectionPLSavable {
	public SecureValue spinCount; // total number of times user has spun 
	public boolean canSpinAgain; // boolean for whether the next spin should be free
	@OptionalField
	public Date lastSpunDay;
	public SecureValue consecutiveSpunDays; // total number of consecutive days that the user has spun
	@OptionalField
	public Date unlockedFourthLightDate; // the day of which the user received the fourth prize
	@OptionalField
	public boolean unlockedFourthLight; // boolean for whether the user has earned the fourth prize
	@OptionalField
	public int daysThatAllAdsWereViewed; // Number of days that the user watched all free ads
	@OptionalField
	public Date lastSeenDay; // The most recent day that will count towards the daysThatAllAdsWereViewed
	
	/**
	 * Only the two counters are created here; dates start null and flags false.
	 */
	public DailySpinData() {
		super(null);
		spinCount = new SecureValue();
		consecutiveSpunDays = new SecureValue();
	}
	
	public DailySpinData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * unlockedFourthLightDate alone does not make the data nontrivial, though differsFrom compares
	 * it.
	 */
	public boolean hasNontrivialData() {
		return (spinCount.get() > 0 || 
				canSpinAgain || 
				lastSpunDay != null || 
				consecutiveSpunDays.get() > 0 ||
				unlockedFourthLight ||
				daysThatAllAdsWereViewed > 0 ||
				lastSeenDay != null);
	}

	public boolean differsFrom(DailySpinData data) {
		return (!spinCount.equals(data.spinCount) || 
				canSpinAgain != data.canSpinAgain || 
				!ObjectUtil.isEqual(lastSpunDay, data.lastSpunDay) || 
				!consecutiveSpunDays.equals(data.consecutiveSpunDays) || 
				unlockedFourthLight != data.unlockedFourthLight ||
				daysThatAllAdsWereViewed != data.daysThatAllAdsWereViewed ||
				!ObjectUtil.isEqual(unlockedFourthLightDate, data.unlockedFourthLightDate) ||
				!ObjectUtil.isEqual(lastSeenDay, data.lastSeenDay));
	}

	/**
	 * Only the two SecureValue counters must be non-negative; daysThatAllAdsWereViewed is not
	 * checked.
	 */
	public boolean validate() {
		return spinCount.get() >= 0 && consecutiveSpunDays.get() >= 0;
	}
	
}
