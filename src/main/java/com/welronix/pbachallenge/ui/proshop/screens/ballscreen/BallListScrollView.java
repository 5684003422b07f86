/*
 * Shows the bowling balls of one category as a grid of buttons, four to a row, with owned balls
 * listed before unowned ones. It builds the grid by loading a template animation and then cloning
 * or removing ball buttons, per-row "unowned" backgrounds and "new" badges to fit the list. An
 * animation delegate turns those views into buttons and focus leaves, and sets up the grid's focus
 * navigation. Selection, focus and scrolling all map a ball to its view through its index in the
 * balls list. Ownership and detail-viewed notifications either rebuild the grid or hide a badge,
 * and a purchase plays a rearrange animation before the grid is rebuilt.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the balls list, the template animation and the view built from it in step; any change to
 * balls must be followed by loadBallListAnimation, or views and list indices stop matching.
 */
class BallListScrollView extends ScrollView
{
	public final ProShop proShop;
	public final SaveGame saveGame;

	/**
	 * Posted by setSelectedBall with this view as the sender whenever the selection changes,
	 * including when it is cleared to null.
	 */
	public static final String SELECTED_BALL_DID_CHANGE_NOTIFICATION = "BallListScrollViewSelectedBallDidChange";

	private static final String BALL_BUTTON_IDENTIFIER = "ball";
	private static final String UNOWNED_BACKGROUND_IDENTIFIER = "unowned";
	/**
	 * The template holds eight ball views, which is two rows; loadBallListAnimation clones extra
	 * views from ball0 or removes the spare ones.
	 */
	private static final int INITIAL_BALL_COUNT = 8;
	private static final int BALLS_PER_ROW = 4;

	private AnimationView ballListView;
	private Animation ballListAnimation;
	private BallListScrollViewAnimationDelegate delegate;
	private float contentWidth;
	private List<BowlingBall> balls;
	private BowlingBall selectedBall;
	/**
	 * Set through setPreferFavorite and read only by moveFocusToBallInfo.
	 */
	private boolean tryToSelectFavoriteIfPossibleWhenMovingFocusToBallInfo;
	private String category;
	/**
	 * Starts true so that the first refocusBallList after construction or after a category change
	 * lands on the first ball.
	 */
	private boolean categoryChanged = true;
	private DragManager dragManager;
	private int numberOfOwnedBalls;
	private float extraContentHeight;
	/**
	 * Set by animatePurchaseOfBall and cleared by configureAnimationButton once the selected
	 * ball's button has been given its purchase animation.
	 */
	private boolean purchasingSelectedBall;

	/**
	 * Countdown timers returned by button animations; they are cancelled and cleared before each
	 * template reload and when the view leaves its window.
	 */
	private List<TimeUtils.AnimationCountdownTimer> ballListTimers;

	/**
	 * While set, an ownership notification for this ball does not trigger a reload, so the
	 * purchase animation can move the existing views first.
	 */
	private BowlingBall ballBeingPurchasedForAnimation;

