/*
 * Adds an optional Multiplayer row to a main navigation menu and manages its info slideout, the
 * sign-in prompt and the resumption of an online game. A subclass calls
 * addOpenMultiplayerContentMenuItem to append the row, and invite added, removed and cleared
 * notifications then reach its invitationsChanged. Tapping the row registers a one-shot
 * authentication observer. A signed-in player then either resumes an online multiplayer game once
 * the menu view disappears or sees the multiplayer info slideout, while a player who is not signed
 * in gets a sign-in prompt. Clicking any other row clears the selection, slideout,
 * challenge-expiration setting and authentication observer.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.navcontent.MultiplayerInfo;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Provides support for displaying multiplayer info and signing in.
 */
public abstract class MultiplayerDisplayerMenu extends MainNavMenu {

	/**
	 * Holds the item count at the time the row was added, which is used to select the row and to
	 * find it in the view.
	 */
	int multiplayerItemIndex;
	MainNavRowItem multiplayerItem;
	/**
	 * Created on the first signed-in tap that shows info, then reused.
	 */
	MultiplayerInfo multiplayerInfo;

	/**
	 * Called by name for the invite manager notifications registered when the row is added.
	 */
	protected abstract void invitationsChanged(Notification notif);

	/**
	 * @param menuTitle for the menu
	 * @param menuView view for the menu
	 */
	public MultiplayerDisplayerMenu(String menuTitle, MenuView menuView) {
		super(menuTitle, menuView);
	}

	protected void addOpenMultiplayerContentMenuItem(String itemText, String itemDetail, String iconName) {
		// Read before addItem, so it equals the new row's position.
		multiplayerItemIndex = getItemCount();
		multiplayerItem = addItem(itemText, itemDetail, iconName, this::multiplayer);
		multiplayerItem.setSelectable(true);
		NotificationCenter.getDefaultCenter().addObserver(this, "invitationsChanged",
				"PBAInviteManagerAdded", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "invitationsChanged",
				"PBAInviteManagerRemoved", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "invitationsChanged",
				"PBAInviteManagerCleared", null);
	}

	@Override
	public void setSelectedItemIndex(int itemIndex, boolean animate) {
		super.setSelectedItemIndex(itemIndex, animate);
		// Deselecting also forgets the visible slideout, so the next tap shows the slideout again
		// rather than only refocusing.
		if (itemIndex == -1) {
			setRightFocusItem(null);
			visibleContent = null;
		}
	}

	protected void nonMultiplayerItemClicked() {
		setSelectedItemIndex(-1, true);
		showSlideoutContent(null, null);
		view.saveGame.multiplayer.resetChallengeExpirationAllowed();
		// Drops any authentication observer left behind by a multiplayer tap.
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
	}

	@Override
	public void slideoutDidAppear() {
		FocusManager.getSharedManager().getCurrentLayer()
				.setFocus("buttonEnter", FocusDisplayer.NavigationType.PROGRAMMATIC);
	}

	/**
	 * Selects multiplayer item and display info if authenticated and no multiplayer game underway. Otherwise resumes
	 * game underway.
	 */
	protected void multiplayer() {
		setSelectedItemIndex(multiplayerItemIndex, false);
		// Removing before adding keeps a single authentication observer across repeated taps.
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged",
				"CSServicesManagerAuthenticationChanged", null);
		if (ServicesManager.getInstance().getSignedIn()) {
			Game currentGame = view.saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
			if ((currentGame != null) && currentGame.isOnlineMultiplayer()) {
				// For online multiplayer games, hide the menu and resume the game once it has disappeared.
				view.setOnScreen(false);
				// resumeGameAfterMenuClosed removes this observer itself, so it fires once.
				NotificationCenter.getDefaultCenter().addObserver(this, "resumeGameAfterMenuClosed",
						"PBMainMenuViewDidDisappear", null);
			} else {
				Director.runOnMainThread("multiplayer", () -> {
					SaveGame saveGame = view.saveGame;
					// Challenge expiry is allowed only around the validity check and is turned off
					// again right after.
					saveGame.multiplayer.setChallengeExpirationAllowed(true);
					saveGame.multiplayer.checkChallengeValidity();
					saveGame.multiplayer.setChallengeExpirationAllowed(false);
					if (multiplayerInfo == null) {
						multiplayerInfo = new MultiplayerInfo(view);
					}
					multiplayerInfo.setupMultiplayerInfo();
					String contentPath = MainApplication.getMainApplication().isTVVariant()
							? "slideout_multiplayerInfoNoSkip"
							: "slideout_multiplayerInfo";
					// When this slideout is already visible, focus moves to its button instead of
					// showing it again; the TV variant uses the NoSkip path.
					if (contentPath.equals(visibleContent)) {
						FocusManager.getSharedManager().getCurrentLayer().setFocus("buttonEnter",
								FocusDisplayer.NavigationType.PROGRAMMATIC);
					} else {
						showSlideoutContent(contentPath, multiplayerInfo.getDelegate());
					}
					Analytics.logEventWithTarget("Main Menu Multiplayer Tapped", 2);
					Analytics.logEvent("View Shown", "Multiplayer Info", "view");
					setRightFocusItem("buttonEnter");
				});
			}
		} else {
			// When the player is not signed in, the selection is cleared and sign-in is prompted,
			// with no slideout.
			setSelectedItemIndex(-1, true);
			ServicesManager.getInstance().promptSignIn(null);
		}
	}

	private void authenticationChanged(Notification notification) {
		Director.runOnMainThread("authenticationChanged", () -> {
			// Pops this menu only if the player is now signed out and it is still the current
			// menu; the observer is removed right away, so only the first change after a tap
			// counts.
			if (!ServicesManager.getInstance().getSignedIn() && (view.getCurrentMenu() == MultiplayerDisplayerMenu.this)) {
				view.popMenu();
			}
		});
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
	}

	private void resumeGameAfterMenuClosed(Notification notification) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
		// Hands the game scene to the current game controller so the online game resumes.
		view.saveGame.gameScene.setController(MainApplication.getMainApplication().getCurrentGameController());
	}
}
