// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that receives new
// registration tokens. No token is ever issued here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
	/** Called with each new registration token. */
	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
