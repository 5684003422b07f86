/*
 * Builds the practice setup menu: three selectable rows for opponent, location and oil pattern,
 * backed by one QuickplaySetup that owns the choices and the slideout content. The setup posts
 * notifications back: a settings change updates the matching row's subtitle, and a mode-change
 * request moves the selected row and the focus. Tapping a row, appearing or reappearing shows the
 * setup's slideout in the matching mode; with focus navigation, left and right scroll the setup's
 * choices and confirm moves focus into the slideout.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.ui.MainMenuView;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MainNavRowItem;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.QuickplaySetup;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class QuickPlayMenu extends MainNavMenu
{
	/**
	 * Row order fixes the indexes 0, 1 and 2 used by setSelectedItemIndex, changeMode and the
	 * menuItem focus names.
	 */
	protected MainNavRowItem opponentItem;
	protected MainNavRowItem locationItem;
	protected MainNavRowItem oilItem;

	private QuickplaySetup setup;
	
	protected QuickPlayMenu(MenuView menuView)
	{
		this("Practice", menuView);
	}
	public QuickPlayMenu(String title, MenuView menuView)
	{
		super(title, menuView);
		// createSetup can be overridden, so a subclass supplies its own setup before the rows read
		// their subtitles from it.
		setup = createSetup();
		opponentItem = addItem("Opponent", setup.getSelectedItemName(QuickplaySetup.Mode.OPPONENT), this::opponent);
		locationItem = addItem("Location", setup.getSelectedItemName(QuickplaySetup.Mode.LOCATION), this::location);
		oilItem = addItem("Oil Pattern", setup.getSelectedItemName(QuickplaySetup.Mode.OIL_PATTERN), this::oil);
		// The oil row is enabled only when the setup allows an oil choice; settingsChanged
		// re-evaluates this after each location change.
		oilItem.setEnabled(setup.canSelectOil());
		
		// Both observers listen only to notifications posted by this setup instance.
		NotificationCenter.getDefaultCenter().addObserver(this, "settingsChanged", "PBQuickplaySettingsChanged", setup);
		NotificationCenter.getDefaultCenter().addObserver(this, "changeMode", "PBQuickplayModeNeedsChange", setup);
		setSelectedItemIndex(0, false);
	}
	
	protected QuickplaySetup createSetup()
	{
		return new QuickplaySetup(view.saveGame);
	}
	
	/**
	 * Only the row for the setup's current mode is updated. A location change also refreshes the
	 * oil row, re-reading whether oil can be chosen and the selected oil name.
	 */
	private void settingsChanged(Notification notification)
	{
		QuickplaySetup.Mode mode = setup.getMode();
		String name;
		MainNavRowItem item;
		name = setup.getSelectedItemName(mode);
		switch(mode) {
		case OPPONENT:
			item = opponentItem;
			break;
		case LOCATION:
			item = locationItem;
			break;
		case OIL_PATTERN:
			item = oilItem;
			break;
		default:
			item = null;
		}
		item.setSubtitle(name);
		if(mode == QuickplaySetup.Mode.LOCATION) {
			oilItem.setEnabled(setup.canSelectOil());
			oilItem.setSubtitle(setup.getSelectedItemName(QuickplaySetup.Mode.OIL_PATTERN));
		}
	}
	/**
	 * Maps the requested mode to its row index; for example OIL_PATTERN gives 2, and any mode
	 * other than location or oil gives 0.
	 */
	private void changeMode(Notification note)
	{
		QuickplaySetup.Mode newMode = (QuickplaySetup.Mode)note.getUserInfo().get("mode");
		int index;
		switch(newMode) {
		case LOCATION:
			index = 1;
			break;
		case OIL_PATTERN:
			index = 2;
			break;
		default:
			index = 0;
		}
		setSelectedItemIndex(index, true);
		int selectedIndex = index;
		// Slideout and focus changes run on the main thread: the menu list group's last-focused
		// item is set to the chosen row, and focus lands on the shop item at the setup's selected
		// index for that mode.
		Director.runOnMainThread("changeMode", () -> {
			showSlideout(newMode);
			FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
			layer.getFocusGroup("menuListGroup", true).setLastFocused(layer.getFocusItem("menuItem" + selectedIndex));
			layer.setFocus("shopItem" + setup.getSelectedItemIndex(newMode), FocusDisplayer.NavigationType.PROGRAMMATIC);
		});
	}
	
	/**
	 * Builds a selectable row with its image argument left null and appends it to this menu.
	 */
	private MainNavRowItem addItem(String mainText, String subtext, Runnable action)
	{
		MainNavRowItem item = new MainNavRowItem(mainText, subtext, null, action);
		item.setSelectable(true);
		addItem(item);
		return item;
	}
	
	@Override
	public void menuDidAppear() 
	{
		super.menuDidAppear();
		Analytics.logEvent("View Shown", "Quickplay", "view");
		showSlideout(QuickplaySetup.Mode.OPPONENT);
	}
	@Override
	public void slideoutDidAppear()
	{
		// The exact class check keeps subclasses of this menu from showing the quickplay tutorial.
		if(getClass() == QuickPlayMenu.class) {
			Tutorials.display(view.saveGame, Tutorials.Message.QUICKPLAY_MENU, false);
		}
	}
	@Override
	public void menuDidReappear()
	{
		super.menuDidReappear();
		
		// Falls back to the opponent slideout when the setup has no mode yet.
		QuickplaySetup.Mode mode = setup.getMode();
		if(mode == null) {
			mode = QuickplaySetup.Mode.OPPONENT;
		}
		showSlideout(mode);
	}
	
	@Override
	public FocusableItem createMenuFocusItem(int index, AnimationButton button, FocusableItem navRowItem)
	{
		// Each row's focus leaf calls this menu's scrollLeft, scrollRight and focusRightContent by
		// name, and click-on-focus runs the row's action, showing its slideout, as soon as focus
		// reaches it.
		ButtonFocusLeaf item = (ButtonFocusLeaf)super.createMenuFocusItem(index, button, navRowItem);
		item.setTarget(this);
		item.setNavigationAction(FocusDisplayer.NavigationType.LEFT, "scrollLeft");
		item.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, "scrollRight");
		item.setNavigationAction(FocusDisplayer.NavigationType.CONFIRM, "focusRightContent");
		item.setClickOnFocus(true);
		return item;
	}
	@Override
	public String getUpFocusItem()
	{
		return "backButton";
	}

	
	protected void opponent()
	{
		showSlideout(QuickplaySetup.Mode.OPPONENT);
		setSelectedItemIndex(0, false);
	}
	private void location()
	{
		showSlideout(QuickplaySetup.Mode.LOCATION);
		setSelectedItemIndex(1, false);
	}
	private void oil()
	{
		showSlideout(QuickplaySetup.Mode.OIL_PATTERN);
		setSelectedItemIndex(2, false);
	}
	
	private void scrollLeft()
	{
		setup.scroll(-1);
	}
	private void scrollRight()
	{
		setup.scroll(1);
	}
	
	/**
	 * A locked selection sends focus to that item's shop entry; otherwise focus goes to the enter
	 * button.
	 */
	protected void focusRightContent()
	{
		String newFocus;
		if(setup.isSelectedItemLocked(setup.getMode())) {
			newFocus = "shopItem" + setup.getSelectedItemIndex(setup.getMode());
		} else {
			newFocus = "buttonEnter";
		}
		FocusManager.getSharedManager().getCurrentLayer().setFocus(newFocus, FocusDisplayer.NavigationType.CONFIRM);
	}
	
	/**
	 * setMode runs only on a real change, so showing the same mode again keeps the setup's current
	 * state.
	 */
	protected void showSlideout(QuickplaySetup.Mode mode)
	{
		if(setup.getMode() != mode) {
			setup.setMode(view.getAnimation(), mode);
		}
		showSlideoutContent("slideout_quickplay", setup.getDelegate());
	}
	
	/**
	 * Resets the main menu to its root and pushes a fresh practice menu.
	 */
	public static void openQuickplayMenu(SaveGame saveGame)
	{
		MainMenuView view = saveGame.gameScene.getMainMenu();
		view.popToRoot();
		view.pushMenu(new QuickPlayMenu(view), false);
	}
}
