/*
 * Shows one-time tutorial overlays and records in shared preferences which ones have been seen.
 * display checks a Message's seen flag, marks it seen, and adds a TutorialView to the key window,
 * optionally running the modal input handler. The view steps through the message's sequences
 * inside one shared, lazily loaded tutorials animation. While attached to a window it counts
 * itself in tutorialsDisplayed, so shouldTransition can hold the game controller in SETUP. Message
 * keys its flag by constant name, while CONTROLS keys it per bowl and hook method, or per remote
 * or controller on TV.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.event.KeyEvent;

public class Tutorials extends GameController.GameComponentAdapter
{
	/**
	 * True when the current bowl or hook method lacks its interactive flag, and never on TV.
	 * Method 0 also counts as seen through the shared interactive key, and hook method 1 always
	 * counts as seen. Example: bowl method 1, hook method 1, "...:bowl:1" unset gives
	 * bowlDisplayed false, so the result is true off TV.
	 */
	public static boolean getInteractiveControlsNeedsDisplay()
	{
		Preferences prefs = Preferences.getSharedPreferences();
		int bowlMethod = prefs.getInt("controlsBowlMethod"), hookMethod = prefs.getInt("controlsHookMethod");

		boolean bowlDisplayed, hookDisplayed;

		boolean alreadyDisplayed = prefs.getBoolean("PBTutorials:displayed:interactive");
		bowlDisplayed = (bowlMethod == 0 && alreadyDisplayed) || prefs.getBoolean("PBTutorials:displayed:interactive:bowl:" + bowlMethod);
		hookDisplayed = (hookMethod == 0 && alreadyDisplayed) || hookMethod == 1 || prefs.getBoolean("PBTutorials:displayed:interactive:hook:" + hookMethod);

		return (!bowlDisplayed || !hookDisplayed) && !MainApplication.getMainApplication().isTVVariant();
	}

	/**
	 * Hook method 1 is skipped because the read side always treats it as seen. Clearing also
	 * clears the shared key, which would otherwise keep method 0 reading as seen.
	 */
	public static void setInteractiveControlsDisplayed(boolean value)
	{
		Preferences prefs = Preferences.getSharedPreferences();
		int bowlMethod = prefs.getInt("controlsBowlMethod");
		int hookMethod = prefs.getInt("controlsHookMethod");
		if (!value)
		{
			prefs.set("PBTutorials:displayed:interactive", false);
		}
		prefs.set("PBTutorials:displayed:interactive:bowl:" + bowlMethod, value);
		if (hookMethod != 1)
		{
			prefs.set("PBTutorials:displayed:interactive:hook:" + hookMethod, value);
		}
	}

	/**
	 * Besides each Message's own flag, writes the interactive bowl flags for methods 0 and 1, hook
	 * method 0, and both TV keys to the same value.
	 */
	public static void setAllTutorialsDisplayed(boolean value)
	{
		for (Message message : Message.values())
		{
			message.setDisplayed(value);
			setInteractiveControlsDisplayed(value);
			Preferences prefs = Preferences.getSharedPreferences();
			for (int i=0; i<2; i++)
			{
				prefs.set("PBTutorials:displayed:interactive:bowl:" + i, value);
			}
			prefs.set("PBTutorials:displayed:interactive:hook:0", value);
			prefs.set("PBATutorials:displayed:remote", value);
			prefs.set("PBATutorials:displayed:controller", value);
				
		}
	}

	/**
	 * The seen check must run before setDisplayed and the view's getSequences, because on TV
	 * CONTROLS.needsDisplay records whether a controller is present and those calls read it.
	 */
	public static void display(SaveGame saveGame, Message message, boolean blocksCurrentScene)
	{
		if (!message.needsDisplay())
			return;

		// Logs tutorial_begin only when CONTROLS is shown with no control-method flag set yet and
		// SPECIAL_BALLS is still unseen.
		if (message == Message.CONTROLS && !Message.CONTROLS.hasSeenAny())
		{
			if (Message.SPECIAL_BALLS.needsDisplay())
			{
				Analytics.logEvent("tutorial_begin");
			}
		}

		// Marked seen before the view exists, so a later display call for the same message returns
		// early.
		message.setDisplayed(true);

		TutorialView view = new TutorialView(saveGame, message);
		Director.getKeyWindow().addSubview(view);
		
		if (blocksCurrentScene)
		{
			// Remembered so that removing the view stops the modal input handler it started.
			view.modal = true;
			Director.startRunningModalInputHandler();
		}
	}

	/**
	 * Number of TutorialViews currently attached to a window, kept by didMoveFromWindow.
	 */
	private static int tutorialsDisplayed = 0;

	private static Animation animation;

	/**
	 * Loads once and caches in a static field, so the TV sequence swap also happens only once and
	 * "tutorialMaster" then names the controller version.
	 */
	public static Animation getAnimation()
	{
		if (animation == null)
		{
			animation = Animation.load("tutorials.animation", true);

			if (MainApplication.getMainApplication().isTVVariant())
			{
				// On TV, replace the master sequence with the controller version
				animation.removeSequence(animation.getSequence("tutorialMaster"));
				animation.renameSequence(animation.getSequence("tutorialMasterController"), "tutorialMaster");
			}
		}
		return animation;
	}

	/**
	 * Refuses only the SETUP to BOWLING transition, and only while at least one tutorial view is
	 * on a window.
	 */
	@Override
	public boolean shouldTransition(GameController controller, GameController.GameControllerState currentState, GameController.GameControllerState nextState)
	{
		if (tutorialsDisplayed == 0)
		{
			// Nothing to wait for when no tutorial is showing
			return true;
		}
		if (currentState != GameController.GameControllerState.SETUP)
			return true;
		if (nextState != GameController.GameControllerState.BOWLING)
			return true;
		return false;
	}

	private static class TutorialView extends View
	{
		private boolean modal;
		private final SaveGame saveGame;
		private Message message;

		public TutorialView(SaveGame saveGame, Message message)
		{
			this.saveGame = saveGame;
			// Called for its side effect: setupScreen and the constructor use the static
			// animation, which may not be loaded yet.
			getAnimation();
			this.message = message;

			setSize(Director.screenSize);

			animationView = new AnimationView();
			delegate = new TutorialAnimationDelegate();
			animationView.setDelegate(delegate);
			addSubview(animationView);

			// Fills in the first screen's properties before any sequence is set on the view.
			setupScreen(0);

			// Capture the focus layer created while the intro sequence is set
			FocusManager.getSharedManager().pushLayer();
			animationView.setSequence(animation.getSequence("tutorialsIn"));

			// Kept so the layer can be pushed again when the view joins a window and removed when
			// it leaves.
			myLayer = FocusManager.getSharedManager().popLayer();

			// Center the animation view once the sequence has set its size
			animationView.setPosition((int) ((Director.screenSize.width - animationView.getWidth()) * 0.5f), (int) ((Director.screenSize.height - animationView.getHeight()) * 0.5f));
		}

		/**
		 * Writes into the shared animation, so the values apply to every user of "tutorialMaster".
		 * The last screen gets the dismiss button: for CONTROLS with 3 sequences, index 2 gives
		 * 2+1 == 3 and so "buttonDismiss".
		 */
		private void setupScreen(int index)
		{
			AnimationUtils.setProperty(animation, "tutorialMaster", "tutorialSequence",
					AnimationSequence.Property.SEQUENCE_NAME, message.getSequences()[index]);
			AnimationUtils.setProperty(animation, "tutorialMaster", "tutorialButton",
					AnimationSequence.Property.SEQUENCE_NAME, (index+1 == message.getSequences().length ? "buttonDismiss" : "buttonNext"));
			AnimationUtils.setProperty(animation, "tutorialMaster", "tutorialTitle",
					AnimationSequence.Property.TEXT, message.title);
		}

		/**
		 * Index into message.getSequences(); only next advances it.
		 */
		private int screenIndex = 0;

		private AnimationView animationView;

		private TutorialAnimationDelegate delegate;
		private FocusLayer myLayer;

		private class TutorialAnimationDelegate extends AnimationDelegate
		{
			@Override
			public void didFinishSequence(AnimationView view, AnimationSequence sequence)
			{
				// The view removes itself only after the outro finishes, not when the last screen
				// is dismissed.
				if (sequence.getName().equals("tutorialsOut"))
				{
					removeFromParent();
				}
			}

			/**
			 * Presses are ignored while the button's parent has opacity below 0.1. Past the last
			 * screen it plays "tutorialsOut" instead, whose end removes the view.
			 */
			private void next(AnimationButton button)
			{
				if (button != null && button.getSuperview() != null && button.getSuperview().getOpacity() < 0.1f)
				{
					return;
				}

				screenIndex++;
				if (screenIndex >= message.getSequences().length)
				{
					animationView.setSequence(animation.getSequence("tutorialsOut"));
				}
				else
					setupScreen(screenIndex);	
			}

			/**
			 * Logs completion only when CONTROLS is already seen and SPECIAL_BALLS is not, then
			 * advances like next. A null button, as sent by escape, skips the opacity check.
			 */
			private void dismiss(AnimationButton button)
			{
				if (!Message.CONTROLS.needsDisplay()
						&& Message.SPECIAL_BALLS.needsDisplay())
				{
					Analytics.logEventWithTarget("tutorial_complete", 2);
					Analytics.logEventWithTarget("af_tutorial_completion", 4);
				}
				next(button);
			}
		}

		/**
		 * Attaching (from null to a window) counts the view, enables key events, and restores its
		 * focus layer; detaching undoes each of these and resets the game scene's key view. Moving
		 * directly between two windows matches neither branch.
		 */
		@Override
		public void didMoveFromWindow(Window from)
		{
			if (from == null && getWindow() != null)
			{
				tutorialsDisplayed++;
				getWindow().setSendKeyEvents(this, true);

				FocusManager.getSharedManager().pushLayer(myLayer);
				FocusManager.getSharedManager().getDisplayer().setNextKeyView(this);
			}
			else if (from != null && getWindow() == null)
			{
				tutorialsDisplayed--;

				saveGame.gameScene.resetKeyView();
				FocusManager.getSharedManager().removeLayer(myLayer);

				if (modal)
				{
					Director.stopRunningModalInputHandler();
				}
			}
			super.didMoveFromWindow(from);
		}

		@Override
		public boolean escapePressed(KeyEvent keyEvent)
		{
			// Can't dismiss until the last screen, but escape button event will still be intercepted
			if (screenIndex + 1 == message.getSequences().length)
			{
				delegate.dismiss(null);
			}
			// Always true, so escape is consumed on every screen.
			return true;
		}
	}

	public enum Message
	{
		CONTROLS("CONTROLS", "controls1", "controls2", "controls3")
		{
			// Set only by needsDisplay on TV; getDisplayedPreferenceKey and getSequences read it,
			// so they follow the controller state at the last needsDisplay call.
			private boolean displayForController;
			private String[] remoteSequences = new String[]{ "remote1", "remote2", "remote3", "remote4" };
			private String[] controllerSequences = new String[]{ "controller1", "controller2", "controller3" };

			@Override
			public boolean needsDisplay()
			{
				if (MainApplication.getMainApplication().isTVVariant())
				{
					displayForController = MainApplication.getMainApplication().isControllerPresent();
					return super.needsDisplay();
				}

				Preferences prefs = Preferences.getSharedPreferences();
				int bowlMethod = prefs.getInt("controlsBowlMethod"), hookMethod = prefs.getInt("controlsHookMethod");

				boolean bowlDisplayed, hookDisplayed;

				// The shared key counts as seen only for method 0. Example: bowl method 1 needs
				// "PBTutorials:displayed:controlsBowlMethod:1" itself.
				boolean alreadyDisplayed = prefs.getBoolean(getDisplayedPreferenceKey());
				bowlDisplayed = prefs.getBoolean(getDisplayedPreferenceKey("controlsBowlMethod", bowlMethod)) || (alreadyDisplayed && bowlMethod == 0);
				hookDisplayed = prefs.getBoolean(getDisplayedPreferenceKey("controlsHookMethod", hookMethod)) || (alreadyDisplayed && hookMethod == 0);

				return !bowlDisplayed || !hookDisplayed;						
			}

			@Override
			public void setDisplayed(boolean value)
			{
				// On TV a single flag is kept per remote or controller, chosen by the last
				// needsDisplay call.
				if (MainApplication.getMainApplication().isTVVariant())
				{
					super.setDisplayed(value);
					return;
				}

				Preferences prefs = Preferences.getSharedPreferences();

				int bowlMethod = prefs.getInt("controlsBowlMethod"), hookMethod = prefs.getInt("controlsHookMethod");
				prefs.set(getDisplayedPreferenceKey("controlsBowlMethod", bowlMethod), value);
				prefs.set(getDisplayedPreferenceKey("controlsHookMethod", hookMethod), value);

				// Only clearing touches the shared key; setting true writes just the per-method
				// keys.
				if (!value)
				{
					// Clear the shared key too, so it can't mark the default methods as seen
					prefs.set(getDisplayedPreferenceKey(), false);
				}
			}

			@Override
			String getDisplayedPreferenceKey()
			{
				if (MainApplication.getMainApplication().isTVVariant())
				{
					if (displayForController)
					{
						return "PBATutorials:displayed:controller";
					}
					else
					{
						return "PBATutorials:displayed:remote";
					}
				}

				return super.getDisplayedPreferenceKey();
			}

			private String getDisplayedPreferenceKey(String pref, int value)
			{
				return "PBTutorials:displayed:" + pref + ":" + value;
			}

			// Checks only the four per-method keys, ignoring the shared and TV keys.
			@Override
			public boolean hasSeenAny()
			{
				Preferences prefs = Preferences.getSharedPreferences();
				return prefs.getBoolean(getDisplayedPreferenceKey("controlsBowlMethod", 0))
				|| prefs.getBoolean(getDisplayedPreferenceKey("controlsBowlMethod", 1))
				|| prefs.getBoolean(getDisplayedPreferenceKey("controlsHookMethod", 0))
				|| prefs.getBoolean(getDisplayedPreferenceKey("controlsHookMethod", 1));
			}

			@Override
			public String[] getSequences()
			{
				if (MainApplication.getMainApplication().isTVVariant())
				{
					if (displayForController)
					{
						return controllerSequences;
					}
					else
					{
						return remoteSequences;
					}
				}

				Preferences prefs = Preferences.getSharedPreferences();
				int bowlMethod = prefs.getInt("controlsBowlMethod"), hookMethod = prefs.getInt("controlsHookMethod");

				// Overwrites entries of the constant's own array in place, so every caller sees
				// the methods current at the last call; entry 0 stays "controls1".
				sequences[1] = (bowlMethod == 0 ? "controls2" : "controls2a");
				sequences[2] = (hookMethod == 0 ? "controls3" : "controls3a");

				return sequences;
			}
		},
		BOWLING_BALLS("BOWLING BALLS", "bowlingBalls1"),
		SPECIAL_BALLS("SPECIAL BALLS", "bowlingBalls2"),
		LIGHTNING_BALL("LIGHTNING BALL", "lightning"),
		SPLIT_BALL("SPLIT BALL", "split")
		{
			@Override
			public String[] getSequences()
			{
				// Builds a new one-element array on each call, choosing by platform and controller
				// presence at that moment.
				if (!MainApplication.getMainApplication().isTVVariant())
				{
					return new String[] { "split" };
				}
				return new String[] { MainApplication.getMainApplication().isControllerPresent() ? "splitController" : "splitRemote" };
			}
		},
		BOMB_BALL("BOMB BALL", "bomb"),
		FAVORITES("FAVORITES", "favorites"),
		SCORE_SHEET("TROPHY ROOM", "scoreSheet"),
		QUICKPLAY_UNLOCK("PRACTICE", "quickplayUnlock"),
		QUICKPLAY_MENU("PRACTICE", "quickplayMenu"),
		ENERGY("ENERGY", "energy"),
		GILD("GOLD PINS!", "gild"),
		MULTIPLAYER("MULTIPLAYER", "multiplayer"),
		FREE_PINS("FREE PINS", "free_pins");

		private String title;
		/**
		 * Package-visible so CONTROLS can rewrite entries.
		 */
		String[] sequences;

		private Message(String title, String ... sequences)
		{
			this.title = title;
			this.sequences = sequences;
		}

		public boolean needsDisplay()
		{
			return !Preferences.getSharedPreferences().getBoolean(getDisplayedPreferenceKey());
		}

		/**
		 * Example: FREE_PINS gives "PBTutorials:displayed:FREE_PINS".
		 */
		String getDisplayedPreferenceKey()
		{
			return "PBTutorials:displayed:" + this.name();
		}

		public void setDisplayed(boolean value)
		{
			Preferences.getSharedPreferences().set(getDisplayedPreferenceKey(), value);
		}

		public boolean hasSeenAny()
		{
			return Preferences.getSharedPreferences().getBoolean(getDisplayedPreferenceKey());
		}

		public String[] getSequences()
		{
			return sequences;
		}
	}
}
