/*
 * Discardable saved data: total play time plus the ad manager record. Loading always leaves
 * adManager non-null, so validate can call it directly.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class DiscardableData extends ReflectionPLSavable {
	public int totalPlayTime;
	@OptionalField
	public AdManagerData adManager;
	
	public DiscardableData() {
		super(null);
		adManager = new AdManagerData();
	}
	
	public DiscardableData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * The ad record may be missing from loaded state, so a fresh one is supplied after the
	 * superclass loads the fields.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		if (adManager == null) {
			adManager = new AdManagerData();
		}
	}

	/**
	 * Validity depends only on the ad record; totalPlayTime is not checked.
	 */
	public boolean validate() {
		return adManager.validate();
	}
	
}
