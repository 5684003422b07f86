/*
 * Settings screen built from the settings animation, with a settings menu at its root. A static
 * field records the instance currently on screen. Popping the root menu hides the view and waits
 * for its disappear notification, then removes the view and either runs a one-shot callback or
 * brings back the main menu and its controller.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.navmenus.SettingsMenu;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Manages the menus for game settings
 */
public class SettingsMenuView extends MenuView {

	private Runnable runOnClose;
	private MenuController settingsController;
	
	/**
	 * Set when an instance goes on screen and cleared when any instance is hidden.
	 */
	private static SettingsMenuView activeView;
	
	public SettingsMenuView(SaveGame saveGame) {
		super(saveGame);
	}
	
	public static SettingsMenuView getActiveMenuView() {
		return activeView;
	}

	@Override
	protected Animation loadAnimation() {
		Animation a=Animation.load("settings.animation",true);
		if (!MainApplication.getMainApplication().hasInbox()) {
			// without an inbox, hide the push notification text
			AnimationUtils.setProperty(a, "slideout_settingsNotifications", "pushNotificationText", AnimationSequence.Property.COLOR_ALPHA, 0.0f);
		}
		return a;
	}
	
	@Override
	protected MainNavMenu getInitialMenu() {
		return new SettingsMenu(this);
	}
	
	@Override
	public void setOnScreen(boolean onScreen) {
		if (onScreen) {
			activeView=this;
			Analytics.logEvent("View Shown", "Settings", "view");
		} else {
			activeView=null;
		}
		super.setOnScreen(onScreen);
	}
	
	@Override
	public void popRootMenu() {
		// Listens for the disappear notification posted with this view as its object, so the
		// cleanup runs only after the view has gone.
		setOnScreen(false);
		NotificationCenter.getDefaultCenter().addObserver(this, "restoreMainMenuAfterDisappear", "PBMainMenuViewDidDisappear", this);
	}
	
	private void restoreMainMenuAfterDisappear(Notification note) {
		removeFromParent();
		// The observer is removed so a later disappear notification does not repeat the cleanup.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", this);
		if (runOnClose!=null) {
			Runnable r=runOnClose;
			// Cleared before running, so the callback runs once and may install a new one.
			runOnClose=null;
			r.run();
		} else {
			saveGame.gameScene.getMainMenu().setOnScreen(true);
			saveGame.gameScene.setController(new MenuController(saveGame));
		}
	}
	
	public void setRunWhenDone(Runnable r){
		runOnClose = r;
	}
	
	public Runnable getRunWhenDone(){
		return runOnClose;
	}
	
	public GameScene.Controller getController() {
		// Created on first request and reused afterwards.
		if (settingsController==null) {
			settingsController=new SettingsController(saveGame);
		}
		return settingsController;
	}
	
	private class SettingsController extends MenuController {

		public SettingsController(SaveGame saveGame) {
			super(saveGame);
		}
		
		@Override
		public void showMenu() {
			// Showing the menu puts this settings view on screen.
			SettingsMenuView.this.setOnScreen(true);
		}
	}
	
	@Override
	protected boolean getBackButtonVisibleOnRootMenu() {
		return true;
	}
	


}
