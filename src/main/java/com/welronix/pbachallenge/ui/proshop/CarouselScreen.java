/*
 * Provides a horizontally paged carousel of shop items inside the "slideout_bankBuyPins" content,
 * leaving item count, item views, first selection and item names to subclasses. When the scroll
 * view is configured, the delegate clones the shopItem layout into one custom view per item.
 * Creating each custom view calls makeStoreItem with the index parsed from its identifier. The
 * screen then listens for scroll notifications from that scroll view and keeps currentItem and the
 * selectedItemName text in step with the visible page.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.CarouselButton;
import com.welronix.pbachallenge.ui.CarouselItem;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

public class CarouselScreen extends RightContent
{
	private static final String STORE_ITEM_IDENTIFIER = "shopItem";
	/**
	 * One scratch key frame for all instances; its value is overwritten before each addKeyFrame
	 * call.
	 */
	private static final AnimationSequence.KeyFrame tempFrame = new AnimationSequence.KeyFrame(0);

	private CarouselAnimationDelegate delegate;

	private ScrollView scrollView;
	/**
	 * Index of the page shown, kept in step by carouselMoved and used by willAppear to refresh the
	 * item name.
	 */
	private int currentItem;
	
	public CarouselScreen(ProShop proShop)
	{
		super(proShop);
		
		// createDelegate can be overridden, and it runs from this constructor before a subclass's
		// own field initializers.
		delegate = createDelegate();
	}

	@Override
	public String getContentSequence()
	{
		return "slideout_bankBuyPins";
	}
	
	protected CarouselAnimationDelegate createDelegate()
	{
		return new CarouselAnimationDelegate();
	}

	@Override
	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}

	protected class CarouselAnimationDelegate extends AnimationDelegate
	{
		@Override
		protected void updateView(AnimationView parentView, AnimatedViewInfo animatedView, View view)
		{
			// Store items keep the content built in createView, so the base update is skipped for
			// them.
			if (animatedView.getIdentifier().startsWith(STORE_ITEM_IDENTIFIER))
			{
				// View should already be configured
				return;
			}

			super.updateView(parentView, animatedView, view);
		}

		@Override
		protected View createView(AnimationView animationView, AnimatedViewInfo animatedView, View view)
		{
			if (animatedView.getType() == AnimatedViewInfo.Type.CUSTOM)
			{
				String identifier = animatedView.getIdentifier();
				if (identifier.startsWith(STORE_ITEM_IDENTIFIER))
				{
					// Example: "shopItem3" gives index 3; a non-numeric suffix makes parseInt
					// throw NumberFormatException.
					int index = Integer.parseInt(identifier.substring(STORE_ITEM_IDENTIFIER.length()));
					View itemContentView = makeStoreItem(index);
					if (itemContentView != null)
					{
						CarouselItem result = new CarouselItem();
						result.tag = index;
						result.addSubview(itemContentView);
						result.sizeToFit();
						view = result;
					}
					else
					{
						// An empty item keeps the page filled when the subclass has no content for
						// this index.
						view = new CarouselItem();
					}
					return view;
				}
			}

			return super.createView(animationView, animatedView, view);
		}

		@Override
		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo animatedView,
						ScrollView scrollView)
		{
			Animation contentAnimation = Animation.load("shopCarouselSpacing.animation", true);
			AnimationSequence contentSequence = contentAnimation.getSequence("bankCarouselSpacing");
			AnimatedViewInfo prototype = contentAnimation.getView("shopItem0");
			AnimatedViewInfo nextItem = contentAnimation.getView("shopItem1");
			float initialX = contentSequence.getFloatProperty(prototype, AnimationSequence.Property.POSITION_X, 0);
			// Example: shopItem0 at x 20 and shopItem1 at x 180 give spacing 160. With 5 items,
			// items 2 to 4 are placed at 340, 500 and 660, and the width grows by 480. With fewer
			// than 2 items the loop adds nothing and the width change is negative.
			float spacing = contentSequence.getFloatProperty(nextItem, AnimationSequence.Property.POSITION_X, 0) - initialX;
			int count = getCarouselItemCount();
			for (int i = 2; i < count; i++)
			{
				AnimatedViewInfo newView = new AnimatedViewInfo(contentAnimation, STORE_ITEM_IDENTIFIER + i, AnimatedViewInfo.Type.CUSTOM);
				contentSequence.copyView(prototype, newView);
				tempFrame.value = initialX + spacing * i;
				contentSequence.addKeyFrame(newView, AnimationSequence.Property.POSITION_X, 0, tempFrame);
			}

			Size contentSize = contentSequence.getSize(null);
			contentSize.width += spacing * (count - 2);
			contentSequence.setSize(contentSize);

			AnimationView contentAnimationView = new AnimationView();
			contentAnimationView.setDelegate(this); // this lets the subclass handle the items
			contentAnimationView.setSequence(contentSequence);
			scrollView.setContentView(contentAnimationView);
			// Page width equals item spacing, so page index and item index match.
			scrollView.setPageWidth((int) spacing);

			currentItem = getInitiallySelectedOption();
			AnimationUtils.setProperty(CarouselScreen.this.animation, "slideout_bankBuyPins", "selectedItemName", AnimationSequence.Property.TEXT,
							getSelectedItemName(currentItem));
			scrollView.scrollToPage(currentItem, 0, false);


			// Stops observing the previous scroll view before switching, so only the current one
			// drives carouselMoved.
			if (CarouselScreen.this.scrollView != null)
			{
				NotificationCenter.getDefaultCenter().removeObserver(CarouselScreen.this,
								"ScrollViewDidScrollNotification", CarouselScreen.this.scrollView);
			}
			CarouselScreen.this.scrollView = scrollView;
			NotificationCenter.getDefaultCenter().addObserver(CarouselScreen.this, "carouselMoved",
							"ScrollViewDidScrollNotification", scrollView);
		}
	}

	/**
	 * Registered above by the name "carouselMoved"; the label is rewritten only when the page
	 * index actually changes.
	 */
	private void carouselMoved(Notification note)
	{
		int newPage = scrollView.getCurrentPageIndexX();
		int oldPage = currentItem;
		if (newPage != oldPage)
		{
			currentItem = newPage;
			AnimationUtils.setProperty(animation, "slideout_bankBuyPins", "selectedItemName", AnimationSequence.Property.TEXT,
							getSelectedItemName(newPage));
		}
	}

	@Override
	public void willAppear()
	{
		AnimationUtils.setProperty(animation, "slideout_bankBuyPins", "selectedItemName", AnimationSequence.Property.TEXT,
						getSelectedItemName(currentItem));
		super.willAppear();
	}

	protected void resetScrollViewToInitiallySelectedOption()
	{
		if (scrollView != null)
		{
			// Only scrolls; currentItem is not changed here.
			scrollView.scrollToPage(getInitiallySelectedOption(), 0, false);
		}
	}

	/**
	 * These defaults describe an empty carousel with the first item selected and blank names, for
	 * subclasses to override.
	 */
	protected int getInitiallySelectedOption()
	{
		return 0;
	}

	protected int getCarouselItemCount()
	{
		return 0;
	}

	protected CarouselButton makeStoreItem(int itemIndex)
	{
		return null;
	}

	protected String getSelectedItemName(int itemIndex)
	{
		return "";
	}

}
