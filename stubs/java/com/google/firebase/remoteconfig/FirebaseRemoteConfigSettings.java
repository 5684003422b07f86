// Stand-in for Firebase Remote Config's settings. With no server to fetch from, the fetch interval
// has nothing to pace, so the settings are only carried.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
	private FirebaseRemoteConfigSettings() {
	}

	public static class Builder {
		public Builder setMinimumFetchIntervalInSeconds(long duration) {
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings();
		}
	}
}
