/*
 * Keeps the signed-in player's display name for the game and reports sign-in state and auto
 * sign-in from GoogleGameServicesInterface. On each authentication-change notification the name is
 * first set from the Google account, then replaced by the Games player name once that asynchronous
 * lookup finishes. After that lookup it posts "LocalPlayerAuthenticationChanged". Player images
 * are fetched through GoogleGameServicesInterface.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.graphics.Bitmap;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocalPlayerInfo extends com.welronix.pbachallenge.gameservices.LocalPlayerInfo {
	private String playerName;

	public LocalPlayerInfo() {
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
	}
	
	/**
	 * With no account the name is cleared and no notification is posted; the notification comes
	 * only from the asynchronous branch below.
	 */
	private void authenticationChanged(Notification n) {
		GoogleSignInAccount account = GoogleGameServicesInterface.getAccount();
		if (account == null) {
			playerName = null;
			return;
		}
		
		playerName = GoogleGameServicesInterface.getAccount().getDisplayName();
		Games.getPlayersClient(ConcreteApplication.getConcreteApplication(), account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
			public void onComplete(Task<Player> task) {
				// A failed lookup leaves the name null even though the account name was set a
				// moment earlier, and the notification is posted in either case.
				if (task.isSuccessful())
					playerName = task.getResult().getDisplayName();
				else
					playerName = null;
				NotificationCenter.getDefaultCenter().postNotification("LocalPlayerAuthenticationChanged", LocalPlayerInfo.this);
			}});
	}

	@Override
	public boolean isAuthenticated() {
		return GoogleGameServicesInterface.getInstance().getSignedIn();
	}

	@Override
	public boolean getAutoSignInEnabled() {
		return GoogleGameServicesInterface.getInstance().getSignsInAutomatically();
	}

	@Override
	public String getName() {
		return playerName;
	}
	
	@Override
	public void loadPlayerImage(final PlayerImageLoadListener listener) {
		// A null listener is ignored. An exception thrown while starting the download is logged,
		// and the listener gets a null image, so it still receives a result.
		if (listener == null)
			return;
		try {
			GoogleGameServicesInterface.downloadPlayerImage(new GoogleGameServicesInterface.ImageDownloadListener() {
				public void loadFinished(Bitmap image) {
					listener.loadFinished(image);
				}});
		} catch (Exception e) {
			Log.e("Unable to load player image", e);
			listener.loadFinished(null);
		}
	}

}
