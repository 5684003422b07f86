/*
 * Adapts the quick-play menu for local multiplayer: row 0 opens an opponent setup slideout, which
 * every appearance or reappearance reopens before setting default focus. One
 * LocalMultiplayerSetup, created lazily by createSetup, backs both the opponent and the quick-play
 * slideouts. A notification observer copies the opponent name into the opponent row's subtitle.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.LocalMultiplayerSetup;
import com.welronix.pbachallenge.ui.navcontent.QuickplaySetup;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class LocalMultiplayerMenu extends QuickPlayMenu
{
	public LocalMultiplayerMenu(MenuView menuView)
	{
		super("Multiplayer", menuView);
	}

	@Override
	public void menuDidAppear()
	{
		menuOpen();
		setDefaultFocusItem();
	}

	@Override
	public void menuDidReappear()
	{
		menuOpen();
		setDefaultFocusItem();
	}

	private void menuOpen()
	{
		opponent();
	}

	// Called by the notification center when the opponent name changes
	private void opponentNameUpdated(Notification note)
	{
		// The observer is registered by this method's name as a string, so renaming it silently
		// breaks the subtitle update.
		opponentItem.setSubtitle(setup.getOpponentName());
	}

	@Override
	protected QuickplaySetup createSetup()
	{
		// The setup and its observer are created only once; later calls return the same instance.
		if ( setup == null )
		{
			setup = new LocalMultiplayerSetup(view.saveGame, view.getAnimation());
			NotificationCenter.getDefaultCenter().addObserver(this, "opponentNameUpdated", "PBAMultiplayerSetupPlayerNameUpdated", setup);
		}
		return setup;
	}

	@Override
	protected void opponent()
	{
		showSlideoutContent("slideout_localMultiplayer", setup.getDelegate());
		// Selects row 0 so the highlighted row matches the opponent slideout now shown.
		setSelectedItemIndex(0, false);
	}

	@Override
	protected void showSlideout(QuickplaySetup.Mode playmode)
	{
		// The mode is set on the shared setup before its delegate is shown in the quick-play
		// slideout.
		setup.setMode(view.getAnimation(), playmode);
		showSlideoutContent("slideout_quickplay", setup.getDelegate());
	}

	@Override
	public FocusableItem createMenuFocusItem(int myIndex, AnimationButton animButton, FocusableItem focusParent)
	{
		ButtonFocusLeaf ret = (ButtonFocusLeaf)super.createMenuFocusItem(myIndex, animButton, focusParent);

		if ( myIndex == 0 )
		{
			// clear the default actions and move focus to the enter button
			ret.setNavigationAction(FocusDisplayer.NavigationType.LEFT, null);
			// Right and confirm both go to the enter button, and left loses its default action.
			ret.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, null);
			ret.setNavigationAction(FocusDisplayer.NavigationType.CONFIRM, null);
			ret.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "buttonEnter");
			ret.setNextFocus(FocusDisplayer.NavigationType.CONFIRM, "buttonEnter");
		}

		return ret;
	}

	private LocalMultiplayerSetup setup;
}
