/*
 * Shows a download panel for one progressive tournament venue and opens that tournament in the
 * list once its package has loaded. It listens for the loader's PBAPackageLoadFinished
 * notification, and when the package is already loadable it also schedules loadFinished(null) on
 * the main thread. reconfigure reuses the instance for another tournament, and deactivate stops
 * both paths by clearing active and removing the observer. A custom focus item moves focus off the
 * download button when the content is already available.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.gamedata.ProgressiveTournamentPackageLoader;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.dialogs.DownloadingDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navmenus.ProgressiveTournamentsMenu;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class ProgressiveTournamentDownload
{
	private AnimationDelegate delegate;
	private Animation animation;
	private ProgressiveTournament tournament;
	private ProgressiveTournamentsMenu tournamentList;
	private final SaveGame saveGame;
	/**
	 * Guards the deferred completion, so a panel deactivated before the main thread runs it does
	 * not open the tournament.
	 */
	private boolean active = true;

	public ProgressiveTournamentDownload(SaveGame saveGame, Animation animation, ProgressiveTournament tournament, ProgressiveTournamentsMenu tournamentList)
	{
		delegate = new TournamentVenueDownloadAnimationDelegate();
		this.saveGame = saveGame;
		this.animation = animation;
		this.tournament = tournament;

		setupAnimation();
		
		// Button actions from the animation are directed at this object rather than the delegate.
		delegate.setButtonTarget(this);

		// Register for the download complete notification
		NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished", "PBAPackageLoadFinished", ProgressiveTournamentPackageLoader.getContentInstance());
		// Must be set before the check below, since loadFinished uses it.
		this.tournamentList = tournamentList;
		completeLoadLaterIfAlreadyCompleted();
	}

	public void reconfigure(ProgressiveTournament tourney)
	{
		active = true;
		tournament = tourney;
		
		// Register for the download complete notification
		NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished", "PBAPackageLoadFinished", ProgressiveTournamentPackageLoader.getContentInstance());
		completeLoadLaterIfAlreadyCompleted();

		setupAnimation();		
	}

	public void deactivate()
	{
		active = false;
		// Removing the observer
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", ProgressiveTournamentPackageLoader.getContentInstance());
	}
	
	private void completeLoadLaterIfAlreadyCompleted() 
	{
		// When the content can already be loaded, completion is queued rather than run inline, so
		// construction or reconfiguration finishes first.
		if (ProgressiveTournamentPackageLoader.getContentInstance().canLoadObject(tournament))
		{
			Director.runOnMainThread("completeLoadLaterIfAlreadyCompleted", () -> {
				if (active)
					loadFinished(null);
			});
		}
	}

	private void setupAnimation()
	{
		AnimationSequence sequence = animation.getSequence("slideout_downloadVenue");
		String image = tournament.getDownloadImage();
		// Substitutes the tournament's download image for the placeholder image and shows the
		// venue name in the "slideout_downloadVenue" sequence.
		AnimationUtils.addSubstituteImage(animation, "location_quickplay_chameleon.ctx", image);
		AnimationUtils.setProperty(animation, sequence, "itemImage", AnimationSequence.Property.IMAGE_NAME, image);
		AnimationUtils.setProperty(animation, sequence, "venuename", AnimationSequence.Property.TEXT, tournament.getName());
	}

	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}

	private void downloadvenue()
	{
		ProgressiveTournamentPackageLoader.getContentInstance().download(tournament);
		// Starts the download, then shows a progress dialog tied to the same loader and
		// tournament.
		new DownloadingDialog<>(saveGame, ProgressiveTournamentPackageLoader.getContentInstance(), tournament, null, null)
		.display();
	}

	private void loadFinished(Notification n)
	{
		// A null notification is the deferred call from completeLoadLaterIfAlreadyCompleted. A
		// real one is skipped when its "obj" is not this tournament, compared by identity.
		if (n != null)
		{
			// Lets ignore it if it isn't the same object
			if (n.getUserInfo().get("obj") != tournament) return;
		}
		tournamentList.showProgressiveTournament(tournament);

		// After the tournament is shown, the observer is removed, so each configuration handles
		// one finish.
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", ProgressiveTournamentPackageLoader.getContentInstance());
	}

	private class TournamentVenueDownloadAnimationDelegate extends AnimationDelegate
	{

		@Override
		protected FocusableItem updateFocusItem(AnimationView view, AnimatedViewInfo viewInfo,
				View loadedView, Dictionary userInfo, FocusableItem curFocusItem,
				String groupName) {
			FocusableItem newFocusItem = curFocusItem;
			// The instanceof check swaps in DownloadFreeButtonFocusItem only once, so later
			// updates keep the existing item.
			if(viewInfo.getIdentifier().equals("button_downloadfree") && !(curFocusItem instanceof DownloadFreeButtonFocusItem)) {
				newFocusItem = new DownloadFreeButtonFocusItem("button_downloadfree");
			}
			return super.updateFocusItem(view, viewInfo, loadedView, userInfo, newFocusItem, groupName);
		}
	}

	private class DownloadFreeButtonFocusItem extends ButtonFocusLeaf {

		public DownloadFreeButtonFocusItem(String buttonId) {
			super(buttonId);
		}

		@Override
		protected void gainedFocus() {
			
			// Content that can already load sends focus to "buttonEnter", or to "menuListGroup"
			// when that item is missing, instead of leaving it on the download button.
			if (ProgressiveTournamentPackageLoader.getContentInstance().canLoadObject(tournament)) {
				FocusableItem nextItem = layer.getFocusItem("buttonEnter");
				if(nextItem == null)
				{
					nextItem = layer.getFocusItem("menuListGroup");
				}
				layer.setFocus(nextItem, FocusDisplayer.NavigationType.PROGRAMMATIC);
			}

			super.gainedFocus();
		}
	}
}
