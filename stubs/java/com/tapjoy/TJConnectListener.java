// Stand-in for the Tapjoy SDK's TJConnectListener: the outcome of connecting.
package com.tapjoy;

public interface TJConnectListener {
	void onConnectSuccess();

	void onConnectFailure(int code, String message);
}
