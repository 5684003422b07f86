/*
 * Drives the two radio buttons that let the player choose between appearing anonymously or by full
 * name and picture in automatch, backed by the automatchIdentification preference. As the
 * animation builds each button, updateCustomView picks it out by identifier and fills in its
 * title, text and image. Later profile-image and name notifications refresh only the full-name
 * button. The dialog and settings screens subclass it and override setValue to react to a choice.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.system.Preferences;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class MultiplayerIdentificationAnimationDelegate extends AnimationDelegate {

	private PBAAnimationButton anonymous, fullName;
	private Image playerImage;
	
	public MultiplayerIdentificationAnimationDelegate () {
		super();
		// Observers are registered by method name as strings, so renaming updatePicture or
		// updateName silently stops the refreshes; only notifications from the shared human player
		// are observed.
		NotificationCenter.getDefaultCenter().addObserver(this, "updatePicture", "profileImageChanged", HumanPlayer.getSharedHumanPlayer());
		NotificationCenter.getDefaultCenter().addObserver(this, "updateName", "nameChanged", HumanPlayer.getSharedHumanPlayer());
	}
	
	@Override
	public void updateCustomView(String name, Dictionary animationConfig,
										AnimationView owner, AnimatedViewInfo viewInfo, View view) {
		super.updateCustomView(name, animationConfig, owner, viewInfo, view);
		String identifier = viewInfo.getIdentifier();
		// Identifiers are matched by substring and the anon check runs first, so an identifier
		// containing both words is treated as the anonymous button.
		if (identifier.contains("anon")) {
			anonymous = (PBAAnimationButton) view;
			anonymous.setBehavior(AbstractButton.Behavior.RADIO);
			// The preference is true for full name, so the anonymous button starts selected when
			// it is false.
			anonymous.setSelected(!getValue());
			anonymous.setTitle("Anonymous");
			AnimationUtils.addSubstituteImage(anonymous.getAnimation(), "profileImage.ctx", "profileImage_P1.ctx");
			
			// The anonymous preview shows a fixed placeholder name and the P1 profile image in
			// every sequence instead of the player's own data.
			AnimationUtils.setPropertyInAllSequences(anonymous.getAnimation(), "name", AnimationSequence.Property.TEXT, "Player 19736");
			AnimationUtils.setPropertyInAllSequences(anonymous.getAnimation(), "profileImage", AnimationSequence.Property.IMAGE_NAME, "profileImage_P1.ctx");
		} else if (identifier.contains("fullname")) {
			fullName = (PBAAnimationButton) view;
			fullName.setBehavior(AbstractButton.Behavior.RADIO);
			fullName.setSelected(getValue());
			fullName.setTitle("Full Name and Picture");
			
			// Called directly with null to fill the button with the current profile right away;
			// the notification argument is never read.
			updatePicture(null);
			updateName(null);
			
		}
	}
	
	private void updatePicture(Notification n) {
		// A notification can arrive before the full-name button has been built, so it is ignored
		// until then.
		if (fullName == null) return;
		playerImage = HumanPlayer.getSharedHumanPlayer().getImage();
		AnimationUtils.addSubstituteImage(fullName.getAnimation(), "profileImage.ctx", playerImage.getImageName());
		AnimationUtils.setPropertyInAllSequences(fullName.getAnimation(), "profileImage", AnimationSequence.Property.IMAGE_NAME, playerImage.getImageName());
	}
	
	private void updateName(Notification n) {
		if (fullName == null) return;
		AnimationUtils.setPropertyInAllSequences(fullName.getAnimation(), "name", AnimationSequence.Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
	}	
	
	protected boolean getValue () {
		return Preferences.getSharedPreferences().getBoolean("automatchIdentification");
	} 
	
	/**
	 * Also records that the player has been asked, so either choice marks the question as
	 * answered.
	 */
	protected void setValue (boolean value) {
		Preferences.getSharedPreferences().set("automatchIdentification", value);
		Preferences.getSharedPreferences().set("promptedAutomatchIdentification", true);
	}
	
	private void fullname() {
		setValue(true);
	}
	
	private void anon() {
		setValue(false);
	}
	
}
