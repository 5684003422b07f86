/*
 * Large dialog that shows the Lucky Lanes slot payout table. The caller fills the public payout
 * and cost fields, and the delegate writes them into the content animation when that animation is
 * loaded. The right button closes the dialog.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class LuckySlotsPayoutDialog extends ContentDialog {

	/**
	 * Loaded from inside the luckylanes package archive; the delegate also uses it to recognise
	 * the content animation.
	 */
	private static final String CONTENT_ANIMATION = "package://luckylanes.tar.gz:dialogcontentlg_slotpayouts.animation";
	
	/**
	 * Payout values shown in the table; they must be set before the dialog builds its content,
	 * because they are only read while the content animation loads.
	 */
	public int payout1Cherry;
	public int payout2Cherries;
	public int payout3Cherries;
	public int payout3Spares;
	public int payout3Balls;
	public int payout3Sevens;
	public int payout3Pins;
	public int payout3Strikes;
	/**
	 * Shown in the "payamount" text view.
	 */
	public int cost;
	
	public LuckySlotsPayoutDialog(SaveGame saveGame) {
		super(saveGame);
	}

	@Override
	protected DialogSize getDialogSize()
	{
		return DialogSize.LARGE;
	}
	
	@Override
	protected String getContentFileName() {
		return CONTENT_ANIMATION;
	}

	@Override
	protected DialogDelegateInterface createDelegate() {
		return new LuckySlotsPayoutDialogDelegate();
	}
	
	@Override
	protected String getLeftButtonTitle() {
		// An empty title for the left button.
		return "";
	}

	@Override
	protected String getRightButtonTitle() {
		return "OK <";
	}
	
	@Override
	protected String getDialogTitle()
	{
		return "Welcome to Lucky Lanes!";
	}
	
	private class LuckySlotsPayoutDialogDelegate extends DialogDelegate {
		@Override
		protected Animation getCustomViewAnimation(AnimationView parent, AnimatedViewInfo contentNode, AnimationView contentView, String animationFileName) {
			// Only the payout content animation is customised; every other file name goes to the
			// default loader.
			if (CONTENT_ANIMATION.equals(animationFileName)) {
				// Loads the content animation and fills its text views in every sequence; payout0
				// to payout7 follow the field order from one cherry up to three strikes.
				Animation animation = Animation.load(CONTENT_ANIMATION, true);
				AnimationUtils.setPropertyInAllSequences(animation, "payout0", AnimationSequence.Property.TEXT, String.valueOf(payout1Cherry));
				AnimationUtils.setPropertyInAllSequences(animation, "payout1", AnimationSequence.Property.TEXT, String.valueOf(payout2Cherries));
				AnimationUtils.setPropertyInAllSequences(animation, "payout2", AnimationSequence.Property.TEXT, String.valueOf(payout3Cherries));
				AnimationUtils.setPropertyInAllSequences(animation, "payout3", AnimationSequence.Property.TEXT, String.valueOf(payout3Spares));
				AnimationUtils.setPropertyInAllSequences(animation, "payout4", AnimationSequence.Property.TEXT, String.valueOf(payout3Balls));
				AnimationUtils.setPropertyInAllSequences(animation, "payout5", AnimationSequence.Property.TEXT, String.valueOf(payout3Sevens));
				AnimationUtils.setPropertyInAllSequences(animation, "payout6", AnimationSequence.Property.TEXT, String.valueOf(payout3Pins));
				AnimationUtils.setPropertyInAllSequences(animation, "payout7", AnimationSequence.Property.TEXT, String.valueOf(payout3Strikes));
				AnimationUtils.setPropertyInAllSequences(animation, "payamount", AnimationSequence.Property.TEXT, String.valueOf(cost));
				return animation;
			}
			return super.getCustomViewAnimation(parent, contentNode, contentView, animationFileName);
		}
		
		private void rightButton() {
			dismiss();
		}
	}
}
