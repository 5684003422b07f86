/*
 * Holds one shared, platform-supplied LocalPlayerInfo, set through setLocalPlayerInfo and read
 * through getInstance, which returns null until it is set. Subclasses report sign-in state and
 * name, and load the player's image through a listener callback.
 */
package com.welronix.pbachallenge.gameservices;

import android.graphics.Bitmap;

public abstract class LocalPlayerInfo {

	public static final String AUTHENTICATION_CHANGED_NOTIFICATION = "LocalPlayerAuthenticationChanged";

	public static LocalPlayerInfo getInstance() {
		return sharedInstance;
	}

	private static LocalPlayerInfo sharedInstance;

	public static void setLocalPlayerInfo(LocalPlayerInfo sharedInstance) {
		LocalPlayerInfo.sharedInstance = sharedInstance;

	}

	public abstract boolean isAuthenticated();

	public abstract String getName();

	public abstract boolean getAutoSignInEnabled();

	public interface PlayerImageLoadListener {
		public void loadFinished(Bitmap image);
	}

	public abstract void loadPlayerImage(PlayerImageLoadListener listener);



}
