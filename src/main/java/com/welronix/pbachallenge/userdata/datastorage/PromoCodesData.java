/*
 * Keeps the integer promo codes the user has already used, in a saved list that is searched on
 * check and appended to on use.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PromoCodesData extends ReflectionPLSavable {
		
	@OptionalField private List<Integer> usedCodes; 
	public PromoCodesData(PLStateLoader loader) {
		super(loader);
	}
	
	public PromoCodesData() {
		super(null);
		usedCodes = new ArrayList<Integer>();
		
	}
	
	public Boolean CheckIfCodeHasBeenUsed(int code)
	{
		// indexOf scans the list linearly and returns -1 when the code is absent.
		return (usedCodes.indexOf(code) > -1);
	}
	
	public void AddCode(int code)
	{
		// Duplicates are not filtered, so a code added twice appears twice and changes the list
		// that differsFrom compares.
		usedCodes.add(code);
	}
	
	public boolean hasNontrivialData() {
		return usedCodes != null && usedCodes.size() > 0;
	}

	public boolean differsFrom(PromoCodesData other) {
		
		// Two null lists count as equal; otherwise List.equals compares element by element in
		// order.
		return usedCodes == null ? other.usedCodes != null : !usedCodes.equals(other.usedCodes);
	}
	public boolean validate() {
		return usedCodes != null;
	}
}
