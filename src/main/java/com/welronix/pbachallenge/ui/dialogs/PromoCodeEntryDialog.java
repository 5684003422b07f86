/*
 * Collects a promo code typed by the player. On submit it closes itself and opens the follow-up
 * dialog for that code. The delegate keeps the latest field text: a usable discount code opens
 * PromoCodeDiscountDialog, and any other non-empty code opens PromoCodeResultDialog, which reports
 * success or the reason for failure.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.widget.EditText;

import com.welronix.pbachallenge.game.PromoCode;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class PromoCodeEntryDialog extends ContentDialog {
	public final SaveGame saveGame;
	/**
	 * Optional text placed in the input field when it is created; the one-argument constructor
	 * leaves it null.
	 */
	public String StartingCode;

	public PromoCodeEntryDialog(SaveGame sg) {
		super(sg);
		saveGame = sg;
	}

	public PromoCodeEntryDialog(SaveGame saveGame, String startingCode) {
		super(saveGame);
		this.saveGame = saveGame;
		this.StartingCode = startingCode;
	}


	public class PromoCodeEntryDialogDelegate extends DialogDelegate {

		/**
		 * Latest field text, replaced on every change; stays null until onTextFieldTextChanged
		 * first runs.
		 */
		String code;
		private EditText nativeTextInput;

		public void rightButton() {
			// The dialog is dismissed before routing, so a null or empty code simply closes it
			// with nothing further shown.
			dismiss();
			if (code != null && !code.isEmpty()) {
				// Only a usable discount code leads to the purchase dialog; everything else shows the result.
				if (PromoCode.CanUsePromo(code, saveGame) == null && PromoCode
						.GetPromo(code).IsDiscount()) {
					new PromoCodeDiscountDialog(saveGame, code).display();
				} else {
					new PromoCodeResultDialog(saveGame, code).display();
				}
			}

		}

		@Override
		protected EditText setupEditText(Dictionary customContent,
										 AnimationView contentView, AnimatedViewInfo viewInfo) {
			nativeTextInput = super.setupEditText(customContent, contentView, viewInfo);
			if (StartingCode != null) {
				nativeTextInput.setText(StartingCode);
			}
			return nativeTextInput;
		}
		@Override
		public void leftButton() {
			dismiss();
		}

		@Override
		public void dismiss() {

			super.dismiss();
		}
		@Override
		protected void onTextFieldTextChanged(EditText editText, CharSequence s,
											  int start, int before, int count) {
			String text = s.toString();
			code = text;
		}
	}

	@Override
	protected DialogDelegate createDelegate() {
		return new PromoCodeEntryDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_promo_entry.animation";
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
		return "submit";
	}
	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
	}
}
