package com.welronix.pbachallenge.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to calculate an amount multiplier that can be modified successively. 
 * For example, if you have a system for banking certain types of achievements during a tournament, 
 * and increasing the bank when any achievement is earned, then you may want to increase the bank
 * amount for first over-curls, first strikes, on spot shots, and so on.
 * 
 * You might start with a bank of some value that is higher than 0, so you want to apply the
 * multipliers to initial bank values fairly easily. 
 * 
 * In this scenario, you'd start with a multiplier of 1, add multipliers whenever an achievement is 
 * earned, and reset the multipliers (to 1) when the bank is cashed out.
 */
public class AmountMultiplier {
	/**
	 * The cached product of all entries, rebuilt on every add or remove. With no entries it is 1.
	 */
	private float multiplier;
	private Map<Object, Float> multiplierValues;
	
	public AmountMultiplier() {
		multiplier = 1;
		multiplierValues = new HashMap<Object, Float>();
	}
	
	/**
	 * adds a data entry to the list of values to use to calculate the current total multiple.
	 * If an entry value already exists for the source, the new multiplier will replace it in the 
	 * currently returned multiplier.
	 * @param source any object to identify this value. For example, the achievement with which 
	 * 		this value is associated
	 * @param multi the amount of the multiplier
	 */
	public void addMultiplier(Object source, float multi) {
		// Replacing a source's value rather than adding a second one keeps each source counted
		// once.
		multiplierValues.put(source, multi);
		recalculateMultiplier();
	}
	
	/**
	 * removes a multiplier based on its source
	 * @param source the source of the multiplier that you wish to now ignore for the final calculation.
	 */
	public void removeMultiplier(Object source) {
		multiplierValues.remove(source);
		recalculateMultiplier();
	}
	
	private void recalculateMultiplier() {
		multiplier = 1;
		
		// Example: {a: 2, b: 1.5} gives 3.0. Re-adding a as 0.5 gives 0.75. A zero entry makes
		// every result 0 until it is removed.
		for(Float multi : multiplierValues.values()) {
			multiplier *= multi;
		}
	}
	
	/**
	 * gets the current, calculated total multiplier value
	 * @return the value of the multiplier.
	 */
	public float getMultiplier() {
		return multiplier;
	}
	
	/**
	 * calculates a final value calculated from an initial value multiplied by
	 * the current total multiplier. 
	 * @param initialValue the value from which you want to start the return calculation
	 * @return the value of initialValue * multiplier
	 */
	public float getValue(float initialValue) {
		return initialValue * multiplier;
	}
}
