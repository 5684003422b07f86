/*
 * Saves the charge of a special bowling ball as an EnergyData together with a flag recording
 * whether the ball is known to be charged.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class SpecialBowlingBallData extends ReflectionPLSavable {
	public EnergyData charge;
	public boolean knownCharged;
	
	public SpecialBowlingBallData(){
		super(null);
		charge = new EnergyData();
	}
	
	public SpecialBowlingBallData(PLStateLoader loader){
		super(loader);
	}

	public boolean differsFrom(SpecialBowlingBallData other) {
		// Both the charge and the flag take part in the comparison.
		return charge.differsFrom(other.charge) || knownCharged != other.knownCharged;
	}

	public boolean validate() {
		return charge.validate();
	}

	public boolean hasNontrivialData() {
		// knownCharged is ignored here, so a ball whose only change is that flag counts as
		// trivial.
		return charge.hasNontrivialData();
	}

}
