// Stand-in for the Dralatec Traceback SDK's DralatecTraceback (tags and purchases for A/B test
// attribution). The Dralatec servers are not reachable here, so nothing is sent.
package com.dralatec.traceback;

import java.util.List;

public class DralatecTraceback {
	private static final DralatecTraceback instance = new DralatecTraceback();

	private DralatecTraceback() {
	}

	public static DralatecTraceback getInstance() {
		return instance;
	}

	public void addTags(List<String> tags) {
	}

	public void removeTags(List<String> tags) {
	}

	public void onInAppPurchaseCompleted(String productId, double price, String currencyCode) {
	}
}
