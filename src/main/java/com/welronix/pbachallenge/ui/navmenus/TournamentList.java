/*
 * Lists each tournament of one circuit as a row that shows its star state, a new-tournament marker
 * and any banner image. A locked tournament with a future unlock date shows a date instead of its
 * subtitle. Row tags are tournament indexes within the circuit, and lastSelectedTournament and
 * visibleTournament hold such indexes, or -1 for none. Choosing a row shows a venue download
 * prompt when the venue cannot be loaded, or the tournament info panel otherwise; each panel is
 * created once and then reconfigured. With focus navigation, the chosen row's right and confirm
 * moves point at the shown panel's main button. openToTournament rebuilds the menu stack so that a
 * given tournament is the visible row.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.TournamentNavRowItem;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.TournamentInfo;
import com.welronix.pbachallenge.ui.navcontent.TournamentVenueDownload;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.ui.Director;
import com.welronix.ui.control.AnimationButton;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TournamentList extends MainNavMenu {
	private Circuit circuit;

	private TournamentInfo info;
	private TournamentVenueDownload downloadPrompt;
	/**
	 * Captured at construction. Later lookups of row focus items use this layer even if another
	 * layer has become current.
	 */
	private FocusLayer myLayer;

	private int lastSelectedTournament = -1;
	private int visibleTournament = -1;

	protected TournamentList(Circuit circuit, Tournament venueTournament, MenuView view) {
		super(circuit.getName(), view);
		this.circuit = circuit;
		
		myLayer = FocusManager.getSharedManager().getCurrentLayer();
		
		int count = this.circuit.getTournamentCount();
		
		setScrolls(true);

		for (int ii = 0; ii < count; ii++) {
			Tournament tournament = this.circuit.getTournament(ii);
			StarState starState = tournament.getStarState(view.saveGame);
			Location location = Location.getLocation(tournament.getVenue());
			String title = tournament.getShortName();
			String str = tournament.getSubtitle();
			
			// The noLockedTournaments cheat flag skips the unlock-date text, so locked rows keep
			// their normal title and subtitle.
			if (!tournament.checkPrerequisitesSatisified(view.saveGame)) {
				if (!CheatCodes.noLockedTournaments) {
					Date unlockDate = tournament.getUnlockDate();
					
					if (unlockDate != null) {
						// The date is compared against the best-guess current timestamp, not just
						// the raw device clock.
						Date now = new Date(TimeUtils.bestGuessCurrentTimestamp());
						if (unlockDate.after(now)) {
							// Within a week of unlocking
							if (unlockDate.before(new Date(now.getTime() + 7*24*60*60*1000))) {
								title = "Coming Soon!";
							} else {
								title = "Unlocks On";
							}
							str = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(unlockDate);
						}
					}
				}
			}

			MainNavRowItem navItem;
			// The tournament's own banner is preferred, and the location's banner is the fallback.
			// A plain row is used only when neither exists.
			if ((tournament.getBannerImage() == null) && (location.getBannerImageName() == null)) {
				navItem = new MainNavRowItem(title, str, starState.getImageName(), this::showTournament);
			} else {
				String image = tournament.getBannerImage();
				if (image == null) {
					image = location.getBannerImageName();
				}
				TournamentNavRowItem tournamentItem = new TournamentNavRowItem(title, str, starState.getImageName(), this::showTournament);
				tournamentItem.setBackgroundImage(image);
				navItem = tournamentItem;
			}

			navItem.setIsNew(tournament.isUnplayed(view.saveGame));
			// The tag equals the circuit index, which showTournament stores and getItem(index)
			// later resolves.
			navItem.tag = ii;
			navItem.setSelectable(true);
			navItem.setGroupIndex(tournament.getGroupIndex());
			this.addItem(navItem);
		}

		// The default visible row is the current tournament's row, or -1. A tournament passed in
		// by openToTournament overrides it.
		this.visibleTournament = this.refreshTournamentListDisplay();
		if (venueTournament != null) {
			this.visibleTournament = this.circuit.getIndexOfTournament(venueTournament);
		}
	}

	private void showTournament(MainNavRowItem item) {
		// Any open download prompt is deactivated before the display switches to the new row.
		if (downloadPrompt != null) {
			downloadPrompt.deactivate();
		}
		lastSelectedTournament = item.tag;
		refreshTournamentInfoDisplay(true);
	}
	public void redisplayTournament() {
		// Re-runs the selection of the last chosen row; this is meaningful only after a row has
		// been chosen.
		showTournament(getItem(lastSelectedTournament));
	}
	@Override
	public void menuWillDisappear() {
		if (downloadPrompt != null) {
			downloadPrompt.deactivate();
		}
		// Both indexes are reset, so menuWillAppear does not reopen a panel and no row is reported
		// as visible.
		lastSelectedTournament = -1;
		visibleTournament = -1;
	}
	private void refreshTournamentInfoDisplay(boolean animate) {
		if (lastSelectedTournament != -1) {
			Tournament tournament = circuit.getTournament(lastSelectedTournament);
			Location location = Location.getLocation(tournament.getVenue());
			// The focused item's identifier is recorded before the panels change, so focus can
			// follow the button that replaces it.
			String oldFocusItem = null;
			
			String newFocusItem;
			
			if (MainApplication.getMainApplication().hasFocusNavigation()) {
				FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
				FocusableItem item = layer.getFocus();

				if (item != null) {
					oldFocusItem = item.getIdentifier();
				}
			}
			if (!VenuePackageLoader.getInstance().canLoadLocation(location)) {
				// Download
				if (downloadPrompt == null) {
					downloadPrompt = new TournamentVenueDownload(view.saveGame, view.getAnimation(), tournament, this);
				} else {
					downloadPrompt.reconfigure(tournament);
				}
				// When animate is false (from menuWillReappear), the panel's contents are updated
				// without sliding it in again.
				if (animate) {
					showSlideoutContent("slideout_downloadVenue", downloadPrompt.getDelegate());
				}
				newFocusItem = "button_downloadfree";
			} else {
				if (info == null) {
					info = new TournamentInfo(view);
				}
				info.setTournament(view.getAnimation(), tournament);
				if (animate) {
					showSlideoutContent("slideout_tourneyInfo", info.getDelegate());
				}
				newFocusItem = "buttonEnter";
			}

			if (MainApplication.getMainApplication().hasFocusNavigation()) {
				// "menuItem" plus the circuit index identifies this row's leaf in the captured
				// layer.
				FocusableItem focusItem = myLayer.getFocusItem("menuItem" + lastSelectedTournament);
				if (focusItem instanceof FocusLeaf) {
					FocusLeaf leaf = (FocusLeaf)focusItem;
					
					leaf.setNextFocus(FocusDisplayer.NavigationType.CONFIRM, newFocusItem);
					leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, newFocusItem);
				}
			
				// Focus moves only if it sat on one of the two panel buttons and the target button
				// differs. A null oldFocusItem fails both equals checks, so it is never
				// dereferenced. For example, focus is on "buttonEnter" and the venue now needs
				// downloading: focus is cleared, and after the 0.1 delay it is set to
				// "button_downloadfree".
				if (("button_downloadfree".equals(oldFocusItem) || "buttonEnter".equals(oldFocusItem)) && !oldFocusItem.equals(newFocusItem)) {
					myLayer.setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
					final String destinationItem = newFocusItem;
					Director.runOnMainThread(
							"refreshTournamentInfoDisplay", 
							(Runnable)()->FocusManager.getSharedManager().getCurrentLayer().setFocus(destinationItem, FocusDisplayer.NavigationType.PROGRAMMATIC), 
							0.1f);
				}
			}
		}
	}
	@Override
	public void menuWillReappear() {
		// The rows are refreshed before the info panel, so star states and enabled flags are
		// current when the panel is rebuilt.
		this.refreshTournamentListDisplay();
		refreshTournamentInfoDisplay(false);
		super.menuWillReappear();
	}
	@Override
	public void menuWillHide() {
		super.menuWillHide();
		if (downloadPrompt != null) {
			downloadPrompt.deactivate();
		}
	}
	@Override
	public void menuWillAppear() {
		this.refreshTournamentListDisplay();
		if (lastSelectedTournament != -1) {
			showTournament(this.getItem(lastSelectedTournament));
		}
	}

	@Override
	public String getUpFocusItem() {
		return "backButton";
	}

	private int refreshTournamentListDisplay() {
		int count = this.circuit.getTournamentCount();
		int displayRow = -1;
		// The current tournament is matched by reference, not by value.
		Tournament currentTournament = this.view.saveGame.gameStates.getCurrentTournament();

		for (int ii = 0; ii < count; ii++) {
			Tournament tournament = this.circuit.getTournament(ii);
			StarState starState = tournament.getStarState(this.view.saveGame);
			MainNavRowItem item = this.getItem(ii);

			item.setIsNew(tournament.isUnplayed(view.saveGame));
			item.setImageName(starState.getImageName());
			// Locked tournaments stay listed but cannot be chosen.
			item.setEnabled(starState != StarState.LOCKED);
			item.setPulsing(tournament == currentTournament);

			if (tournament == currentTournament) {
				displayRow = ii;
			}
		}
		// Returns the row of the current tournament, or -1 when this circuit does not contain it.
		return displayRow;
	}
	@Override
	public int getVisibleRow() {
		// Returns the index set in the constructor, or -1 after the menu has disappeared.
		return this.visibleTournament;
	}
	public static void openToTournament(SaveGame game, Tournament tournament) {
		MainMenuView mainMenuView = game.gameScene.getMainMenu();
		// The menu is popped to its root, then both menus are pushed in one call, leaving the
		// stack as root, circuit list, tournament list.
		mainMenuView.popToRoot();

		Circuit circuit = Circuit.getCircuitContainingTournament(tournament);
		CircuitList circuitList = new CircuitList(mainMenuView, circuit);
		TournamentList tournamentList = new TournamentList(circuit, tournament, mainMenuView);
		mainMenuView.pushMenus(false, circuitList, tournamentList);
	}
	@Override
	public FocusableItem createMenuFocusItem(int tag, AnimationButton button, FocusableItem left) {
		// Rows default to moving right and confirming into "buttonEnter".
		// refreshTournamentInfoDisplay points them at "button_downloadfree" when a venue needs
		// downloading.
		ButtonFocusLeaf leaf = (ButtonFocusLeaf)super.createMenuFocusItem(tag, button, left);
		leaf.setClickOnFocus(true);
		leaf.setNextFocus(FocusDisplayer.NavigationType.CONFIRM, "buttonEnter");
		leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "buttonEnter");
		return leaf;
	}
}
