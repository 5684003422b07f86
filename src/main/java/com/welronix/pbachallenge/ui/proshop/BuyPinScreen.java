/*
 * Shows the purchasable pin packs from the store data's "pins" list as carousel items and starts a
 * store purchase when one is tapped. Each list entry supplies pins, pinDisplay, price, an optional
 * bonus and a productID. An item's button tag holds its list index, which buyPins uses to find the
 * product. setPinsToBuy records the amount the player needs, and getInitiallySelectedOption turns
 * it into the pack shown first.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.ui.AnimationDialog;
import com.welronix.pbachallenge.ui.CarouselButton;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;

import java.util.List;

public class BuyPinScreen extends CarouselScreen
{
	private static final String PLACEHOLDER_PIN_IMAGE = "bank_buypins9.ctx";
	/**
	 * Indexed by an entry's pinDisplay after clamping to 0..5; the last entry is the placeholder
	 * itself.
	 */
	private static final String[] PIN_IMAGES = new String[] {
			"bank_buypins1.ctx",
			"bank_buypins2.ctx",
			"bank_buypins3.ctx",
			"bank_buypins5.ctx",
			"bank_buypins7.ctx",
			PLACEHOLDER_PIN_IMAGE,
	};

	/**
	 * Pins the player wants: zero when opened from the bank menu button, and possibly negative
	 * when set from a shortfall.
	 */
	private int pinsToBuy;
	
	public BuyPinScreen(ProShop proShop)
	{
		super(proShop);
	}

	@Override
	protected int getInitiallySelectedOption()
	{
		// Prefer the option with the fewest pins above pinsToBuy; while no option seen so far
		// reaches pinsToBuy, take the one with the most pins.
		int bestPins = 0, bestOption = 0;

		List<Dictionary> pinOptions = proShop.getStoreData().getList("pins");
		int count;
		// A missing list gives no iterations, so option 0 is returned.
		if (pinOptions == null)
		{
			count = 0;
		}
		else
		{
			count = pinOptions.size();
		}

		for (int i = 0; i < count; i++)
		{
			int thisPins = pinOptions.get(i).getInt("pins");

			// Example with packs of 100, 250 and 500 pins and pinsToBuy 200: 100 is taken by the
			// second test, and 250 replaces it because 100 is still short. 500 is rejected because
			// 250 already covers 200, giving option 1. An exact match is taken by the second test.
			// With pinsToBuy zero or below neither test can pass, so option 0 is returned.
			if (thisPins > pinsToBuy && (bestPins < pinsToBuy || thisPins < bestPins)
					|| thisPins > bestPins && bestPins < pinsToBuy)
			{
				bestPins = thisPins;
				bestOption = i;
			}
		}

		return bestOption;
	}
	
	public void setPinsToBuy(int numberToBuy)
	{
		pinsToBuy = numberToBuy;
		// Has no effect until the scroll view exists; once it is built, it starts on the same
		// option computed here.
		resetScrollViewToInitiallySelectedOption();
	}

	@Override
	protected int getCarouselItemCount()
	{
		List<Dictionary> pinOptions = proShop.getStoreData().getList("pins");
		return pinOptions == null ? 0 : pinOptions.size();
	}

	/**
	 * Named as the string target in makeStoreItem; button.tag is the index into the "pins" list
	 * set there.
	 */
	private void buyPins(AbstractButton<AnimationButton> button)
	{
		if(!Purchase.sharedInstance().isBillingSupported())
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
		else
		{
			List<Dictionary> purchaseInfo = proShop.getStoreData().getList("pins");
			String productID = purchaseInfo.get(button.tag).getString("productID");
			// A false return means the request could not be started; the purchase result itself is
			// not handled here.
			if (!Purchase.sharedInstance().purchase(productID))
			{
				AnimationDialog.showDialog("Error", "Unable to make request. Make sure your software is up to date and try again later.", "", "OK", null);
			}
		}
	}
	
	@Override
	protected CarouselButton makeStoreItem(int itemIndex)
	{
		// Loaded for each item and then edited with this pack's image, amounts and bonus.
		Animation itemAnimation = Animation.load("bank_buyPins.animation", true);
		List<Dictionary> storeItems = proShop.getStoreData().getList("pins");
		CarouselButton button;
		if (storeItems != null && storeItems.size() > itemIndex)
		{
			Dictionary dict = storeItems.get(itemIndex);
			int pinDisplay = dict.getInt("pinDisplay");
			if (pinDisplay < 0)
			{
				pinDisplay = 0;
			}
			// Example: pinDisplay 9 clamps to 5, the placeholder image, and -2 clamps to 0.
			if (pinDisplay >= PIN_IMAGES.length)
			{
				pinDisplay = PIN_IMAGES.length - 1;
			}
			// Uses of the placeholder image in the loaded animation are swapped for the chosen
			// one, and the pinsImage view is set to it as well.
			AnimationUtils.addSubstituteImage(itemAnimation, PLACEHOLDER_PIN_IMAGE, PIN_IMAGES[pinDisplay]);
			AnimationUtils.setPropertyInAllSequences(itemAnimation, "pinsImage", AnimationSequence.Property.IMAGE_NAME, PIN_IMAGES[pinDisplay]);
			AnimationUtils.setPropertyInAllSequences(itemAnimation, "pinAmount", AnimationSequence.Property.TEXT, String.valueOf(dict.getInt("pins")));
			AnimationUtils.setPropertyInAllSequences(itemAnimation, "purchaseCost", AnimationSequence.Property.TEXT, StringUtils.formatCurrency(dict.getFloat("price")));

			String bonusText = dict.getString("bonus");
			if (bonusText != null && bonusText.length() > 0)
			{
				AnimationUtils.setPropertyInAllSequences(itemAnimation, "bonusAmount", AnimationSequence.Property.TEXT, bonusText);
			}
			else
			{
				// Without bonus text both bonus views are removed rather than left empty.
				itemAnimation.removeView(itemAnimation.getView("bonusAmount"));
				itemAnimation.removeView(itemAnimation.getView("bonusTitle"));
			}
			button = new CarouselButton(itemAnimation);
			button.setTarget(this, "buyPins");
			button.tag = itemIndex;
		}
		else
		{
			// An index beyond the list yields null, and CarouselScreen then uses an empty item for
			// that page.
			button = null;
		}
		return button;
	}
}
