package com.welronix.pbachallenge.game.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.CurrencyManager;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.system.saving.propertylist.PLStateLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A reward named in game data is found by its name and, when awarded, lands in the save game:
 * tickets and pins in the player's balances, experience in the player's experience.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardTypeTest {
	/** The game reads its settings from the running application, as on a device. */
	@Before
	public void createApplication() {
		Robolectric.buildActivity(MainApplication.class);
	}
	@Test
	public void awardAddsTheRewardToTheSave() {
		SaveGame saveGame = SaveGame.createForTest(new GameData(), null, new MergeableData((PLStateLoader) null),
				game -> CurrencyManager.createForTest(game, new Currency(game, CurrencyType.TICKETS), new Currency(game, CurrencyType.PINS)),
				null, ExperienceManager::new, null, null, null, null, null, null, null, null, null, null, null);

		int tickets = saveGame.currency.basic.getBalance();
		int pins = saveGame.currency.premium.getBalance();
		long experience = saveGame.experienceManager.getExperience();

		RewardType.getReward("tickets").award(saveGame, 250, "test");
		RewardType.getReward("pin").award(saveGame, 30, "test");
		RewardType.getReward("exp").award(saveGame, 20, "test");

		assertEquals(tickets + 250, saveGame.currency.basic.getBalance());
		assertEquals(pins + 30, saveGame.currency.premium.getBalance());
		assertEquals(experience + 20, saveGame.experienceManager.getExperience());
		assertNull(RewardType.getReward("gems"));
	}
}
