// Stand-in for the Tapjoy SDK's TJActionRequest: a purchase or reward asked for by content.
package com.tapjoy;

public interface TJActionRequest {
	String getRequestId();

	void cancelled();
}
