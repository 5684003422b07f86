package com.welronix.pbachallenge.userdata;

/**
 * Why a SaveBacking failed to open, as reported through SaveBacking.OpenCallbacks.openFailed.
 */
public enum SaveBackingErrorCode {
	/** Nothing went wrong; the backing simply had no data to open. */
	NO_ERROR,
	/** The network could not be reached. */
	NETWORK_ERROR,
	/** The storage service reported an error. */
	SERVICE_ERROR,
	/** The user is not signed in, or signing in failed. */
	SIGN_IN_ERROR,
	/** The request was wrong or the user stopped it. */
	USER_ERROR
}
