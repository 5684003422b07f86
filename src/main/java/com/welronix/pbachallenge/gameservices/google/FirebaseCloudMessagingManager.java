/*
 * Forwards each refreshed Firebase messaging token to AppsFlyer for uninstall tracking, after the
 * default Firebase handling has run.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseCloudMessagingManager extends FirebaseMessagingService{
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
    }
}
