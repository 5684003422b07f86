// Stand-in for Google Sign-In's GoogleSignInOptions (play-services-auth). Sign-in never happens
// here, so the options are only carried.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	/** The options for signing in to Play Games. */
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

	private GoogleSignInOptions() {
	}

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestServerAuthCode(String serverClientId) {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
