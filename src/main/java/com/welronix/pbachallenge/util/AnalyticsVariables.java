/*
 * Names the game's tracked analytics counters and forwards changes to Analytics; increment and add
 * send a delta to the counter, while setValue sends an absolute value as a string.
 */
package com.welronix.pbachallenge.util;

import com.welronix.system.analytics.Analytics;

public enum AnalyticsVariables
{
	BALLS_PURCHASED("balls_purchased"),
	OPPONENTS_PURCHASED("opponents_purchased"),
	LOCATIONS_PURCHASED("locations_purchased"),
	OIL_PATTERNS_PURCHASED("oil_patterns_purchased"),
	ENERGY_UPGRADES("energy_upgrades"),
	TICKETS_EARNED("tickets_earned");

	private String variableName;
	
	private AnalyticsVariables(String variableName)
	{
		this.variableName = variableName;
	}
	
	public void increment()
	{
		Analytics.changeVariable(variableName, 1);
	}

    public void add(int amount)
    {
        // A zero amount is skipped, so no analytics call is made.
        if(amount != 0)
            Analytics.changeVariable(variableName, amount);
    }
    
    public void setValue(int value)
    {
    	Analytics.setVariable(variableName, Integer.toString(value));
    }
}
