/*
 * Shows one bowling ball's details in the pro shop: name, weight, bonus, stat bars, a purchase
 * block and a countdown tag are written into a loaded animation. setDisplayedBall drives a
 * four-state open/close machine. setState picks the in, out or static sequence and posts a
 * notification, and the delegate's didFinishSequence moves OPENING to OPEN and CLOSING to CLOSED.
 * While a ball is shown, the ball area alternates between a static icon and a 3D preview on
 * main-thread timers, and the end of each transition sequence schedules the next swap. An
 * inventory observer replays the ball with its unlock animation when its balance changes, and
 * window moves set up or tear down the timers, the observer and the preview.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils.AnimationCountdownTimer;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Locale;

class BallInfoPane extends AnimationView {
	/**
	 * Delay passed to Director.runOnMainThread before the 3D preview is swapped back to the static
	 * image.
	 */
	private static final float BALL_3D_PREVIEW_DURATION = 25;
	/**
	 * Shorter delay used only for the first image-to-preview swap after a ball is configured.
	 */
	private static final float INITIAL_BALL_IMAGE_PREVIEW_DURATION = 1.5f;
	private static final float BALL_IMAGE_PREVIEW_DURATION = 5;

	/**
	 * CLOSED and OPEN are resting states; OPENING and CLOSING last while the ballinfo_in or
	 * ballinfo_out sequence plays.
	 */
	public static enum State {
		CLOSED,
		OPENING,
		CLOSING,
		OPEN
	}

	/**
	 * IMAGE and PREVIEW are resting modes. A transition mode is recorded when its swap sequence
	 * starts and is collapsed back to the matching resting mode by the next
	 * scheduleSwapPreviewDisplay call.
	 */
	private static enum BallPreviewMode {
		IMAGE,
		IMAGE_TO_PREVIEW,
		PREVIEW_TO_IMAGE,
		PREVIEW
	}

	/**
	 * Posted by setState with this pane as the object, only when the state actually changes.
	 */
	public static final String STATE_DID_CHANGE_NOTIFICATION = "BallInfoPaneStateDidChange";

	public final ProShop proShop;
	public final SaveGame saveGame;

	private State state = State.CLOSED;
	/**
	 * Last width seen by setPositionAndSize; it starts at 0, so the first nonzero width always
	 * triggers a resize.
	 */
	private float contentWidth;
	private BallPreviewMode currentPreviewMode;
	private Animation ballInfoAnimation;
	private PowerBar ballPower;
	private PowerBar ballHook;
	private PowerBar ballControl;
	private BallPreviewView ballPreview;
	private BallInfoPaneAnimationDelegate delegate;
	private BowlingBall displayedBall;
	/**
	 * Top inset is 15% of the current sequence height; hits on the pane itself inside that band
	 * fall through in hitTest.
	 */
	private Insets partialPassThroughTouchesInsets;
	private AnimationCountdownTimer infoTimer;
	/**
	 * Receipt of the pending swap run, kept so it can be cancelled on reconfigure, close or window
	 * removal.
	 */
	private Object swapBallPreviewRunReceipt;

	/**
	 * The bars and preview are built before createDelegate because the view creator hands out
	 * these same fields. Interaction stays off until a ball is shown.
	 */
	public BallInfoPane(ProShop proShop, GameSoundsContext gameSoundsContext, Object selectButtonAction) {
		this.proShop = proShop;
		this.saveGame = proShop.saveGame;

		ballInfoAnimation = Animation.load(
				"ballinfo.animation",
				true,
				ProShopScene.ANIMATION_SCALE_FACTOR);

		ballPower = new PowerBar("powerbar_grey.animation");
		ballHook = new PowerBar("powerbar_grey.animation");
		ballControl = new PowerBar("powerbar_grey.animation");
		ballPreview = new BallPreviewView(gameSoundsContext);

		createDelegate(selectButtonAction);

		setInteractionEnabled(false);
	}

	public void setDisplayedBall(BowlingBall ball) {
		// Identity comparison, so passing the same ball object again changes nothing, not even the
		// observer.
		if (displayedBall == ball) {
			return;
		}

		setInteractionEnabled(ball != null);

		// Removing before re-adding keeps at most one inventory registration for this pane.
		NotificationCenter.getDefaultCenter().removeObserver(this, "InventoryDataBalanceChanged", null);

		displayedBall = ball;
		reconfigureBallInfoAnimation(false);

		if (displayedBall != null) {
			NotificationCenter.getDefaultCenter().addObserver(
					this,
					"ownedBallChanged",
					"InventoryDataBalanceChanged",
					saveGame.inventory);
		}

		// Transition table, for example: OPEN with null goes to CLOSING, while CLOSING with a ball
		// goes back to OPENING and reverses the close.
		final boolean shouldBeOpen = ball != null;
		final State newState;
		switch (state) {
		case CLOSED:
			newState = shouldBeOpen ? State.OPENING : State.CLOSED;
			break;
		case OPENING:
		case CLOSING:
			newState = shouldBeOpen ? State.OPENING : State.CLOSING;
			break;
		case OPEN:
			newState = shouldBeOpen ? State.OPEN : State.CLOSING;
			break;
		default:
			Assert.fail("Invalid state %s", state);
			// Fallback after the assertion, chosen from shouldBeOpen alone.
			newState = shouldBeOpen ? State.OPEN : State.CLOSED;
			break;
		}
		setState(newState);
	}

	/**
	 * Fires for any inventory balance change, but acts only when the notification's "id" equals
	 * this ball's numeric identifier boxed as an Integer. The observer is registered only while
	 * displayedBall is non-null.
	 */
	void ownedBallChanged(final Notification notification) {
		if (Integer.valueOf(displayedBall.getNumericIdentifier()).equals(notification.getUserInfo().get("id"))) {
			Director.runOnMainThread("ownedBallChanged1", new Runnable() {
				// Read once when the runnable is created. Without focus navigation the runnable
				// runs once, only reconfigures, and never disables input.
				final boolean runMultipleTimes = MainApplication.getMainApplication().hasFocusNavigation();
				int runs = 0;

				@Override
				public void run() {
					if (getWindow() == null) {
						// A pane outside any window does nothing; input taken away on an earlier
						// run is handed back.
						if (runs > 0) {
							Director.getKeyWindow().setInteractionEnabled(true);
						}
						return;
					}
					if (runMultipleTimes) {
						Director.getKeyWindow().setInteractionEnabled(false);
					}
					// First run replays the unlock animation. With focus navigation, a second run
					// moves focus to "use" when a selection delegate exists, or to "ballInfo"
					// otherwise, and then restores input.
					if (runs == 0) {
						reconfigureBallInfoAnimation(true);
					} else if (runs >= 1) {
						final boolean hasSelectButton = proShop.getBallSelectionDelegate() != null;
						FocusLayer topLayer = FocusManager.getSharedManager().getCurrentLayer();
						topLayer.setFocus(hasSelectButton ? "use" : "ballInfo", NavigationType.PROGRAMMATIC);
						Director.getKeyWindow().setInteractionEnabled(true);
						return;
					}
					if (runMultipleTimes) {
						runs++;
						// The same runnable is queued again, this time without a delay argument.
						Director.runOnMainThread("ownedBallChanged2", this);
					}
				}
			}, 0.4f);
		}
	}

	/**
	 * Hits on child views are returned unchanged. Hits on the pane itself count only inside the
	 * frame minus the top inset; with a height of 200, the top 30 units return null.
	 */
	@Override
	public Node hitTest(float x, float y) {
		Node hit = super.hitTest(x, y);
		if (hit != this) {
			return hit;
		}
		Point point = new Point(x, y);
		// hitTest coordinates are in the superview's space and are converted before the local
		// frame test.
		View.convertPoint(point, getSuperview(), this, point);
		Rect frame = new Rect(0, 0, getWidth(), getHeight());
		frame = frame.inset(partialPassThroughTouchesInsets);
		if (frame.contains(point)) {
			return this;
		}
		return null;
	}

	@Override
	public void didMoveFromWindow(Window oldWindow) {
		// On leaving a window, the timer, pending swap, preview and observer are all dropped. On
		// joining one, the observer is re-registered and the content rebuilt, which restarts the
		// countdown and the image/preview cycle.
		if (getWindow() == null) {
			if (infoTimer != null) {
				infoTimer.cancel();
				infoTimer = null;
			}
			Director.cancelRunOnMainThread(swapBallPreviewRunReceipt);
			swapBallPreviewRunReceipt = null;
			ballPreview.close();
			NotificationCenter.getDefaultCenter().removeObserver(this, "InventoryDataBalanceChanged", null);
		} else {
			NotificationCenter.getDefaultCenter().removeObserver(this, "InventoryDataBalanceChanged", null);
			if (displayedBall != null) {
				NotificationCenter.getDefaultCenter().addObserver(
						this,
						"ownedBallChanged",
						"InventoryDataBalanceChanged",
						saveGame.inventory);
			}
			reconfigureBallInfoAnimation(false);
		}
		super.didMoveFromWindow(oldWindow);
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		// The stretch is recomputed only when the width differs from the last recorded value.
		// The new width is compared before super applies the new size.
		if (contentWidth != width) {
			contentWidth = width;
			resizeAnimation();
		}
		super.setPositionAndSize(x, y, width, height);
	}

	/**
	 * Stretches by how much the content exceeds the "ballinfo" design width: content 500 against a
	 * sequence of 420 stretches by 80. Narrower content leaves the animation unstretched.
	 */
	private void resizeAnimation() {
		final float desiredStretchWidth = contentWidth - ballInfoAnimation.getSequence("ballinfo").getWidth();
		if (desiredStretchWidth > 0) {
			ballInfoAnimation.stretchAnimation(desiredStretchWidth, 0);
		}
	}

	private void createDelegate(Object selectButtonAction) {
		delegate = new BallInfoPaneAnimationDelegate();
		// The same action object receives both button presses and focus activation.
		delegate.setButtonTarget(selectButtonAction);
		delegate.setFocusActionTarget(selectButtonAction);
		setDelegate(delegate);

		// Shared no-op updater, so the custom views are left alone when sequences change.
		AnimationViewCommonDelegate.CustomViewUpdater customViewUpdater = new AnimationViewCommonDelegate.CustomViewUpdater() {

			@Override
			public void update(AnimationViewCommonDelegate delegate, String sequenceName, Dictionary states,
					AnimationView view, AnimatedViewInfo viewInfo, View customView) {
				/* The custom views need no per-sequence updates. */
			}
		};
		// Returns the pane's own bar and preview instances, so values set later in
		// reconfigureBallInfoAnimation appear in the embedded views. Unknown identifiers get null.
		AnimationViewCommonDelegate.CustomViewCreator customViewCreator = new AnimationViewCommonDelegate.CustomViewCreator() {
			@Override
			public View create(AnimationViewCommonDelegate delegate, String state, Dictionary states,
					AnimationView view, AnimatedViewInfo viewInfo) {
				String viewIdentifier = viewInfo.getIdentifier();
				if (viewIdentifier.equals("powerBar")) {
					return ballPower();
				} else if (viewIdentifier.equals("hookBar")) {
					return ballHook();
				} else if (viewIdentifier.equals("controlBar")) {
					return ballControl();
				} else if (viewIdentifier.equals("ballpreview")) {
					return ballPreview;
				}
				return null;
			}
		};
		delegate.setViewCreator("powerBar", customViewCreator);
		delegate.setViewCreator("hookBar", customViewCreator);
		delegate.setViewCreator("controlBar", customViewCreator);
		delegate.setViewCreator("ballpreview", customViewCreator);
		delegate.setViewUpdater("powerBar", customViewUpdater);
		delegate.setViewUpdater("hookBar", customViewUpdater);
		delegate.setViewUpdater("controlBar", customViewUpdater);
		delegate.setViewUpdater("ballpreview", customViewUpdater);
		delegate.setViewUpdater("ballinfo", new AnimationViewCommonDelegate.CustomViewUpdater() {
			@Override
			public void update(AnimationViewCommonDelegate delegate, String sequenceName, Dictionary states,
					AnimationView view, AnimatedViewInfo viewInfo, View customView) {
				// The "ballinfo" container lets touches pass, so only its child controls receive
				// input.
				customView.setPassThroughTouches(true);
			}
		});
	}

	/**
	 * The unlock run keeps the pending preview swap so the image/preview cycle goes on. Every
	 * other call cancels it and restarts the cycle below.
	 */
	private void reconfigureBallInfoAnimation(boolean isUnlockAnimationRun) {
		if (infoTimer != null) {
			infoTimer.cancel();
			infoTimer = null;
		}
		if (swapBallPreviewRunReceipt != null && !isUnlockAnimationRun) {
			Director.cancelRunOnMainThread(swapBallPreviewRunReceipt);
		}

		if (displayedBall == null) {
			return;
		}
		// Records that this ball's detail was viewed, on every reconfigure, including the ones
		// from window attach.
		saveGame.bowlingBalls.updateBallStateOnDetailLastViewed(displayedBall.getNumericIdentifier());

		AnimationSequence sequence = ballInfoAnimation.getSequence("ballinfo");

		// Mass is converted from kilograms and rounded: 7.26 kg is about 16.0 lb, shown as "(16
		// lbs )". Locale.US fixes the digit format.
		AnimationUtils.setProperty(
				ballInfoAnimation,
				sequence,
				"ballname",
				Property.TEXT,
				String.format(Locale.US,
						"%s (%d lbs )",
						displayedBall.getName(),
						(int) Math.round(Units.kgToPounds(displayedBall.getMass()))));

		String bonus = displayedBall.getBonusDescription(saveGame);
		if (bonus == null) {
			bonus = "None";
		}
		AnimationUtils.setProperty(ballInfoAnimation, sequence, "bonus", Property.TEXT, bonus);

		/* Substitute the ball's icon for the house ball icon. */
		String iconName = displayedBall.getIconName();
		AnimationUtils.addSubstituteImage(ballInfoAnimation, "ballicon_house.ctx", iconName);

		/* Show the ball's icon in every sequence that has a ball image. */
		AnimationUtils.setPropertyInAllSequences(ballInfoAnimation, "ballimage", Property.IMAGE_NAME, iconName);


		/*
		 *  Outside the unlock animation, start with the image and schedule
		 *  the swap to the 3D preview.
		 */
		if (!isUnlockAnimationRun) {
			// Resetting to IMAGE makes the schedule go to IMAGE_TO_PREVIEW with the initial short
			// delay.
			currentPreviewMode = BallPreviewMode.IMAGE;
			scheduleSwapPreviewDisplay(true);
		}

		/* Set bar levels, scaling the ball's stats by 0.1. */
		final float POWER_VALUE = displayedBall.getPower() * 0.1f;
		final float HOOK_VALUE = displayedBall.getHook() * 0.1f;
		final float CONTROL_VALUE = displayedBall.getControl() * 0.1f;

		ballPower.setValue(POWER_VALUE , true);
		ballHook.setValue(HOOK_VALUE , true);
		ballControl.setValue(CONTROL_VALUE , true);

		// Blue bars mark an owned ball, grey bars one not owned; the view creator helpers apply
		// the same rule.
		String powerBarAnimation = displayedBall.owned(saveGame)
				? "powerbar_blue.animation"
				: "powerbar_grey.animation";
		ballPower.setStyle(powerBarAnimation);
		ballHook.setStyle(powerBarAnimation);
		ballControl.setStyle(powerBarAnimation);

		/*
		 *  Prepare purchase / detail block
		 */
		String innerSequenceName;
		// Purchase block priority: owned, then ticket-purchasable, then special unlock, then
		// gift-exclusive, then level lock; the first match wins. When owned, "use" is visible only
		// if a selection delegate exists and accepts this ball.
		if (displayedBall.owned(saveGame)) {
			float alpha = (proShop.getBallSelectionDelegate() != null) &&
					(proShop.getBallSelectionDelegate().canUseBall(displayedBall)) ? 1.f : 0.f;

			AnimationUtils.setProperty(ballInfoAnimation, "buy_owned", "use",
					Property.COLOR_ALPHA, alpha);
			innerSequenceName = "buy_owned";

		}
		else if (displayedBall.purchasableWithTickets(saveGame)) {
			AnimationUtils.setProperty(ballInfoAnimation, "buy_pinstickets", "tickets",
					Property.TEXT, String.valueOf(displayedBall.getTicketPrice()));
			innerSequenceName = "buy_pinstickets";
		}
		/* There may be a special unlock condition that isn't purchasing */
		else if (displayedBall.getSpecialUnlockConditionDescription() != null) {
			// The special-unlock text goes into the pins variant when the ball can also be bought
			// with pins, otherwise into the action-only variant.
			if (displayedBall.purchasableWithPins(saveGame)) {
				innerSequenceName = "buy_pinaction";
			}
			else {
				innerSequenceName = "buy_action";
			}
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "action",
					Property.TEXT, displayedBall.getSpecialUnlockConditionDescription());
		}
		else if (displayedBall.giftExclusiveTask() != null) {
			String gift = displayedBall.giftExclusiveDescription();
			innerSequenceName = "buy_purchase";
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "action",
					Property.TEXT, gift);
		}
		/* Lastly, prepare the 'unlock at level' block */
		else {
			innerSequenceName = "buy_pins";
			float alpha;
			// The level label and large lock are shown only when unlockAllowsTicketPurchase is
			// true; otherwise both are hidden with alpha 0.
			if (displayedBall.unlockAllowsTicketPurchase()) {
				AnimationUtils.setProperty(ballInfoAnimation, "buy_pins", "level", Property.TEXT,
						"Unlocks at LVL " + displayedBall.getLevel());
				alpha = 1;
			} else {
				alpha = 0;
			}
			AnimationUtils.setProperty(ballInfoAnimation, "buy_pins", "level", Property.COLOR_ALPHA
					, alpha);
			AnimationUtils.setProperty(ballInfoAnimation, "buy_pins", "lock_large_png", Property.COLOR_ALPHA, alpha);
		}

		/* Now configuring cost block */
		if (displayedBall.getOldTicketPrice() > 0) {
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "ticketsSlash", Property.COLOR_ALPHA, 1F);
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "oldTickets", Property.COLOR_ALPHA, 1F);
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "oldTickets", Property.TEXT, String.valueOf(displayedBall.getOldTicketPrice()));
		}
		else {
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "ticketsSlash", Property.COLOR_ALPHA, 0F);
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "oldTickets", Property.COLOR_ALPHA, 0F);
		}

		if (displayedBall.getOldPinPrice() > 0) {
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "pinsSlash", Property.COLOR_ALPHA, 1F);
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "oldPins", Property.COLOR_ALPHA, 1F);
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "oldPins", Property.TEXT, String.valueOf(displayedBall.getOldPinPrice()));
		}
		else{
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "pinsSlash", Property.COLOR_ALPHA, 0F);
			AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "oldPins", Property.COLOR_ALPHA, 0F);
		}

		AnimationUtils.setProperty(ballInfoAnimation, innerSequenceName, "pins", Property.TEXT, String.valueOf(displayedBall.getPinPrice()));
		// Puts the chosen inner sequence into the "purchase" slot of the main sequence.
		AnimationUtils.setProperty(ballInfoAnimation, sequence, "purchase", Property.SEQUENCE_NAME, innerSequenceName);

		/*
		 * Prepare page-overlay that may have a timer on it.
		 */
		long time = 0;
		String animationSequenceName = null;
		// Owned balls get no tag. For others, a limited-time ball with a nonzero expiration wins
		// over a nonzero sale end; a zero timestamp counts as absent.
		if (!displayedBall.owned(saveGame)) {
			if (displayedBall.getLimitedTime() && displayedBall.getExpirationTimestamp() != 0) {
				time = displayedBall.getExpirationTimestamp();
				animationSequenceName = "ballCountdown";
			} else if (displayedBall.saleEndTimestamp() != 0) {
				time = displayedBall.saleEndTimestamp();
				animationSequenceName = "ballOnsale";
			}
		}
		if (animationSequenceName != null) {
			infoTimer = new AnimationCountdownTimer(ballInfoAnimation, animationSequenceName, "countdown", time, displayedBall.noTimeLeftString());
		}
		// animationSequenceName is still null when neither timestamp applies, and that null is set
		// on the tag slot.
		AnimationUtils.setProperty(ballInfoAnimation, sequence, "balltag", Property.SEQUENCE_NAME, animationSequenceName);

		/*
		 *  Play the unlock animation on an unlock run, show the static lock for
		 *  balls not owned, and nothing otherwise.
		 */
		animationSequenceName = null;
		// The unlock run takes precedence over the ownership check; an owned ball outside that run
		// gets no lock sequence.
		if (isUnlockAnimationRun) {
			animationSequenceName = "ballUnlockAni";
		}
		else if (!displayedBall.owned(saveGame)) {
			animationSequenceName = "ballUnlockStatic";
		}
		AnimationUtils.setProperty(ballInfoAnimation, sequence, "ballUnlockAni", Property.SEQUENCE_NAME,
				animationSequenceName);
	}

	/**
	 * Cancels any pending swap, collapses the current mode to its resting mode, shows that mode's
	 * static sequence at once, and schedules the opposite transition. Delays: IMAGE with
	 * mustBeInitial 1.5, IMAGE otherwise 5, PREVIEW 25. With no mode yet set, it returns without
	 * scheduling.
	 */
	private void scheduleSwapPreviewDisplay(boolean mustBeInitial) {
		BallPreviewMode newMode = null;
		if (swapBallPreviewRunReceipt != null) {
			Director.cancelRunOnMainThread(swapBallPreviewRunReceipt);
			swapBallPreviewRunReceipt = null;
		}
		if (currentPreviewMode == BallPreviewMode.IMAGE || currentPreviewMode == BallPreviewMode.PREVIEW_TO_IMAGE) {
			currentPreviewMode = BallPreviewMode.IMAGE;
			// Clearing the previewed ball while resting on the image leaves the 3D preview idle.
			ballPreview.setPreviewedBall(null);
			newMode = BallPreviewMode.IMAGE_TO_PREVIEW;
		} else if (currentPreviewMode == BallPreviewMode.PREVIEW || currentPreviewMode == BallPreviewMode.IMAGE_TO_PREVIEW) {
			currentPreviewMode = BallPreviewMode.PREVIEW;
			newMode = BallPreviewMode.PREVIEW_TO_IMAGE;
		}

		if (newMode == null) {
			return;
		}

		final boolean isGoingToPreview = newMode == BallPreviewMode.IMAGE_TO_PREVIEW;
		AnimationUtils.setProperty(ballInfoAnimation, "ballinfo", "ballImageOrPreview",
				Property.SEQUENCE_NAME,
				isGoingToPreview ? "ballImageStatic" : "ballPreviewStatic");
        final boolean isGoingToPreviewFinal = isGoingToPreview;

		swapBallPreviewRunReceipt = Director.runOnMainThread("scheduleSwapPreviewDisplay", () -> {
				if (isGoingToPreviewFinal) {
					// The ball is handed to the preview just as the image-to-preview transition
					// starts.
					ballPreview.setPreviewedBall(displayedBall);
				}
				// The transition mode is recorded here. When the transition sequence ends,
				// didFinishSequence calls scheduleSwapPreviewDisplay(false), which settles the
				// mode and schedules the next swap.
				currentPreviewMode =  (isGoingToPreviewFinal ?
						BallPreviewMode.IMAGE_TO_PREVIEW :
						BallPreviewMode.PREVIEW_TO_IMAGE);
					AnimationUtils.setProperty(ballInfoAnimation, "ballinfo",
							"ballImageOrPreview", Property.SEQUENCE_NAME,
							(isGoingToPreviewFinal ?
									"ballImageToBallPreview" :
									"ballPreviewToBallImage"));
		}, isGoingToPreview ?
				(mustBeInitial ? INITIAL_BALL_IMAGE_PREVIEW_DURATION
						: BALL_IMAGE_PREVIEW_DURATION) : BALL_3D_PREVIEW_DURATION);

	}

	/**
	 * These helpers read displayedBall's ownership, so the animation must create its custom views
	 * while a ball is set.
	 */
	private PowerBar ballPower() {
		String powerBarAnimation = displayedBall.owned(saveGame)
				? "powerbar_blue.animation"
				: "powerbar_grey.animation";
		ballPower.setStyle(powerBarAnimation);
		return ballPower;
	}

	private PowerBar ballHook() {
		String powerBarAnimation = displayedBall.owned(saveGame)
				? "powerbar_blue.animation"
				: "powerbar_grey.animation";
		ballHook.setStyle(powerBarAnimation);
		return ballHook;
	}

	private PowerBar ballControl() {
		String powerBarAnimation = displayedBall.owned(saveGame)
				? "powerbar_blue.animation"
				: "powerbar_grey.animation";
		ballControl.setStyle(powerBarAnimation);
		return ballControl;
	}

	/**
	 * CLOSED maps to a null name, which is passed to getSequence unchanged.
	 */
	private AnimationSequence infoPaneSequence() {
		String sequenceName = null;
		switch (state) {
			case CLOSED: {
				sequenceName = null;
				break;
			}
			case CLOSING: {
				sequenceName = "ballinfo_out";
				break;
			}
			case OPENING: {
				sequenceName = "ballinfo_in";
				break;
			}
			case OPEN: {
				sequenceName = "ballinfo_static";
				break;
			}
		}
		return ballInfoAnimation.getSequence(sequenceName);
	}

	public State getState() {
		return state;
	}

	private void setState(State newValue) {
		if (state == newValue) {
			return;
		}
		state = newValue;
		AnimationSequence sequence = infoPaneSequence();
		// With no sequence, as when CLOSED, the whole pane lets touches through.
		setPassThroughTouches(sequence == null);
		setSequence(sequence);

		float height = sequence != null ? sequence.getHeight() : 0;

		// The inset follows the new sequence height: a height of 300 leaves the top 45 units
		// pass-through.
		partialPassThroughTouchesInsets = new Insets(height * 0.15f, 0, 0, 0);

		if (swapBallPreviewRunReceipt != null) {
			// A close stops the preview cycle; opening and open keep it.
			if (state == State.CLOSED || state == State.CLOSING) {
				Director.cancelRunOnMainThread(swapBallPreviewRunReceipt);
				swapBallPreviewRunReceipt = null;
			}
		}
		if (state == State.CLOSED) {
			// The 3D preview is released only once the pane is fully closed, not while it is still
			// closing.
			ballPreview.setPreviewedBall(null);
		}

		NotificationCenter.getDefaultCenter().postNotification(BallInfoPane.STATE_DID_CHANGE_NOTIFICATION, this);
	}

	private class BallInfoPaneAnimationDelegate extends AnimationDelegate {
		@Override
		protected void updateFocusItem(AnimationView animView, AnimatedViewInfo viewInfo, View view) {
			/* The "use" button only takes focus when a ball can be selected. */
			if (proShop.getBallSelectionDelegate() != null || !viewInfo.getIdentifier().equals("use")) {
				super.updateFocusItem(animView, viewInfo, view);
			}
		}

		@Override
		protected FocusGroup createFocusGroup(FocusLayer layer, String identifier) {
			FocusGroup group = super.createFocusGroup(layer, identifier);
			group.setNextFocus(NavigationType.LEFT, "null");
			group.setNextFocus(NavigationType.UP, "null");
			group.setNextFocus(NavigationType.DOWN, "null");
			group.setNextFocus(NavigationType.RIGHT, "null");
			return group;
		}

		@Override
		public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
			// Sequence ends advance the open/close machine and keep the image/preview cycle
			// running; other sequence names are ignored.
			String name = sequence.getName();
			if (name.equals("ballinfo_in")) {
				setState(State.OPEN);
			} else if (name.equals("ballinfo_out")) {
				setState(State.CLOSED);
			} else if (name.equals("ballPreviewToBallImage") || name.equals("ballImageToBallPreview")) {
				scheduleSwapPreviewDisplay(false);
			}
		}
	}
}
