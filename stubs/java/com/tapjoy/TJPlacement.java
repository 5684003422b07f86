// Stand-in for the Tapjoy SDK's TJPlacement: content (such as the offer wall) shown at a named
// place. Tapjoy is never connected here, so no content is ever available.
package com.tapjoy;

public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;

	TJPlacement(String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	public boolean isContentAvailable() {
		return false;
	}

	/** Reports on the main thread that the request failed, as Tapjoy is not connected. */
	public void requestContent() {
		Tapjoy.post(() -> listener.onRequestFailure(this, new TJError(TJError.NETWORK_ERROR, "Tapjoy is not connected")));
	}

	/** There is never content to show. */
	public void showContent() {
	}
}
