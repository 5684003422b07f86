package com.welronix.pbachallenge.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.scene.ConflictScene;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two saves on the device, as a switch from cloud to local saving leaves them (localSave and
 * localConflict, FileSystemSaveBacking): the save manager's open shows the conflict scene, and the
 * save the player keeps is the one loaded, each way, on the game with nothing left over it; the
 * conflict is gone afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveConflictTest {
	@Test
	public void aConflictIsResolvedAsThePlayerChoosesEachWay() {
		BehindTheCheck.start();
		SaveGame save = BehindTheCheck.currentSaveGame();
		byte[][] saves = BehindTheCheck.onMain(() -> {
			save.currency.basic.awardInGame(200, "test");
			byte[] first = SaveManager.getInstance().saveDataToByteArray(save);
			save.currency.basic.awardInGame(50, "test");
			return new byte[][] {first, SaveManager.getInstance().saveDataToByteArray(save)};
		});
		int more = BehindTheCheck.onMain(() -> save.currency.basic.getBalance());
		assertEquals(more - 50, keep(saves[0], saves[1], 0));
		assertEquals(more, keep(saves[0], saves[1], 1));
	}

	/**
	 * A save left only as localConflict (a switch to local saving with no local save beside it) is
	 * moved into place and opened: the save manager becomes ready on it, and the conflict is gone.
	 */
	@Test
	public void aConflictAloneIsOpenedAsTheSave() {
		BehindTheCheck.start();
		SaveGame save = BehindTheCheck.currentSaveGame();
		byte[] alone = BehindTheCheck.onMain(() -> {
			save.currency.basic.awardInGame(300, "test");
			return SaveManager.getInstance().saveDataToByteArray(save);
		});
		int tickets = BehindTheCheck.onMain(() -> save.currency.basic.getBalance());
		boolean[] ready = new boolean[1];
		BehindTheCheck.onMain(() -> {
			SaveManager.getInstance().signOut(false);
			Store.writeData(null, "localSave");
			Store.writeData(alone, "localConflict");
			SaveManager.getInstance().reopen();
			SaveManager.runWhenReady(() -> ready[0] = true);
			return null;
		});
		BehindTheCheck.pass(1000);
		assertFalse(Store.dataExists("localConflict"));
		assertTrue(ready[0]);
		assertEquals(tickets, (int) BehindTheCheck.onMain(() -> SaveManager.getInstance().getCurrentSaveGame().currency.basic.getBalance()));
	}

	/** Opens the save manager on the two saves and keeps the one at the index. @return its tickets. */
	private static int keep(byte[] local, byte[] other, int index) {
		BehindTheCheck.onMain(() -> {
			SaveManager.getInstance().signOut(false);
			Store.writeData(local, "localSave");
			Store.writeData(other, "localConflict");
			SaveManager.getInstance().reopen();
			return null;
		});
		BehindTheCheck.pass(1000);
		assertTrue(BehindTheCheck.onMain(() -> {
			assertTrue(Director.getSceneStack().toString(), Director.getCurrentScene() instanceof ConflictScene);
			((ConflictScene) Director.getCurrentScene()).chooseGame(index);
			return true;
		}));
		BehindTheCheck.pass(1000);
		assertFalse(Store.dataExists("localConflict"));
		// The player is on the game: nothing is left over it.
		assertEquals("[GameScene]", BehindTheCheck.onMain(() -> Director.getSceneStack().stream()
				.map(s -> s.getClass().getSimpleName()).toList().toString()));
		return BehindTheCheck.onMain(() -> SaveManager.getInstance().getCurrentSaveGame().currency.basic.getBalance());
	}
}
