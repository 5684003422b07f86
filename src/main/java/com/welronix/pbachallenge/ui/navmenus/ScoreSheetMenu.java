/*
 * Builds a three-row menu of profile, career stats and trophy room, and keeps the stats and trophy
 * rows disabled while the human player has no login info. Choosing a row deactivates any active
 * Profile panel and slides in the chosen content. The Profile panel is created on first use and
 * reused afterwards, and this menu registers for its login-status and login-confirmed
 * notifications. Without login info the menu opens on the profile panel and refuses to close,
 * showing a dialog instead. When built with popMenuOnLogin, a confirmed login pops the menu and
 * sets a flag that turns later profile() calls into no-ops.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.Profile;
import com.welronix.pbachallenge.ui.navcontent.Stats;
import com.welronix.pbachallenge.ui.navcontent.TrophyRoom;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class ScoreSheetMenu extends MainNavMenu {
	/**
	 * Kept so that login-status notifications can enable or disable these two rows later.
	 */
	private MainNavRowItem stats, trophies;

	private Profile profile;
	/**
	 * When true, a confirmed login closes this menu; when false, the profile panel is shown again.
	 */
	private boolean popMenuOnLogin;
	/**
	 * Set right after popMenu is requested and never cleared, so profile() returns at once from
	 * then on.
	 */
	private boolean popping;

	public ScoreSheetMenu(MenuView navigation, boolean popMenuOnLogin) {
		super("Profile, Stats, Trophies", navigation);
		this.popMenuOnLogin = popMenuOnLogin;
		addItem("Profile", null, null, this::profile).setSelectable(true);
		stats = addItem("Career Stats", null, null, this::stats);
		trophies = addItem("Trophy Room", null, null, this::trophies);
		stats.setSelectable(true);
		trophies.setSelectable(true);

		// Without login info only the profile row (index 0) can be used, so the selection is
		// forced onto it.
		if (!HumanPlayer.hasLoginInfo()) {
			stats.setEnabled(false);
			trophies.setEnabled(false);
			setSelectedItemIndex(0, false);
		}
	}
	@Override
	public FocusableItem createMenuFocusItem(int tag, AnimationButton button, FocusableItem left) {
		ButtonFocusLeaf leaf = (ButtonFocusLeaf)super.createMenuFocusItem(tag, button, left);
		// Tag 0 is the profile row: pressing right runs focusProfile on this menu, which does
		// nothing until the panel exists. Other rows move right to the shared "contentGroup".
		if (tag == 0) {
			leaf.setTarget(this);
			leaf.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, "focusProfile");
		} else {
			leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "contentGroup");
		}
		// Moving focus onto a row clicks it, so focusing a row opens its content.
		leaf.setClickOnFocus(true);
		return leaf;
	}
	private void focusProfile() {
		if (profile != null) {
			profile.focusFromList();
		}
	}
	@Override
	public void menuDidAppear() {
		super.menuDidAppear();
		// A logged-out player always lands on the profile panel, because it is the only usable
		// row.
		if (!HumanPlayer.hasLoginInfo()) {
			profile();
		}
		Analytics.logEvent("View Shown", "Score Sheet", "view");
	}
	@Override
	public void menuWillDisappear() {
		if (profile != null) {
			profile.deactivate();
		}
	}
	@Override
	public boolean menuShouldDisappear() {
		// The message depends on the platform's sign-in options. Returning false keeps the menu on
		// screen until login info exists.
		if (!HumanPlayer.hasLoginInfo()) {
			String text;
			if (MainApplication.getMainApplication().hasGoogleGameServices()) {
				text = "You must sign in to Google Play Games or enter a name to use.";
			} else if (!MainApplication.getMainApplication().isTVVariant() && MainApplication.getMainApplication().getStore() != AppStore.HATCH) {
				text = "You must enter a name to use or connect using Facebook.";
			} else {
				text = "You must enter a name to use.";
			}
			AnimationDialog.showDialog(view.saveGame, "Profile Setup Required", text, "", "OK", null);
			return false;
		} else {
			return true;
		}
	}
	@Override
	public String getUpFocusItem() {
		return "backButton";
	}
	public void profile() {
		if (popping) {
			return;
		}
		setSelectedItemIndex(0, false);
		if (profile == null) {
			profile = new Profile(view.getAnimation());
			// Both observers are filtered to this Profile instance as sender. They are registered
			// only once, because the panel is built only once.
			NotificationCenter.getDefaultCenter().addObserver(this, "loginStatusChanged", "PBProfileLoginStatusChanged", profile);
			NotificationCenter.getDefaultCenter().addObserver(this, "loginConfirmed", "PBProfileLoginConfirmed", profile);
		}
		profile.activate();
		showSlideoutContent(profile.getSequenceName(), profile.getDelegate());
		Analytics.logEvent("View Shown", "Profile", "view");
	}
	private void loginStatusChanged(Notification note) {
		boolean loggedIn = HumanPlayer.hasLoginInfo();
		// Both rows follow the current login state on every change, so logging out disables them
		// again.
		stats.setEnabled(loggedIn);
		trophies.setEnabled(loggedIn);
	}
	private void loginConfirmed(Notification note) {
		if (HumanPlayer.hasLoginInfo() && popMenuOnLogin) {
			if (NewUserHandler.getGamesPlayed() == 0) {
				Analytics.logEvent("Signed in");
			}
			view.popMenu();
			popping = true;
		} else {
			// Reached when the login is confirmed but the menu should stay open, or when no login
			// info exists yet. The profile panel is slid in again.
			showSlideoutContent(profile.getSequenceName(), profile.getDelegate());
		}
	}
	private void stats() {
		if (profile != null) {
			profile.deactivate();
		}
		// Unlike Profile, the stats and trophy panels are built anew on every selection.
		Stats stats = new Stats(view.saveGame, view.getAnimation());
		Analytics.logEvent("View Shown", "Career Stats", "view");
		showSlideoutContent("slideout_stats", stats.getDelegate());
		setSelectedItemIndex(1, false);
	}
	private void trophies() {
		if (profile != null) {
			profile.deactivate();
		}
		Analytics.logEvent("View Shown", "Trophy Room", "view");
		TrophyRoom trophies = new TrophyRoom(view.saveGame, view.getAnimation());
		showSlideoutContent("slideout_trophies", trophies.getDelegate());
		setSelectedItemIndex(2, false);
	}
}
