/*
 * Checks the level lock of the events and multiplayer menus on a fresh save game. Each test
 * installs a fixed configuration through ConfigManager and asks the save game's MenuLockingManager
 * whether each menu is unlocked. Where locking is on, awarded experience raises the player's level
 * across the events unlock level. The configuration is global, so it is cleared after every test.
 */
package com.welronix.pbachallenge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.FixedConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The level lock of the events and multiplayer menus: with menu locking turned on in the remote
 * configuration, a menu opens at its unlock level; with it off (the shipped defaults), every menu
 * is open.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuLockingManagerTest {
	private SaveGame saveGame;

	/**
	 * Runs before each test: the application must exist and the store data must be handed on
	 * before a SaveGame is built, and the new save game starts at level 1.
	 */
	@Before
	public void start() {
		Robolectric.buildActivity(MainApplication.class);
		StoreBehindCheck.handOn(StoreBehindCheck.STORE_DATA);
		saveGame = new SaveGame(new GameData(), new DiscardableData(), new MergeableData());
	}

	/**
	 * Puts the global config manager back to none, so one test's configuration does not carry into
	 * the next.
	 */
	@After
	public void noConfig() {
		ConfigManager.setConfigManager(null);
	}

	@Test
	public void eventsAndMultiplayerOpenAtTheirLevelWhenLockingIsOn() {
		// Nested dictionaries, values before keys: MENU_LOCKING_KEY maps to a dictionary with
		// FEATURE_ACTIVE_KEY set to true, which turns locking on.
		ConfigManager.setConfigManager(new FixedConfigManager(Dictionary.dictionaryWithObjectsAndKeys(
				Dictionary.dictionaryWithObjectsAndKeys(true, MenuLockingManager.FEATURE_ACTIVE_KEY), MenuLockingManager.MENU_LOCKING_KEY)));
		MenuLockingManager locking = saveGame.menuLockingManager;
		assertEquals(1, saveGame.experienceManager.getLevel());
		assertEquals(MenuLockingManager.DEFAULT_EVENTS_UNLOCK_LEVEL, locking.eventsUnlockLevel());
		assertFalse(locking.eventsUnlocked());
		assertFalse(locking.multiplayerUnlocked());

		// Brings experience to one short of the unlock level's base: with base B and current
		// experience E, awarding B - E - 1 leaves B - 1, so the level stays one below.
		saveGame.experienceManager.awardExperience(ExperienceManager.getBaseLevelExperience(locking.eventsUnlockLevel()) - saveGame.experienceManager.getExperience() - 1, false);
		assertEquals(locking.eventsUnlockLevel() - 1, saveGame.experienceManager.getLevel());
		assertFalse(locking.eventsUnlocked());

		// One more point reaches B exactly, which is the events unlock level, while multiplayer
		// stays locked at that level.
		saveGame.experienceManager.awardExperience(1, false);
		assertEquals(locking.eventsUnlockLevel(), saveGame.experienceManager.getLevel());
		assertTrue(locking.eventsUnlocked());
		assertFalse(locking.multiplayerUnlocked());
	}

	@Test
	public void everyMenuIsOpenWhenLockingIsOff() {
		// An empty configuration has no menu locking entry, so locking is off and both menus
		// report unlocked.
		ConfigManager.setConfigManager(new FixedConfigManager(new Dictionary()));
		assertTrue(saveGame.menuLockingManager.eventsUnlocked());
		assertTrue(saveGame.menuLockingManager.multiplayerUnlocked());
	}
}
