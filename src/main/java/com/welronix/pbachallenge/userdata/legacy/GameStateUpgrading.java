/*
 * Public entry point for legacy game-state upgrading that forwards both the conversion and the
 * loader delegate to GameStateUpgrader02.
 */
package com.welronix.pbachallenge.userdata.legacy;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

public class GameStateUpgrading {
	
	public static byte[] upgrade(Dictionary inputData){
		return GameStateUpgrader02.updgrade(inputData);
		
	}
	public static PLStateLoader.Delegate upgradeDelegate(){
		return GameStateUpgrader02.upgradeDelegate();
		
	}
}
