package com.welronix.pbachallenge.ui.dialogs;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.PromoCode;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.RunnableWith1Parameter;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Promo codes of the store data, entered in the promo code dialogs. Whether a code is on is the
 * remote configuration's word (its time frame under promoCodes, by uid); here the configuration
 * answers that the store data's WELCOME code (uid 1) is on.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
	private SaveGame saveGame;
	private ConfigManager programConfig;

	@Before
	public void setUp() {
		BehindTheCheck.start();
		Dictionary timeframe = Dictionary.dictionaryWithObjectsAndKeys("once", "type", "1960-01-01T00:00:00", "start", "2100-01-01T00:00:00", "end");
		Dictionary config = Dictionary.dictionaryWithObjectsAndKeys(Dictionary.dictionaryWithObjectsAndKeys(
				Dictionary.dictionaryWithObjectsAndKeys(timeframe, "timeframe"), "1"), "promoCodes");
		programConfig = onMain(() -> {
			ConfigManager before = getConfigManager();
			ConfigManager.setConfigManager(new ConfigManager() {
				@Override
				protected void loadConfigurationI(RunnableWith1Parameter<Dictionary> callback) {
				}

				@Override
				protected Dictionary getCachedConfigurationI() {
					return config;
				}
			});
			PromoCode.LoadPromoCodes(null);
			return before;
		});
		saveGame = newSaveGame();
	}

	@After
	public void restoreConfiguration() {
		ConfigManager.setConfigManager(programConfig);
	}

	private static ConfigManager getConfigManager() throws ReflectiveOperationException {
		java.lang.reflect.Field instance = ConfigManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return (ConfigManager) instance.get(null);
	}

	/** Enters a code as the entry dialog's submit does, and returns what the result shows. */
	private List<String> submit(String code) {
		onMain(() -> {
			new PromoCodeResultDialog(saveGame, code).display();
			return null;
		});
		pass(500);
		return shown();
	}

	@Test
	public void codeGrantsItsRewardOnceAndIsSavedAsUsed() {
		int tickets = saveGame.currency.basic.getBalance();
		List<String> first = submit("welcome");
		assertTrue(first.toString(), first.containsAll(java.util.Arrays.asList("success!", "You won 500 tickets!")));
		assertEquals(tickets + 500, saveGame.currency.basic.getBalance());
		assertTrue(saveGame.gameData.promoCodes.CheckIfCodeHasBeenUsed(1));

		List<String> second = submit("WELCOME");
		assertTrue(second.toString(), second.contains("You've already used this code"));
		assertEquals(tickets + 500, saveGame.currency.basic.getBalance());
	}

	@Test
	public void emptyFieldWrongCodeAndCodeNotTurnedOnGrantNothing() {
		// Submitting the empty field only closes the entry dialog.
		PromoCodeEntryDialog entry = onMain(() -> new PromoCodeEntryDialog(saveGame));
		onMain(() -> {
			entry.display();
			return null;
		});
		pass(500);
		assertTrue(shown().contains("submit"));
		onMain(() -> {
			((PromoCodeEntryDialog.PromoCodeEntryDialogDelegate) entry.delegate).rightButton();
			return null;
		});
		pass(1000);
		assertFalse(shown().toString(), shown().contains("submit") || shown().contains("sorry, that didn't work!"));

		assertTrue(submit("NOSUCHCODE").contains("Code not found"));
		assertTrue(submit("PINS").contains("That code cannot be used yet"));
		assertFalse(saveGame.gameData.promoCodes.CheckIfCodeHasBeenUsed(2));
		assertEquals(5, saveGame.currency.premium.getBalance());
	}
}
