/*
 * Drives the pro shop's ball picker: a scrolling grid of regular ball buttons plus three
 * special-ball tabs with charge bars, all drawn from animation templates. visibleBalls is rebuilt
 * from the BowlingBall registry and is the index space for every regular button, "new" indicator
 * and click handler. The inner delegate creates the custom views when the animations build them,
 * parsing each view's index from its identifier suffix. Notifications (shop open and close, level
 * change, charge, reloads) drive list updates. A self-rescheduling main-thread timer keeps the
 * special charge bars current while the screen shows. Selection, equipped ball and scroll page
 * persist through Preferences.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.data.GameState;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.BallSoundSet;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.AnimationDialog;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.views.BreadcrumbExclamationView;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.Control;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

class BallsScreen extends LeftNavContent {
	/**
	 * Custom view identifiers are these prefixes followed by a decimal index; the delegate
	 * recovers the index with substring and Integer.parseInt, so any suffix that is not a plain
	 * integer throws NumberFormatException.
	 */
	private static final String SPECIAL_NEW_INDICATOR_ID_PREFIX = "new_special_indicator";

	private static final String SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX = "ballButtonSpecial";

	private static final String BALL_NEW_INDICATOR_ID_PREFIX = "new_ball_indicator";

	private static final String BALL_BUTTON_IDENTIFIER_PREFIX = "ballButtonRegular";

	private static final String BALL_LIST_SEQUENCE_NAME = "ballList";

	private static final String BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX = "specialBar";

	/**
	 * Grid column count; the ballList template must already contain buttons 0 through
	 * BALLS_PER_ROW, which serve as column prototypes and as the source of the row spacing.
	 */
	private static final int BALLS_PER_ROW = 3;
	
	/**
	 * Image name the button templates use for the ball; each button substitutes its ball's real
	 * icon for it.
	 */
	static final String PLACEHOLDER_BALL_ICON = "ballicon_house.ctx";
	
	private BallsScreenDelegate delegate;

	private List<BowlingBall> visibleBalls; // balls which are not hidden or
											// are owned, and so are shown in
											// the list
	private int refreshesScheduled;
	/**
	 * Wall-clock milliseconds of the earliest queued special refresh; with refreshesScheduled it
	 * lets ensureSpecialRefreshBy drop requests later than one already pending.
	 */
	private long scheduledSpecialRefresh;
	private BallInfoScreen ballInfoScreen;
	/**
	 * True between willAppear and didDisappear; refreshSpecialChargeDisplay does nothing while it
	 * is false.
	 */
	private boolean showing;

	/** Indicates whether the screen has been shown since the pro shop was last closed */
	private boolean viewed;

	/**
	 * Shared scratch keyframe; its value is set immediately before each addKeyFrame call in
	 * updateBallList.
	 */
	private static final AnimationSequence.KeyFrame tempFrame = new AnimationSequence.KeyFrame(0.0f);

	/**
	 * Loaded by configureBallScroller and nulled by recreateBallList; getNewIndicator (for index
	 * above 0) and scrollToSelectedBall dereference it, so they need the list to have been built.
	 */
	private Animation ballListAnimation;
	/**
	 * Indexed by special-ball index; bars and special buttons are filled in by the delegate as the
	 * tab views are created, and stay null until then.
	 */
	private PowerBar[] specialBars;
	private AnimationButton[] specialButtons;
	private BreadcrumbExclamationView[] specialNotifications;
	private AnimationView ballsListView;
	/**
	 * Indexed by visible-ball position and sparse: unused slots hold null until getNewIndicator
	 * creates an indicator there.
	 */
	private ArrayList<BreadcrumbExclamationView> newIndicators;
	private BowlingBall currentBall;
	/**
	 * Id of a ball to preselect when the shop opens; kept after a successful open so
	 * configureBallScroller can also scroll to it, and cleared only when the id is unknown or
	 * through clearBuyBowlingBallOnOpen.
	 */
	private String buyBowlingBallOnOpen;
	private BowlingBall equippedBall;
	private ScrollView ballScroller;

	private Runnable refreshSpecialsRunnable = new Runnable() {

		@Override
		public void run() {
			// Decrementing keeps refreshesScheduled equal to the number of queued runs, and moving
			// scheduledSpecialRefresh an hour on means the refresh call below can always queue an
			// earlier run.
			refreshesScheduled--;
			scheduledSpecialRefresh += 3600000; // another hour after the
												// previously scheduled time
			refreshSpecialChargeDisplay();
		}

	};

	/**
	 * currentBall must be resolved before the info screen is built because it is passed in.
	 * Observer handlers are named by strings matching the private methods below, so renaming one
	 * means updating its string too.
	 */
	BallsScreen(ProShop proshop) {
		super(proshop);
		this.newIndicators = new ArrayList<BreadcrumbExclamationView>();
		this.visibleBalls = new ArrayList<BowlingBall>();
		// These three fixed-size arrays set the special-tab count; the loops in updateBallList and
		// refreshSpecialChargeDisplay run over specialBars.length and call getSpecialBall(i) for
		// each slot.
		this.specialBars = new PowerBar[3];
		this.specialButtons = new AnimationButton[3];
		this.specialNotifications = new BreadcrumbExclamationView[3];
		this.delegate = new BallsScreenDelegate();
		this.currentBall = getEquippedBall();

		this.ballInfoScreen = new BallInfoScreen(proshop, this.currentBall, this);

		// Level changes are taken only from the shared human player and the open and close events
		// only from this pro shop; the other four subscriptions pass null and accept any sender.
		NotificationCenter.getDefaultCenter().addObserver(this, "levelChanged", "playerLevelChanged", HumanPlayer.getSharedHumanPlayer());
		NotificationCenter.getDefaultCenter().addObserver(this, "ballCharged", "PBSpecialBallCharged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "proShopWillOpen", "proShopOpen", proshop);
		NotificationCenter.getDefaultCenter().addObserver(this, "proShopDidClose", "proShopClose", proshop);
		NotificationCenter.getDefaultCenter().addObserver(this, "ballSpecialUnlockConditionSatisfied", "PBBowlingBallSpecialUnlockConditionSatisfied", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "ownedBallsReloaded", "PBABowlingBallOwnedReloaded", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "specialsReloaded", "PBABowlingBallSpecialsReloaded", null);

		// Fills visibleBalls so the delegate can map button indices to balls when the list is
		// first built.
		rebuildVisibleBalls();
	}

	@Override
	public boolean transitionRequiredFromContent(LeftNavContent oldContent) {
		return true;
	}

	@Override
	public String getMainTransitionSequenceFromContent(LeftNavContent oldContent) {
		return "menuProShopTransitionBallsIn";
	}

	@Override
	public String getContentSequence() {
		return "ballScreen_static";
	}

	@Override
	public boolean isOutgoingContentView(String viewID) {
		return viewID.equals("ballScreen");
	}

	@Override
	public boolean isIncomingContentView(String viewID) {
		return viewID.equals("ballScreen");
	}

	@Override
	public AnimationView.Delegate getDelegate() {
		return this.delegate;
	}

	@Override
	public RightContent getRightContent() {
		return this.ballInfoScreen;
	}

	/**
	 * Resets the selection to the equipped ball when a game exists, then lets a pending buy
	 * request override it. Scrolling happens only if a scroller exists and the ball is in
	 * visibleBalls (hidden unowned balls are not). An unknown id shows a dialog and drops the
	 * request.
	 */
	private void proShopWillOpen(Notification note) {
		if (GameState.getGame() != null) {
			this.setCurrentBall(getEquippedBall());
		}

		if (buyBowlingBallOnOpen != null) {
			BowlingBall ball = BowlingBall.getBowlingBall(this.buyBowlingBallOnOpen);
			if (ball != null) {
				this.setCurrentBall(ball);
				if (this.ballScroller != null && getIndexOfBall(ball) >= 0) {
					scrollToSelectedBall();
				}
			} else {
				AnimationDialog d = AnimationDialog.createDialog("Ball not found", "A ball with the id \"" + this.buyBowlingBallOnOpen + "\" could not be found.", "", "OK", null);
				d.show();
				buyBowlingBallOnOpen = null;
			}
		}

		// setCurrentBall already updates the info screen; this call covers the case where neither
		// branch above changed the selection.
		this.ballInfoScreen.setCurrentBall(currentBall);
		updateBallList();
	}

	/**
	 * Runs only if the screen was seen during this visit: every visible ball loses its new flag
	 * and the shop badge is refreshed. Hidden, unowned balls keep their flag.
	 */
	private void proShopDidClose(Notification note) {
		if (this.viewed) {
			int count = this.visibleBalls.size();
			for (int i = 0; i < count; i++) {
				BowlingBall ball = this.visibleBalls.get(i);
				ball.setNew(false);
			}
			this.proShop.refreshNotification(false);
			this.viewed = false;
		}
	}

	@Override
	public void willAppear(boolean animated) {
		// showing must be set before the refresh, since refreshSpecialChargeDisplay returns early
		// while it is false.
		viewed = true;
		showing = true;
		refreshSpecialChargeDisplay();
	}

	@Override
	public void didDisappear(boolean animated) {
		showing = false;
	}

	@Override
	public void contentCreated() {
		// The delegate may have just created the bars, so they are filled immediately rather than
		// waiting for the next timer.
		refreshSpecialChargeDisplay();
	}

	private void levelChanged(Notification note) {
		this.proShop.refreshNotification(true);
	}

	/**
	 * Clears the new flag of the current selection, not necessarily the charged ball. It then
	 * animates each special tab's exclamation to match its ball's new flag.
	 */
	private void ballCharged(Notification note) {
		this.currentBall.setNew(false);
		this.proShop.refreshNotification(true);

		int count = BowlingBall.getNumberOfSpecialBalls();
		for (int i = 0; i < count; i++) {
			if (this.specialNotifications[i] != null) {
				this.specialNotifications[i].setExclamationShowing(BowlingBall.getSpecialBall(i).isNew(), true);
			}
		}
	}

	private void ballSpecialUnlockConditionSatisfied(Notification note) {
		this.proShop.refreshNotification(true);
		this.updateBallList();
	}

	/**
	 * While the shop is closed the update is skipped; proShopWillOpen calls updateBallList on the
	 * next open anyway.
	 */
	private void ownedBallsReloaded(Notification note) {
		if (this.proShop.isShowing()) {
			this.updateBallList();
		}
	}

	private void specialsReloaded(Notification note) {
		refreshSpecialChargeDisplay();
	}

	/**
	 * Only a change in the number of visible balls rebuilds the list; otherwise the existing
	 * buttons are patched in place below.
	 */
	private void updateBallList() {
		boolean ballsChanged = rebuildVisibleBalls();
		if (ballsChanged) {
			recreateBallList();
		}

		// animation is the screen's inherited content animation. Each special bar's alpha keyframe
		// at time 0 is 1 for an owned ball and 0 otherwise.
		AnimationSequence specialButtonsSequence = this.animation.getSequence("specialBallsTab");
		
		// update the special ball bars, buttons and indicators
		for (int i = 0; i < this.specialBars.length; i++) {
			SpecialBall ball = BowlingBall.getSpecialBall(i);

			tempFrame.value = ball.isOwned() ? 1.0f : 0.0f;
			specialButtonsSequence.addKeyFrame(animation.getView(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX + i), AnimationSequence.Property.COLOR_ALPHA, 0.0f, tempFrame);

			if (this.specialButtons[i] != null) {
				// The previous lock state is inferred from whether the button's animation has a
				// lock_large_png view; the animation is rebuilt only when that state flips.
				boolean wasLocked = specialButtons[i].getAnimation().getView("lock_large_png") != null;
				boolean locked = !ball.isOwned();
				if (locked != wasLocked) {
					this.specialButtons[i].setAnimation(createBallButtonAnimation(i, true));
				}
				this.specialButtons[i].setSelected(ball == this.currentBall);
			}
			if (this.specialNotifications[i] != null) {
				this.specialNotifications[i].setExclamationShowing(ball.isNew(), false);
			}
		}

		// ballsListView is null until the scroller is configured, so the regular buttons are
		// patched only once the list exists.
		if (this.ballsListView != null) {
			int ballCount = visibleBalls.size();
			for (int i = 0; i < ballCount; i++) {
				BowlingBall ball = this.visibleBalls.get(i);

				AnimationButton button = (AnimationButton) this.ballsListView.getView(BALL_BUTTON_IDENTIFIER_PREFIX + i);
				if (button != null) {
					Animation buttonAnimation = button.getAnimation();
					// The previous button kind is read from its views: a pin currency view means
					// level-locked, and neither a pin nor a ticket view means owned. For example,
					// a ticket-priced button whose ball becomes owned gives owned true and
					// wasOwned false, so it is rebuilt.
					boolean wasLevelLocked = buttonAnimation.getView("currency_pin_png") != null;
					boolean wasOwned = !wasLevelLocked && buttonAnimation.getView("currency_ticket_small_png") == null;

					boolean levelLocked = ball.getPremiumCurrencyRequiredForPurchase();
					boolean owned = ball.isOwned();
					// The icon shown at time 0 of the "up" sequence is compared with the ball's
					// current icon; a different icon also forces a rebuild.
					String oldBallIcon = buttonAnimation.getSequence("up").getStringProperty(buttonAnimation.getView("ball"), AnimationSequence.Property.IMAGE_NAME, 0f).toString();
					String ballIcon = ball.getValidIconName();
					if (owned != wasOwned || (!owned && levelLocked != wasLevelLocked) || !ballIcon.equals(oldBallIcon)) {
						button.setAnimation(createBallButtonAnimation(i, false));
					}
					button.setSelected(ball == this.currentBall);
				}
				// Indicators are created only for new balls; for the rest, an indicator already
				// made earlier is hidden.
				if (ball.isNew()) {
					getNewIndicator(i, true).setExclamationShowing(true, false);
				} else {
					BreadcrumbExclamationView existingView = getNewIndicator(i, false);
					if (existingView != null) {
						existingView.setExclamationShowing(false, false);
					}
				}
				
			}
		}

	}

	/**
	 * Order follows the registry; a hidden ball is listed only while owned. The result reports
	 * only a change in count, e.g. one ball swapped for another returns false.
	 */
	public boolean rebuildVisibleBalls() {
		int oldVisibleBallCount = this.visibleBalls.size();
		this.visibleBalls.clear();

		int count = BowlingBall.getNumberOfBowlingBalls();
		for (int i = 0; i < count; i++) {
			BowlingBall ball = BowlingBall.getBowlingBall(i);
			if (!ball.getHidden() || ball.isOwned()) {
				this.visibleBalls.add(ball);
			}
		}
		return oldVisibleBallCount != this.visibleBalls.size();
	}

	/**
	 * Template choice: an unowned ball that needs premium currency or is limited-time gets the
	 * unique template if it has a special unlock condition, else a countdown template (pin or
	 * ticket) if limited, else the premium template showing its level. Owned balls get the regular
	 * template; other unowned balls get locked_basic.
	 */
	private Animation createBallButtonAnimation(int index, boolean special) {
		BowlingBall ball;
		if (special) {
			ball = BowlingBall.getSpecialBall(index);
		} else {
			// For regular buttons the index is a visibleBalls position; for special buttons it is
			// the special-ball index.
			ball = visibleBalls.get(index);
		}
		String ballID = ball.getIdentifier();
		boolean owned = BowlingBall.isOwned(ballID);
		boolean locked = ball.getPremiumCurrencyRequiredForPurchase();
		boolean limited = ball.getLimitedTime();

		Animation buttonAnimation;
		if (!owned && (locked || limited)) {
			if (ball.getSpecialUnlockConditionDescription() != null) {
				buttonAnimation = Animation.load("button_ball_locked_unique.animation", true);
				AnimationUtils.setPropertyInAllSequences(buttonAnimation, "currency_pin_png", AnimationSequence.Property.COLOR_ALPHA, ball.purchasableWithPins() ? 1.0f : 0.0f);
			} else if (limited) {
				if (locked) {
					buttonAnimation = Animation.load("button_ball_locked_countdown_pin.animation", true);
				} else {
					buttonAnimation = Animation.load("button_ball_locked_countdown_ticket.animation", true);
				}

				// A positive expiration gets a live countdown when server time is known: a looping
				// timer sequence of duration 1 whose time-0 action rewrites the text each loop.
				// Without server time it shows a fixed "Until:" date, and with no expiration the
				// text is empty.
				final long expiration = ball.getExpirationTimestamp();
				if (expiration > 0) {
					if (TimeUtils.hasServerTime()) {
						AnimationSequence timer = buttonAnimation.getSequence("timer");
						timer.setDuration(1);
						timer.setLoops(true);
						timer.addKeyFrame(buttonAnimation.getView("countdown"), AnimationSequence.Property.ACTIONS, 0, new AnimationSequence.AnimationSequenceAction() {

							@Override
							public void run(AnimationSequence sequence, AnimatedViewInfo view, View csView) {
								sequence.setProperty(view, AnimationSequence.Property.TEXT, 0, TimeUtils.getDisplayExpirationDate(expiration));
							}

						});
					} else {
						AnimationUtils.setPropertyInAllSequences(buttonAnimation, "countdown", AnimationSequence.Property.TEXT, "Until: " + TimeUtils.shortDateFromTimestamp(expiration));
					}
				} else {
					AnimationUtils.setPropertyInAllSequences(buttonAnimation, "countdown", AnimationSequence.Property.TEXT, "");
				}
			} else {
				buttonAnimation = Animation.load("button_ball_locked_premium.animation", true);
				AnimationUtils.setPropertyInAllSequences(buttonAnimation, "levelNumber", AnimationSequence.Property.TEXT, String.valueOf(ball.getLevel()));
			}
		} else if (owned) {
			buttonAnimation = Animation.load("button_ball_regular.animation", true);
		} else {
			buttonAnimation = Animation.load("button_ball_locked_basic.animation", true);
		}

		// The templates reference the placeholder icon, so both the substitution and IMAGE_NAME in
		// every sequence are set; updateBallList later reads IMAGE_NAME back to detect icon
		// changes.
		String ballIcon = ball.getValidIconName();
		AnimationUtils.addSubstituteImage(buttonAnimation, PLACEHOLDER_BALL_ICON, ballIcon);
		AnimationUtils.setPropertyInAllSequences(buttonAnimation, "ball", AnimationSequence.Property.IMAGE_NAME, ballIcon);

		return buttonAnimation;
	}

	/**
	 * Returns the indicator for a visible-ball position, creating it on request. Position 0 uses
	 * the template's own indicator view. Others get a copy of it, offset across the grid by steps
	 * taken from the button positions.
	 */
	private BreadcrumbExclamationView getNewIndicator(int whichBall, boolean createIfNecessary) {
		BreadcrumbExclamationView existingView = null;
		if (this.newIndicators.size() > whichBall) {
			existingView = this.newIndicators.get(whichBall);
		}
		if (existingView == null && createIfNecessary) {
			existingView = new BreadcrumbExclamationView();
			// Pads with nulls so set is in range; e.g. size 2 and whichBall 5 add nulls at 2
			// through 5, then slot 5 is replaced.
			this.newIndicators.ensureCapacity(whichBall);
			while (this.newIndicators.size() <= whichBall) {
				this.newIndicators.add(null);
			}
			this.newIndicators.set(whichBall, existingView);

			if (whichBall > 0) {
				AnimationSequence sequence = this.ballListAnimation.getSequence(BALL_LIST_SEQUENCE_NAME);
				AnimatedViewInfo prototype = this.ballListAnimation.getView(BALL_NEW_INDICATOR_ID_PREFIX + 0);
				String identifier = BALL_NEW_INDICATOR_ID_PREFIX + whichBall;
				AnimatedViewInfo clone = this.ballListAnimation.getView(identifier);
				// Reuses a view already in the animation with this identifier, as after a list
				// rebuild, instead of adding a duplicate.
				if (clone == null) {
					clone = new AnimatedViewInfo(ballListAnimation, identifier, AnimatedViewInfo.Type.CUSTOM);
				}
				sequence.copyView(prototype, clone);

				AnimatedViewInfo topLeft = this.ballListAnimation.getView(BALL_BUTTON_IDENTIFIER_PREFIX + 0);
				// Button 1 is one column right of button 0 and button BALLS_PER_ROW one row down,
				// both supplied by the template; e.g. whichBall 7 is row 2, column 1, placed at
				// prototype + (1 × xStep, 2 × yStep).
				AnimatedViewInfo overOne = this.ballListAnimation.getView(BALL_BUTTON_IDENTIFIER_PREFIX + 1);
				AnimatedViewInfo downOneOverOne = this.ballListAnimation.getView(BALL_BUTTON_IDENTIFIER_PREFIX + BALLS_PER_ROW);

				float x = sequence.getFloatProperty(topLeft, AnimationSequence.Property.POSITION_X, 0);
				float y = sequence.getFloatProperty(topLeft, AnimationSequence.Property.POSITION_Y, 0);
				float xStep = sequence.getFloatProperty(overOne, AnimationSequence.Property.POSITION_X, 0) - x;
				float yStep = sequence.getFloatProperty(downOneOverOne, AnimationSequence.Property.POSITION_Y, 0) - y;

				// Offsets start from the prototype indicator, not from the button, so each clone
				// keeps the indicator's placement relative to its button.
				x = sequence.getFloatProperty(prototype, AnimationSequence.Property.POSITION_X, 0);
				y = sequence.getFloatProperty(prototype, AnimationSequence.Property.POSITION_Y, 0);
				// E.g. whichBall 4 gives rowIndex 1 and columnIndex 1.
				int rowIndex = whichBall / BALLS_PER_ROW;
				int columnIndex = whichBall - rowIndex * BALLS_PER_ROW;
				sequence.setProperty(clone, AnimationSequence.Property.POSITION_X, 0, x + columnIndex * xStep);
				sequence.setProperty(clone, AnimationSequence.Property.POSITION_Y, 0, y + rowIndex * yStep);
			}
		}
		return existingView;
	}

	/**
	 * The template holds the first row plus one button of the next row. Buttons it lacks are
	 * copied from the prototype for their column, which supplies X and all other properties, and
	 * only Y is moved to their row.
	 */
	private void setupBallList() {
		AnimationSequence sequence = this.ballListAnimation.getSequence(BALL_LIST_SEQUENCE_NAME);
		AnimatedViewInfo[] prototypes = new AnimatedViewInfo[BALLS_PER_ROW];
		for (int i = 0; i < BALLS_PER_ROW; i++) {
			prototypes[i] = sequence.getView(BALL_BUTTON_IDENTIFIER_PREFIX + i);
		}
		
		AnimatedViewInfo nextRowPrototype = sequence.getView(BALL_BUTTON_IDENTIFIER_PREFIX + BALLS_PER_ROW);
		float row0Y = sequence.getFloatProperty(prototypes[0], AnimationSequence.Property.POSITION_Y, 0);
		float rowSpacing = sequence.getFloatProperty(nextRowPrototype, AnimationSequence.Property.POSITION_Y, 0) - row0Y;

		int ballCount = visibleBalls.size();
		for (int i=0; i<ballCount; i++) {
			String viewID = BALL_BUTTON_IDENTIFIER_PREFIX + i;
			AnimatedViewInfo view = sequence.getView(viewID);
			if (view == null) {
				AnimatedViewInfo newView = new AnimatedViewInfo(this.ballListAnimation, viewID, AnimatedViewInfo.Type.CUSTOM);
				// E.g. i = 5 copies prototype 2 and, with row 1, sits at row0Y + rowSpacing.
				sequence.copyView(prototypes[i % BALLS_PER_ROW], newView);
				
				int row = i/BALLS_PER_ROW;
				sequence.setProperty(newView, AnimationSequence.Property.POSITION_Y, 0, row0Y + row*rowSpacing);
			}
			
			if (visibleBalls.get(i).isNew()) {
				getNewIndicator(i, true).setExclamationShowing(true, false);
			}
		}

		// The base height is treated as two rows: 10 balls make 4 rows and add 2 × rowSpacing, 4
		// balls add nothing, and 1 ball shrinks it by one spacing.
		int totalRows = (ballCount + BALLS_PER_ROW - 1) / BALLS_PER_ROW;
		float extraSequenceHeight = (totalRows - 2) * rowSpacing;
		Size seqSize = sequence.getSize(new Size());
		seqSize.height += extraSequenceHeight;
		sequence.setSize(seqSize);
	}

	/**
	 * Finds the selected button's top edge from its position, anchor and height, with a further
	 * tenth of a height as margin. The truncated value is passed as the vertical page index,
	 * capped at the last page.
	 */
	private void scrollToSelectedBall() {
		int index = getIndexOfBall(currentBall);
		AnimatedViewInfo view = this.ballListAnimation.getView(BALL_BUTTON_IDENTIFIER_PREFIX + index);
		AnimationSequence sequence = this.ballListAnimation.getSequence(BALL_LIST_SEQUENCE_NAME);
		float height = sequence.getFloatProperty(view, AnimationSequence.Property.SIZE_Y, 0);
		float anchorY = sequence.getFloatProperty(view, AnimationSequence.Property.ANCHOR_Y, 0);
		float minY = sequence.getFloatProperty(view, AnimationSequence.Property.POSITION_Y, 0);
		// E.g. position 350, anchor 0.5, height 100 gives 350 − 0.6 × 100 = 290.
		minY -= (0.1f + anchorY) * height;

		ballScroller.scrollToPage(0, Math.min((int) minY, ballScroller.getPageCountY() - 1), false);
	}

	/**
	 * Plays the shared unlock animation on the button with the ball's icon. Once its "up" sequence
	 * has run, the normal button is rebuilt from the ball's state at that moment, and for a
	 * special ball the bars are refreshed.
	 */
	public void doBallButtonUnlockAnimation(final int ballIndex, final boolean special) {
		AnimationButton ballButton;
		if (special) {
			ballButton = this.specialButtons[ballIndex];
		} else {
			ballButton = (AnimationButton) this.ballsListView.getView(BALL_BUTTON_IDENTIFIER_PREFIX + ballIndex);
		}

		Animation unlockAnimation = Animation.load("button_ball_unlock.animation", true);
		String ballIcon = (special ? BowlingBall.getSpecialBall(ballIndex) : visibleBalls.get(ballIndex)).getValidIconName();
		AnimationUtils.addSubstituteImage(unlockAnimation, PLACEHOLDER_BALL_ICON, ballIcon);
		AnimationUtils.setProperty(unlockAnimation, "up", "ball", AnimationSequence.Property.IMAGE_NAME, ballIcon);
		ballButton.setAnimation(unlockAnimation);

		final AnimationButton buttonToUpdate = ballButton;
		// The delay equals the unlock sequence's duration, so the swap back happens as it
		// finishes.
		Director.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				buttonToUpdate.setAnimation(createBallButtonAnimation(ballIndex, special));
				if (special) {
					refreshSpecialChargeDisplay();
				}
			}

		}, unlockAnimation.getSequence("up").getDuration());
	}

	/**
	 * Persists the choice as proShopLastSelectedBall; button selection states are left to the
	 * callers.
	 */
	private void setCurrentBall(BowlingBall ball) {
		String ballID = ball.getIdentifier();
		Preferences.getSharedPreferences().set("proShopLastSelectedBall", ballID);
		this.currentBall = ball;
		this.ballInfoScreen.setCurrentBall(this.currentBall);
	}
	
	/**
	 * For each uncharged special ball with a bar, computes the time until its value reaches the
	 * next bar step. E.g. resolution 0.1 and value 0.25 give steppedProgress 2.5 and toNextStep
	 * 0.5; with a total charge time of 600 this becomes 0.5 × 600 × 0.1 = 30 seconds.
	 */
	void refreshSpecialChargeDisplay() {
		if (this.proShop.isShowing() && showing) {
			float minTimeToNextUpdate = Float.POSITIVE_INFINITY;
			for (int i = 0; i < this.specialBars.length; i++) {
				SpecialBall ball = BowlingBall.getSpecialBall(i);
				float displayedValue = ball.getValue();

				if (this.specialBars[i] != null) {
					this.specialBars[i].setValue(displayedValue, false);

					if (!ball.isCharged()) {
						float value = displayedValue;
						float resolution = specialBars[i].getResolution();
						float steppedProgress = value / resolution;

						float toNextStep = (float) Math.ceil(steppedProgress) - steppedProgress;

						// totalChargeTime is how long it takes to fill the
						// whole (full-resolution) bar, so fill it to the next
						// increment
						toNextStep *= ball.getTotalChargeTime() * resolution;
						if (toNextStep < minTimeToNextUpdate) {
							minTimeToNextUpdate = toNextStep;
						}
					}
				}
			}

			// The info screen reports its own next-update delay, and the nearer of the two is
			// kept.
			minTimeToNextUpdate = Math.min(ballInfoScreen.refreshSpecialChargeDisplay(), minTimeToNextUpdate);

			// Infinity means no uncharged ball has a bar, so no timer is queued; a value exactly
			// on a step gives 0, which the clamp raises to 1 second.
			if (minTimeToNextUpdate != Float.POSITIVE_INFINITY) {
				if (minTimeToNextUpdate < 1) {
					// never schedule a refresh sooner than one second away
					minTimeToNextUpdate = 1;
				}
				ensureSpecialRefreshBy(minTimeToNextUpdate);
			}
		}
	}

	/**
	 * Queues a refresh only when none is pending or it would run earlier than the pending one.
	 * E.g. with one due in 30 s, a 10 s request queues a second run, while a 60 s request is
	 * dropped because the earlier run recomputes anyway.
	 */
	private void ensureSpecialRefreshBy(float delay) {
		long requestedTime = System.currentTimeMillis() + (long) (delay * 1000);
		if (requestedTime < scheduledSpecialRefresh || refreshesScheduled == 0) {
			refreshesScheduled++;
			scheduledSpecialRefresh = requestedTime;
			Director.runOnMainThread(refreshSpecialsRunnable, delay);
		}
	}

	/**
	 * No validation here; getEquippedBall checks the cached ball the next time it is read.
	 */
	public void setEquippedBall(BowlingBall ball) {
		this.equippedBall = ball;
	}

	/**
	 * Valid means non-null and owned, and, for a special ball, also charged.
	 */
	private boolean equippedBallValid() {
		return this.equippedBall != null && this.equippedBall.isOwned() && (!(this.equippedBall instanceof SpecialBall) || ((SpecialBall) this.equippedBall).isCharged());
	}

	/**
	 * Falls back from the cached ball to the id stored under proShopLastEquippedBall, then to
	 * registry ball 0, which is returned without being checked.
	 */
	public BowlingBall getEquippedBall() {
		if (!equippedBallValid()) {
			String equippedBallID = Preferences.getSharedPreferences().getString("proShopLastEquippedBall");
			this.equippedBall = BowlingBall.getBowlingBall(equippedBallID);
			if (!equippedBallValid()) {
				this.equippedBall = BowlingBall.getBowlingBall(0);
			}
		}
		return this.equippedBall;
	}

	/**
	 * Nulling first makes getEquippedBall ignore the cached special ball and fall back to the
	 * stored preference or ball 0.
	 */
	public void ensureNonspecialBallEquipped() {
		if (this.equippedBall instanceof SpecialBall) {
			this.equippedBall = null;
			this.equippedBall = getEquippedBall();
		}
	}

	/**
	 * Unlike updateBallList, this always recreates the list, even when the visible count is
	 * unchanged.
	 */
	public void reloadStoreData() {
		rebuildVisibleBalls();
		recreateBallList();
	}

	/**
	 * Dropping the view, animation and indicators makes configureBallScroller load a fresh
	 * template; with no scroller yet, the rebuild waits until the delegate configures one.
	 */
	public void recreateBallList() {
		this.ballsListView = null;
		this.ballListAnimation = null;
		this.newIndicators.clear();
		if (this.ballScroller != null) {
			this.delegate.configureBallScroller(ballScroller);
		}
	}

	public void setBallToBuyOnOpen(String ball) {
		this.buyBowlingBallOnOpen = ball;
	}

	public String clearBuyBowlingBallOnOpen() {
		String ball = this.buyBowlingBallOnOpen;
		this.buyBowlingBallOnOpen = null;
		return ball;
	}

	/**
	 * Position in visibleBalls, or -1 when the ball is not shown.
	 */
	int getIndexOfBall(BowlingBall ball) {
		return this.visibleBalls.indexOf(ball);
	}
	
	public void setCanEquipBall(boolean allowEquip) {
		this.ballInfoScreen.setCanEquipBall(allowEquip);
	}

	/**
	 * Supplies the screen's custom views by identifier and records them in the screen's arrays. It
	 * also owns the ball list's scroller and the button click handlers.
	 */
	private class BallsScreenDelegate extends AnimationDelegate {
		@Override
		protected void updateView(AnimationView parentView, AnimatedViewInfo animatedView, View view) {
			// Ball buttons skip the base update because their look comes from their button
			// animations; special bar views are still recorded whenever updated.
			AnimatedViewInfo.Type type = animatedView.getType();
			String identifier = animatedView.getIdentifier();
			if (!(type == AnimatedViewInfo.Type.CUSTOM && (identifier.startsWith(BALL_BUTTON_IDENTIFIER_PREFIX) || identifier.startsWith(SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX)))) {
				super.updateView(parentView, animatedView, view);
			}

			// The first time, createView finds no bar and the base class makes the PowerBar; it is
			// captured here and reused on later creations.
			if (type == AnimatedViewInfo.Type.CUSTOM && identifier.startsWith(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX)) {
				int index = Integer.parseInt(identifier.substring(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX.length()));
				BallsScreen.this.specialBars[index] = (PowerBar) view;
			}
		}

		@Override
		protected View createView(AnimationView animationView, AnimatedViewInfo animatedView, View view) {
			View result = null;

			if (animatedView.getType() == AnimatedViewInfo.Type.CUSTOM) {
				String identifier = animatedView.getIdentifier();
				boolean regularButton = identifier.startsWith(BALL_BUTTON_IDENTIFIER_PREFIX);
				boolean specialButton = identifier.startsWith(SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX);
				if (regularButton || specialButton) {
					int index;
					BowlingBall ball;
					if (regularButton) {
						index = Integer.parseInt(identifier.substring(BALL_BUTTON_IDENTIFIER_PREFIX.length()));
						ball = visibleBalls.get(index);
					} else {
						index = Integer.parseInt(identifier.substring(SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX.length()));
						ball = BowlingBall.getSpecialBall(index);
					}
					Animation buttonAnimation = createBallButtonAnimation(index, specialButton);

					result = new AnimationButton(buttonAnimation);
					AnimationButton button = (AnimationButton) result;
					button.setBehavior(AbstractButton.Behavior.RADIO);
					// Buttons act as radio buttons, and their targets name the handler methods
					// below by string.
					button.setSelected(ball == currentBall);
					if (regularButton) {
						button.setTarget(this, "ballInfoRegular");
					} else {
						button.setTarget(this, "ballInfoSpecial");
						// Only special buttons are stored; regular ones are later looked up by
						// identifier in ballsListView.
						BallsScreen.this.specialButtons[index] = button;
					}
				} else if (identifier.startsWith(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX)) {
					int index = Integer.parseInt(identifier.substring(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX.length()));
					result = BallsScreen.this.specialBars[index];
				} else if (identifier.startsWith(BALL_NEW_INDICATOR_ID_PREFIX)) {
					int index = Integer.parseInt(identifier.substring(BALL_NEW_INDICATOR_ID_PREFIX.length()));
					// Reuses the indicator made by setupBallList, or creates one and hides it for
					// a ball that isn't new.
					result = BallsScreen.this.getNewIndicator(index, false);
					if (result == null) {
						result = BallsScreen.this.getNewIndicator(index, true);
						((BreadcrumbExclamationView)result).setExclamationShowing(false, false);
					}
				} else if (identifier.startsWith(SPECIAL_NEW_INDICATOR_ID_PREFIX)) {
					int index = Integer.parseInt(identifier.substring(SPECIAL_NEW_INDICATOR_ID_PREFIX.length()));
					// Each special indicator is created once, showing its ball's current new flag,
					// and kept for later rebuilds.
					if (BallsScreen.this.specialNotifications[index] == null) {
						BallsScreen.this.specialNotifications[index] = new BreadcrumbExclamationView();
						BallsScreen.this.specialNotifications[index].setExclamationShowing(BowlingBall.getSpecialBall(index).isNew(), false);
					}
					result = BallsScreen.this.specialNotifications[index];
				}
			}

			return result != null ? result : super.createView(animationView, animatedView, view);
		}

		@Override
		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo animatedView, ScrollView scrollView) {
			configureBallScroller(scrollView);
		}

		/**
		 * Builds the list view on the first call or after recreateBallList, moves the scroll
		 * observer to the new scroller and reparents the list into it. It then restores position:
		 * a pending, visible buy ball wins; otherwise the saved page is used.
		 */
		private void configureBallScroller(ScrollView scrollView) {
			if (BallsScreen.this.ballsListView == null) {
				BallsScreen.this.ballsListView = new AnimationView();
				BallsScreen.this.ballListAnimation = Animation.load("ballList.animation", true);
				BallsScreen.this.ballsListView.setDelegate(this);
				setupBallList();
				BallsScreen.this.ballsListView.setSequence(BallsScreen.this.ballListAnimation.getSequence(BALL_LIST_SEQUENCE_NAME));
			}

			if (BallsScreen.this.ballScroller != null) {
				// The observer is this delegate, matching the addObserver below, so ballsScrolled
				// resolves on the delegate.
				NotificationCenter.getDefaultCenter().removeObserver(this, "ScrollViewDidScrollNotification", BallsScreen.this.ballScroller);
			}
			BallsScreen.this.ballScroller = scrollView;
			NotificationCenter.getDefaultCenter().addObserver(this, "ballsScrolled", "ScrollViewDidScrollNotification", BallsScreen.this.ballScroller);

			recycleScrollViewContentView(scrollView, BallsScreen.this.ballsListView);
			scrollView.setClippingEnabled(true);

			boolean skipLoadingPosition = false;

			if (BallsScreen.this.buyBowlingBallOnOpen != null) {
				// scrollToSelectedBall uses currentBall, which proShopWillOpen has already set to
				// the pending ball.
				int index = getIndexOfBall(BowlingBall.getBowlingBall(BallsScreen.this.buyBowlingBallOnOpen));
				if (index >= 0) {
					scrollToSelectedBall();
					skipLoadingPosition = true;
				}
			}

			if (!skipLoadingPosition) {
				scrollView.scrollToPage(0, Preferences.getSharedPreferences().getInt("proShopBallScrollPosition"), false);
			}

			scrollView.setShowsVerticalScrollBar(true);
		}

		/**
		 * The shared list view moves between scrollers, so the old scroller is given an empty
		 * content view before the list is attached to the new one.
		 */
		private void recycleScrollViewContentView(ScrollView scrollView, View contentView) {
			View oldSuperView = contentView.getSuperview();
			if (oldSuperView != scrollView && oldSuperView instanceof ScrollView) {
				((ScrollView) oldSuperView).setContentView(new View());
			}

			scrollView.setContentView(contentView);
		}

		private void ballsScrolled(Notification note) {
			// Saves the vertical page so the next configureBallScroller can restore it.
			Preferences.getSharedPreferences().set("proShopBallScrollPosition", BallsScreen.this.ballScroller.getCurrentPageIndexY());
		}

		/**
		 * The ball's new flag is cleared only when an indicator exists for it.
		 */
		public void ballInfoRegular(AbstractButton<AnimationButton> button) {
			String buttonID = button.getID();
			int index = Integer.parseInt(buttonID.substring(BALL_BUTTON_IDENTIFIER_PREFIX.length()));
			BowlingBall ball = visibleBalls.get(index);
			playSelectBallSound(ball);
			BreadcrumbExclamationView newIndicator = getNewIndicator(index, false);
			if (newIndicator != null) {
				newIndicator.setExclamationShowing(false, true);
				ball.setNew(false);
			}
			// Special tab buttons live outside ballsListView, so their selection is cleared here
			// by hand.
			for (AnimationButton specialButton : BallsScreen.this.specialButtons) {
				specialButton.setSelected(false);
			}
			setCurrentBall(ball);
		}

		public void ballInfoSpecial(AbstractButton<AnimationButton> button) {
			String buttonID = button.getID();
			int index = Integer.parseInt(buttonID.substring(SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX.length()));
			SpecialBall ball = BowlingBall.getSpecialBall(index);
			playSelectBallSound(ball);
			setCurrentBall(ball);
			specialNotifications[index].setExclamationShowing(false, true);
			ball.setNew(false);
			// Every Control in the list is deselected; the enumeration is closed with
			// finishIteration after the loop.
			IterableList.FastIterator<View> views = ballsListView.getSubviews().safeEnumerate();
			for (View view : views.get()) {
				if (view instanceof Control) {
					((Control) view).setSelected(false);
				}
			}
			views.finishIteration();
		}

		private void playSelectBallSound(BowlingBall ball) {
			BallSoundSet sounds = ball.getSounds();
			// The ball's sounds are adjusted for the current alley location before the selection
			// sound plays.
			sounds.applyAlleySoundOverrides(GameScene.getSharedGameScene().getLocation());
			sounds.ballSelected();
		}
	}

}
