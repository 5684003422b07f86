/*
 * Sets up a quickplay game for two people on one device: the shared human player and the shared
 * local player. The constructor puts player 1's name into the animation, sets the opponent to 0
 * and restores any saved oil and location. saveSelectedValues writes them back under the same
 * keys. The inner delegate supplies the two profile images and prepares the player 2 name field.
 * On every text change or editor action, it stores the custom name on the local player and posts
 * PLAYER_NAME_UPDATED_NOTIFICATION with this setup object as the sender.
 */
package com.welronix.pbachallenge.ui.navcontent;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.LocalPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.QuickplaySettings;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;

public class LocalMultiplayerSetup extends QuickplaySetup {
	
	/**
	 * Posted after each change to player 2's name, with the LocalMultiplayerSetup instance as the
	 * sender.
	 */
	public static final String PLAYER_NAME_UPDATED_NOTIFICATION = "PBAMultiplayerSetupPlayerNameUpdated";
	
	private LocalMultiplayerSetupAnimationDelegate delegate;
	
	/**
	 * Index 0 holds the human player's image and index 1 the local player's. Each is created on
	 * first load in willLoadView and then reused.
	 */
	private PlayerImageView[] playerImageView = new PlayerImageView[2];
	
	public LocalMultiplayerSetup(SaveGame saveGame, Animation animation) {
		super(saveGame);
		
		this.mainAnimation = animation;
		
		AnimationUtils.setProperty(animation, "slideout_localMultiplayer", "player1name", AnimationSequence.Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());

		setOpponent(0);
		
		QuickplaySettings settings = saveGame.gameData.preferences.multiplayerSettings;

		// A null id leaves the superclass's current selection in place.
		if (settings.oilID != null) {
			setOil(settings.oilID);
		}

		if (settings.locationID != null) {
			setLocation(settings.locationID);
		}
	}

	@Override
	protected QuickplaySetupAnimationDelegate createDelegate() {
		// Created once and then returned on every later call, so all loads share one delegate.
		if (delegate == null) {
			delegate = new LocalMultiplayerSetupAnimationDelegate();
		}
		return delegate;
	}

	@Override
	protected String getSequenceName() {
		return "slideout_quickplay";
	}

	public String getOpponentName() {
		return LocalPlayer.getSharedLocalPlayer().getName();
	}
	
	@Override
	public String getSelectedItemName(Mode mode) {
		// For the opponent slot, the label is the local player's name instead of the base class's
		// choice.
		if (mode == Mode.OPPONENT) {
			return getOpponentName();
		} else {
			return super.getSelectedItemName(mode);
		}
	}
	
	public void updateValues(Location location, OilPattern oil) {
		// Location is keyed by identifier and oil by name, the same keys saveSelectedValues stores
		// and the constructor restores.
		setLocation(location.getIdentifier());
		setOil(oil.getName());
	}

	public void saveSelectedValues() {
		saveGame.gameData.preferences.multiplayerSettings.locationID = getLocation().getIdentifier();
		saveGame.gameData.preferences.multiplayerSettings.oilID = getOil().getName();
	}

	private class LocalMultiplayerSetupAnimationDelegate extends QuickplaySetupAnimationDelegate {

		@Override
		public View willLoadView(AnimationView container, AnimatedViewInfo viewInfo) {
			String viewId = viewInfo.getIdentifier();
			
			if (viewId.equals("profileImageP1") || viewId.equals("profileImageP2")) {
				// The last character minus '1' gives the slot: "profileImageP1" gives 0 and
				// "profileImageP2" gives 1, matching the array indices.
				int imgIndex = viewId.charAt(viewId.length() - 1) - '1';
				if (playerImageView[imgIndex] == null) {
					playerImageView[imgIndex] = new PlayerImageView();
					playerImageView[imgIndex].setPlayer(imgIndex == 0 ? HumanPlayer.getSharedHumanPlayer() : LocalPlayer
							.getSharedLocalPlayer());
				}
				return playerImageView[imgIndex];
			}
			
			return super.willLoadView(container, viewInfo);
		}
		
		private void postNotificationOnMainThread(String notificationName) {
			// The outer setup object, not this delegate, is passed as the sender.
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(notificationName, LocalMultiplayerSetup.this);
		}

		@Override
		protected EditText setupEditText(Dictionary userInfo, AnimationView container, AnimatedViewInfo viewInfo) {
			EditText editText = super.setupEditText(userInfo, container, viewInfo);
			
			editText.setHint("Player 2");
			// The keyboard action is labelled "Save" but reports IME_ACTION_NEXT.
			editText.setImeActionLabel("Save", EditorInfo.IME_ACTION_NEXT);
			// The field starts with the local player's stored custom name, and the hint "Player 2"
			// shows while it is empty.
			editText.setText(LocalPlayer.getSharedLocalPlayer().getCustomName());
			
			return editText;
		}

		@Override
		protected boolean onTextFieldEditorAction(AnimationView container, AnimatedViewInfo viewInfo, TextView textView,
				int actionId, KeyEvent event) {

			//Hide the soft keyboard
			InputMethodManager imm = (InputMethodManager) ConcreteApplication.getConcreteApplication()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

			//Get the name from the text field
			String newName = textView.getText().toString();
			// The name is saved here as well as on each keystroke, so the final text is stored
			// even if no later change event arrives.
			LocalPlayer.getSharedLocalPlayer().setCustomName(newName);

			//Broadcast a notification that the name changed
			postNotificationOnMainThread(PLAYER_NAME_UPDATED_NOTIFICATION);
			// Returning true marks the editor action as handled.
			return true;
		}

		@Override
		protected void onTextFieldTextChanged(EditText editText, CharSequence s, int start, int before, int count) {
			// Runs on every keystroke, so listeners also receive partial names while the user
			// types.
			String newName = s.toString();
			LocalPlayer.getSharedLocalPlayer().setCustomName(newName);

			//Broadcast a notification that the name changed
			postNotificationOnMainThread(PLAYER_NAME_UPDATED_NOTIFICATION);
		}

		@Override
		protected Player[] getPlayersForNoOpponent() {
			// With no opponent selected, the game uses the human player and the local player, in
			// that order.
			return new Player[] {HumanPlayer.getSharedHumanPlayer(), LocalPlayer.getSharedLocalPlayer() };
		}
	}
}
