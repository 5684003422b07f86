/*
 * Stands in for a player who is never signed in, reporting no name, no image and auto sign-in off.
 */
package com.welronix.pbachallenge.gameservices.local;

public class LocalPlayerInfo extends com.welronix.pbachallenge.gameservices.LocalPlayerInfo {

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean isAuthenticated() {
		return false;
	}

	@Override
	public void loadPlayerImage(PlayerImageLoadListener listener) {
		// Calls back at once with a null image, so listeners must accept null.
		listener.loadFinished(null);
	}

	@Override
	public boolean getAutoSignInEnabled() {
		return false;
	}

}
