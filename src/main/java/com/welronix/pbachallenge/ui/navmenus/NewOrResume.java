/*
 * Shows a two-row menu titled Practice or Multiplayer by the constructor flag, offering to
 * continue the saved game or start a new one. Continue hides the menu first and resumes only when
 * the menu-disappeared notification arrives, so the game scene gets its controller after the menu
 * is gone. New pushes either the quickplay setup menu or the local multiplayer menu, chosen by the
 * same flag.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class NewOrResume extends MainNavMenu
{
	private boolean quickplay;
	protected NewOrResume(MenuView menuView, boolean practice)
	{
		super(practice ? "Practice" : "Multiplayer", menuView);
		quickplay = practice;
		addItem("Continue", null, null, this::continueGame).setPulsing(true);
		addItem("New", null, null, this::newGame);
		setScrolls(true);
	}
	
	private void continueGame()
	{
		view.setOnScreen(false);
		// The observer is registered by method name; resumeGameAfterMenuClosed removes it on its
		// first call, so a later disappearance does not resume a second time.
		NotificationCenter.getDefaultCenter().addObserver(this, "resumeGameAfterMenuClosed", "PBMainMenuViewDidDisappear", null);
	}
	private void newGame()
	{
		view.pushMenu(quickplay ? new QuickPlayMenu(view) : new LocalMultiplayerMenu(view), true);
	}
	private void resumeGameAfterMenuClosed(Notification note)
	{
		NotificationCenter.getDefaultCenter().removeObserver(this, "PBMainMenuViewDidDisappear", null);
		GameController controller = null;
		GameState state = view.saveGame.gameStates.getCurrentState(GameSeries.Category.Normal);
		if(state.getSeries() instanceof GameSeries.PracticeGameSeries) {
			controller = GameControllerFactory.getCurrentGameController(state);
		} else {
			// When the current normal state is not a practice series, the assertion reports it and
			// controller stays null, so the fallback below returns the menu to its root and shows
			// it again.
			Assert.isTrue(false, "Expected to be resuming a practice game, but instead the current state was %s", state);
		}
		if(controller != null) {
			view.saveGame.gameScene.setController(controller);
		} else {
			Log.w("Unable to resume practice game");
			view.popToRoot();
			view.setOnScreen(true);
		}
	}
}
