// Stand-in for Google Play services' CommonStatusCodes (play-services-basement).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	/** The client tried to reach a service that needs a signed-in user, and none is signed in. */
	public static final int SIGN_IN_REQUIRED = 4;

	/** The name of a status code, as the real class gives it. */
	public static String getStatusCodeString(int statusCode) {
		return statusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "unknown status code: " + statusCode;
	}
}
