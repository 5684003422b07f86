/*
 * Per-ball saved state: a special unlock flag plus the state the ball was in when last shown in
 * the pro shop and in the detail view. The no-arg constructor starts both view states at
 * NOT_PRESENT, which keeps validate true.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class BowlingBallData extends ReflectionPLSavable {
	public boolean specialUnlockConditionSatisfied;
	public ViewingState ballStateOnProShopLastViewed;
	public ViewingState ballStateOnDetailLastViewed;

	/**
	 * States a ball can be recorded in when last viewed, from not shown through locked and
	 * available to owned.
	 */
	public static enum ViewingState {
		NOT_PRESENT, LOCKED, AVAILABLE_PREMIUM, AVAILABLE_BASIC, OWNED
	};

	public BowlingBallData() {
		super(null);
		ballStateOnProShopLastViewed = ViewingState.NOT_PRESENT;
		ballStateOnDetailLastViewed = ViewingState.NOT_PRESENT;
	}
	
	public BowlingBallData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * Compares only the two view states. The special unlock flag is ignored here.
	 */
	public boolean differsFrom(BowlingBallData data) {
		return (ballStateOnProShopLastViewed != data.ballStateOnProShopLastViewed || 
				ballStateOnDetailLastViewed != data.ballStateOnDetailLastViewed);
	}

	public boolean validate() {
		return ballStateOnDetailLastViewed != null && ballStateOnProShopLastViewed != null;
	}

	/**
	 * Only the special unlock flag counts; view states alone never make the record nontrivial.
	 */
	public boolean hasNontrivialData() {
		return specialUnlockConditionSatisfied;
	}

}
