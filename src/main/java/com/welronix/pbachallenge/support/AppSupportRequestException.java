package com.welronix.pbachallenge.support;

/**
 * A support request that the support service did not accept, or that was canceled while uploading.
 */
public class AppSupportRequestException extends Exception {
	public AppSupportRequestException(String message) {
		super(message);
	}
}
