/*
 * Holds the opponent, location and oil ids chosen for a quick game, where null means no choice has
 * been made.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.ObjectUtil;

public class QuickplaySettings extends ReflectionPLSavable {
	
	public String opponentID;

	public String locationID;

	public String oilID;

	public QuickplaySettings(){
		super(null);
	}

	public boolean hasNontrivialData() {
		// Any id that is set makes the settings worth saving.
		return opponentID != null || locationID != null || oilID != null;
	}
	
	public QuickplaySettings(PLStateLoader loader){
		super(loader);
	}

	public boolean differsFrom(QuickplaySettings other) {
		return !ObjectUtil.isEqual(opponentID,other.opponentID) 
			|| !ObjectUtil.isEqual(locationID, other.locationID) 
			|| !ObjectUtil.isEqual(oilID, other.oilID);
	}

	/**
	 * No id has a required form, so these settings always pass validation.
	 */
	public boolean validate() {
		return true;
	}
	
}
