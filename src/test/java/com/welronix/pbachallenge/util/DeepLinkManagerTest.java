package com.welronix.pbachallenge.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Links that are not one of the game's link kinds leave nothing pending, so the main menu's
 * check for their actions opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkManagerTest {
	@Test
	public void malformedLinksOpenNothing() {
		DeepLinkManager.HandleURL("pbachallenge://deeplink?bowl/1");
		DeepLinkManager.HandleURL("pbachallenge://deeplink");
		DeepLinkManager.HandleURL("pbachallenge://deeplink/store/house");
		DeepLinkManager.HandleURL("https://example.com/?promo/CODE");
		assertFalse(DeepLinkManager.CheckForMainMenuActions(null));
	}
}
