// Stand-in for brainCloud's ServiceName (braincloud-java): the services the app's requests go to.
package com.bitheads.braincloud.client;

public enum ServiceName {
	authenticationV2, event, friend, lobby, playerState, presence, pushNotification
}
