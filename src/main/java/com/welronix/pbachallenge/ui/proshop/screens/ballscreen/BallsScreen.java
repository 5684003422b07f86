/*
 * Runs the pro-shop ball screen: a tabbed ball list, a favorites strip and an info pane for the
 * chosen ball. The three views are built here and handed to the animation by createDelegate.
 * setSelectedBall keeps one selected ball in sync across all of them, and notifications about list
 * or favorite selection, ownership, viewing state and pane state drive the updates. A task
 * restores the tab and scroll position, and any selection or purchase it asks for before didAppear
 * is held and run there. Tab and scroll position are saved to Preferences on disappearing and
 * restored in willAppear when the task names neither a tab nor an item.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.ui.proshop.screens.AnimationViewScreen;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BallsScreen extends AnimationViewScreen<PurchasableItem>
{
	/**
	 * Keys for the task context dictionary: getCurrentTask writes the tab index and scroll page
	 * under them, and setCurrentTask reads them back.
	 */
	private static final String CONTEXT_KEY_TAB_INDEX="tab",
			CONTEXT_KEY_SCROLL_VIEW_POSITION="scrollViewOffset";
	/**
	 * Buttons whose identifiers start with this prefix skip the base button configuration in the
	 * delegate below.
	 */
	private static final String FAVORITE_BUTTON_IDENTIFIER="favorite";
	/**
	 * Tab buttons are named this prefix plus their index, for example "tab2"; the delegate parses
	 * the suffix into the button's tag.
	 */
	private static final String TAB_BUTTON_IDENTIFIER="tab";
	/**
	 * Context key in the incoming task; didAppear reads the slot index from it and shows the drag
	 * tip for that favorites slot.
	 */
	public static final String OPENING_TO_FILL_SLOT_INDEX_KEY="fillSlotIndex";
	
	private BallsScreenAnimationDelegate delegate;
	/**
	 * Category names in tab order; a position in this list is the tab index, the button tag and
	 * the "tab<index>" view ID.
	 */
	private List<String> categories;
	/**
	 * Stays -1 until the first setCurrentCategory; didDisappear asserts it is set by then.
	 */
	private int currentCategory;
	private BallListScrollView scrollView;
	private BallsScreenFavoritesView favoriteView;
	private BallInfoPane ballInfoAnimationView;
	/**
	 * Created lazily by getDragManager so the list and the favorites view share one instance.
	 */
	private DragManager dragManager;
	
	/**
	 * Read from Preferences in willAppear and clamped to the last page before scrolling.
	 */
	private float initialScrollViewPosition;
	
	/**
	 * Plays ball selection sounds and is stopped in didDisappear.
	 */
	private GameSoundsContext soundContext=new GameSoundsContext();
	/**
	 * The single selection that the list, favorites view and info pane all show.
	 */
	private BowlingBall selectedBall;
	// Ball to select once the screen has appeared, or null.
	private BowlingBall selectBallOnAppear;
	// Product to buy once the screen has appeared, or null.
	private PurchasableItem buyProductOnAppear;
	// True while the screen is shown.
	private boolean appeared;
	
	// The amount by which the ball list is shorter while the info pane is open.
	private float extraScrollViewHeight;

	/**
	 * The list and info pane are built here, while the favorites view waits for configureAnimation
	 * because it needs the animation.
	 */
	public BallsScreen(ProShop proShop, ProShopScene proShopScene, ProShopTask task)
	{
		super(proShop, proShopScene, "ball", "balls.animation", "balls", task);
		// When the store config has no "categories" list, getList returns the null default and the
		// six built-in names are used.
		categories=StoreData.getStoreData().getChildDictionary("proshopConfig.ball", true).getList("categories", null);
		if(categories==null)
			categories=Arrays.asList("basic", "ticket", "exp", 
					"energy", "special", "other");
		currentCategory=-1;
		
		scrollView=new BallListScrollView(proShop);
		// Scoped to this screen's own list as sender, so other lists' selection changes are not
		// seen.
		NotificationCenter.getDefaultCenter().addObserver(this, "ballListSelectedBallDidChange", "BallListScrollViewSelectedBallDidChange", scrollView);
		NotificationCenter.getDefaultCenter().addObserver(this, "ballStateOnDetailLastViewedChanged", "PBABowlingBallDetailLastViewedChanged", saveGame.bowlingBalls);
		// Registered with no sender filter; ballOwnedChanged looks up the ball by the
		// notification's id and ignores unknown ones.
		NotificationCenter.getDefaultCenter().addObserver(this, "ballOwnedChanged", "InventoryDataBalanceChanged", null);
		
		ballInfoAnimationView=new BallInfoPane(proShop, soundContext, this);
		NotificationCenter.getDefaultCenter().addObserver(this, "ballInfoPaneStateDidChange", "BallInfoPaneStateDidChange", null);
		
		// configureAnimation passes the same manager to the favorites view, which lets balls be
		// dragged between the two views.
		scrollView.setDragManager(getDragManager()); // drag and drop functionality between the ball scroll view and favorite views
	}

	public DragManager getDragManager() {

		if(dragManager == null) {
			dragManager = new DragManager();
		}
		return dragManager;
	}
	
	/**
	 * The assert allows one favorites view per screen. The extra height is the full sequence
	 * height minus the list's authored height; for example 800 minus 600 gives 200. The list then
	 * starts at full height because the info pane begins closed.
	 */
	@Override
	protected void configureAnimation(Animation animation)
	{
		super.configureAnimation(animation);

		Assert.isNull(favoriteView, "favoriteView %s is not null", favoriteView);
		favoriteView=new BallsScreenFavoritesView(saveGame, animation, "favorites", HumanPlayer.getSharedHumanPlayer(), getDragManager(), getSource());
		NotificationCenter.getDefaultCenter().addObserver(this, "selectedFavoriteBallChanged", "BallsScreenFavoritesViewSelectedBallChanged", favoriteView);
		
		float normalScrollViewHeight=AnimationUtils.getFloatProperty(animation, "balls", "balllist", AnimationSequence.Property.SIZE_Y);
		float fullScrollViewHeight=animation.getSequence("balls").getHeight();
		extraScrollViewHeight=fullScrollViewHeight-normalScrollViewHeight;
		
		// Start the list at the full height of the sequence.
		AnimationUtils.setProperty(animation, "balls", "balllist", AnimationSequence.Property.SIZE_Y, fullScrollViewHeight);
	}
	
	/**
	 * setCurrentCategory clears the selection, so the tab must change before the ball is selected.
	 * A ball with no listed category leaves the tab as it is.
	 */
	void selectedFavoriteBallChanged(Notification n)
	{
		BowlingBall ball=favoriteView.getSelectedBall();
		List<Integer> categories=getCategoriesForBall(ball);
		if(!categories.isEmpty() && !categories.contains(currentCategory))
			setCurrentCategory(categories.get(0));
		setSelectedBall(ball);
	}
	
	void ballListSelectedBallDidChange(Notification n)
	{
		setSelectedBall(scrollView.getSelectedBall());
	}
	
	/**
	 * The ball arrives under "bowlingBall"; tab buttons only exist once the animation is built.
	 */
	void ballStateOnDetailLastViewedChanged(Notification n)
	{
		if (getAnimation() == null)
			// Do nothing if no animation has been created yet.
			return;
		else	
		{
			BowlingBall bowlingBall=(BowlingBall) n.getUserInfo().get("bowlingBall");
			updateTabsForBall(bowlingBall);
		}
	}

	void ballOwnedChanged(Notification n)
	{
		// A missing or unparsable id becomes 0, and getBowlingBall returning null for it means no
		// tab is touched.
		BowlingBall bowlingBall=BowlingBall.getBowlingBall(PropertyListFetcher.convertToInt(n.getUserInfo().get("id"), 0));
		if (bowlingBall!=null)
			updateTabsForBall(bowlingBall);
	}
	
	/**
	 * Returns matching tab indices in tab order; with the default categories, a ball in "exp" and
	 * "special" gives [2, 4], and a null ball gives an empty list.
	 */
	private List<Integer> getCategoriesForBall(BowlingBall ball)
	{
		List<Integer> tabs=new ArrayList<>();
		if (ball!=null)
		{
			int index=0;
			for (String currentTabCategory : categories)
			{
				if (ball.getCategories().contains(currentTabCategory))
					tabs.add(index);
				index++;
			}
		}
		return tabs;
	}
	
	/**
	 * Refreshes the count and badge of every tab that lists one of the ball's categories;
	 * categories without a tab are skipped.
	 */
	private void updateTabsForBall(BowlingBall bowlingBall)
	{
		for (String currentCategory : bowlingBall.getCategories())
		{
			int tabIndex=categories.indexOf(currentCategory);
			if (tabIndex!=-1)
				updateAnimationForTabButtonAtIndex(tabIndex);
		}
	}

	/**
	 * The creator hands the animation the view instances this screen already holds instead of
	 * building new ones. "favorites" and "ballinfo" get a no-op updater, while the "balllist"
	 * updater keeps the info pane as wide as the list on each update.
	 */
	@Override
	protected AnimationDelegate createDelegate()
	{
		delegate=new BallsScreenAnimationDelegate();
		AnimationViewCommonDelegate.CustomViewCreator viewCreator=new AnimationViewCommonDelegate.CustomViewCreator()
		{
			
			@Override
			public View create(AnimationViewCommonDelegate delegate, String pathToOwner, Dictionary infoDictionary, AnimationView animationView, AnimatedViewInfo viewInfo)
			{
				String identifier=viewInfo.getIdentifier();
				if (identifier.equals("favorites"))
					return favoriteView;
				else if (identifier.equals("ballinfo"))
					return ballInfoAnimationView;
				else if (identifier.equals("balllist"))
					return scrollView;
				else
					return null;
			}
		};
		AnimationViewCommonDelegate.CustomViewUpdater emptyViewUpdater=new AnimationViewCommonDelegate.CustomViewUpdater()
		{
			
			@Override
			public void update(AnimationViewCommonDelegate delegate, String pathToOwner, Dictionary infoDictionary, AnimationView animationView, AnimatedViewInfo viewInfo, View view)
			{
			}
			
		};
		delegate.setViewCreator("favorites", viewCreator);
		delegate.setViewUpdater("favorites", emptyViewUpdater);
		delegate.setViewCreator("ballinfo", viewCreator);
		delegate.setViewUpdater("ballinfo", emptyViewUpdater);
		delegate.setViewCreator("balllist", viewCreator);
		delegate.setViewUpdater("balllist", new AnimationViewCommonDelegate.CustomViewUpdater()
		{
			
			@Override
			public void update(AnimationViewCommonDelegate delegate, String pathToOwner, Dictionary infoDictionary, AnimationView animationView, AnimatedViewInfo viewInfo, View view)
			{
				ballInfoAnimationView.setWidth(scrollView.getWidth());
			}
		});
		delegate.setButtonTarget(this);
		delegate.setFocusActionTarget(this);
		return delegate;
	}
	
	/**
	 * The tag is the tab index set in configureAnimationButton; tapping the tab already shown does
	 * nothing.
	 */
	void tab(AnimationButton button)
	{
		if (currentCategory != button.tag)
		{
			Analytics.logEvent("Button Tapped", "Ball Tab", "identifier", String.valueOf(button.tag), "index");
			setCurrentCategory(button.tag);
		}
	}
	
	/**
	 * An out-of-range index asserts and falls back to tab 0, so a stored preference of 9 with six
	 * categories opens tab 0. The old button is deselected only when one was selected (not -1),
	 * and switching tabs always clears the selected ball.
	 */
	private void setCurrentCategory(int newTab)
	{
		if (newTab<0 || newTab>=categories.size())
		{
			Assert.isTrue(false, "Invalid category index, %d", newTab);
			newTab=0;
		}
		if (newTab==currentCategory)
			return;
		if (currentCategory>=0)
			getTabButtonAtIndex(currentCategory).setSelected(false);
		currentCategory=newTab;
		scrollView.setCategory(categories.get(currentCategory));
		getTabButtonAtIndex(currentCategory).setSelected(true);
		setSelectedBall(null);
	}

	/**
	 * Snapshots the tab index and scroll page in the context so the screen can be restored. With a
	 * ball selected, the task views that ball's item, priced in tickets when
	 * purchasableWithTickets is true and otherwise in pins.
	 */
	@Override
	public ProShopTask getCurrentTask()
	{
		Dictionary dictionary=Dictionary.dictionaryWithObjectsAndKeys(currentCategory, CONTEXT_KEY_TAB_INDEX, 
				scrollView.getCurrentPageY(), CONTEXT_KEY_SCROLL_VIEW_POSITION);
		if (selectedBall!=null)
		{
			boolean ticketPurchase=selectedBall.purchasableWithTickets(saveGame);
			return new ProShopTask(ProShopTask.TaskType.VIEW_ITEM, selectedBall.getPurchasableItem(saveGame, ticketPurchase), "ball", getSource(), dictionary);
		}
		else
			return new ProShopTask(ProShopTask.TaskType.VIEW_SCREEN, null, "ball", getSource(), dictionary);
	}

	/**
	 * A context restores the tab and scroll page. Without one, the item's ball opens on its first
	 * matching tab in category order. Selecting and buying happen at once if the screen is shown,
	 * and otherwise are held for didAppear.
	 */
	@Override
	public void setCurrentTask(ProShopTask task)
	{
		super.setCurrentTask(task);
		Dictionary dictionary=task.getContext();
		if (dictionary!=null)
		{
			int tab=dictionary.getInt(CONTEXT_KEY_TAB_INDEX);
			setCurrentCategory(tab);
			float scrollOffset=dictionary.getFloat(CONTEXT_KEY_SCROLL_VIEW_POSITION);
			// The stored float offset is truncated to a whole page index.
			scrollView.scrollToPage(0, (int)scrollOffset, false);
		}
		if (task.getItem()!=null)
		{
			BowlingBall ball=BowlingBall.getBowlingBall(task.getItem().getIdentifierInsideCategory());
			// An explicit context takes precedence over the tab that would be chosen from the
			// ball's categories.
			if (dictionary==null && ball!=null)
			{
				int tabIndex=0;
				for (String currentCategory: categories)
				{
					if (ball.getCategories().contains(currentCategory))
					{
						setCurrentCategory(tabIndex);
						break;
					}
					tabIndex++;
				}
			}
			if (appeared)
				setSelectedBall(ball);
			else
				selectBallOnAppear=ball;
			if (task.getTask()==ProShopTask.TaskType.BUY_ITEM)
			{
				if (appeared)
					buyProduct(task.getItem());
				else
					buyProductOnAppear=task.getItem();
			}
		}
	}
	
	@Override
	public void setSource(String source)
	{
		super.setSource(source);
		// The favorites view does not exist until configureAnimation, so an earlier source is not
		// forwarded.
		if (favoriteView!=null)
			favoriteView.setAnalyticsSource(source);
	}
	
	/**
	 * The reference comparison makes re-selecting the same ball a no-op, so its sound does not
	 * replay. favoriteView must already exist, which means this only works after
	 * configureAnimation.
	 */
	private void setSelectedBall(BowlingBall ball)
	{
		if (selectedBall!=ball)
		{
			selectedBall=ball;
			if (selectedBall!=null)
				selectedBall.getSounds().ballSelected(soundContext);
			favoriteView.setSelectedBall(ball);
			scrollView.setSelectedBall(ball);
			ballInfoAnimationView.setDisplayedBall(ball);
		}
	}
	
	/**
	 * @return the selectedBall
	 */
	public BowlingBall getSelectedBall()
	{
		return selectedBall;
	}

	/**
	 * While the pane is opening or closing, the list gets the extra height as additional content
	 * so it can keep scrolling during the transition. The final list height is normal when OPEN
	 * and full otherwise; with full 800 and extra 200, that is 600 when open and 800 in every
	 * other state.
	 */
	void ballInfoPaneStateDidChange(Notification n)
	{
		Animation animation=getAnimation();
		if (animation!=null)
		{
			BallInfoPane.State state=ballInfoAnimationView.getState();
			boolean hiding=state==BallInfoPane.State.OPENING || state==BallInfoPane.State.CLOSING;
			scrollView.setExtraContentHeight(hiding ? extraScrollViewHeight : 0);
			
			if (state != BallInfoPane.State.OPEN)
			{
				// On CLOSED, resetting the scroll size can move the list, so it jumps back to the
				// current page and then animates to the target page.
				if (state == BallInfoPane.State.CLOSED)
				{
					// Jump back to the current position after resetting the scroll size, then animate to the target position.
					float currentY=scrollView.getCurrentPageY();
					float finalY=scrollView.getTargetPageY();
					scrollView.resetScrollSize();
					scrollView.scrollToPage(0, (int)currentY, false);
					scrollView.scrollToPage(0, (int)finalY, true);
				}
				else
					scrollView.resetScrollSize();
			}
			
			float fullScrollViewHeight=animation.getSequence("balls").getHeight();
			float normalScrollViewHeight=fullScrollViewHeight-extraScrollViewHeight;
			float finalListHeight=state==BallInfoPane.State.OPEN ? normalScrollViewHeight : fullScrollViewHeight;
			
			if (state==BallInfoPane.State.OPENING)
			{
				scrollView.scrollSelectedBallToVisibleAfterReducingHeightBy(extraScrollViewHeight);
			}
			// For example, with page 900, height 800, extra 200 and content 2000, the test is 1900
			// > 1800, so the target is 2000 - (800 + 400) = 800. A negative result is clamped to
			// 0.
			if (state==BallInfoPane.State.CLOSING && scrollView.getCurrentPageY()+scrollView.getHeight()+extraScrollViewHeight > scrollView.getContentView().getHeight()-extraScrollViewHeight)
			{
				// Near the bottom: scroll up to show the whole info pane, deferred until the scroll size has been updated.
				float currentY=scrollView.getCurrentPageY();
				float finalY=scrollView.getContentView().getHeight()-(scrollView.getHeight()+extraScrollViewHeight*2);
				float targetY=finalY<0 ? 0 : finalY;
				// Deferred so the scroll size and list height set in this handler apply before
				// scrolling.
				Director.runOnMainThread("ballInfoPaneStateDidChange", () ->
				{
					// First jump without animation, then scroll with the animation.
					scrollView.scrollToPage(0, (int)currentY, false);
					scrollView.scrollToPage(0, (int)targetY, true);
				});
			}
			
			
			AnimationUtils.setProperty(animation, "balls", "balllist", AnimationSequence.Property.SIZE_Y, finalListHeight);
		}
	}
	
	/**
	 * Ball updates are blocked here and re-allowed in didDisappear. The content is loaded before
	 * clamping because the page count depends on it; for example, 5 pages and a stored 7.0 scroll
	 * to page 4, and a position of 0 causes no scroll.
	 */
	@Override
	public void willAppear()
	{
		BowlingBall.reloadBowlingBalls();
		BowlingBall.setUpdatesAllowed(false, this);
		
		ProShopTask incomingTask=getProShopScene().getCurrentAnimationContext().incomingTask;
		setCurrentTask(incomingTask);
		
		// Restore the last tab and scroll position only if the task doesn't specify a tab or an item.
		Dictionary dictionary=incomingTask.getContext();
		if ((dictionary!=null && dictionary.containsKey(CONTEXT_KEY_TAB_INDEX)) || incomingTask.getItem()!=null)
			scrollView.loadContent();
		else
		{
			// Reached only when the task names neither a tab nor an item, so the last session's
			// tab is restored.
			setCurrentCategory(Preferences.getSharedPreferences().getInt("proShopSelectedCategory"));
			initialScrollViewPosition=(float)Preferences.getSharedPreferences().getDouble("proShopBallScrollPosition");
			scrollView.loadContent();
			if (initialScrollViewPosition>scrollView.getPageCountY()-1)
				initialScrollViewPosition=scrollView.getPageCountY()-1;
			if (initialScrollViewPosition>0)
				scrollView.scrollToPage(0, (int)initialScrollViewPosition, false);
		}
		
	}
	
	/**
	 * appeared is set first so later setCurrentTask calls act at once instead of deferring. A
	 * pending purchase runs instead of the tutorials and the pending selection, and the pending
	 * ball is cleared on both paths.
	 */
	@Override
	public void didAppear()
	{
		appeared=true;
		
		ProShopTask incomingTask=getProShopScene().getCurrentAnimationContext().incomingTask;
		
		Dictionary data = incomingTask.getContext();
		if ( data != null && data.containsKey(OPENING_TO_FILL_SLOT_INDEX_KEY)	) {

			int fillSlotIndex = data.getInt(OPENING_TO_FILL_SLOT_INDEX_KEY);
			favoriteView.setShowDragBallTip(true, fillSlotIndex);
		}

		// Buy a pending product if there is one; otherwise show the tutorials and select any pending ball.
		if (buyProductOnAppear!=null)
		{
			buyProduct(buyProductOnAppear);
			buyProductOnAppear=null;
		}
		else
		{
			// The TV variant delays the tutorial by 0.25; the favorites tutorial is only
			// considered when the first favorites slot is unlocked.
			Director.runOnMainThread("didAppear", () ->
			{
				if (Tutorials.Message.BOWLING_BALLS.needsDisplay())
					Tutorials.display(saveGame, Tutorials.Message.BOWLING_BALLS, false);
				else if(saveGame.favorites.isSlotUnlocked(0))
					Tutorials.display(saveGame, Tutorials.Message.FAVORITES, false);
			}, MainApplication.getMainApplication().isTVVariant() ? .25f : 0);

			if (selectBallOnAppear!=null)
			{
				setSelectedBall(selectBallOnAppear);
			}
		}
		selectBallOnAppear=null;
		// Makes the current tab the default focus of its focus group.
		AnimationButton tabButton=getTabButtonAtIndex(currentCategory);
		if (tabButton!=null)
		{
			ButtonFocusLeaf tabFocusItem=(ButtonFocusLeaf) FocusManager.getSharedManager().getCurrentLayer().getFocusItem(tabButton.getID());
			if (tabFocusItem!=null)
			{
				tabFocusItem.getFocusGroup().setDefaultFocus(tabFocusItem);
			}
		}
	}

	/**
	 * A plain screen view focuses the current tab, or nothing if that button is missing; any other
	 * task focuses the list entry for the task's item.
	 */
	@Override
	protected String getDefaultFocusItemIdentifier(ProShopTask task)
	{
		if (task.getTask()==ProShopTask.TaskType.VIEW_SCREEN)
		{
			AnimationButton tabButton=getTabButtonAtIndex(currentCategory);
			if (tabButton!=null)
				return tabButton.getID();
			return null;
		}
		else
			return scrollView.getFocusableItemIdentifierForBall(task.getItem());
	}

	/**
	 * An owned ball shows a dialog and stops, and an unknown ball shows a generic error. A PINS
	 * item spends premium currency and any other spends basic, and each amount reaches the error
	 * handler in its own argument.
	 */
	private void buyProduct(PurchasableItem item)
	{
		BowlingBall ball=BowlingBall.getBowlingBall(item.getIdentifierInsideCategory());
		if (ball!=null)
		{
			// If the ball is already owned, don't allow the purchase and show an alert.
			if (ball.owned(saveGame))
			{
				AnimationDialog.showDialog(saveGame, "Already Owned", "You already own the bowling ball \""+ball.getName()+"\"", "Ball Already Owned", "OK", null);
				return;
			}
			int currencyAmount;
			int pinsSpent=0, premiumSpent=0;
			Currency pinsOrTickets;
			if (item.getCurrencyType()==CurrencyType.PINS)
			{
				pinsSpent=item.getCurrencyAmount(saveGame);
				currencyAmount=pinsSpent;
				pinsOrTickets=saveGame.currency.premium;
			}
			else
			{
				premiumSpent=item.getCurrencyAmount(saveGame);
				currencyAmount=premiumSpent;
				pinsOrTickets=saveGame.currency.basic;
			}
			Currency.CurrencyResult result=pinsOrTickets.spend(currencyAmount, "ball", ball.getAnalyticsPurchaseIdentifier(), getSource());
			if (result==Currency.CurrencyResult.SUCCESS)
			{
				successfullyPurchasedBall(ball);
			}
			else
				result.handlePurchaseError(saveGame, pinsSpent, premiumSpent, null);
		}
		else
		{
			ProShopScene.showGenericError();
		}
	}
	
	/**
	 * Marks every regular ball as viewed in the pro shop.
	 */
	@Override
	public void willDisappear()
	{
		// Record that the player has seen every regular ball in the pro shop.
		for(BowlingBall ball : BowlingBall.getRegularBalls())
		{
			saveGame.bowlingBalls.updateBallStateOnProShopLastViewed(ball.getNumericIdentifier());
		}
	}

	/**
	 * Saves the tab and scroll page that willAppear restores, and re-allows the ball updates that
	 * willAppear blocked.
	 */
	@Override
	public void didDisappear()
	{
		appeared=false;
		soundContext.stopAll();
		ballInfoAnimationView.setDisplayedBall(null);

		Assert.isTrue(currentCategory>=0, "currentCategory < 0 for %s", this);
		Preferences.getSharedPreferences().set("proShopSelectedCategory", currentCategory);
		Preferences.getSharedPreferences().set("proShopBallScrollPosition", scrollView.getCurrentPageY());
		
		BowlingBall.setUpdatesAllowed(true, this);
	}

	/**
	 * The ball is marked OWNED in its detail viewing state, and ignoreOwnershipChangeOfBall must
	 * run before setOwned so the list animates the purchase itself.
	 */
	private void successfullyPurchasedBall(BowlingBall ball)
	{
		saveGame.bowlingBalls.setBallStateOnDetailLastViewed(ball.getNumericIdentifier(), BowlingBallData.ViewingState.OWNED);
		// Suppress the list updating in response to ownership changing.
		scrollView.ignoreOwnershipChangeOfBall(ball);
		ball.setOwned(saveGame, true);
		scrollView.animatePurchaseOfBall(ball);
	}
	
	private void updateAnimationForTabButtonAtIndex(int tabIndex)
	{
		AnimationButton tabButton=getTabButtonAtIndex(tabIndex);
		updateAnimationForTabButton(tabButton);
	}
	
	/**
	 * Relies on the "tab<index>" IDs and returns null if no such view exists.
	 */
	private AnimationButton getTabButtonAtIndex(int tabIndex)
	{
		return (AnimationButton)getView().getViewWithID("tab"+tabIndex);
	}
	
	/**
	 * The label reads owned over total; for example, 3 owned and 5 new shows "3/8". The "new"
	 * badge shows at alpha 1 when any ball's detail-viewed state is behind its current state, and
	 * is hidden at alpha 0 otherwise.
	 */
	private void updateAnimationForTabButton(AnimationButton tabButton)
	{
		if(tabButton==null)
		{
			return;
		}
		int tabIndex=tabButton.tag;
		String tabCategory=categories.get(tabIndex);
		List<BowlingBall> newBalls=new ArrayList<>();
		List<BowlingBall> ownedBalls=new ArrayList<>();
		saveGame.bowlingBalls.findInCategory(tabCategory, ownedBalls, newBalls);
		AnimationUtils.setPropertyInAllSequences(tabButton.getAnimation(), "ownedCount", AnimationSequence.Property.TEXT, String.format("%d/%d", ownedBalls.size(), (ownedBalls.size()+newBalls.size())));
		float newAlpha=(checkBallsArray(newBalls) || checkBallsArray(ownedBalls)) ? 1f : 0f;
		AnimationUtils.setPropertyInAllSequences(tabButton.getAnimation(), "new", AnimationSequence.Property.COLOR_ALPHA, newAlpha);
	}

	/**
	 * A compareTo result below 0 means the last-viewed state is earlier than the ball's current
	 * state.
	 */
	private boolean checkBallsArray(List<BowlingBall> ballList){
		for(BowlingBall ball : ballList) {
			if (saveGame.bowlingBalls.getBallStateOnDetailLastViewed(ball.getNumericIdentifier()).compareTo(saveGame.bowlingBalls.getBallState(ball.getNumericIdentifier())) < 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Spends the ticket price from basic currency and does nothing if the ball is already owned.
	 * Interaction is disabled during the spend and re-enabled on both branches before the
	 * follow-up, and the error handler gets 0 pins and the ticket cost.
	 */
	void buytickets()
	{
		BowlingBall ball=selectedBall;
		int ticketsCost=ball.getTicketPrice();
		
		// Verify that the player doesn't already own the ball
		if (ball.owned(saveGame))
			return;
		
		// Disable interaction while the purchase is processed.
		Director.getKeyWindow().setInteractionEnabled(false);
		Currency.CurrencyResult result=saveGame.currency.basic.spend(ticketsCost, "ball", ball.getAnalyticsPurchaseIdentifier(), getSource());
		if (result==Currency.CurrencyResult.SUCCESS)
		{
			Director.getKeyWindow().setInteractionEnabled(true);
			successfullyPurchasedBall(ball);
		}
		else
		{
			Director.getKeyWindow().setInteractionEnabled(true);
			result.handlePurchaseError(saveGame, 0, ticketsCost, null);
		}
	}
	
	/**
	 * Mirrors buytickets with the pin price and premium currency; the error handler gets the pin
	 * cost and 0 tickets.
	 */
	void buypins()
	{
		BowlingBall ball=selectedBall;
		int pinsCost=ball.getPinPrice();
		
		// Verify that the player doesn't already own the ball
		if (ball.owned(saveGame))
			return;
		
		// Disable interaction while the purchase is processed.
		Director.getKeyWindow().setInteractionEnabled(false);
		Currency.CurrencyResult result=saveGame.currency.premium.spend(pinsCost, "ball", ball.getAnalyticsPurchaseIdentifier(), getSource());
		if (result==Currency.CurrencyResult.SUCCESS)
		{
			Director.getKeyWindow().setInteractionEnabled(true);
			successfullyPurchasedBall(ball);
		}
		else
		{
			Director.getKeyWindow().setInteractionEnabled(true);
			result.handlePurchaseError(saveGame, pinsCost, 0, null);
		}
	}
	
	/**
	 * Acts only when the shop has a selection delegate that accepts the ball, and then pops every
	 * task to leave the shop.
	 */
	void use()
	{
		ProShop.BallSelectionDelegate delegate = this.proShop.getBallSelectionDelegate();
		if(delegate != null && delegate.canUseBall(selectedBall)){

			delegate.useBall(selectedBall);
			getProShopScene().popAllTasks();
		}
	}
	
	void favorite()
	{
		favoriteView.setPlacingFavorite(selectedBall);
	}
	
	void store()
	{
		// Builds a task from the ball's gift-exclusive task code, and opens it when parsing
		// succeeds; otherwise logs the parse error and shows a generic error.
		ProShopTask.ProShopTaskResult task=ProShopTask.createTaskFromTaskCode(saveGame, selectedBall.giftExclusiveTask(), getScreenIdentifier());
		if (task.hasResult())
			proShop.openToTask(task.result);
		else
		{
			Log.w("Error parsing task \"%s\": %s", selectedBall.giftExclusiveTask(), task.error);
			ProShopScene.showGenericError();
		}
	}

	/**
	 * Forwards the navigation type so the list can restore its focus.
	 */
	void restoreLastFocusFromBallInfo(FocusNavigationItem instigator, FocusDisplayer.NavigationType navigationType)
	{
		scrollView.refocusBallList(navigationType);
		
	}

	/**
	 * Clearing the selection also clears the favorites view, the list and the info pane.
	 */
	void collapse()
	{
		this.setSelectedBall(null);
	}
	
	/**
	 * As tab buttons are built, each takes its index from the identifier suffix ("tab3" gives 3,
	 * and a non-numeric suffix gives 0), gets its count and badge, and is selected if it is the
	 * current tab.
	 */
	private class BallsScreenAnimationDelegate extends AnimationDelegate
	{
		@Override
		protected void configureAnimationButton(AnimationView view, AnimatedViewInfo info, AnimationButton button, Dictionary infoDictionary,
				String pathToGroup)
		{
			String identifier=info.getIdentifier();
			if (identifier.startsWith(FAVORITE_BUTTON_IDENTIFIER))
				return;
			super.configureAnimationButton(view, info, button, infoDictionary, pathToGroup);
			
			if (identifier.startsWith(TAB_BUTTON_IDENTIFIER))
			{
				int tabIndex=PropertyListFetcher.convertToInt(identifier.substring(TAB_BUTTON_IDENTIFIER.length()), 0);
				button.tag=tabIndex;
				updateAnimationForTabButton(button);
				if (tabIndex==currentCategory)
					button.setSelected(true);
			}
		}
	}
}
