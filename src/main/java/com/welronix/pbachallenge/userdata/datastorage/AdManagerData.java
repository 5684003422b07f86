/*
 * Saved record of how many ads were seen, held in a SecureValue, and the day of the last update.
 * The no-arg constructor builds fresh values, while the loader constructor leaves filling to
 * ReflectionPLSavable.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.ObjectUtil;

import java.util.Date;

public class AdManagerData extends ReflectionPLSavable {
	// Number of ads we've seen
	public SecureValue adsSeen;
	public Date seenDay;  // What day were we on when we last updated
	
	public AdManagerData() {
		super(null);
		adsSeen = new SecureValue();
		seenDay = new Date();
	}
	
	public AdManagerData(PLStateLoader loader) {
		super(loader);
	}

	public boolean hasNontrivialData() {
		// Because the no-arg constructor always sets seenDay, a fresh record already counts as
		// nontrivial.
		return adsSeen.get() > 0 || seenDay != null;
	}

	public boolean differsFrom(AdManagerData data) {
		return (!adsSeen.equals(data.adsSeen) || 
				!ObjectUtil.isEqual(seenDay, data.seenDay));
	}

	/**
	 * The only rule checked is that the ad count is not negative.
	 */
	public boolean validate() {
		return adsSeen.get() >= 0;
	}

}