	/**
	 * Registers for two notifications with this view as the observer; the methods named in the
	 * calls must keep their names.
	 */
	public BallListScrollView(ProShop proShop)
	{
		this.proShop = proShop;
		this.saveGame = proShop.saveGame;
		this.ballListTimers = new ArrayList<TimeUtils.AnimationCountdownTimer>();
		NotificationCenter.getDefaultCenter().addObserver(this, "ballStateOnDetailLastViewedChanged", "PBABowlingBallDetailLastViewedChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "ballOwnershipChanged", "InventoryDataBalanceChanged", null);
	}

	/**
	 * Hides the "new" badge of a ball once its details have been viewed; badges after the first
	 * are removed, but new0 only has its alpha set to zero, because its position serves as the
	 * template for every other badge.
	 */
	void ballStateOnDetailLastViewedChanged(Notification notification)
	{
		if (balls != null)
		{
			BowlingBall ball = (BowlingBall) notification.getUserInfo().get("bowlingBall");
			int index = balls.indexOf(ball);

			if (index != -1)
			{
				if (index > 0)
				{
					AnimationUtils.removeView(ballListAnimation, NEW_NOTIFICATION_IDENTIFIER + index);
				}
				else
				{
					AnimationUtils.setProperty(ballListAnimation, "scrollview", NEW_NOTIFICATION_IDENTIFIER + 0, AnimationSequence.Property.COLOR_ALPHA, 0f);
				}
			}
		}
	}

	/**
	 * Rebuilds the grid when the ownership of a listed ball changes, except for the ball
	 * registered through ignoreOwnershipChangeOfBall; a missing id is read as 0.
	 */
	void ballOwnershipChanged(Notification notification)
	{
		if (balls != null)
		{
			int ballID = PropertyListFetcher.convertToInt(notification.getUserInfo().get("id"), 0);
			BowlingBall ball = BowlingBall.getBowlingBall(ballID);
			if (ball != null && ball != ballBeingPurchasedForAnimation && balls.contains(ball))
			{
				reloadBallList();
			}
		}
	}

	/**
	 * Keeps the content view as tall as the scrollview sequence plus this extra amount; nothing
	 * happens when the value does not change.
	 */
	public void setExtraContentHeight(float extraContentHeight)
	{
		if (this.extraContentHeight != extraContentHeight)
		{
			this.extraContentHeight = extraContentHeight;
			View contentView = getContentView();

			AnimationSequence sequence = ballListAnimation.getSequence("scrollview");
			contentView.setHeight(sequence.getHeight() + this.extraContentHeight);
		}
	}

	public void setDragManager(DragManager dragManager)
	{
		this.dragManager = dragManager;
	}

	public DragManager getDragManager()
	{
		return dragManager;
	}

	/**
	 * Reuses the owned list as the balls list, so indices 0 to numberOfOwnedBalls-1 are owned and
	 * the rest are unowned.
	 */
	private void updateBallList()
	{
		List<BowlingBall> owned = new ArrayList<BowlingBall>();
		List<BowlingBall> unowned = new ArrayList<BowlingBall>();

		saveGame.bowlingBalls.findInCategory(category, owned, unowned);
		numberOfOwnedBalls = owned.size();
		balls = owned;
		owned.addAll(unowned);
	}

	/**
	 * Buttons carry their list index in tag, which is how ballinfo and BallFocusLeaf get from a
	 * view back to its ball.
	 */
	private void createDelegate()
	{
		delegate = new BallListScrollViewAnimationDelegate();
		delegate.setIndexedViewHandler(new AnimationDelegate.IndexedViewHandler()
		{
			public View create(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo info, int index)
			{
				BallButton theBallButton = new BallButton(saveGame);
				theBallButton.setBoundingBoxOutset(BALL_LIST_BUTTON_OUTSET_AMOUNT);
				theBallButton.setSelected(selectedBall == balls.get(index));
				theBallButton.setBehavior(AbstractButton.Behavior.RADIO);
				theBallButton.tag = index;
				return theBallButton;
			}

			// Runs each time a ball button is refreshed; it reapplies the common button config and
			// then rebinds the ball, selection state and drag manager for the index.
			public void update(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo info, View view, int index)
			{
				AnimationSequence seq = animationView.getSequence();
				Dictionary config = seq.getStaticConfig(info);
				AnimationViewCommonDelegate.getCustomViewUpdater("button").update(delegate, "button", config, animationView, info, view);
				BallButton button = (BallButton) view;
				button.setSelected(selectedBall == balls.get(index));
				button.setBowlingBall(balls.get(index));
				button.setDragManager(dragManager);
				button.setBehavior(AbstractButton.Behavior.RADIO);
				button.tag = index;
			}
		}, BALL_BUTTON_IDENTIFIER);
		delegate.setButtonTarget(this);
		delegate.setFocusActionTarget(this);
	}

	/**
	 * Only a real change of category marks the focus for reset and rebuilds the grid; setting the
	 * same category again does nothing.
	 */
	public void setCategory(String category)
	{
		if (!ObjectUtil.isEqual(this.category, category))
		{
			categoryChanged = true;
			this.category = category;
			reloadBallList();
		}
	}

	/**
	 * After a category change the focus goes to the first ball button, otherwise to the "ballList"
	 * group; the flag is cleared so only the first refocus is reset.
	 */
	public void refocusBallList(FocusDisplayer.NavigationType navType)
	{
		String focusName = "ballList";
		if (categoryChanged)
		{
			categoryChanged = false;
			focusName = "ball0";
		}
		FocusLayer currentFocusLayer = FocusManager.getSharedManager().getCurrentLayer();
		currentFocusLayer.setFocus(focusName, navType);
	}

	/**
	 * Sends the focus to the ball info group if it is valid, going straight to the "favorite" item
	 * when preferred and that item exists.
	 */
	private void moveFocusToBallInfo(FocusNavigationItem itemThatSentFocus)
	{
		FocusLayer currentFocusLayer = FocusManager.getSharedManager().getCurrentLayer();
		FocusGroup ballInfo = currentFocusLayer.getFocusGroupAtKeyPath("store.ballInfo", false);
		if (ballInfo != null && ballInfo.checkValid())
		{
			FocusableItem item = null;
			if (tryToSelectFavoriteIfPossibleWhenMovingFocusToBallInfo)
			{
				item = currentFocusLayer.getFocusItem("favorite");
			}
			currentFocusLayer.setFocus(item != null ? item : ballInfo, FocusDisplayer.NavigationType.CONFIRM);
		}
	}

	/**
	 * Steps must stay in this order: the list is recomputed, the template is rebuilt from it, the
	 * live view switches to the new sequence, and then the scroll returns to the top.
	 */
	private void reloadBallList()
	{
		updateBallList();
		loadBallListAnimation();

		if (ballListView != null)
		{
			ballListView.setSequence(ballListAnimation.getSequence("scrollview"));
		}

		scrollToPage(0, 0, false);
		resetScrollSize();
	}

	/**
	 * Builds the grid view on first use and installs it as the clipped content of this scroll
	 * view.
	 */
	public void loadContent()
	{
		setContentView(ballListView());
		setClippingEnabled(true);

		resetScrollSize();
	}

	/**
	 * Button action for ball buttons; tapping the selected ball again clears the selection and
	 * unhighlights that button.
	 */
	void ballinfo(AnimationButton button)
	{
		BowlingBall ball = balls.get(button.tag);
		if (ball == selectedBall)
		{
			setSelectedBall(null);
			button.setSelected(false);
		}
		else
		{
			setSelectedBall(ball);
		}
	}

	public BowlingBall getSelectedBall()
	{
		return selectedBall;
	}

	/**
	 * Unhighlights the old ball before the field changes, because removeSelection finds its view
	 * through selectedBall.
	 */
	public void setSelectedBall(BowlingBall ball)
	{
		if (selectedBall != ball)
		{
			removeSelection();
			this.selectedBall = ball;
			updateSelection();
			NotificationCenter.getDefaultCenter().postNotification(SELECTED_BALL_DID_CHANGE_NOTIFICATION, this);
		}
	}

	/**
	 * Does nothing when there is no selection or the ball is no longer listed, as can happen after
	 * a category change.
	 */
	private void removeSelection()
	{
		if (selectedBall != null)
		{
			int ballIndex = balls.indexOf(selectedBall);
			if (ballIndex != -1)
			{
				View view = ballListView.getView(BALL_BUTTON_IDENTIFIER + ballIndex);
				if (view instanceof AnimationButton)
				{
					((AnimationButton) view).setSelected(false);
				}
			}
		}
	}

	private void updateSelection()
	{
		if (selectedBall != null)
		{
			int ballIndex = balls.indexOf(selectedBall);
			if (ballIndex != -1)
			{
				View view = ballListView.getView(BALL_BUTTON_IDENTIFIER + ballIndex);
				if (view instanceof AnimationButton)
				{
					((AnimationButton) view).setSelected(true);
					// Scrolls, with animation, until the newly selected button is in view.
					scrollViewToVisible(view, true);
				}
			}
		}
	}

	/**
	 * Creates the view lazily and loads the template first if needed, since the delegate and
	 * sequence both depend on balls and ballListAnimation.
	 */
	private AnimationView ballListView()
	{
		if (ballListView == null)
		{
			if (ballListAnimation == null)
			{
				loadBallListAnimation();
			}

			ballListView = new AnimationView();

			if (delegate == null)
			{
				createDelegate();
			}
			ballListView.setDelegate(delegate);
			ballListView.setSequence(ballListAnimation.getSequence("scrollview"));
		}

		return ballListView;
	}

	@Override
	public void didMoveFromWindow(Window fromWindow)
	{
		// Only cancels timers when the view actually has no window now; a move between windows
		// keeps them running.
		if (getWindow() == null)
		{
			cancelTimers();
		}
		super.didMoveFromWindow(fromWindow);
	}

	private void cancelTimers()
	{
		for (TimeUtils.AnimationCountdownTimer timer : ballListTimers)
		{
			timer.cancel();
		}
		ballListTimers.clear();
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height)
	{
		// The stretch runs only when the width changes, since resizeAnimation moves views relative
		// to the template's original width.
		if (contentWidth != width)
		{
			contentWidth = width;
			if (ballListView != null)
			{
				ballListView.setWidth(contentWidth);
			}
			resizeAnimation();
		}
		super.setPositionAndSize(x, y, width, height);
	}

	/**
	 * Stretches the template to the content width and then places the "new" badges again using the
	 * post-stretch column spacing.
	 */
	private void resizeAnimation()
	{
		if (ballListAnimation != null)
		{
			AnimationSequence seq = ballListAnimation.getSequence("scrollview");
			float boxWidth = seq.getWidth();

			float amountToStretchBy = contentWidth - boxWidth;
			if (amountToStretchBy > 0)
			{
				AnimatedViewInfo ball0 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + 0);
				// Measures the badge's offset from ball0 before stretching, so that each badge
				// keeps the same offset from its ball afterwards.
				float dx = seq.getFloatProperty(ballListAnimation.getView(NEW_NOTIFICATION_IDENTIFIER + 0), AnimationSequence.Property.POSITION_X, 0);
				dx = dx - seq.getFloatProperty(ball0, AnimationSequence.Property.POSITION_X, 0);

				ballListAnimation.stretchAnimation(amountToStretchBy, 0);

				AnimatedViewInfo ball1 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + 1);
				float x = seq.getFloatProperty(ball0, AnimationSequence.Property.POSITION_X, 0);
				float w = seq.getFloatProperty(ball1, AnimationSequence.Property.POSITION_X, 0) - x;

				// Example: if ball0 ends up at x=100 and ball1 at 250 with a badge offset of 60,
				// the badge at list position 5 (column 1) is placed at 250+60=310.
				x += dx;
				int pos = 0;
				for (BowlingBall ball : balls)
				{
					// Position 0 is always handled because new0 exists even when hidden; the loop
					// stops at the first shown badge that has no view yet, which is always the
					// case when this runs from loadBallListAnimation before the badges are cloned.
					if (shouldShowNotificationForBall(ball) || pos == 0)
					{
						AnimatedViewInfo newView = ballListAnimation.getView(NEW_NOTIFICATION_IDENTIFIER + pos);
						if (newView == null)
						{
							break;
						}
						else
						{
							int positionInRow = (pos % BALLS_PER_ROW);
							float newX = positionInRow * w + x;
							seq.setProperty(newView, AnimationSequence.Property.POSITION_X, 0, newX);
						}
					}
					pos++;
				}
			}
		}
	}

	/**
	 * Reloads a fresh template and fits it to the list. Example with 10 balls, 5 owned: numRows=3;
	 * a background is cloned for row 2; balls 8 and 9 are cloned at row 2, columns 0 and 1;
	 * unowned0 is removed; unowned1 is shrunk to cover 3 slots; unowned2 is full width; the height
	 * grows by one row.
	 */
	private void loadBallListAnimation()
	{
		// Timers belong to button animations of the old template, so they are cancelled before it
		// is replaced.
		cancelTimers();
		ballListAnimation = Animation.load("ballList.animation", true, ProShopScene.ANIMATION_SCALE_FACTOR);

		if (balls == null)
		{
			updateBallList();
		}

		AnimationSequence seq = ballListAnimation.getSequence("scrollview");
		resizeAnimation();

		AnimatedViewInfo ball0 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + 0);
		AnimatedViewInfo ball1 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + 1);
		AnimatedViewInfo ball4 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + BALLS_PER_ROW);
		float startX = seq.getFloatProperty(ball0, AnimationSequence.Property.POSITION_X, 0);
		float startY = seq.getFloatProperty(ball0, AnimationSequence.Property.POSITION_Y, 0);
		// Column and row spacing come from the template's ball0, ball1 and ball4, so the template
		// must keep at least five ball views.
		float dx = seq.getFloatProperty(ball1, AnimationSequence.Property.POSITION_X, 0) - startX;
		float dy = seq.getFloatProperty(ball4, AnimationSequence.Property.POSITION_Y, 0) - startY;

		AnimatedViewInfo unowned0 = ballListAnimation.getView(UNOWNED_BACKGROUND_IDENTIFIER + 0);
		float unownedStartY = seq.getFloatProperty(unowned0, AnimationSequence.Property.POSITION_Y, 0);
		float unownedStartHeight = seq.getFloatProperty(unowned0, AnimationSequence.Property.SIZE_X, 0);

		int numballs = balls.size();
		int numRows = (numballs + BALLS_PER_ROW - 1) / BALLS_PER_ROW;

		// The template has backgrounds for rows 0 and 1; each further row copies unowned0, moves
		// down by row*dy and is moved to index row in the sequence's view list.
		for (int row = 2; row < numRows; row++)
		{
			AnimatedViewInfo backgroundView = new AnimatedViewInfo(ballListAnimation, UNOWNED_BACKGROUND_IDENTIFIER + row, unowned0.getType());
			seq.copyView(unowned0, backgroundView);
			seq.setProperty(backgroundView, AnimationSequence.Property.POSITION_Y, 0, unownedStartY + row * dy);
			seq.moveView(seq.getViews().size() - 1, row);
		}

		for (int i = INITIAL_BALL_COUNT; i < numballs; i++)
		{
			int row = i / BALLS_PER_ROW;
			int pos = i % BALLS_PER_ROW;
			AnimatedViewInfo newBall = new AnimatedViewInfo(ballListAnimation, BALL_BUTTON_IDENTIFIER + i, ball0.getType());
			seq.copyView(ball0, newBall);
			seq.setProperty(newBall, AnimationSequence.Property.POSITION_X, 0, startX + pos * dx);
			seq.setProperty(newBall, AnimationSequence.Property.POSITION_Y, 0, startY + row * dy);
		}

		for (int i = numballs; i < INITIAL_BALL_COUNT; i++)
		{
			AnimationUtils.removeView(ballListAnimation, BALL_BUTTON_IDENTIFIER + i);
		}

		// row is the row of the first unowned slot; backgrounds above it cover only owned balls
		// and are removed. Example: 5 owned gives row 1, so unowned0 is removed.
		int row = (numberOfOwnedBalls / BALLS_PER_ROW);
		for (int i = 0; i < row; i++)
		{
			AnimationUtils.removeView(ballListAnimation, UNOWNED_BACKGROUND_IDENTIFIER + i);
		}
		for (int i = numRows; i < 2; i++)
		{
			AnimationUtils.removeView(ballListAnimation, UNOWNED_BACKGROUND_IDENTIFIER + i);
		}

		// Example: 5 owned gives remainder 1, so the width is the base width plus (4-1-1)*dx,
		// which covers the last two slots of row 1.
		int remainder = numberOfOwnedBalls - (row * BALLS_PER_ROW);
		// Shrink the "unowned" background of the row holding the first unowned ball so it covers only the unowned slots
		AnimationUtils.setProperty(ballListAnimation, seq, UNOWNED_BACKGROUND_IDENTIFIER + (row), AnimationSequence.Property.SIZE_X, unownedStartHeight + (BALLS_PER_ROW - 1 - remainder) * dx);

		// Rows below that one get a full-width "unowned" background
		for (int i = row + 1; i < numRows; i++)
		{
			AnimationUtils.setProperty(ballListAnimation, seq, UNOWNED_BACKGROUND_IDENTIFIER + i, AnimationSequence.Property.SIZE_X, unownedStartHeight + dx * (BALLS_PER_ROW - 1));
		}

		// Only rows beyond the template's two change the height; with a single row, numRows
		// becomes -1 and the height shrinks by one row.
		numRows -= 2;
		float remainingDy = numRows * dy;
		seq.setHeight(seq.getHeight() + remainingDy);
		AnimatedViewInfo view = ballListAnimation.getView("extraUnowned");
		float extraY = seq.getFloatProperty(view, AnimationSequence.Property.POSITION_Y, 0);
		seq.setProperty(view, AnimationSequence.Property.POSITION_Y, 0, extraY + remainingDy);
		AnimatedViewInfo background = ballListAnimation.getView("balls_bkgrdtileover_png");
		float height = seq.getFloatProperty(background, AnimationSequence.Property.SIZE_Y, 0);
		seq.setProperty(background, AnimationSequence.Property.SIZE_Y, 0, height + remainingDy);

		// new0 is the template badge; the badge at list position p copies it and is offset by
		// column p%4 and row p/4. Example: p=6 gives column 2, row 1.
		AnimatedViewInfo newBall = ballListAnimation.getView(NEW_NOTIFICATION_IDENTIFIER + 0);

		float newX = seq.getFloatProperty(newBall, AnimationSequence.Property.POSITION_X, 0);
		float newY = seq.getFloatProperty(newBall, AnimationSequence.Property.POSITION_Y, 0);

		int pos = 0;
		for (BowlingBall ball : balls)
		{
			if (shouldShowNotificationForBall(ball) && pos != 0)
			{
				AnimatedViewInfo newView = new AnimatedViewInfo(ballListAnimation, NEW_NOTIFICATION_IDENTIFIER + pos, newBall.getType());
				seq.copyView(newBall, newView);

				int positionInRow = (pos % BALLS_PER_ROW);
				int positionRow = (pos / BALLS_PER_ROW);
				float positionNewX = positionInRow * dx + newX;
				float positionNewY = positionRow * dy + newY;

				seq.setProperty(newView, AnimationSequence.Property.POSITION_X, 0, positionNewX);
				seq.setProperty(newView, AnimationSequence.Property.POSITION_Y, 0, positionNewY);
			}
			pos++;
		}

		if (balls.size() == 0 || !shouldShowNotificationForBall(balls.get(0)))
		{
			// new0 is never removed, so when the list is empty or the first ball has nothing new,
			// it is hidden through alpha instead.
			AnimationUtils.setProperty(ballListAnimation, seq, NEW_NOTIFICATION_IDENTIFIER + 0, AnimationSequence.Property.COLOR_ALPHA, 0f);
		}
	}

	/**
	 * A badge is shown when the ball's current state compares higher than the state recorded when
	 * its details were last viewed.
	 */
	private boolean shouldShowNotificationForBall(BowlingBall ball)
	{
		int identifier = ball.getNumericIdentifier();
		return saveGame.bowlingBalls.getBallState(identifier).compareTo(saveGame.bowlingBalls.getBallStateOnDetailLastViewed(identifier)) > 0;
	}

	public void scrollBallsToVisible(List<BowlingBall> ballsToShow, boolean animated)
	{
		// box is scratch space for getBoundingBox; the first box found is copied into a new Rect
		// so that later unions do not change the scratch rect.
		Rect boundingBox = null, box = new Rect();
		for (BowlingBall ball : ballsToShow)
		{
			int ballIndex = balls.indexOf(ball);
			if (ballIndex != -1)
			{
				View ballView = ballListView.getView(BALL_BUTTON_IDENTIFIER + ballIndex);
				if (ballView != null)
				{
					Rect ballBox = ballView.getBoundingBox(box);
					if (boundingBox != null)
					{
						boundingBox.union(ballBox);
					}
					else
					{
						boundingBox = new Rect(ballBox);
					}
				}
			}
		}
	}

	/**
	 * Scrolls down so the selected ball stays above the bottom once the visible height is reduced.
	 * Example: height 600, reduce 200 gives maxY 400; a bottom edge of 700 at page Y 100 gives
	 * 700-400-100=200, so the scroll goes to page Y 300.
	 */
	public void scrollSelectedBallToVisibleAfterReducingHeightBy(final float reduceHeightBy)
	{
		if (selectedBall != null)
		{
			final int ballIndex = balls.indexOf(selectedBall);
			if (ballIndex != -1)
			{
				final Rect boundingBox = AnimationUtils.getBoundingBox(ballListAnimation, "scrollview", BALL_BUTTON_IDENTIFIER + ballIndex, null);
				// Grows the template box by the button outset on every side, so the whole enlarged
				// button area is brought into view.
				boundingBox.inset(-BALL_LIST_BUTTON_OUTSET_AMOUNT, -BALL_LIST_BUTTON_OUTSET_AMOUNT, -BALL_LIST_BUTTON_OUTSET_AMOUNT, -BALL_LIST_BUTTON_OUTSET_AMOUNT);

				Director.runOnMainThread("scrollSelectedBallToVisibleAfterReducingHeightBy", new Runnable()
				{
					public void run()
					{
						float maxY = getHeight() - reduceHeightBy;
						float scrollPastMax = boundingBox.bottomEdge() - maxY - getCurrentPageY();
						if (scrollPastMax > 0)
						{
							scrollToPage(0, (int) (getCurrentPageY() + scrollPastMax), true);
						}
					}
				});
			}
		}
	}

	/**
	 * Must be called before the purchase changes ownership, so the notification does not rebuild
	 * the grid before animatePurchaseOfBall runs.
	 */
	public void ignoreOwnershipChangeOfBall(BowlingBall ball)
	{
		ballBeingPurchasedForAnimation = ball;
	}

	/**
	 * Moves the existing views into the new order, then rebuilds through postRearrange. Example: a
	 * ball bought at old index 7 that lands at index 2 moves views 2 to 6 one slot on to 3 to 7,
	 * and view 7 moves to slot 2.
	 */
	public void animatePurchaseOfBall(BowlingBall newBall)
	{
		Assert.isSame(ballBeingPurchasedForAnimation, newBall);
		ballBeingPurchasedForAnimation = null;
		purchasingSelectedBall = true;

		int oldBallIndex = balls.indexOf(newBall);
		// Captured before updateBallList, so this holds the owned count from before the purchase.
		int numNewOwnedBalls = numberOfOwnedBalls;
		Assert.isTrue(oldBallIndex != -1, "ball %s not found", newBall.getIdentifier());
		// Falls back to index 0 so the rest of the method can still run when the assertion is not
		// fatal.
		if (oldBallIndex == -1)
			oldBallIndex = 0;
		updateBallList();
		int newBallIndex = balls.indexOf(newBall); // need to update because the list moved
		// Input stays off until postRearrange, so taps cannot hit views whose tags no longer match
		// their balls.
		Director.getKeyWindow().setInteractionEnabled(false);
		/*
		 * Every ball from the purchased ball's new slot up to its old slot moves one slot over,
		 * and the purchased ball moves into its new slot. Notifications move along with their balls.
		 */

		View ball0 = ballListView.getView(String.format(Locale.US, "%s0", BALL_BUTTON_IDENTIFIER));
		View ball1 = ballListView.getView(String.format(Locale.US, "%s1", BALL_BUTTON_IDENTIFIER));
		// Slot spacing is measured from the live views; it falls back to 0 when the grid has too
		// few views to measure.
		View ball4 = ballListView.getView(String.format(Locale.US, "%s%d", BALL_BUTTON_IDENTIFIER, BALLS_PER_ROW));
		float rowDeltaX, rowDeltaY;
		if (ball1 == null || ball0 == null)
			rowDeltaX = 0;
		else
			rowDeltaX = ball1.getX() - ball0.getX();
		if (ball4 == null || ball0 == null)
			rowDeltaY = 0;
		else
			rowDeltaY = ball4.getY() - ball0.getY();

		float newNoteX = AnimationUtils.getFloatProperty(ballListAnimation, "scrollview", "new0", AnimationSequence.Property.POSITION_X);
		float newNoteY = AnimationUtils.getFloatProperty(ballListAnimation, "scrollview", "new0", AnimationSequence.Property.POSITION_Y);

		List actions = new ArrayList();
		for (int ballPos = newBallIndex; ballPos <= oldBallIndex; ballPos++)
		{
			View view = ballListView.getView(String.format(Locale.US, "%s%d", BALL_BUTTON_IDENTIFIER, ballPos));
			int destPos = ballPos + 1;
			if (ballPos == oldBallIndex)
			{
				destPos = newBallIndex;
			}
			int moveToRow = destPos / BALLS_PER_ROW;
			int moveToColumn = destPos % BALLS_PER_ROW;
			Point locationToMoveTo = new Point(ball0.getX() + moveToColumn * rowDeltaX, ball0.getY() + moveToRow * rowDeltaY);
			actions.add(new MoveAction(view, PURCHASE_REARRANGE_ANIMATION_TIME, locationToMoveTo));
			// Notification state is checked on the reordered list at the destination slot, while
			// the badge view is looked up by its old slot.
			if (shouldShowNotificationForBall(balls.get(destPos)))
			{
				View note = ballListView.getView(String.format(Locale.US, "%s%d", NEW_NOTIFICATION_IDENTIFIER, ballPos));
				if (note != null)
				{
					actions.add(new MoveAction(note, PURCHASE_REARRANGE_ANIMATION_TIME, new Point(newNoteX + moveToColumn * rowDeltaX, newNoteY + moveToRow * rowDeltaY)));
				}
			}
		}

		// Moves the background of the row holding the first unowned slot to the right by one slot,
		// or by its own width when that row had only its last slot unowned. Example: 7 owned gives
		// row 1 and 7%4=3, so it moves by its full width.
		View unownedRow = ballListView.getView(String.format(Locale.US, "%s%d", UNOWNED_BACKGROUND_IDENTIFIER, numNewOwnedBalls / BALLS_PER_ROW));
		float newSpaceBeforeUnowned = rowDeltaX;
		if (((BALLS_PER_ROW - 1) - (numNewOwnedBalls % BALLS_PER_ROW)) == 0)
			newSpaceBeforeUnowned = unownedRow.getWidth(); // the last slot of the row becomes owned, so move the background by its whole width
		actions.add(MoveAction.createRelativeMovement(unownedRow, PURCHASE_REARRANGE_ANIMATION_TIME, new Point(newSpaceBeforeUnowned, 0)));

		// Keeps the scroll view on the purchased ball's view while it moves to its new slot.
		actions.add(new ScrollViewTrackViewAction(ballListView.getView(BALL_BUTTON_IDENTIFIER + oldBallIndex), PURCHASE_REARRANGE_ANIMATION_TIME));
		// The moves are eased together, and postRearrange runs once they finish.
		SequenceAction easedSequence = new CompositeAction(actions).easeInEaseOut().thenRun(this, "postRearrange");
		ballListView.addAction(easedSequence);
	}

	/**
	 * Calls scrollViewToVisible without animation on each update for the action's duration, so the
	 * scroll follows a view while it is moving.
	 */
	private class ScrollViewTrackViewAction extends DurationAction
	{
		View view;

		public ScrollViewTrackViewAction(View view, float duration)
		{
			super(duration);
			this.view = view;
		}

		@Override
		public void update(float elapsed)
		{
			super.update(elapsed);
			scrollViewToVisible(view, false);
		}
	}

	/**
	 * Rebuilds the template from the already updated list, so the views and tags match the list
	 * again, and then turns input back on.
	 */
	void postRearrange()
	{
		loadBallListAnimation();

		ballListView.setSequence(ballListAnimation.getSequence("scrollview"));

		Director.getKeyWindow().setInteractionEnabled(true);
	}

	public void setPreferFavorite(boolean tryToSelectFavoriteIfPossibleWhenMovingFocusToBallInfo)
	{
		this.tryToSelectFavoriteIfPossibleWhenMovingFocusToBallInfo = tryToSelectFavoriteIfPossibleWhenMovingFocusToBallInfo;
	}

	/**
	 * Builds the grid's buttons and focus leaves from the template, using the outer class's balls
	 * and selection.
	 */
	private class BallListScrollViewAnimationDelegate extends AnimationDelegate
	{
		@Override
		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo info, ScrollView scrollViewContent, Dictionary config)
		{
			scrollViewContent.setContentView(ballListView);
			scrollViewContent.setClippingEnabled(true);
		}

		/**
		 * Wraps every item in a BallFocusLeaf, so that moving focus onto a ball selects it.
		 * Example with 10 balls: ball5 goes up to ball1, left to ball4, right to ball6 and down to
		 * ball9; ball7 goes right to favoritesGroup because 8%4 is 0; ball9 goes down to itself
		 * because 13 is clamped to 9.
		 */
		@Override
		protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo info, View view, Dictionary config, FocusableItem oldItem, String animationViewName)
		{
			if (!(oldItem instanceof BallFocusLeaf))
			{
				oldItem = new BallFocusLeaf(animationViewName);
			}
			FocusableItem focusableItem = super.updateFocusItem(animationView, info, view, config, oldItem, animationViewName);
			String viewIdentifier = info.getIdentifier();
			if (viewIdentifier.startsWith(BALL_BUTTON_IDENTIFIER) && (focusableItem instanceof FocusLeaf))
			{
				FocusLeaf focusLeaf = (FocusLeaf) focusableItem;
				int ballIndex = PropertyListFetcher.convertToInt(viewIdentifier.substring(BALL_BUTTON_IDENTIFIER.length()), 0);
				focusLeaf.setNextFocus(FocusDisplayer.NavigationType.UP, (ballIndex >= BALLS_PER_ROW ? BALL_BUTTON_IDENTIFIER + (ballIndex - BALLS_PER_ROW) : "topBar"));
				focusLeaf.setNextFocus(FocusDisplayer.NavigationType.LEFT, (ballIndex % BALLS_PER_ROW > 0 ? BALL_BUTTON_IDENTIFIER + (ballIndex - 1) : "ballTabs"));
				int ballCount = balls.size();
				int rightIndex = ballIndex + 1;
				focusLeaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, (rightIndex < ballCount && (rightIndex % BALLS_PER_ROW != 0) ? BALL_BUTTON_IDENTIFIER + rightIndex : "favoritesGroup"));
				int downIndex = ballIndex + BALLS_PER_ROW;
				if (downIndex >= ballCount)
				{
					downIndex = ballCount - 1;
				}
				focusLeaf.setNextFocus(FocusDisplayer.NavigationType.DOWN, BALL_BUTTON_IDENTIFIER + downIndex);

				// When the leaves are rebuilt, focus goes back to the selected ball's leaf.
				if (selectedBall == balls.get(ballIndex)) // is selected
				{
					FocusManager.getSharedManager().getCurrentLayer().setFocus(focusableItem, FocusDisplayer.NavigationType.PROGRAMMATIC);
				}
			}
			return focusableItem;
		}

		@Override
		protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo info, AnimationButton button, Dictionary config, String animationViewName)
		{
			String viewIdentifier = info.getIdentifier();
			if (viewIdentifier.startsWith(BALL_BUTTON_IDENTIFIER))
			{
				int ballIndex = PropertyListFetcher.convertToInt(viewIdentifier.substring(BALL_BUTTON_IDENTIFIER.length()), 0);
				final BowlingBall ball = balls.get(ballIndex);

				// Only the selected ball gets the purchase animation, and the flag is cleared at
				// once so that a later rebuild plays the normal animation.
				boolean animateItemNow = purchasingSelectedBall && selectedBall == ball;

				button.setAnimation(createButtonAnimationForBall(ball, animateItemNow));

				if (animateItemNow)
				{
					purchasingSelectedBall = false;
					// After the "up" sequence of the purchase animation has run, the button is
					// switched back to the ball's normal animation.
					Director.runOnMainThread("configureAnimationButton", new Runnable()
					{
						public void run()
						{
							button.setAnimation(createButtonAnimationForBall(ball, false));
						}
					}, button.getAnimation().getSequence("up").getDuration());
				}
			}
			else
			{
				super.configureAnimationButton(animationView, info, button, config, animationViewName);
			}
		}

		private Animation createButtonAnimationForBall(final BowlingBall ball, boolean purchased)
		{
			// One-element array that BallButton uses to hand back a timer; any timer returned is
			// recorded so reloads and window removal can cancel it.
			final TimeUtils.AnimationCountdownTimer[] timer = new TimeUtils.AnimationCountdownTimer[1];
			Animation animation = BallButton.createButtonAnimationForBall(saveGame, ball, purchased, ProShopScene.ANIMATION_SCALE_FACTOR, timer);
			if (timer[0] != null)
			{
				ballListTimers.add(timer[0]);
			}
			return animation;
		}
	}

	/**
	 * Returns the ball button's view name for the item, or null when the ball is unknown or not in
	 * the current category's list.
	 */
	public String getFocusableItemIdentifierForBall(PurchasableItem item)
	{
		BowlingBall ball = BowlingBall.getBowlingBall(item.getIdentifierInsideCategory());
		if (ball != null)
		{
			int ballIndex = balls.indexOf(ball);
			if (ballIndex >= 0)
			{
				return BALL_BUTTON_IDENTIFIER + ballIndex;
			}
		}

		return null;
	}

	/**
	 * Gaining focus selects the ball under the view's tag, so focus navigation also changes the
	 * selection and posts the change notification.
	 */
	private class BallFocusLeaf extends ButtonFocusLeaf
	{
		public BallFocusLeaf(String name)
		{
			super(name);
		}

		@Override
		protected void gainedFocus()
		{
			super.gainedFocus();
			BowlingBall ball = balls.get(getView().tag);
			setSelectedBall(ball);
		}
	}
	
	public final static float PURCHASE_REARRANGE_ANIMATION_TIME = 0.4f;
	private final static String NEW_NOTIFICATION_IDENTIFIER = "new";
	/**
	 * Rounded up to whole units. Example: a scale of 0.5 gives ceil(42.25)=43.
	 */
	private final static float BALL_LIST_BUTTON_OUTSET_AMOUNT = (float) Math.ceil(84.5f * ProShopScene.ANIMATION_SCALE_FACTOR); // outset applied to each ball button's bounding box
}
