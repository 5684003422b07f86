/*
 * Shows the in-game pause menu as an animated overlay on the game scene and routes its buttons to
 * resume, forfeit, main menu or settings. The constructor builds an AnimationView from one shared
 * cached animation, and displayInParent attaches the view, fills in the challenge and oil texts,
 * takes key and focus input and plays "pauseIn". PauseScreenAnimationDelegate handles the button
 * actions and the sequence-finished callbacks, and the animating flag blocks input while a
 * transition runs. Resuming plays "pauseOut" before calling the delegate, while menu, forfeit and
 * settings fade the screen to black, remove the overlay and then swap the scene controller.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.components.GameRules;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.InstructionsView;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.TestLabViewLogger;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PauseScreen extends View implements GameScene.GameSceneView
{
	/**
	 * Chooses what fadeOutAnd does once the screen has faded to black.
	 */
	public static enum PauseMenuAction {GOTO_MAIN_MENU, FORFEIT_GAME, GOTO_SETTINGS}

	public interface PauseScreenDelegate
	{
		/**
		 * Checked after the forfeit dialog returns OK: true fades out, forfeits and goes to the
		 * main menu, and false removes the screen at once and forfeits in place.
		 */
		boolean shouldReturnToMenuOnForfeit();
		void resume();
		void forfeit();
	}

	private class PauseScreenAnimationDelegate extends AnimationDelegate
	{
		@Override
		public void didFinishSequence (AnimationView view, final AnimationSequence sequence)
		{
			// Only the end of "pauseOut" finishes a resume, so delegate.resume runs after the exit
			// animation and after the screen has been detached.
			if (sequence.getName().equals("pauseOut"))
			{
				removePauseScreen();
				delegate.resume();
			}
			else if (sequence.getName().equals("pauseIn"))
			{
				// Input stays blocked until the entrance animation ends, because every button
				// action and escapePressed check animating.
				animating = false;
			}
		}

		@Override
		public void applyStaticConfig (AnimationView animView, AnimatedViewInfo view, View element)
		{
			super.applyStaticConfig(animView, view, element);

			// The oil button acts as an on/off switch whose starting state is read from the alley
			// each time the static config is applied.
			if (view.getIdentifier().equals("pauseMenuButton4"))
			{
				AnimationButton button = (AnimationButton)element;
				button.setBehavior(AbstractButton.Behavior.SWITCH);
				button.setSelected(saveGame.gameScene.getAlley().getOilShowing());
			}
		}

		private void resumeGame()
		{
			if (animating)
				return;
			// Focus is cleared before the exit animation starts, so no menu item stays highlighted
			// while the screen closes.
			FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
			animating = true;
			animationView.setSequence(animation.getSequence("pauseOut"));
		}

		private void mainMenu()
		{
			if (animating)
				return;
			fadeOutAnd(PauseMenuAction.GOTO_MAIN_MENU);
		}

		/**
		 * Undoes displayInParent: it releases key input, drops the focus layer, lets the top bar
		 * move its focus items, and then detaches and logs the hide. It does not notify the
		 * delegate, so callers decide whether to resume or forfeit.
		 */
		protected void removePauseScreen ()
		{
			saveGame.gameScene.popKeyView(PauseScreen.this);
			FocusManager.getSharedManager().removeLayer(myLayer);
			TopBar.getSharedTopBar().moveFocusItems();
			removeFromParent();
			Analytics.logEvent("View Hidden", "Pause Menu", "view");

		}

		private void instructions()
		{
			if (animating)
				return;
			(new InstructionsView(saveGame)).display();
		}

		private void toggleOil()
		{
			if (animating)
				return;

			AlleyView alley = saveGame.gameScene.getAlley();
			// Flips the alley's oil display using the current game's pattern, then rewrites the
			// label from the new state.
			alley.setOilShowing(gameContext.game().getOilPattern(), !alley.getOilShowing());

			updateOilText();
		}

		private void forfeitGame()
		{
			if (animating)
				return;

			// With no game there is nothing to forfeit, so the method logs, asserts and returns
			// without opening the dialog.
			if (gameContext.game() == null)
			{
				Log.tagD("PauseScreen", "Not allowing forfeit because there is no game.");
				Assert.fail("game is null for %s", gameContext);
				return;
			}
			String more;
			switch(gameContext.game().getGameType())
			{
				case TournamentSingle:
				case TournamentVsAI:
					more = "You will lose this game and withdraw from the tournament.";
					break;
				case ProgressiveVsAI:
				case ProgressivePinfall:
					more = "You will lose this game and it will count as a loss.";
					break;
				default:
					more = "You will lose this game.";
			}

			// Only an OK result goes on to forfeit, and any other result leaves the pause screen
			// open.
			DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, "Forfeit Game?", more, "Give up?", "OK", "Cancel");
			if (result == DialogView.DialogResult.OK)
			{
				if (delegate.shouldReturnToMenuOnForfeit())
				{
					fadeOutAnd(PauseMenuAction.FORFEIT_GAME);
				}
				else
				{
					removePauseScreen();
					delegate.forfeit();
				}
			}
		}

		/**
		 * Callers check animating before calling this, and it sets the flag at once so no other
		 * action can start during the fade. The work runs in the callback of a 0.25 s fade to
		 * opaque black, after the animation is stopped and the screen is removed.
		 */
		public void fadeOutAnd(final PauseMenuAction action)
		{
			animating = true;

			Director.fadeOut(0.25f, new RGBAColor(0, 0, 0, 1), new Runnable()
			{
				@Override
				public void run ()
				{
					animationView.setSequence(null);
					removePauseScreen();

					switch(action)
					{
						// Forfeiting goes on into GOTO_MAIN_MENU, so the scene returns to the root
						// main menu after the delegate forfeits.
						case FORFEIT_GAME:
							delegate.forfeit();
							// falls through to return to the main menu
						case GOTO_MAIN_MENU:
							
							saveGame.gameScene.getMainMenu().popToRoot();
							saveGame.gameScene.setController(new MenuController(saveGame));
							MainApplication mainApp = MainApplication.getMainApplication();
							mainApp.showRateInterstitial();
							Director.fadeIn(0.25f);
							break;
						case GOTO_SETTINGS:
							SettingsMenuView settings = new SettingsMenuView(saveGame);
							// The game controller is kept so that it can be put back when the
							// settings menu is done.
							final GameScene.Controller originalController = PauseScreen.this.saveGame.gameScene.getController();
							settings.setRunWhenDone(new Runnable()
							{
								@Override
								public void run ()
								{
									// Interaction is turned off for the duration of the fade back,
									// so no input reaches either controller mid-swap.
									Director.getKeyWindow().setInteractionEnabled(false);
									Director.fadeOut(0.25f, new RGBAColor(0, 0, 0, 1), new Runnable()
									{
										@Override
										public void run ()
										{
											saveGame.gameScene.setController(originalController);
											Director.fadeIn(0.25f);
											Director.getKeyWindow().setInteractionEnabled(true);
										}
									});
								}
							});

							PauseScreen.this.saveGame.gameScene.setController(settings.getController());
							Director.fadeIn(0.25f);
							break;
						default:
							Director.fadeIn(0.25f);
							break;
					}
				}
			});
		}

		private void settings()
		{
			if (animating)
				return;

			fadeOutAnd(PauseMenuAction.GOTO_SETTINGS);
		}
	};

	public final SaveGame saveGame;
	private Animation animation;
	private AnimationView animationView;
	private PauseScreenDelegate delegate;
	/**
	 * True from displayInParent until "pauseIn" finishes, and again from the start of a resume or
	 * fade onward.
	 */
	private boolean animating;
	private PauseScreenAnimationDelegate animationDelegate;

	private GameContext gameContext;

	/**
	 * The focus layer of this screen, which is pushed while it is shown and removed by
	 * removePauseScreen.
	 */
	private FocusLayer myLayer;

	/**
	 * Shared by all instances, so the property writes made by configureForGame and updateOilText
	 * persist into later pause screens until they are overwritten.
	 */
	private static Animation cachedAnimation;

	public PauseScreen(SaveGame aSaveGame)
	{
		saveGame = aSaveGame;

		setSize(Director.screenSize);

		// The layer is created and given this view as a root here, then taken off the stack again
		// below, and displayInParent pushes it back.
		myLayer = FocusManager.getSharedManager().pushLayer();
		myLayer.addValidRootView(this);

		animation = loadAnimation();
		animationDelegate = new PauseScreenAnimationDelegate();
		
		animationView = new AnimationView();
		animationView.setDelegate(animationDelegate);
		animationView.setSequence(animation.getSequence("pauseIn"));
		// Centers the view on screen: for a screen width of 1024 and a view width of 600, x is
		// (1024 - 600) / 2 = 212.
		animationView.setPosition((int)(0.5f*(Director.screenSize.width - animationView.getWidth())),(int) (0.5f*(Director.screenSize.height - animationView.getHeight())));
		FocusManager.getSharedManager().removeLayer(myLayer);
		setPassThroughTouches(true);
		addSubview(animationView);
	}
	
	@Override
	public GameScene.GameSceneLayers getGameSceneLayer ()
	{
		return GameScene.GameSceneLayers.PAUSE_SCREEN;
	}

	public void configureForGame(GameController controller)
	{
		updateOilText();

		gameContext = controller.getGameContext();
		GameRules rules = controller.getRules();
		String desc = rules.getChallengeDescription();
		RewardType rewardType = rules.getChallengeRewardType();
		int rewardAmt = rules.getChallengeRewardAmount();
		boolean challengeComplete = rules.getChallengeCompleted();

		if (desc == null)
		{
			// Without a challenge, the status sub-sequence is cleared and the method returns,
			// leaving the description and reward properties as they were.
			AnimationUtils.setPropertyInAllSequences(animation, "challengeStatus", AnimationSequence.Property.SEQUENCE_NAME, null);
			return;
		}

		AnimationUtils.setPropertyInAllSequences(animation, "challengeDescription", AnimationSequence.Property.TEXT, desc);

		AnimationUtils.setPropertyInAllSequences(animation, "challengeStatus", AnimationSequence.Property.SEQUENCE_NAME, challengeComplete ? "challengeComplete" :  "challengeIncomplete");

		AnimationUtils.setProperty(animation, "challengeReward", "rewardAmt", AnimationSequence.Property.TEXT, String.valueOf(rewardAmt));

		// The energy bolt is used for any reward type other than PINS, TICKETS or EXP.
		String rewardImg = "energy_bolt.ctx";
		switch (rewardType)
		{
			case PINS:
				rewardImg = "currency_pin_small_rotated.ctx";
				break;
			case TICKETS:
				rewardImg = "currency_ticket_small.ctx";
				break;
			case EXP:
				rewardImg = "text_exp.ctx";
				break;
		}

		AnimationUtils.setProperty(animation, "challengeReward", "rewardType", AnimationSequence.Property.IMAGE_NAME, rewardImg);

	}

	public void displayInParent(View parent, GameController controller, View topBar, View troughView)
	{
		FirebaseCrashlytics.getInstance().setCustomKey("last_dialog", "pause");
		Analytics.logEvent("View Shown", "Pause Menu", "view");

		FocusManager.getSharedManager().reactivateDisplayer();
		parent.addSubview(this);
		// Set before the sequence restarts, so input stays blocked until "pauseIn" finishes.
		animating = true;

		// Runs before "pauseIn" is restarted below, so the new texts are in place when the
		// sequence is set.
		configureForGame(controller);
		saveGame.gameScene.pushKeyView(this);
		
		myLayer.setFocus("pauseMenuButton", FocusDisplayer.NavigationType.PROGRAMMATIC);
		FocusManager.getSharedManager().pushLayer(myLayer);
		// Sends left navigation from the top bar into the pause menu and clears its middle and
		// right targets while the menu is open.
		TopBar.getSharedTopBar().setFocusNavigationLeft("pauseMenuGroup");
		TopBar.getSharedTopBar().setFocusNavigationMiddle(null);
		TopBar.getSharedTopBar().setFocusNavigationRight(null);
		TopBar.getSharedTopBar().moveFocusItems();

		animationView.setSequence(animation.getSequence("pauseIn"));
		animationView.setCurrentTime(0);
		
		float freeTop = topBar.getY() + topBar.getHeight();
		float freeBottom = troughView.getY();
		float freeHeight = freeBottom - freeTop;
		
		// Centers the menu vertically in the gap between the top bar and the trough: with the top
		// bar ending at 80, the trough at 680 and a view height of 400, y is 80 + (600 - 400) / 2
		// = 180.
		animationView.setPosition((int)(0.5f*(Director.screenSize.width - animationView.getWidth())), (int) (freeTop + 0.5f*(freeHeight - animationView.getHeight())));
		
		TestLabViewLogger.logViewUpdated(parent, true);
	}

	public void setDelegate(PauseScreenDelegate theDelegate)
	{
		delegate = theDelegate;
	}

	public PauseScreenDelegate getDelegate()
	{
		return delegate;
	}

	@Override
	public boolean escapePressed(KeyEvent e)
	{
		if (!animating)
		{
			animationDelegate.resumeGame();
		}
		// Escape is always consumed, even during a transition, when it is ignored.
		return true;
	}

	public boolean isShowing()
	{
		return isVisibleOnScreen();
	}

	private void updateOilText()
	{
		AnimationUtils.setPropertyInAllSequences(animation, "oilText", AnimationSequence.Property.TEXT, (saveGame.gameScene.getAlley().getOilShowing() ? "Oil: ON" : "Oil: OFF"));
	}

	public void instantlyHidePauseScreen()
	{
		// Removes the screen without any animation and without calling delegate.resume, and only
		// while it is visible.
		if (isShowing())
			animationDelegate.removePauseScreen();

	}

	public static void loadAndCacheAnimation()
	{
		cachedAnimation = Animation.load("pauseScreen.animation", true);
	}

	private synchronized Animation loadAnimation()
	{
		// Loads on first use if loadAndCacheAnimation has not been called beforehand.
		if(cachedAnimation == null){
			loadAndCacheAnimation();
		}
		return cachedAnimation;
		
	}
}
