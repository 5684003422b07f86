/*
 * Checks a promo code, redeems it and shows the outcome. SetupDialog runs when the delegate builds
 * the content sequence. A null answer from CanUsePromo means the code is usable: the reward is
 * granted, and the subtitle and image describe it. Any other answer is shown as the failure
 * message and logged. dialogWillAppear removes the grey left button, so only the right continue
 * button remains.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.PromoCode;
import com.welronix.pbachallenge.game.PromoCode.PromoType;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;

public class PromoCodeResultDialog extends ContentDialog {
	public final SaveGame saveGame;
	public final String code;

	public PromoCodeResultDialog(SaveGame saveGame, String code) {
		super(saveGame);
		this.saveGame = saveGame;
		this.code = code;
	}

	public class PromoCodeResultDialogDelegate extends DialogDelegate {
		public void rightButton() {
			dismiss();
		}

		@Override
		protected AnimationSequence getCustomViewSequence(
				AnimationView contentView, AnimatedViewInfo viewInfo,
				AnimationView oldSubview, Animation animation) {

			SetupDialog(animation);
			return animation.getSequence("content");
		}

		@Override
		public void leftButton() {
			dismiss();
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}

	}

	private void SetupDialog(Animation animation) {

		// Null means success; a non-null value is itself the reason shown to the player and sent
		// to analytics.
		String result = PromoCode.CanUsePromo(code, saveGame);
		if (result == null) {
			AnimationUtils.setPropertyInAllSequences(animation, "title",
					Property.TEXT, "success!");

			Analytics
					.logEvent("Promo Code Redeemed",
							PromoCode.ConvertToCaseInsensitiveFormat(code),
							"codeUsed");
			PromoCode data = PromoCode.GetPromo(code);
			// The reward is granted while the content is being built, once each time the view is
			// set up and before the player presses anything.
			data.GiveReward(saveGame);

			if (data.promoType == PromoType.Ball) {
				BowlingBall ball = BowlingBall.getBowlingBall(data.ItemID);
				String imageName = ball.getIconName();
				AnimationUtils.addSubstituteImage(animation,
						"ballicon_house.ctx", imageName);
				AnimationUtils.setPropertyInAllSequences(animation,
						"itemImage", Property.IMAGE_NAME, imageName);
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						Property.TEXT, "You unlocked the " + ball.getName()
								+ " ball!");

			} else if (data.promoType == PromoType.ProPlayer) {
				// Pro players use the same ball-icon image slot, with the player's quickplay image
				// substituted.
				ComputerPlayer player = ComputerPlayer.getPlayer(data.ItemID);
				String imageName = player.getQuickplayImageName();
				AnimationUtils.addSubstituteImage(animation,
						"ballicon_house.ctx", imageName);
				AnimationUtils.setPropertyInAllSequences(animation,
						"itemImage", Property.IMAGE_NAME, imageName);
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						Property.TEXT, "You unlocked the player "
								+ player.getName() + "!");
			} else if (data.promoType == PromoType.Pins) {
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						Property.TEXT, "You won " + data.Quantity
								+ " gold pins!");
				// Currency rewards have no picture, so the image view is removed.
				animation.removeView(animation.getView("itemImage"));
			} else {
				// Any type other than Ball, ProPlayer and Pins is reported as a ticket reward of
				// data.Quantity.
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
						Property.TEXT, "You won " + data.Quantity + " tickets!");
				animation.removeView(animation.getView("itemImage"));
			}
		} else {
			AnimationUtils.setPropertyInAllSequences(animation, "title",
					Property.TEXT, "sorry, that didn't work!");
			AnimationUtils.setPropertyInAllSequences(animation, "subtitle",
					Property.TEXT, result);
			Analytics.logEvent("Promo Code Redemption Failed", result, "error");
			animation.removeView(animation.getView("itemImage"));
		}
	}

	@Override
	protected DialogDelegate createDelegate() {
		return new PromoCodeResultDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_promo_result.animation";
	}

	@Override
	protected String getDialogTitle() {
		return "";
	}

	@Override
	protected String getLeftButtonTitle() {
		return "cancel";
	}

	@Override
	protected String getRightButtonTitle() {
		return "continue";
	}

	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
		// With the grey left button removed, only the right button is left, so the cancel title
		// never appears.
		getAnimation().removeView(getAnimation().getView("button_grey_L"));
	}
}
