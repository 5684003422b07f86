// Stand-in for Google Play services' ApiException (play-services-base): a failed call's status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	private final Status status;

	public ApiException(Status status) {
		super(status.getStatusCode() + ": " + CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
		this.status = status;
	}

	public int getStatusCode() {
		return status.getStatusCode();
	}
}
