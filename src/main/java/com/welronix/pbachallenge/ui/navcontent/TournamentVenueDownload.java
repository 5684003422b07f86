/*
 * Drives the "slideout_downloadVenue" slide-out for a tournament whose venue must be downloaded
 * first: it shows the venue's image and name, starts the download with a progress dialog and, once
 * the venue's package has loaded, asks the tournament list to redisplay the tournament. While
 * active it listens for "PBAPackageLoadFinished". reconfigure reuses the instance for another
 * tournament, and deactivate stops the listening. If the venue can already be loaded, completion
 * is posted to the main thread instead of waiting for the notification.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.dialogs.DownloadingDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navmenus.TournamentList;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Controller for the animation that appears when the player selects a tournament whose venue has to be downloaded first.
 */
public class TournamentVenueDownload {
	private final SaveGame saveGame;
	private Animation animation;
	private Tournament tournament;
	private Location location;
	private TournamentList tournamentList;
	/**
	 * Guards the deferred completion, so a deactivated instance does not redisplay the list.
	 */
	private boolean active = true;
	
	private AnimationDelegate delegate = new TournamentVenueDownloadAnimationDelegate();

	public TournamentVenueDownload(SaveGame saveGame, Animation anim, Tournament t, TournamentList tL) {
		this.saveGame = saveGame;
		animation = anim;
		tournament = t;
		location = Location.getLocation(tournament.getVenue());
		setupAnimation();		
		// Button selectors such as downloadvenue are resolved on this outer object.
		delegate.setButtonTarget(this);
		NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished","PBAPackageLoadFinished",null);
		this.tournamentList = tL;
		// tournamentList is set before this check because the deferred loadFinished uses it.
		completeLoadLaterIfAlreadyCompleted();
	}
	
	public void reconfigure(Tournament t) {
		active = true;
		tournament = t;
		location = Location.getLocation(tournament.getVenue());
		// The observer is added again because loadFinished or deactivate may have removed it.
		NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished","PBAPackageLoadFinished",null);
		completeLoadLaterIfAlreadyCompleted();
		setupAnimation();
	}
	
	public void deactivate() {
		active = false;
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", null);
	}
	
	private void completeLoadLaterIfAlreadyCompleted() {
		// The posted call runs after the caller finishes, so reconfigure's setupAnimation has
		// already run, and active is checked again at that time.
		if (VenuePackageLoader.getInstance().canLoadLocation(location))
			Director.runOnMainThread("completeLoadLaterIfAlreadyCompleted", () -> {
				if (active)
					loadFinished(null);
			});
	}
	
	private void setupAnimation() {
		GameScene gameScene = getGameScene();
		if(gameScene != null)
			gameScene.setLocation(location);
	
		AnimationSequence animSeq = animation.getSequence("slideout_downloadVenue");

		// The venue's quickplay image replaces the placeholder image the animation was built with.
		String itemImage = location.getQuickplayImageName();
		AnimationUtils.addSubstituteImage(animation, "location_quickplay_chameleon.ctx", itemImage);
		AnimationUtils.setProperty(animation, animSeq, "itemImage", AnimationSequence.Property.IMAGE_NAME, itemImage);
		AnimationUtils.setProperty(animation, animSeq, "venuename", AnimationSequence.Property.TEXT, location.getName());
	}
	
	private GameScene getGameScene() {
		Scene currentScene = Director.getCurrentScene();
		// Null unless the current scene is a GameScene, in which case setupAnimation leaves the
		// location unchanged.
		return currentScene instanceof GameScene ? (GameScene)currentScene : null;
	}

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}

	private class TournamentVenueDownloadAnimationDelegate extends AnimationDelegate { 
		@Override
		protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo viewInfo, View view, Dictionary userInfo,
				FocusableItem existingItem, String updater) {
			// The download button gets a focus item that moves focus on to the enter button; an
			// item of the right type is reused.
			if(viewInfo.getIdentifier().equals("button_downloadfree")){
				existingItem = existingItem instanceof DownloadFreeButtonFocusItem ? existingItem : new DownloadFreeButtonFocusItem("button_downloadfree");
			}
			return super.updateFocusItem(animationView, viewInfo, view, userInfo, existingItem, updater);
		}
	}
	
	private class DownloadFreeButtonFocusItem extends ButtonFocusLeaf {
		public DownloadFreeButtonFocusItem(String identifier) {
			super(identifier);
		}

		@Override
		protected void gainedFocus() {
			// once the download completes, we need to auto-focus the "enter" button - if
			// this is still active.
			if (VenuePackageLoader.getInstance().canLoadLocation(location)) {
				FocusableItem enterButton = layer.getFocusItem("buttonEnter");
				if (enterButton == null)
					enterButton = layer.getFocusItem("menuListGroup");
				layer.setFocus(enterButton, FocusDisplayer.NavigationType.PROGRAMMATIC);
			}
			super.gainedFocus();
		}
	}

	private void downloadvenue() {
		VenuePackageLoader.getInstance().download(location);
		// The dialog follows the loader's progress for this one location.
		new DownloadingDialog<Location>(saveGame, VenuePackageLoader.getInstance(), location, null, null).display();
	}
	
	private void loadFinished(Notification notification){
		// A null notification comes from the deferred check; a real one is ignored unless its
		// "obj" is this exact location.
		if(notification != null){
			if(notification.getUserInfo().get("obj") != location)
				return;
		}
		
		tournamentList.redisplayTournament();
		// Removing the observer makes the redisplay happen once for each setup.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", null);
	}
}
