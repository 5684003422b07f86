// Stand-in for brainCloud's Platform (braincloud-java): a push notification platform.
package com.bitheads.braincloud.client;

public enum Platform {
	GooglePlayAndroid
}
