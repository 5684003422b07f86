// Stand-in for the Tapjoy SDK's TJError: why a request failed.
package com.tapjoy;

public class TJError {
	/** The code of a request that could not reach the Tapjoy servers. */
	static final int NETWORK_ERROR = -1;

	public final String message;

	public TJError(int code, String message) {
		this.message = message;
	}
}
