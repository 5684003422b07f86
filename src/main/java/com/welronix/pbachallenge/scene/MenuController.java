/*
 * Visual controller for the main menu: activating it shows the save game's main menu through the
 * scene back-reference, puts the top bar on screen and starts the menu music without a crossfade;
 * deactivating it changes nothing.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.userdata.SaveGame;

public class MenuController implements GameScene.Controller {
	public final SaveGame saveGame;

	public MenuController(SaveGame saveGame) {
		this.saveGame = saveGame;
	}
	@Override
	public void activate(GameScene scene) {
		showMenu();
		TopBar.getSharedTopBar().setOnScreen(true);
		SoundManager.setMusic("music.ogg", SoundManager.CrossfadeStyle.NONE);
	}
	
	/**
	 * Relies on saveGame.gameScene, which GameScene.finishInit sets.
	 */
	public void showMenu() {
		saveGame.gameScene.getMainMenu().setOnScreen(true);
	}
	
	@Override
	public void deactivate(GameScene scene) {}
}
