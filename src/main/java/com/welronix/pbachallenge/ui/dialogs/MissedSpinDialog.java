/*
 * "Streak Broken" dialog that offers to keep a daily spin streak for a ticket cost. Yes spends the
 * tickets, records the kept streak and opens the daily spinner. If spending fails, the purchase
 * error handler is given a way to reopen this dialog at the same cost. No opens the spinner
 * without this dialog.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;

public class MissedSpinDialog extends ContentDialog {
	private static final int COST_OFFSET = 369;
	
	public final SaveGame saveGame;
	/**
	 * Holds COST_OFFSET minus the ticket cost; the cost is recovered by subtracting it from
	 * COST_OFFSET again.
	 */
	private Integer keepStreakOffset;
	

	
	public MissedSpinDialog(SaveGame saveGame, int ticketCost) {
		super(saveGame);
		this.saveGame = saveGame;
		
		// A negative cost falls back to 5000 tickets
		if(ticketCost < 0){
		  // For example, a cost of -1 stores 369 - 5000 = -4631, which is read back as 5000.
		  this.keepStreakOffset = COST_OFFSET - 5000;
		} else {
                  // For example, a cost of 200 stores 169, and 369 - 169 gives back 200.
                  this.keepStreakOffset = COST_OFFSET - ticketCost;
		}

	}
	
	@Override
	protected String getContentFileName() {
		return "dialogcontent_dailyrewardmissedday.animation";
	}
	
	@Override
	protected String getDialogTitle() {
		return "Streak Broken";
	}
	
	@Override
	protected String getLeftButtonTitle() {
		return "No";
	}
	
	@Override
	protected String getRightButtonTitle() {
		return "Yes";
	}
	
	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
		AnimationView contentView = (AnimationView) getViewWithID("content");
		Animation animation = contentView.getSequence().getAnimation();
                                                               
		// Shows the ticket cost in the content's "value" text.
		AnimationUtils.setPropertyInAllSequences(animation, "value", AnimationSequence.Property.TEXT, String.valueOf(COST_OFFSET - keepStreakOffset));
	}
	
	@Override
	protected DialogDelegate createDelegate() {
		return new MissedSpinDialogDelegate();
	}
	
	public class MissedSpinDialogDelegate extends DialogDelegate {
		@SuppressWarnings("unused")
		public void rightButton() {
                        // Recovers the cost; the result is also passed to the reopened dialog,
                        // which stores it the same way.
                        int ticketCost = COST_OFFSET - keepStreakOffset;
			Currency.CurrencyResult result = saveGame.currency.basic.spend(ticketCost,
					"missedSpin", "keepStreak", "dailySpinner");
			if (result != Currency.CurrencyResult.SUCCESS) {
                                // On failure the dialog closes first, then the error handler gets
                                // a runnable that opens a new dialog with the same cost.
                                dismiss();                         
                                result.handlePurchaseError(saveGame, 0, ticketCost, new Runnable() {
					
						@Override
						public void run() {
							new MissedSpinDialog(saveGame, ticketCost).display();
						}
					});
				return;
			}
			Analytics.logEvent("Daily Spin Streak Purchased", String.valueOf(ticketCost),
					"ticketCost");
			dismiss();
			// The streak is recorded only after the spend succeeds, and only then does the spinner
			// open.
			saveGame.dailySpin.purchasedKeepStreak();
			saveGame.dailySpin.openDailySpinner();
		}
		
		@Override
		public void leftButton() {
                        dismiss();                        
                        // Declining opens the spinner, passing true to the suppress-dialog
                        // variant.
                        saveGame.dailySpin.openDailySpinnerSuppressDialog(true);
		}
	}
}
