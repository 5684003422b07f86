/*
 * Dialog that announces a money tree payout and awards it when closed. The tree dictionary
 * supplies the daily pin amount and the day counters. That text is written into the content
 * animation when the delegate builds its sequence. Dismissing through the delegate hands the same
 * dictionary to the money tree manager to award the pins.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class MoneyTreeClaimDialog extends ContentDialog {
	SaveGame SaveGame;
	Dictionary TreeDict;
	
	public MoneyTreeClaimDialog(SaveGame saveGame, Dictionary TreeDict) {
		super(saveGame);
		this.SaveGame = saveGame;		
		this.TreeDict = TreeDict;
	}
	
	private void SetupDialog(Animation animation)
	{		
		int pinsPerDay    = this.TreeDict.getInt("pinsPerDay");
		// Day number counted from 1; for example, totalDays 7 with daysRemaining 7 gives day 1,
		// and daysRemaining 1 gives day 7.
		int currentDay    = this.TreeDict.getInt("totalDays") - this.TreeDict.getInt("daysRemaining") + 1;
		int totalDays     = this.TreeDict.getInt("totalDays");
		
		AnimationUtils.setPropertyInAllSequences(animation, "topText", AnimationSequence.Property.TEXT, ("Your pins from day " + currentDay + "  of " + totalDays + " are here!"));
		AnimationUtils.setPropertyInAllSequences(animation, "awardAmount", AnimationSequence.Property.TEXT, ("+" + pinsPerDay + " ^"));
	}
	
	@Override
	protected String getContentFileName() {
		return "dialogcontent_money_tree_claim.animation";
	}
	
	@Override
	protected String getDialogTitle() {
		return "MONEY TREE HARVEST!";
	}
	
	@Override
	protected String getLeftButtonTitle() {
		return "";
	}
	
	@Override
	protected String getRightButtonTitle() {
		return "claim";
	}
	
	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
	}
	
	@Override
	protected DialogDelegate createDelegate() {
		return new MoneyTreeClaimDialogDelegate();
	}
	
	public class MoneyTreeClaimDialogDelegate extends DialogDelegate {
	
		@SuppressWarnings("unused")
		public void rightButton() {
			dismiss();
		}
		
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo contentNode, AnimationView parentView, Animation animation) {
			// Fills in the day and amount text before the content sequence is returned for
			// display.
			SetupDialog(animation);
			return animation.getSequence("content");
		}
		
		@Override
		public void dismiss() {
			super.dismiss();
			// Awards the pins after the dialog closes, so claiming is tied to dismissal.
			SaveGame.moneyTreeManager.AwardDailyPins(TreeDict);
		}		
	}
}
