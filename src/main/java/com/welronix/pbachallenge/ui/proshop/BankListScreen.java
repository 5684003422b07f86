/*
 * Builds the pro shop's bank menu and opens the right-hand screen that matches the chosen button.
 * It picks one of three button layouts from whether the app has in-app purchases and Tapjoy
 * offers. configureBankList writes the chosen configs into the fixed button slots of the
 * "bankList" sequence and drops unused slots, so selectButton must translate a config identifier
 * back to its slot id. The offers, buy-pins and convert screens are created on first use and then
 * reused. BankAnimationDelegate shows those screens, and openConvert and openPins let other code
 * jump straight to one with an amount preset.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Currency;
import com.welronix.pbachallenge.ui.AnimationDialog;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;

public class BankListScreen extends MenuListScreen {
	/**
	 * Fixed slot ids in the animation; the config at index i is placed in slot i, so a slot's id
	 * need not match the identifier of the button shown in it.
	 */
	private static final String[] bankButtonIds = { "buttonBankOffers", "buttonBankBuyPins", "buttonBankConvertPT" };

	private static final BankButtonConfig[] DEFAULT_CONFIG = {
		new BankButtonConfig("buttonBankOffers", "button_bank_offers", "offerWall", "Offer For Free Pins"),
		new BankButtonConfig("buttonBankBuyPins", "button_bank_buypins", "pinsSlideout"),
		new BankButtonConfig("buttonBankConvertPT", "button_bank_convertPT", "convertPinsSlideout"),
	};
	/**
	 * Used only when there are neither purchases nor offers; offers without purchases fall through
	 * to DEFAULT_CONFIG.
	 */
	private static final BankButtonConfig[] NO_IAP_NO_TAPJOY = {
		new BankButtonConfig("buttonBankConvertTP", "button_bank_convertTP", "convertTicketsSlideout"),
		new BankButtonConfig("buttonBankConvertPT", "button_bank_convertPT", "convertPinsSlideout"),
	};
	private static final BankButtonConfig[] NO_TAPJOY = {
		new BankButtonConfig("buttonBankBuyPins", "button_bank_buypins", "pinsSlideout"),
		new BankButtonConfig("buttonBankConvertPT", "button_bank_convertPT", "convertPinsSlideout"),
	};

	private OffersScreen offersScreen;
	private BuyPinScreen pinsScreen;
	private ConvertScreen convertScreen;

	private BankAnimationDelegate delegate;

	/**
	 * One of the three arrays above, set once from the constructor; its index order decides which
	 * slot each button occupies.
	 */
	private BankButtonConfig[] activeConfig;

	public BankListScreen(ProShop proShop)
	{
		super(proShop, "bankList");

		configureBankList();
	}

	@Override
	protected MenuListDelegate createDelegate()
	{
		delegate = new BankAnimationDelegate();
		return delegate;
	}

	private void configureBankList()
	{
		MainApplication app = MainApplication.getMainApplication();
		// Example: with purchases but no offers, NO_TAPJOY is chosen, so slot buttonBankOffers
		// gets the buy-pins button, slot buttonBankBuyPins gets convert, and slot
		// buttonBankConvertPT is removed below.
		if (!app.hasIAP() && !app.hasTapjoyOffers())
		{
			activeConfig = NO_IAP_NO_TAPJOY;
		}
		else if (!app.hasTapjoyOffers())
		{
			activeConfig = NO_TAPJOY;
		}
		else
		{
			activeConfig = DEFAULT_CONFIG;
		}

		AnimationSequence bankList = animation.getSequence("bankList");
		for (int i = 0; i < bankButtonIds.length; i++)
		{
			AnimatedViewInfo view = animation.getView(bankButtonIds[i]);
			// Slots past the end of a shorter config are removed from the sequence; the null check
			// skips slots the animation does not define.
			if (activeConfig.length > i)
			{
				bankList.setStaticConfig(activeConfig[i].getStaticConfig(), view);
			}
			else if (view != null)
			{
				bankList.removeView(view);
			}
		}
	}

	private OffersScreen getOffersScreen()
	{
		if (offersScreen == null)
		{
			offersScreen = new OffersScreen(proShop);
		}

		return offersScreen;
	}

	private BuyPinScreen getPinsScreen()
	{
		if (pinsScreen == null)
		{
			pinsScreen = new BuyPinScreen(proShop);
		}

		return pinsScreen;
	}

	private ConvertScreen getConvertScreen()
	{
		if (convertScreen == null)
		{
			convertScreen = new ConvertScreen(proShop);
		}

		return convertScreen;
	}
	
	/**
	 * Finds idToSelect among the active config identifiers and selects the slot at the same index.
	 * Example: with NO_TAPJOY, "buttonBankConvertPT" is at index 1, so slot "buttonBankBuyPins" is
	 * selected. An id not in the active config leaves every button deselected.
	 */
	@Override
	public void selectButton(String idToSelect)
	{
		deselectAllButtons();
		for (int i = 0; i < activeConfig.length; i++)
		{
			if (activeConfig[i].identifier.equals(idToSelect))
			{
				super.selectButton(bankButtonIds[i]);
				break;
			}
		}
	}

	/**
	 * A requiredTickets of zero or less keeps whatever amount the convert screen already holds.
	 */
	public void openConvert(int requiredTickets)
	{
		selectButton("buttonBankConvertPT");
		if (requiredTickets > 0)
		{
			getConvertScreen().setRequiredTickets(requiredTickets);
		}
		delegate.convertPinsSlideout();
	}

	public void openPins(int requiredPins)
	{
		if (MainApplication.getMainApplication().hasIAP())
		{
			// The amount is the shortfall against the current balance and can be zero or negative,
			// in which case BuyPinScreen starts on its first option.
			getPinsScreen().setPinsToBuy(requiredPins - Currency.getPins());
			selectButton("buttonBankBuyPins");
			// Passing null keeps the amount set above instead of resetting it to zero.
			delegate.pinsSlideout(null);
		}
		else if (!MainApplication.getMainApplication().hasTapjoyOffers())
		{
			selectButton("buttonBankConvertTP");
			if (requiredPins > 0)
			{
				getConvertScreen().setRequiredPins(requiredPins);
			}
			delegate.convertTicketsSlideout();
		}
	}

	/**
	 * Its method names match the action strings in the button configs.
	 */
	private class BankAnimationDelegate extends MenuListScreen.MenuListDelegate
	{
		public void offerWall()
		{
			setRightContent(getOffersScreen());
		}
		public void pinsSlideout(AbstractButton<AnimationButton> button)
		{
			// Called for its side effect: the lines below read the pinsScreen field directly,
			// which must not be null.
			getPinsScreen();
			if (button != null)
			{
				// If button is non-null, this is clicking on the button in the left navigation bar.
				// In that case, the amount of pins we really want is completely arbitrary, so we'll say zero.
				pinsScreen.setPinsToBuy(0);
			}
			
			// When billing is unsupported a dialog is shown, but the screen is still displayed and
			// the view still logged.
			if (!Purchase.sharedInstance().isBillingSupported())
			{
				switch (AppInstanceInfo.getStore())
				{
					case GOOGLE:
						AnimationDialog.showDialog("Purchases Unsupported",
										"Make sure the application and Google Play are up to date.", "", "OK", null);
						break;
					default:
						AnimationDialog.showDialog("Purchases Unsupported", "Make sure the application is up to date.",
										"", "OK", null);
						break;
				}
			}
			setRightContent(pinsScreen);
			Analytics.logEvent("View Shown", "Buy Gold Pins", "view");
		}
		public void convertPinsSlideout()
		{
			// Both convert slideouts share one screen; this flag picks the direction, false here
			// and true in convertTicketsSlideout.
			getConvertScreen().setConvertToPins(false);
			setRightContent(convertScreen);
			Analytics.logEvent("View Shown", "Convert", "view");
		}
		public void convertTicketsSlideout()
		{
			getConvertScreen().setConvertToPins(true);
			setRightContent(convertScreen);
			Analytics.logEvent("View Shown", "Convert", "view");
		}
	}

	/**
	 * One bank button. Style and action go into the animation's static config, while identifier is
	 * used only by selectButton.
	 */
	private static class BankButtonConfig
	{
		String identifier;
		String style;
		String action;
		String analyticsName;

		public BankButtonConfig(String identifier, String style, String action)
		{
			this(identifier, style, action, null);
		}

		public BankButtonConfig(String identifier, String style, String action, String analyticsName)
		{
			this.identifier = identifier;
			this.style = style;
			this.action = action;
			this.analyticsName = analyticsName;
		}

		private Dictionary staticConfig;
		/**
		 * Built once and cached; since the configs live in static arrays, each cached Dictionary
		 * is shared by every BankListScreen. Arguments alternate value then key, and analyticsName
		 * is added only when non-null.
		 */
		public Dictionary getStaticConfig()
		{
			if (staticConfig == null)
			{
				if (analyticsName == null)
				{
					staticConfig = Dictionary.dictionaryWithObjectsAndKeys("button", "type", style, "style", action, "action");
				}
				else
				{
					staticConfig = Dictionary.dictionaryWithObjectsAndKeys("button", "type", style, "style", action, "action", analyticsName, "analyticsName");
				}
			}
			return staticConfig;
		}
	}
}
