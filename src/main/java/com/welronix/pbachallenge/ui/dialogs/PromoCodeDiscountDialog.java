/*
 * Shows the purchase offer for a promo code that discounts a bowling ball, and lets the player buy
 * it at the discounted pin or ticket price. When the content animation is built, the delegate's
 * getCustomViewSequence calls SetupDialog. SetupDialog stores the animation, the ball and both
 * discounted prices in the dialog's fields, and the delegate reads them later when it styles the
 * stat bars and handles purchases. A successful purchase marks the ball owned, removes the price
 * and buy views from the shared animation, renames the dismiss button and switches later bar
 * styling from grey to blue.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.PromoCode;
import com.welronix.pbachallenge.game.PromoCode.PromoType;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.userdata.Currency.CurrencyResult;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData.ViewingState;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

import java.util.Collections;

public class PromoCodeDiscountDialog extends ContentDialog {
	public final SaveGame saveGame;
	public final String code;
	/**
	 * Set by SetupDialog and shared with the delegate, which removes views from it after a
	 * purchase.
	 */
	private Animation animation;
	/**
	 * Stays null until SetupDialog handles a DiscountBall promo; the delegate's purchase and
	 * bar-styling methods use it without a null check.
	 */
	private BowlingBall ball;
	private PowerBar powerBar;
	private PowerBar hookBar;
	private PowerBar controlBar;
	/**
	 * These are the promo's discounted prices. The ball's regular prices are only displayed, as
	 * the old price.
	 */
	private int pricePins;
	private int priceTickets;

	public PromoCodeDiscountDialog(SaveGame saveGame, String code) {
		super(saveGame);
		this.saveGame = saveGame;
		this.code = code;
	}

	public class PromoCodeDiscountDialogDelegate extends DialogDelegate {

		/**
		 * Bars use the grey style until a purchase succeeds; only bars configured after that point
		 * get the blue style.
		 */
		boolean useGreyPowerBarColor = true;

		public void rightButton() {
			dismiss();
		}

		@Override
		protected AnimationSequence getCustomViewSequence(
				AnimationView contentView, AnimatedViewInfo viewInfo,
				AnimationView oldSubview, Animation animation) {

			// Fills the animation and sets ball and prices before the content sequence is
			// returned.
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

		/**
		 * Spends premium currency at the discounted pin price. If the ball is already owned it
		 * returns without spending, so a second tap after a successful buy charges nothing.
		 */
		void buypins() {
			BowlingBall ball = PromoCodeDiscountDialog.this.ball;
			int pinPrice = pricePins;
			if (ball.owned(saveGame)) {
				return;
			}
			// Input is blocked while the spend runs and re-enabled on both outcomes. On failure it
			// is restored before the error is handled; on success it is restored after the
			// purchase area is rebuilt.
			Director.getKeyWindow().setInteractionEnabled(false);
			CurrencyResult result = saveGame.currency.premium.spend(pinPrice,
					"ball", ball.getIdentifier(), "promoCodeDiscount");
			if (result == CurrencyResult.SUCCESS) {
				successfullyPurchasedBall(ball);
				Director.getKeyWindow().setInteractionEnabled(true);
			} else {
				Director.getKeyWindow().setInteractionEnabled(true);
				// The pin amount goes in the first price slot and zero in the ticket slot;
				// buytickets passes them the other way round.
				result.handlePurchaseError(saveGame, pinPrice, 0, null);
			}
		}

		/**
		 * Same flow as buypins, but spends basic currency at the discounted ticket price.
		 */
		void buytickets() {
			BowlingBall ball = PromoCodeDiscountDialog.this.ball;
			int ticketPrice = priceTickets;
			if (ball.owned(saveGame))
				return;
			Director.getKeyWindow().setInteractionEnabled(false);
			CurrencyResult result = saveGame.currency.basic.spend(ticketPrice,
					"ball", ball.getIdentifier(), "promoCodeDiscount");
			if (result == CurrencyResult.SUCCESS) {
				successfullyPurchasedBall(ball);
				Director.getKeyWindow().setInteractionEnabled(true);
			} else {
				Director.getKeyWindow().setInteractionEnabled(true);
				result.handlePurchaseError(saveGame,0, ticketPrice, null);
			}

		}

		/**
		 * Records the ball as owned both in the detail-view state and on the ball itself. It then
		 * turns the offer into a confirmation: the purchase views go, the dismiss button reads
		 * Continue, and later bar styling uses blue.
		 */
		private void successfullyPurchasedBall(BowlingBall ball) {
			saveGame.bowlingBalls.setBallStateOnDetailLastViewed(ball.getNumericIdentifier(), ViewingState.OWNED);
			ball.setOwned(saveGame, true);
			removePurchaseArea();
			setDimissButtonText("Continue");
			useGreyPowerBarColor = false;
		}

		/**
		 * Writes the title into the static config of button_blue_R in every sequence. It edits an
		 * existing config, or creates a one-entry config where a sequence has none, so the new
		 * text holds whichever sequence plays.
		 */
		private void setDimissButtonText(String newText) {
			AnimatedViewInfo buttonInfo = getAnimation().getView("button_blue_R");
			for(AnimationSequence sequence : getAnimation().getSequences()) {
				Dictionary sequenceConfig = sequence.getStaticConfig(buttonInfo);
				if(sequenceConfig!=null) {
					sequenceConfig.putObject("title",newText);
					sequence.setStaticConfig(sequenceConfig, buttonInfo);
				} else {
					sequence.setStaticConfig(Dictionary.wrap(Collections.singletonMap("title", newText)), buttonInfo);
				}
			}
		}

		/**
		 * Complements SetupDialog's ticket branch. When tickets are allowed, the ticket views are
		 * still present and are removed here. Otherwise SetupDialog already removed them, and only
		 * the cannotBuyWithTickets message is left to remove.
		 */
		private void removePurchaseArea() {

			if(ball.purchasableWithTickets(saveGame)) {
				animation.removeView(animation.getView("oldPriceTickets"));
				animation.removeView(animation.getView("slashPins1"));
				animation.removeView(animation.getView("tickets"));
				animation.removeView(animation.getView("currency_ticket_png"));
				animation.removeView(animation.getView("buytickets"));
			} else {
				animation.removeView(animation.getView("cannotBuyWithTickets"));
			}

			animation.removeView(animation.getView("saleAmount"));
			animation.removeView(animation.getView("buypins"));
			animation.removeView(animation.getView("currency_pin_png"));
			animation.removeView(animation.getView("oldPricePins"));
			animation.removeView(animation.getView("slashPins"));
			animation.removeView(animation.getView("pins"));
			animation.removeView(animation.getView("saleAmount1"));

		}

		@Override
		public void applyStaticConfig(AnimationView animationView,
									  AnimatedViewInfo viewInfo, View view) {
			super.applyStaticConfig(animationView, viewInfo, view);
			String animationIdentifier = viewInfo.getIdentifier();

			// The colour is chosen on each call, so it reflects whether a purchase has already
			// succeeded.
			String powerBarColor = useGreyPowerBarColor?"powerbar_grey.animation":"powerbar_blue.animation";
			if (animationIdentifier.equals("powerBar")) {
				powerBar = (PowerBar) view;
				// Ball stats are scaled by a tenth, so a power of 7 gives a bar value of 0.7.
				setupBar(powerBar, ball.getPower() * .1f, powerBarColor);
			} else if (animationIdentifier.equals("hookBar")) {
				hookBar = (PowerBar) view;
				setupBar(hookBar, ball.getHook() * .1f, powerBarColor);
			} else if (animationIdentifier.equals("controlBar")) {
				controlBar = (PowerBar) view;
				setupBar(controlBar, ball.getControl() * .1f, powerBarColor);
			}
		}

		void setupBar(PowerBar bar, float value, String resourceName) {
			// Setting the bar to zero without animation first makes it animate up from empty to
			// the target value each time it is configured.
			bar.setValue(0.0f, false);
			bar.setValue(value, true);
			bar.setStyle(resourceName);
		}
	}

	/**
	 * Fills the text and image slots of the content animation from the promo data and decides
	 * which purchase views stay. It handles only DiscountBall promos; for any other type, ball and
	 * prices are left unset.
	 */
	private void SetupDialog(Animation animation) {

		this.animation = animation;
		AnimationUtils.setPropertyInAllSequences(animation, "title", Property.TEXT,
				"success!");
		// Logs the redemption with the normalized code each time the content is built, which is
		// before the ball is bought.
		Analytics.logEvent("Promo Code Redeemed",
				PromoCode.ConvertToCaseInsensitiveFormat(code), "codeUsed");
		PromoCode data = PromoCode.GetPromo(code);

		if (data.promoType == PromoType.DiscountBall) {
			BowlingBall ball = BowlingBall.getBowlingBall(data.ItemID);
			this.ball = ball;
			String imageName = ball.getIconName();
			AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx",
					imageName);
			AnimationUtils.setPropertyInAllSequences(animation, "itemImage", Property.IMAGE_NAME,
					imageName);
			// A non-empty custom message replaces the default subtitle, which combines the
			// discount description with the ball name.
			if (data.DiscountCustomMessage != null
					&& !data.DiscountCustomMessage.isEmpty()) {
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle", Property.TEXT,
						data.DiscountCustomMessage);
			} else {
				AnimationUtils.setPropertyInAllSequences(animation, "subtitle", Property.TEXT,
						data.DiscountDescription + " discount on the "
								+ ball.getName() + "  ball!");
			}

			AnimationUtils.setPropertyInAllSequences(animation, "saleAmount", Property.TEXT,
					data.DiscountDescription + "  OFF!");
			// Mass is converted from kilograms and rounded to whole pounds. If the conversion
			// gives 15.6, the label reads the upper-cased name followed by (16 LBS).
			AnimationUtils.setPropertyInAllSequences(animation, "ballname", Property.TEXT, ball
					.getName().toUpperCase()
					+ " ("
					+ (int) Math.round(Units.kgToPounds(ball.getMass())) + " LBS)");

			// A ball with no bonus description shows none instead of a null label.
			String bonusName = ball.getBonusDescription(saveGame);
			if (bonusName == null) {
				bonusName = "none";
			}

			AnimationUtils.setPropertyInAllSequences(animation, "bonus", Property.TEXT, bonusName);

			int oldPriceTickets = ball.getTicketPrice();
			int oldPricePins = ball.getPinPrice();
			pricePins = data.DiscountPinPrice;
			priceTickets = data.DiscountTicketPrice;

			AnimationUtils.setPropertyInAllSequences(animation, "tickets", Property.TEXT,
					String.valueOf(priceTickets));
			AnimationUtils.setPropertyInAllSequences(animation, "pins", Property.TEXT,
					String.valueOf(pricePins));
			AnimationUtils.setPropertyInAllSequences(animation, "oldPriceTickets", Property.TEXT,
					String.valueOf(oldPriceTickets));
			AnimationUtils.setPropertyInAllSequences(animation, "oldPricePins", Property.TEXT,
					String.valueOf(oldPricePins));

			// If tickets are not yet allowed, every ticket price and buy view is removed, and the
			// message states the ball's level requirement instead. Otherwise that message view is
			// removed.
			if(ball.purchasableWithTickets(saveGame)) {
				animation.removeView(animation.getView("cannotBuyWithTickets"));
			} else {
				animation.removeView(animation.getView("oldPriceTickets"));
				animation.removeView(animation.getView("slashPins1"));
				animation.removeView(animation.getView("tickets"));
				animation.removeView(animation.getView("currency_ticket_png"));
				animation.removeView(animation.getView("buytickets"));

				int level = ball.getLevel();
				AnimationUtils.setPropertyInAllSequences(animation, "cannotBuyWithTickets", Property.TEXT, "cannot buy with tickets until you reach level " + level);
			}
		}
	}

	@Override
	protected DialogSize getDialogSize() {
		return DialogSize.LARGE;
	}

	@Override
	protected DialogDelegate createDelegate() {
		return new PromoCodeDiscountDialogDelegate();
	}

	@Override
	protected String getContentFileName() {
		return "dialogcontent_promo_discount.animation";
	}

	@Override
	protected String getDialogTitle() {
		return "SUCCESS!";
	}

	@Override
	protected String getLeftButtonTitle() {
		return "";
	}

	@Override
	protected String getRightButtonTitle() {
		return "no thanks";
	}

	@Override
	protected void dialogWillAppear() {
		super.dialogWillAppear();
	}
}
