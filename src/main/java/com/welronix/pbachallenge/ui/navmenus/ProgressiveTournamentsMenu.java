/*
 * Lists the visible progressive tournaments, adding a banner row for each one whose minimal
 * package can load and a plain row that downloads it otherwise. Download rows share the minimal
 * loader's finished and failed notifications: a finish rebuilds the whole list, while a failure
 * marks that tournament so any rebuild shows a retry subtitle instead of downloading again.
 * updateStates derives each banner's star image, pulse and new flag from saved event states and
 * tournament timing. Selecting a banner checks level, visibility, full content and login in turn,
 * then resumes an active saved series or opens a fresh board.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.gamedata.ProgressiveTournamentPackageLoader;
import com.welronix.pbachallenge.ui.CircuitNavRowItem;
import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.ProgressiveDialogGameBoard;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.ProgressiveTournamentDownload;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveGameStateManager;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProgressiveTournamentsMenu extends MainNavMenu
{
	/**
	 * Rows are added in this list's order; startDownload, showProgressiveTournament and
	 * packageLoadFailed use a row's tag or position as an index into it.
	 */
	private List<ProgressiveTournament> displayedProgressiveTournaments;
	/**
	 * Keyed by tournament identifier and holding only banner rows, so updateStates never touches
	 * the plain download rows.
	 */
	private HashMap<String, CircuitNavRowItem> eventItems;
	/**
	 * Survives list rebuilds, so a tournament whose download failed gets a retry subtitle instead
	 * of an automatic new download; startDownload clears the mark when the user retries.
	 */
	private List<ProgressiveTournament> tournamentsThatFailedMinimalDownload = new ArrayList<>();
	/**
	 * Created by the first selection that needs the full content and reused through reconfigure
	 * afterwards; it is deactivated whenever the menu appears, hides or another tournament is
	 * picked.
	 */
	private ProgressiveTournamentDownload downloadPrompt;
	
	public ProgressiveTournamentsMenu(String title, MenuView menuView)
	{
		super(title, menuView);
		setScrolls(true);
		populateList();
	}
	protected ProgressiveTournamentsMenu(MenuView view)
	{
		this("Events", view);
	}
	
	/**
	 * Rebuilds eventItems from scratch but only adds rows, so a caller that repopulates must
	 * remove all items first, as packageLoaded does.
	 */
	private void populateList()
	{
		ProgressiveTournament.refreshActiveTournaments();
		displayedProgressiveTournaments = ProgressiveTournament.getVisibleTournaments(view.saveGame);
		eventItems = new HashMap<>();
		
		ProgressiveTournamentPackageLoader loader = ProgressiveTournamentPackageLoader.getMinimalInstance();
		for(ProgressiveTournament tourney : displayedProgressiveTournaments) {
			if(loader.canLoadObject(tourney)) {
				// The banner starts with the time-locked star; the updateStates call at the end
				// sets its real image.
				CircuitNavRowItem circuitItem = (CircuitNavRowItem)addBannerItem(tourney.getBanner(), StarState.TIME_LOCKED.getImageName(), this::showProgressiveTournament);
				eventItems.put(tourney.getIdentifier(), circuitItem);
				circuitItem.setPulseNew(true);
				
			} else {
				MainNavRowItem navRowItem = addItem(tourney.getName(), null, null, this::startDownload);
				if(tournamentsThatFailedMinimalDownload.contains(tourney)) {
					showDownloadError(navRowItem);
				} else {
					// Every missing tournament that has not failed starts downloading here; they
					// all use the one minimal loader instance, so the observer registration is
					// shared among them.
					startDownload(navRowItem);
				}
			}
		}
		updateStates();
	}
	private void packageLoadFailed(Notification note)
	{
		// The "obj" entry of the user info carries the tournament whose download failed.
		ProgressiveTournament tournament = (ProgressiveTournament)note.getUserInfo().get("obj");
		tournamentsThatFailedMinimalDownload.add(tournament);
		
		// Both observers are removed once no other row is still downloading. The next
		// startDownload adds them again.
		if(!hasPendingMinimalDownloads()) {
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", note.getObject());
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFailed", note.getObject());
		}
		
		// The row position equals the tournament's index because populateList added rows in list
		// order.
		showDownloadError(getItem(displayedProgressiveTournaments.indexOf(tournament)));
	}
	
	/**
	 * Any one finished download triggers a full rebuild: rows that can now load become banners,
	 * and still-missing tournaments that have not failed go through startDownload again, which
	 * registers the observers removed above.
	 */
	private void packageLoaded(Notification note)
	{
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", note.getObject());
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFailed", note.getObject());
		
		removeAllItems();
		populateList();
		
		// The view is refreshed only when this menu is on top; otherwise only the item list
		// changes.
		if(view.getCurrentMenu() == this) {
			view.refreshMenu();
		}
	}
	/**
	 * Removing before adding keeps one registration per notification even when several rows start
	 * downloads back to back. The row stays disabled until a failure re-enables it through
	 * showDownloadError.
	 */
	private void startDownload(MainNavRowItem item)
	{
		ProgressiveTournament tourney = displayedProgressiveTournaments.get(item.tag);
		tournamentsThatFailedMinimalDownload.remove(tourney);
		
		ProgressiveTournamentPackageLoader loader = ProgressiveTournamentPackageLoader.getMinimalInstance();
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", loader);
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFailed", loader);
		NotificationCenter.getDefaultCenter().addObserver(this, "packageLoaded", "PBAPackageLoadFinished", loader);
		NotificationCenter.getDefaultCenter().addObserver(this, "packageLoadFailed", "PBAPackageLoadFailed", loader);
		loader.download(tourney);
		
		item.setSubtitle("Loading...");
		item.setEnabled(false);
	}
	/**
	 * True while any displayed tournament is neither loadable nor marked failed, that is, still
	 * downloading, judged against the list from the last populateList.
	 */
	private boolean hasPendingMinimalDownloads()
	{
		ProgressiveTournamentPackageLoader loader = ProgressiveTournamentPackageLoader.getMinimalInstance();
		for(ProgressiveTournament tourney : displayedProgressiveTournaments) {
			if(!loader.canLoadObject(tourney) && !tournamentsThatFailedMinimalDownload.contains(tourney)) {
				return true;
			}
		}
		return false;
	}
	private void showDownloadError(MainNavRowItem item)
	{
		item.setSubtitle("Error - Tap to try again");
		item.setEnabled(true);
	}
	
	@Override
	public void menuWillAppear()
	{
		// Star states are recomputed each time the menu appears, so banners reflect the saved
		// progress at that moment.
		super.menuWillAppear();
		if(downloadPrompt != null) {
			downloadPrompt.deactivate();
		}
		updateStates();
	}
	@Override
	public void menuWillHide()
	{
		if(downloadPrompt != null) {
			downloadPrompt.deactivate();
		}
		super.menuWillHide();
	}
	@Override
	public void menuWillDisappear()
	{
		super.menuWillDisappear();
	}
	/**
	 * Star choice, in order: a started but unfinished saved series gives bronze; otherwise dead,
	 * then gold or incomplete while the timing is active, else time-locked. Example: an event with
	 * active timing that is neither dead nor completed, with max step 0 and failure count 0, gets
	 * the incomplete star and the new flag.
	 */
	private void updateStates()
	{
		SaveGameStateManager states = view.saveGame.gameStates;
		ProgressiveTournament.refreshActiveTournaments();
		List<GameState> gameStates = states.getAllCurrentStates(GameSeries.Category.Event);
		List<ProgressiveTournament> activeGames = new ArrayList<>();
		for(GameState state : gameStates) {
			// The cast expects every Event-category state to hold a progressive tournament series;
			// series whose tournament is null are skipped.
			GameSeries.ProgressiveTournamentGameSeries series = (GameSeries.ProgressiveTournamentGameSeries)state.getSeries();
			if(series.getProgressiveTournament() == null) {
				continue;
			}
			if(!series.atBeginning() && !series.isCompleted()) {
				activeGames.add(series.getProgressiveTournament());
			}
		}
		
		for(String id : eventItems.keySet()) {
			ProgressiveTournament tourney = ProgressiveTournament.getTournament(id);
			// Skips identifiers that getTournament no longer resolves after the refresh.
			if(tourney == null) {
				continue;
			}
			boolean isActive = activeGames.contains(tourney);
			eventItems.get(id).setPulsing(isActive);
			StarState starState;
			if(isActive) {
				starState = StarState.BRONZE;
			} else if(tourney.isCurrentlyDead(view.saveGame)) {
				starState = StarState.DEAD;
			} else if(tourney.getTiming().isActive()) {
				starState = tourney.isCurrentlyCompleted(view.saveGame) ? StarState.GOLD : StarState.INCOMPLETE;
			} else {
				starState = StarState.TIME_LOCKED;
			}
			
			eventItems.get(id).setImageName(starState.getImageName());
			eventItems.get(id).setBackgroundImage(tourney.getBanner());
			eventItems.get(id).setIsNew(!isActive && tourney.getTiming().isActive() && tourney.getCurrentMaxStep(view.saveGame) == 0 && tourney.getCurrentFailureCount(view.saveGame) == 0);
		}
	}
	private void showProgressiveTournament(MainNavRowItem item)
	{
		ProgressiveTournament.refreshActiveTournaments();
		int index = item.tag;
		showProgressiveTournament(displayedProgressiveTournaments.get(index));
	}
	/**
	 * The checks run in this order, and the first that fails shows its dialog or prompt and
	 * returns: level, visibility, full content package, then login.
	 */
	public void showProgressiveTournament(ProgressiveTournament progTourney)
	{
		if(downloadPrompt != null) {
			downloadPrompt.deactivate();
		}
		
		// Visibility is recomputed here, so a row that is still listed can lead to the
		// inactive-event dialog.
		boolean isActive = ProgressiveTournament.getVisibleTournaments(view.saveGame).contains(progTourney);
		
		if(view.saveGame.experienceManager.getLevel() < progTourney.getMinLevel()) {
			AnimationDialog.showDialog(view.saveGame, "Events Locked", "This event unlocks at level " + progTourney.getMinLevel(), "Keep playing CAREER MODE!", "OK", null);
			return;
		}
		
		if(!isActive) {
			AnimationDialog.showDialog(view.saveGame, "Inactive Event", "This event is currently unavailable.", "Check for more events soon!", "OK", null);
			return;
		}
		if(!ProgressiveTournamentPackageLoader.getContentInstance().canLoadObject(progTourney)) {
			if(downloadPrompt == null) {
				downloadPrompt = new ProgressiveTournamentDownload(view.saveGame, view.getAnimation(), progTourney, this);
			} else {
				downloadPrompt.reconfigure(progTourney);
			}
			showSlideoutContent("slideout_downloadVenue", downloadPrompt.getDelegate());
			// With focus navigation, confirm or right on the first menu row leads to the download
			// button; focus is cleared now and set on that button by a short delayed main-thread
			// call.
			if(MainApplication.getMainApplication().hasFocusNavigation()) {
				FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
				FocusableItem topItem = layer.getFocusItem("menuItem0");
				if(topItem instanceof FocusLeaf) {
					((FocusLeaf)topItem).setNextFocus(FocusDisplayer.NavigationType.CONFIRM, "button_downloadfree");
					((FocusLeaf)topItem).setNextFocus(FocusDisplayer.NavigationType.RIGHT, "button_downloadfree");
					layer.setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
					Director.runOnMainThread("refreshTournamentInfoDisplay", () -> FocusManager.getSharedManager().getCurrentLayer().setFocus("button_downloadfree", FocusDisplayer.NavigationType.PROGRAMMATIC), 0.1f);
				}
			}
			return;
		}
		// Without login info the score sheet menu is pushed instead of opening the event.
		if(!HumanPlayer.hasLoginInfo()) {
			ScoreSheetMenu menu = new ScoreSheetMenu(view, true);
			view.pushMenu(menu, true);
			return;
		}
		// A saved state for this tournament that is still active becomes the current state and its
		// board is shown. An inactive one is finished as completed or forfeited and the search
		// goes on, so when none is active a fresh board opens for the tournament.
		for(GameState state : view.saveGame.gameStates.getAllCurrentStates(GameSeries.Category.Event)) {
			GameSeries.ProgressiveTournamentGameSeries series = (GameSeries.ProgressiveTournamentGameSeries)state.getSeries();
			if(series.getProgressiveTournament() == progTourney) {
				if(series.isActive()) {
					ProgressiveDialogGameBoard board = new ProgressiveDialogGameBoard(view.saveGame, state);
					view.saveGame.gameStates.setCurrentState(state);
					board.display();
				} else {
					view.saveGame.gameStates.finishGameSeries(state, series.isCompleted() ? GameState.GameFinishReason.COMPLETED : GameState.GameFinishReason.FORFEITED);
					continue;
				}
				return;
			}
		}
		new ProgressiveDialogGameBoard(view.saveGame, progTourney).display();
	}
	
	/**
	 * Resets the main menu to its root, then pushes a new events menu, whose constructor populates
	 * the list and starts any needed downloads.
	 */
	public static void openToProgressiveTournaments(SaveGame saveGame)
	{
		MainMenuView view = saveGame.gameScene.getMainMenu();
		view.popToRoot();
		view.pushMenus(false, new ProgressiveTournamentsMenu(view));
	}
}
