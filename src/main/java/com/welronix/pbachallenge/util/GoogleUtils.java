package com.welronix.pbachallenge.util;

import android.view.View;

/**
 * Static facade that forwards every call to a replaceable implementation.
 */
public class GoogleUtils
{
	/**
	 * The default instance reports unsupported, shares nothing and creates no button.
	 */
	static private GoogleUtils implementation=new GoogleUtils();
	/**
	 * Replaces the implementation used by all later static calls.
	 */
	static public void setGoogleUtils(GoogleUtils imp) {
		implementation = imp;
	}
	public static void sharePlus(String text, String url) {
		implementation.sharePlusImp(text,url);
	}
	public static boolean getSupported()
	{
		return implementation.getSupportedImp();
	}

	public interface PlusOneDelegate {
		// Called when the user taps the +1 button to determine if the tap should be recorded or followed
		boolean tapped(boolean valueUpdated);
		// Get the URL that should be displayed in the button on the Google+ button
		String getURLToPlusOne();
	}
	public static View createPlusOneButton(PlusOneDelegate proxy) {
		return implementation.createPlusOneButtonImp(proxy);
	}
	public static void updatePlusOneButton(Object view, GoogleUtils.PlusOneDelegate delegate) {
		implementation.updatePlusOneButtonImp(view,delegate);
	}
	
	
	protected void sharePlusImp(String text, String url) {

	}
	protected boolean getSupportedImp()
	{
		return false;
	}
	
	// Returns a view that has a +1 button in it that can be added to a view heirarchy.
	protected View createPlusOneButtonImp(PlusOneDelegate proxy) {
		// Callers get null here unless a platform implementation has been installed.
		return null; // Needs to be implemented in variant code
	}
	// Updates the view, which must have been returned by the createPlusButton method, with the current delegate.
	protected void updatePlusOneButtonImp(Object googleView, PlusOneDelegate currentDelegate) {
		// Needs to be implemented in variant code
	}
}
