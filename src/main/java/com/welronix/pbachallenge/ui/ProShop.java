/*
 * Runs the pro shop overlay. It has a ball browser, where bowling balls are picked, bought,
 * charged and equipped, and a bank, where gold pins are bought through billing and pins are turned
 * into tickets. Every screen lives in one loaded animation. ProShopDelegate builds and updates its
 * custom views, chains transitions as sequences finish, and receives button actions by method
 * name. Opening passes through doOpen and setOnScreen, which may first ask the registered
 * MainInterface to close. Currency callbacks and level, charge and store-data notifications then
 * rewrite slideout content, badges and the ball list.
 */
package com.welronix.pbachallenge.ui;

import android.util.FloatMath;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Currency;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.GameState;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AnalyticsVariables;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.BreadcrumbExclamationView;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.purchasing.Purchase;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.Control;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance is handed out by getSharedProShop. The main interface and retry context are
 * static, so they are shared by every instance.
 */
public class ProShop extends View {
	private static final String MENU_OUT_SEQUENCE_NAME = "menuProShopMenu_out";
	private static final String MENU_IN_SEQUENCE_NAME = "menuProShopMenu_in";
	private static final String GAME_OUT_SEQUENCE_NAME = "menuProShopGame_out";
	private static final String GAME_IN_SEQUENCE_NAME = "menuProShopGame_in";
	private static final String BALL_BUTTON_IDENTIFIER_PREFIX = "ballButtonRegular";
	private static final String PLACEHOLDER_BALL_ICON = "ballicon_house.ctx";
	private static final int BALLS_PER_ROW = 3;
	private static final String BALL_LIST_SEQUENCE_NAME = "ballList";
	private static final String BALL_SCROLLVIEW_IDENTIFIER = "scrollView";
	private static final String SLIDEOUT_CONTENT_IDENTIFIER = "slideout_content";
	private static final String BALLS_IN_TRANSITION_SEQUENCE_NAME = "menuProShopTransitionBallsIn";
	private static final String BANK_IN_TRANSITION_SEQUENCE_NAME = "menuProShopTransitionBankIn";
	/**
	 * These sequences have their slideout_content keyframe rewritten by configureSlideoutContent.
	 * The first entry also names the slideout view itself, which setOnScreen uses to play the
	 * closing slide.
	 */
	private static final String[] slideoutSequenceNames = new String[] { "slideout_static", "slideout_in", "slideout_out" };
	/**
	 * This is the subset used when switching back to the ball screen. It leaves slideout_in
	 * untouched, so a slide already in progress keeps its content.
	 */
	private static final String[] ballScreenTransitionSlideoutSequenceNames = new String[] { "slideout_static", "slideout_out" };
	/**
	 * A store item's pinDisplay value is clamped to the range 0 to 5 and then indexes this array.
	 * The chosen image replaces the placeholder inside bank_buyPins.animation.
	 */
	private static final String[] PIN_IMAGES = new String[] { "bank_buypins1.ctx", "bank_buypins2.ctx", "bank_buypins3.ctx", "bank_buypins5.ctx",
			"bank_buypins7.ctx", "bank_buypins9.ctx" };
	private static final String PLACEHOLDER_PIN_IMAGE = "bank_buypins9.ctx";
	private static final String BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX = "specialBar";
	private static final String STORE_ITEM_IDENTIFIER = "buyPinItem";
	private static final String MAIN_NAV_SLIDEOUT_IDENTIFIER = "slideout_static";
	private static final String MAIN_NAV_LEFT_CONTENT_IDENTIFIER = "ballScreen";
	private static final String BALL_BUTTON_IDENTIFIER = "navButtonL";
	private static final String BANK_BUTTON_IDENTIFIER = "navButtonR";
	private static final String BALL_NEW_INDICATOR_ID_PREFIX = "new_ball_indicator";
	private static final String SPECIAL_NEW_INDICATOR_ID_PREFIX = "new_special_indicator";
	private static final String SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX = "ballButtonSpecial";
	private static final String USE_BALL_BUTTON_IDENTIFIER = "buttonUseBall";
	private static ProShop sharedProShop;
	/**
	 * This scratch keyframe is shared by all instances. Each use assigns value immediately before
	 * the addKeyFrame call, and later calls depend on that order.
	 */
	private static final AnimationSequence.KeyFrame tempFrame = new AnimationSequence.KeyFrame(0f);
	private Animation animation;
	private AnimationView animationView;
	private ProShopDelegate delegate;
	private AnimationButton ballsButton;
	private AnimationButton bankButton;

	/**
	 * Holds the wall-clock time, in milliseconds, of the earliest pending charge refresh.
	 * ensureSpecialRefreshBy compares new requests against it.
	 */
	private long scheduledSpecialRefresh;
	private ScrollView ballScroller;

	private AnimationView ballsListView;
	private Animation ballListAnimation;

	/**
	 * Snapshot of the pin options and the ticketsPerPin rate. It is replaced only by the
	 * constructor and reloadStoreData, so a change that arrives while the shop is shown waits
	 * until it closes.
	 */
	private Dictionary displayedStoreData;

	/**
	 * Set by setOnScreen. When it is false and slideout_in finishes, the delegate reads that as a
	 * close in progress and starts the out transition.
	 */
	private boolean onScreen;
	/**
	 * Tracks whether the slideout is shown. It decides whether closing or switching to balls first
	 * plays the slideout_in slide.
	 */
	private boolean slideoutVisible;

	/**
	 * Selects the game or menu transition sequences. It also gates equipBall and the alpha of the
	 * use-ball button.
	 */
	private boolean gameMode;
	private BowlingBall equippedBall;
	private PowerBar powerBar;
	private PowerBar hookBar;
	private PowerBar controlBar;
	private BowlingBall currentBall;
	/**
	 * The length of three drives the loops in updateBallList and refreshSpecialChargeDisplay, so
	 * special balls are indexed 0 to 2 here and in the matching arrays below.
	 */
	private PowerBar[] specialBars = new PowerBar[3];
	private PowerBar activeSpecialBar;
	private BreadcrumbExclamationView allBallsNotification;
	private AnimationButton[] specialButtons = new AnimationButton[3];
	private BreadcrumbExclamationView[] specialNotifications = new BreadcrumbExclamationView[3];
	/**
	 * Indexed by regular-ball index. Slots without an indicator hold null, and getNewIndicator
	 * pads the list with nulls as needed.
	 */
	private ArrayList<BreadcrumbExclamationView> newIndicators = new ArrayList<BreadcrumbExclamationView>();

	/**
	 * Ball identifier queued by openToBuyBowlingBall. It is consumed, and a purchase attempted,
	 * once the slideout has finished sliding out.
	 */
	private String buyBowlingBallOnOpen;

	private int pinsToBuy;

	/**
	 * A value of -1 means no amount has been chosen yet, and convertSlideout then picks a default.
	 * Any other value has been clamped by setPinsToConvert.
	 */
	private int pinsToConvert = -1;

	/**
	 * Receives closeForProShop before opening and restoreAfterProShopClose after a menu-mode
	 * close.
	 */
	private static MainInterface currentMainInterface;
	/**
	 * Holds the runOnClose given to the last doOpen. It is handed back through
	 * restoreAfterProShopClose.
	 */
	private static Runnable currentRetryContext;

	/**
	 * Set when store data changes while the shop is on screen. Both out-transition handlers check
	 * it and reload.
	 */
	private boolean storeDataNeedsReload;

	/**
	 * One-shot task run when an in-transition ends on the bank screen, then cleared.
	 */
	private Runnable runOnOpenBank;

	/**
	 * Set when a ball purchase fails. While it is set, back() returns from the bank to the balls
	 * instead of closing.
	 */
	private BowlingBall ballWithPurchaseError;

	public final static String PRO_SHOP_WILL_OPEN_NOTIFICATION = "proShopOpen";
	public final static String PRO_SHOP_DID_CLOSE_NOTIFICATION = "proShopClose";
	public final static String BALL_EQUIPPED_NOTIFICATION = "ballEquipped";

	private enum Screen {
		BALLS, BANK
	};

	private Screen currentScreen = Screen.BALLS;

	public static interface MainInterface {
		public void closeForProShop(Runnable runOnClose);

		public void restoreAfterProShopClose(Runnable runOnOpen);
	}

	/**
	 * setTarget(this, name) binds buttons to methods of this class by name. ballInfoRegular,
	 * ballInfoSpecial and buyPins must therefore keep their names.
	 */
	private class ProShopDelegate extends AnimationDelegate {
		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			final String name = sequence.getName();
			// In game mode the shop collapses to its ball tab and stays in the scene. The badge,
			// the size and any deferred store reload are refreshed here.
			if (name.equals(GAME_OUT_SEQUENCE_NAME)) {
				animationView.setSequence(animation
						.getSequence("staticBallTab"));
				allBallsNotification.setExclamationShowing(getHasNewBalls(), true);
				sizeToFit();
				if (storeDataNeedsReload) {
					reloadStoreData();
				}
				NotificationCenter.getDefaultCenter().postNotification(
						PRO_SHOP_DID_CLOSE_NOTIFICATION, ProShop.this);
			} else if (name.equals(MENU_OUT_SEQUENCE_NAME)) {
				// Menu mode takes the view out of the hierarchy. The main interface is restored
				// with the runOnClose saved by doOpen.
				removeFromParent();
				NotificationCenter.getDefaultCenter().postNotification(
						PRO_SHOP_DID_CLOSE_NOTIFICATION, ProShop.this);
				if (currentMainInterface != null) {
					currentMainInterface.restoreAfterProShopClose(currentRetryContext);
				}
				if (storeDataNeedsReload) {
					reloadStoreData();
				}
			} else if (name.equals(MENU_IN_SEQUENCE_NAME)
					|| name.equals(GAME_IN_SEQUENCE_NAME)
					|| name.equals(BANK_IN_TRANSITION_SEQUENCE_NAME)
					|| name.equals(BALLS_IN_TRANSITION_SEQUENCE_NAME)) {
				// Every in-transition ends by switching to the static sequence. Its slideout and
				// left-panel keyframes are first set for the current screen: the bank parks the
				// slideout in, while balls slides it out with ball info.
				final AnimationSequence nextSequence = animation.getSequence("menuProShop_static");
				String slideoutSequenceName;
				String leftSequenceName;
				if (currentScreen == Screen.BANK) {
					slideoutVisible = false;
					slideoutSequenceName = "slideout_staticIn";
					leftSequenceName = "bankScreen_static";
				} else {
					slideoutVisible = true;
					slideoutSequenceName = "slideout_out";
					leftSequenceName = "ballScreen_static";
					configureSlideoutContent("slideout_ballInfo");
				}
				nextSequence
						.addKeyFrame(animation.getView("slideout_static"),
								AnimationSequence.Property.SEQUENCE_NAME, 0f,
								slideoutSequenceName);
				nextSequence.addKeyFrame(
						animation.getView(MAIN_NAV_LEFT_CONTENT_IDENTIFIER),
						AnimationSequence.Property.SEQUENCE_NAME, 0f,
						leftSequenceName);
				// Runs only after the bank screen is fully in, so the bank buttons it selects
				// exist by then.
				if (currentScreen == Screen.BANK && runOnOpenBank != null) {
					runOnOpenBank.run();
					runOnOpenBank = null;
				}
				animationView.setSequence(nextSequence);
			} else if (name.equals("slideout_out")) {
				// The slideout has finished sliding out, so keep it static in
				// the main sequence from now on.
				final AnimationSequence mainSequence = animation
						.getSequence("menuProShop_static");
				final AnimatedViewInfo view = animation
						.getView(MAIN_NAV_SLIDEOUT_IDENTIFIER);
				mainSequence.addKeyFrame(view,
						AnimationSequence.Property.SEQUENCE_NAME, 0f,
						"slideout_static");
				// The bowling-balls tutorial takes priority. The special-balls tutorial is offered
				// only once it has been shown and the player is above level 1.
				if (currentScreen == Screen.BALLS) {
					if (Tutorials.Message.BOWLING_BALLS.needsDisplay()) {
						Tutorials.display(Tutorials.Message.BOWLING_BALLS, false);
					} else if (HumanPlayer.getSharedHumanPlayer().getLevel() > 1) {
						Tutorials.display(Tutorials.Message.SPECIAL_BALLS, false);
					}
				}
				
				// A queued purchase waits until this point, when the ball info is visible, and is
				// cleared so it runs only once.
				if (buyBowlingBallOnOpen != null) {
					currentBall = BowlingBall.getBowlingBall(buyBowlingBallOnOpen);
					buyBallWithWhatever();
					buyBowlingBallOnOpen = null;
				}
			} else if (name.equals("slideout_in")) {
				if (!onScreen) {
					// The slideout has slid back in while closing, so run the
					// closing transition now.
					final String sequenceNameToRun;
					sequenceNameToRun = (gameMode ? GAME_OUT_SEQUENCE_NAME
							: MENU_OUT_SEQUENCE_NAME);
					ProShop.this.animationView.setSequence(animation
							.getSequence(sequenceNameToRun));
				}
			}
		}

		@Override
		protected void updateView(AnimationView parentView,
				AnimatedViewInfo animatedView, View view) {
			final AnimatedViewInfo.Type type = animatedView.getType();
			final String identifier = animatedView.getIdentifier();
			// Ball buttons and store items skip the default update, because their content comes
			// from their own animations built in createView. All other views are updated normally.
			if (type != AnimatedViewInfo.Type.CUSTOM
					|| (!identifier.startsWith(BALL_BUTTON_IDENTIFIER_PREFIX)
							&& !identifier.startsWith(SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX) && !identifier.startsWith(STORE_ITEM_IDENTIFIER))) {
				super.updateView(parentView, animatedView, view);
			}
			// References to the custom views are captured here so that later refreshes, such as
			// setupContentForSelectedBall, can reach them outside the animation pass.
			if (type == AnimatedViewInfo.Type.CUSTOM) {
				if (identifier.equals(BALL_BUTTON_IDENTIFIER)) {
					final AnimationButton button = ballsButton = ((AnimationButton) view);
					button.setSelected(currentScreen == Screen.BALLS);
					button.setBehavior(AbstractButton.Behavior.RADIO);
				} else if (identifier.equals(BANK_BUTTON_IDENTIFIER)) {
					final AnimationButton button = bankButton = ((AnimationButton) view);
					button.setSelected(currentScreen == Screen.BANK);
					button.setBehavior(AbstractButton.Behavior.RADIO);
				} else if (identifier.startsWith("buttonBank")) {
					((AnimationButton) view).setBehavior(AbstractButton.Behavior.RADIO);
				} else if (identifier.equals("powerBar")) {
					powerBar = (PowerBar) view;
					// Ball stats are scaled by a tenth for the bar. For example, a power of 7
					// shows as 0.7.
					powerBar.setValue(currentBall.getPower() * 0.1f, false);
				} else if (identifier.equals("hookBar")) {
					hookBar = (PowerBar) view;
					hookBar.setValue(currentBall.getHook() * 0.1f, false);
				} else if (identifier.equals("controlBar")) {
					controlBar = (PowerBar) view;
					controlBar.setValue(currentBall.getControl() * 0.1f, false);
				} else if (identifier.startsWith(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX)) {
					// The index is the numeric suffix of the identifier, so "specialBar2" stores
					// into slot 2.
					int index = Integer.parseInt(identifier.substring(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX.length()));
					specialBars[index] = (PowerBar) view;
				} else if (identifier.equals("chargeBar")) {
					activeSpecialBar = (PowerBar) view;
					if (currentBall instanceof SpecialBall) {
						SpecialBall specialBall = (SpecialBall) currentBall;
						activeSpecialBar.setValue(specialBall.getValue(), false);
					}
				}
			}
		}

		@Override
		protected View createView(AnimationView animationView, AnimatedViewInfo animatedView, View view) {
			View result = null;
			View chosen;
			if (animatedView.getType() == AnimatedViewInfo.Type.CUSTOM) {
				final String identifier = animatedView.getIdentifier();
				final boolean regularButton = identifier.startsWith(BALL_BUTTON_IDENTIFIER_PREFIX);
				final boolean specialButton = identifier.startsWith(SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX);
				if (regularButton || specialButton) {
					int index;
					BowlingBall ball;
					if (regularButton) {
						// For example, "ballButtonRegular4" yields index 4 into the regular balls.
						index = Integer.parseInt(identifier
								.substring(BALL_BUTTON_IDENTIFIER_PREFIX
										.length()));
						ball = BowlingBall.getBowlingBall(index);
					} else {
						index = Integer.parseInt(identifier
								.substring(SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX
										.length()));
						ball = BowlingBall.getSpecialBall(index);
					}
					Animation buttonAnimation = createBallButtonAnimation(index,
							specialButton);

					AnimationButton button = new AnimationButton(buttonAnimation);
					chosen = button;
					button.setBehavior(AbstractButton.Behavior.RADIO);
					// Radio behaviour keeps one button selected within its group. The initial
					// selection follows currentBall.
					button.setSelected(ball == currentBall);

					if (regularButton) {
						button.setTarget(this, "ballInfoRegular");
					} else {
						button.setTarget(this, "ballInfoSpecial");
						// Only special buttons are remembered in an array. Regular buttons are
						// looked up through ballsListView.getView when needed.
						specialButtons[index] = button;
					}
					return chosen;
				} else if (identifier.equals("plusButton")
						|| identifier.equals("minusButton")) {
					final Dictionary config = (animationView.getSequence()
							.getStaticConfig(animatedView));
					// These are RepeatingButtons, so their click count reaches subtractPin and
					// addPin and sets the step size through changeForRepeat.
					return new RepeatingButton(config.getString("style"));
				} else if (identifier.startsWith(STORE_ITEM_IDENTIFIER)) {
					int index = Integer.parseInt(identifier.substring(STORE_ITEM_IDENTIFIER.length()));
					Animation itemAnimation = Animation.load("bank_buyPins.animation", true);
					List<Dictionary> storeItems = displayedStoreData.getList("pins");
					// When there is no pin list, or it is shorter than the index, the result is an
					// empty CarouselItem instead of an error.
					if (storeItems != null && storeItems.size() > index) {
						Dictionary dict = storeItems.get(index);
						int pinDisplay = dict.getInt("pinDisplay");
						// pinDisplay is clamped into PIN_IMAGES. A value of -2 becomes 0, and 8
						// becomes 5, which is bank_buypins9.ctx.
						if (pinDisplay < 0) {
							pinDisplay = 0;
						}
						if (pinDisplay >= PIN_IMAGES.length) {
							pinDisplay = PIN_IMAGES.length - 1;
						}
						AnimationUtils.addSubstituteImage(itemAnimation, PLACEHOLDER_PIN_IMAGE, PIN_IMAGES[pinDisplay]);
						AnimationUtils.setPropertyInAllSequences(itemAnimation, "pinsImage", AnimationSequence.Property.IMAGE_NAME, PIN_IMAGES[pinDisplay]);
						AnimationUtils.setPropertyInAllSequences(itemAnimation, "pinAmount", AnimationSequence.Property.TEXT, String
								.valueOf(dict.getInt("pins")));
						AnimationUtils.setPropertyInAllSequences(itemAnimation, "purchaseCost", AnimationSequence.Property.TEXT, StringUtils
								.formatCurrency(dict.getFloat("price")));
						String bonusText = dict.getString("bonus");
						// When there is no bonus text, the bonus amount and title views are
						// removed from this item's animation.
						if (bonusText != null && bonusText.length() > 0) {
							AnimationUtils.setPropertyInAllSequences(itemAnimation, "bonusAmount", AnimationSequence.Property.TEXT, bonusText);
						} else {
							itemAnimation.removeView(itemAnimation.getView("bonusAmount"));
							itemAnimation.removeView(itemAnimation.getView("bonusTitle"));
						}
						AnimationButton itemContentView = new CarouselButton(itemAnimation);
						itemContentView.setTarget(this, "buyPins");
						CarouselItem item = new CarouselItem();
						// Both the button and the item carry the list index. buyPins reads the
						// button's tag to find the productID.
						itemContentView.tag = index;
						item.tag = index;
						item.addSubview(itemContentView);
						item.sizeToFit();
						return item;
					} else {
						return new CarouselItem();
					}
				} else {
					// Views that are already held are handed back, so rebuilt sequences reuse the
					// same bars and badges and keep their values.
					if (identifier.equals("powerBar")) {
						result = powerBar;
					} else if (identifier.equals("hookBar")) {
						result = hookBar;
					} else if (identifier.equals("controlBar")) {
						result = controlBar;
					} else if (identifier.startsWith(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX)) {
						int index = Integer.parseInt(identifier.substring(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX.length()));
						result = specialBars[index];
					} else if (identifier.equals("chargeBar")) {
						result = activeSpecialBar;
					} else if (identifier.startsWith(BALL_NEW_INDICATOR_ID_PREFIX)) {
						int index = Integer.parseInt(identifier.substring(BALL_NEW_INDICATOR_ID_PREFIX.length()));
						// An existing indicator is reused. Otherwise one is created hidden, so
						// only updateBallList or setupBallList turns it on.
						result = getNewIndicator(index, false);
						if (result == null) {
							result = getNewIndicator(index, true);
							((BreadcrumbExclamationView) result).setExclamationShowing(false, false);
						}
					} else if (identifier.equals("all_balls_notification")) {
						// Created lazily the first time the tab is built, with its badge set from
						// getHasNewBalls without animation.
						if (allBallsNotification == null) {
							allBallsNotification = new BreadcrumbExclamationView();
							allBallsNotification.setExclamationShowing(getHasNewBalls(), false);
						}
						result = allBallsNotification;
					} else if (identifier.startsWith(SPECIAL_NEW_INDICATOR_ID_PREFIX)) {
						int index = Integer.parseInt(identifier.substring(SPECIAL_NEW_INDICATOR_ID_PREFIX.length()));
						if (specialNotifications[index] == null) {
							specialNotifications[index] = new BreadcrumbExclamationView();
							specialNotifications[index].setExclamationShowing(BowlingBall.getSpecialBall(index).isNew(), false);
						}
						result = specialNotifications[index];
					}
				}
			} else {
				final String identifier = animatedView.getIdentifier();
				// The slideout content view is replaced only once. Later passes already see a
				// ClickThroughAnimationView and use the default path.
				if (identifier.equals(SLIDEOUT_CONTENT_IDENTIFIER)
						&& !(view instanceof ClickThroughAnimationView)) {
					ClickThroughAnimationView clickThroughView = new ClickThroughAnimationView();
					clickThroughView.setDelegate(this);
					result = clickThroughView;
				}
			}
			if (result != null) {
				chosen = result;
			} else {
				chosen = super.createView(animationView, animatedView, view);
			}
			return chosen;
		}

		@Override
		protected void configureScrollViewContent(AnimationView animationView,
				AnimatedViewInfo animatedView, ScrollView scrollView) {
			final String identifier = animatedView.getIdentifier();
			// Only the ball scroller has a fixed identifier. Any other scroll view here is treated
			// as the bank's pin carousel.
			if (identifier.equals(BALL_SCROLLVIEW_IDENTIFIER)) {
				configureBallScroller(scrollView);
			} else {
				final Animation pinContentAnimation = Animation.load("bankCarouselSpacing.animation", true);
				AnimationSequence contentSequence = pinContentAnimation.getSequence("bankCarouselSpacing");
				final List<Dictionary> pinOptions = displayedStoreData.getList("pins");
				final int count;
				if (pinOptions == null) {
					count = 0;
				} else {
					count = pinOptions.size();
				}
				// Items 0 and 1 in the spacing animation act as layout prototypes. Their x
				// positions give the first position and the step between items.
				AnimatedViewInfo prototype = pinContentAnimation.getView(STORE_ITEM_IDENTIFIER + "0");
				AnimatedViewInfo nextItem = pinContentAnimation.getView(STORE_ITEM_IDENTIFIER + "1");
				float initialX = contentSequence.getFloatProperty(prototype, AnimationSequence.Property.POSITION_X, 0);
				float spacing = contentSequence.getFloatProperty(nextItem, AnimationSequence.Property.POSITION_X, 0) - initialX;

				// Items from index 2 onward are clones placed one spacing apart. With five
				// options, initialX 100 and spacing 200, item 4 lands at 900 and the width grows
				// by 3 × 200.
				for (int i = 2; i < count; i++) {
					AnimatedViewInfo newView = new AnimatedViewInfo(pinContentAnimation, STORE_ITEM_IDENTIFIER + i);
					newView.setType(AnimatedViewInfo.Type.CUSTOM);
					contentSequence.copyView(prototype, newView);
					tempFrame.value = initialX + i * spacing;
					contentSequence.addKeyFrame(newView, AnimationSequence.Property.POSITION_X, 0, tempFrame);
				}
				Size contentSize = contentSequence.getSize(null);
				contentSize.width += (count - 2) * spacing;
				contentSequence.setSize(contentSize);
				AnimationView contentAnimationView = new AnimationView();
				contentAnimationView.setDelegate(this);
				contentAnimationView.setSequence(contentSequence);
				scrollView.setContentView(contentAnimationView);
				// Paging by one item width makes scrollToPage(bestOption) land on that item.
				scrollView.setPageWidth((int) spacing);
				int bestPins = 0;
				int bestOption = 0;
				for (int i = 0; i < count; i++) {
					final int thisPins = pinOptions.get(i).getInt("pins");
					// Picks the smallest option with more pins than pinsToBuy, or the largest
					// option if none has more. With pinsToBuy 30 and options 10, 50, 100, 25, it
					// picks 50. When pinsToBuy is 0 or negative nothing qualifies and page 0 is
					// used.
					if (thisPins > pinsToBuy && (bestPins < pinsToBuy || thisPins < bestPins) || thisPins > bestPins && bestPins < pinsToBuy) {
						bestPins = thisPins;
						bestOption = i;
					}
				}
				scrollView.scrollToPage(bestOption, 0, false);
			}
		}

		private void configureBallScroller(ScrollView scrollView) {
			// The ball list is built once and cached. reloadStoreData clears it so the next call
			// rebuilds it from current ball data.
			if (ballsListView == null) {
				ballsListView = new AnimationView();
				ballListAnimation = Animation.load("ballList.animation", true);
				ballsListView.setDelegate(this);
				setupBallList();
				ballsListView.setSequence(ballListAnimation
						.getSequence(BALL_LIST_SEQUENCE_NAME));
			}
			// Scroll notifications are moved from the previous scroller to this one, so
			// ballsScrolled reads the right view.
			if (ballScroller != null) {
				NotificationCenter.getDefaultCenter().removeObserver(this,
						"ScrollViewDidScrollNotification", ballScroller);
			}
			ballScroller = scrollView;
			NotificationCenter.getDefaultCenter().addObserver(this,
					"ballsScrolled", "ScrollViewDidScrollNotification",
					ballScroller);
			// The cached list may still belong to an older scroll view, so it is detached before
			// being placed here.
			recycleScrollViewContentView(scrollView, ballsListView);
			scrollView.setClippingEnabled(true);
			boolean skipLoadingPosition = false;
			// A queued purchase of a known ball scrolls to that ball instead of restoring the
			// saved position.
			if (buyBowlingBallOnOpen != null) {
				int index = BowlingBall.getIndexOfBall(buyBowlingBallOnOpen);
				if (index >= 0) {
					scrollToSelectedBall();
					skipLoadingPosition = true;
				}
			}
			if (!skipLoadingPosition) {
				// Restores the vertical page saved by ballsScrolled, defaulting to whatever getInt
				// returns for a missing key.
				scrollView.scrollToPage(
						0,
						Preferences.getSharedPreferences().getInt(
								"proShopBallScrollPosition"), false);
			}
			scrollView.setShowsVerticalScrollBar(true);
		}

		private void recycleScrollViewContentView(ScrollView scrollView,
				View contentView) {
			View oldSuperView = contentView.getSuperview();
			// The old scroll view gets an empty View, so the list is not shown or owned by two
			// scroll views at once.
			if (oldSuperView != scrollView && oldSuperView instanceof ScrollView) {
				((ScrollView) oldSuperView).setContentView(new View());
			}
			scrollView.setContentView(contentView);
		}

		@SuppressWarnings("unused")
		private void ballsScrolled(Notification note) {
			final Preferences prefs = Preferences.getSharedPreferences();
			prefs.set("proShopBallScrollPosition",
					ballScroller.getCurrentPageIndexY());
		}

		public void toggleBallTab() {
			setOnScreen(!onScreen, false);
		}

		private void buyBallWithWhatever() {
			// An owned ball needs action only if it is a special that is not charged, and then it
			// is recharged with pins. An unowned ball within the player's level uses the basic
			// path; above that level it uses the premium path.
			if (currentBall.isOwned()) {
				if (currentBall instanceof SpecialBall) {
					SpecialBall special = (SpecialBall) currentBall;
					if (!special.isCharged()) {
						buyBallWithPremium(null);
					}
				}
			} else {
				if (currentBall.getLevel() <= HumanPlayer.getSharedHumanPlayer().getLevel()) {
					buyBallWithBasic(null);
				} else {
					buyBallWithPremium(null);
				}
			}
		}

		public void buyBallWithBasic(AbstractButton<AnimationButton> button) {
			buyRegularBall(button);
		}

		public void buyBallWithPremium(final AbstractButton<AnimationButton> button) {
			// The shield blocks input until the Currency callback removes it. The cost labels read
			// Loading... until setupContentForSelectedBall rewrites them.
			InteractionShield.install();
			if (button != null) {
				button.setSelected(true);
			}
			AnimationUtils.setProperty(animation, "ballPurchasePremium", "premiumCost", AnimationSequence.Property.TEXT, "Loading...");
			AnimationUtils.setProperty(animation, "ballPurchaseSpecial", "premiumCost", AnimationSequence.Property.TEXT, "Loading...");
			if (currentBall instanceof SpecialBall) {
				final SpecialBall ball = (SpecialBall) currentBall;
				if (!ball.isOwned()) {
					// An unowned special costs its pin price. On success it is marked owned,
					// charged at once, and plays its button unlock.
					final int pins = currentBall.getPinPrice();
					Currency.spend(pins, 0, "ball", currentBall.getIdentifier(), new Currency.TransactionResultListener() {
						@Override
						public void run(String transactionResult, Currency.Error error) {
							InteractionShield.uninstall();
							if (button != null) {
								button.setSelected(false);
							}
							if (error == null) {
								AnalyticsVariables.BALLS_PURCHASED.increment();
								BowlingBall.setOwned(ball.getIdentifier(), true);
								ball.charge();
								setupContentForSelectedBall(true, false);
								int ballIndex = BowlingBall.getIndexOfSpecialBall(ball.getIdentifier());
								doBallButtonUnlockAnimation(ballIndex, true);
							} else {
								setupContentForSelectedBall(false, false);
								ballWithPurchaseError = ball;
								handlePurchaseError(error, pins, 0);
							}
						};
					});
				} else {
					// An owned special spends its charge cost. On success it plays the recharge
					// animation instead of the unlock.
					final int pins = ball.getChargeCost();
					Currency.spend(pins, 0, "ballCharge", currentBall.getIdentifier(), new Currency.TransactionResultListener() {
						@Override
						public void run(String transactionResult, Currency.Error error) {
							InteractionShield.uninstall();
							if (button != null) {
								button.setSelected(false);
							}
							if (error == null) {
								ball.charge();
								setupContentForSelectedBall(false, true);
							} else {
								setupContentForSelectedBall(false, false);
								ballWithPurchaseError = ball;
								handlePurchaseError(error, pins, 0);
							}
						}
					});
				}
			} else {
				buyRegularBall(button);
			}
		}

		private void buyRegularBall(final AbstractButton<AnimationButton> button) {
			// The identifier is captured before the asynchronous spend, so the callback acts on
			// the ball that was bought even if currentBall changes meanwhile.
			final String purchasedBall = currentBall.getIdentifier();
			int pins = 0;
			int tickets = 0;
			// A ball above the player's level costs pins. Otherwise it costs tickets. Only one of
			// the two amounts is non-zero.
			if (HumanPlayer.getSharedHumanPlayer().getLevel() < currentBall.getLevel()) {
				pins = currentBall.getPinPrice();
			} else {
				tickets = currentBall.getTicketPrice();
			}
			final int finalPins = pins;
			final int finalTickets = tickets;
			Currency.spend(pins, tickets, "ball", currentBall.getIdentifier(), new Currency.TransactionResultListener() {
				@Override
				public void run(String transactionResult, Currency.Error error) {
					InteractionShield.uninstall();
					if (button != null) {
						button.setSelected(false);
					}
					if (error == null) {
						AnalyticsVariables.BALLS_PURCHASED.increment();
						BowlingBall.setOwned(purchasedBall, true);
						setupContentForSelectedBall(true, false);
						int ballIndex = BowlingBall.getIndexOfBall(purchasedBall);
						doBallButtonUnlockAnimation(ballIndex, false);
					} else {
						setupContentForSelectedBall(false, false);
						ballWithPurchaseError = BowlingBall.getBowlingBall(purchasedBall);
						handlePurchaseError(error, finalPins, finalTickets);
					}
				}
			});
		}

		/**
		 * The button shows the unlock animation for one play of its "up" sequence. It is then
		 * given a freshly built animation that reflects the new owned state.
		 */
		private void doBallButtonUnlockAnimation(final int ballIndex, final boolean special) {
			final AnimationButton ballButton;
			if (special) {
				ballButton = specialButtons[ballIndex];
			} else {
				ballButton = (AnimationButton) ballsListView.getView(BALL_BUTTON_IDENTIFIER_PREFIX + ballIndex);
			}
			final Animation unlockAnimation = Animation.load("button_ball_unlock.animation", true);
			final String ballIcon = (special ? BowlingBall.getSpecialBall(ballIndex) : BowlingBall.getBowlingBall(ballIndex)).getIconName();
			AnimationUtils.addSubstituteImage(unlockAnimation, PLACEHOLDER_BALL_ICON, ballIcon);
			AnimationUtils.setProperty(unlockAnimation, "up", "ball", AnimationSequence.Property.IMAGE_NAME, ballIcon);
			ballButton.setAnimation(unlockAnimation);
			final AnimationButton button = ballButton;
			// The delay is the duration of the up sequence. runOnMainThread takes seconds here, as
			// the millisecond conversion in ensureSpecialRefreshBy shows.
			Director.runOnMainThread(new Runnable() {
				public void run() {
					button.setAnimation(createBallButtonAnimation(ballIndex, special));
				}
			}, unlockAnimation.getSequence("up").getDuration());
		}

		private void handlePurchaseError(Currency.Error error, int pins, int tickets) {
			Currency.handlePurchaseError(error, pins, tickets, null);
		}

		public void ballInfoRegular(AbstractButton<AnimationButton> button) {
			String buttonID = button.getID();
			// The button ID carries the ball index after the prefix, so "ballButtonRegular7"
			// selects regular ball 7.
			int index = Integer.parseInt(buttonID.substring(BALL_BUTTON_IDENTIFIER_PREFIX.length()));
			BowlingBall ball = BowlingBall.getBowlingBall(index);
			ball.getSounds().ballSelected();
			// The new flag is cleared only when an indicator exists for this ball.
			BreadcrumbExclamationView newIndicator = getNewIndicator(index, false);
			if (newIndicator != null) {
				newIndicator.setExclamationShowing(false, true);
				ball.setNew(false);
			}
			// Radio selection only works within a group. The special buttons are cleared by hand,
			// and each of the three slots is dereferenced.
			for (AnimationButton specialButton : specialButtons) {
				specialButton.setSelected(false);
			}
			setCurrentBall(ball);
		}

		public void ballInfoSpecial(AbstractButton<AnimationButton> button) {
			String buttonID = button.getID();
			int index = Integer.parseInt(buttonID.substring(SPECIAL_BALL_BUTTON_IDENTIFIER_PREFIX.length()));
			SpecialBall ball = BowlingBall.getSpecialBall(index);
			ball.getSounds().ballSelected();
			setCurrentBall(ball);
			// The exclamation is hidden with animation, and the ball's new flag is cleared so the
			// badge stays off.
			specialNotifications[index].setExclamationShowing(false, true);
			ball.setNew(false);
			// safeEnumerate must be paired with finishIteration after the loop.
			IterableList.FastIterator<View> views = ballsListView.getSubviews().safeEnumerate();
			for (View view : views.get()) {
				if (view instanceof Control) {
					((Control) view).setSelected(false);
				}
			}
			views.finishIteration();
		}

		public void equipBall() {
			// Equipping is only possible in game mode. It closes the shop and posts
			// BALL_EQUIPPED_NOTIFICATION.
			if (gameMode) {
				Analytics.logEvent("Ball Chosen", currentBall.getIdentifier(), "ball");
				if (!(currentBall instanceof SpecialBall)) {
					// Only non-special balls are saved as the last equipped. getEquippedBall falls
					// back to this saved ball, so the fallback is never a special.
					Preferences.getSharedPreferences().set("proShopLastEquippedBall", currentBall.getIdentifier());
				}
				equippedBall = currentBall;
				equippedBall.getSounds().ballEquipped();
				setOnScreen(false, false);
				NotificationCenter.getDefaultCenter().postNotification(BALL_EQUIPPED_NOTIFICATION, ProShop.this);
			}
		}

		public void bank() {
			if (currentScreen != Screen.BANK) {
				// Leaving for the bank clears any purchase-error state, so back() from the bank
				// then closes the shop.
				ballWithPurchaseError = null;
				setCurrentScreen(Screen.BANK);
			}
		}

		public void balls() {
			ballWithPurchaseError = null;
			setCurrentScreen(Screen.BALLS);
		}

		public void back() {
			// When the bank was reached after a failed ball purchase, back returns to the balls
			// screen. Otherwise back closes the shop.
			if (currentScreen == Screen.BANK && ballWithPurchaseError != null) {
				setCurrentScreen(Screen.BALLS);
			} else {
				setOnScreen(false, false);
			}
		}

		public void offerWall() {
			Currency.showOfferWall();
		}

		public void pinsSlideout(AbstractButton<AnimationButton> button) {
			if (button != null) {
				// A button press resets the pin target, so the carousel starts on page 0. openPins
				// passes null to keep the shortfall it set.
				pinsToBuy = 0;
			}
			// Billing support is rechecked each time. When it is unsupported, a dialog is shown
			// but the slideout still opens.
			Purchase.sharedInstance().checkBillingSupported();
			if (!Purchase.sharedInstance().isBillingSupported()) {
				AnimationDialog.showDialog("Purchases Unsupported", "Make sure the application and Google Play are up to date.", "", "OK", null);
			}
			configureSlideoutContent("slideout_bankBuyPins");
			setSlideoutVisible(true);
			Analytics.logEvent("View Shown", "Buy Gold Pins", "view");
		}

		public void convertSlideout() {
			// The first open defaults to the smaller of the owned pins and 10. Any earlier value,
			// including one set by openConvert, is kept.
			if (pinsToConvert == -1) {
				int pins = Currency.getPins();
				if (pins < 10) {
					setPinsToConvert(pins);
				} else {
					setPinsToConvert(10);
				}
			}
			configureSlideoutContent("slideout_bankConvert");
			setSlideoutVisible(true);
			Analytics.logEvent("View Shown", "Convert", "view");
		}

		public void subtractPin(AbstractButton<AnimationButton> button) {
			RepeatingButton minusButton = (RepeatingButton) button;
			int step = changeForRepeat(minusButton.getClickCount());
			// Steps down to a multiple of the step. With 17 pins and a step of 5, (17 − 5) / 5 =
			// 2, giving 10.
			int steps = (pinsToConvert - step) / step;
			setPinsToConvert(steps * step);
		}

		public void addPin(AbstractButton<AnimationButton> button) {
			RepeatingButton plusButton = (RepeatingButton) button;
			int step = changeForRepeat(plusButton.getClickCount());
			// Steps up to a multiple of the step. With 17 pins and a step of 5, (17 + 5) / 5 = 4,
			// giving 20. setPinsToConvert then caps the result.
			int steps = (pinsToConvert + step) / step;
			setPinsToConvert(steps * step);
		}

		public void convert() {
			// Input is disabled for the whole conversion. On success it is re-enabled only after
			// the ticket counter animation ends; on failure it is re-enabled at once.
			if (pinsToConvert > 0) {
				getWindow().setInteractionEnabled(false);
				Currency.spend(pinsToConvert, 0, null, null, new Currency.TransactionResultListener() {
					@Override
					public void run(String transactionResult, Currency.Error error) {
						if (transactionResult == "ok") {
							// Tickets are awarded from pinsToConvert before it is zeroed, and the
							// counters animate from that amount down to 0.
							Currency.award(0, ticketsForPins(pinsToConvert), null);
							SoundEffect.getSoundEffectNamed("pin_convert.ogg").play();

							// convert the pins to tickets in the display
							final AnimationSequence sequence = animation.getSequence("slideout_bankConvert");
							Action reducePins = new AnimatedTextAnimator.Action(pinsToConvert, 0, animation.getView("pinTotal"), sequence);
							Action reduceTickets = new AnimatedTextAnimator.Action(ticketsForPins(pinsToConvert), 0,
									animation.getView("ticketTotal"), sequence);
							ProShop.this.addAction(reducePins);
							// SequenceAction runs the ticket count-down first and then the action
							// that re-enables the window.
							ProShop.this.addAction(new SequenceAction(reduceTickets, new CommonAction.ChangeEnabledAction(getWindow(), true)));

							pinsToConvert = 0;
						} else {
							getWindow().setInteractionEnabled(true);
							handlePurchaseError(error, pinsToConvert, 0);
						}
					}
				});
			}
		}

		public void buyPins(AbstractButton<AnimationButton> button) {
			Purchase.sharedInstance().checkBillingSupported();
			if (!Purchase.sharedInstance().isBillingSupported()) {
				AnimationDialog.showDialog("Purchases Unsupported", "Make sure the application and Google Play are up to date.", "", "OK", null);
			} else {
				List<Dictionary> purchaseInfo = displayedStoreData.getList("pins");
				// The button's tag is its index in the pin list, set in createView, and selects
				// the product to purchase.
				String productID = purchaseInfo.get(button.tag).getString("productID");
				if (!Purchase.sharedInstance().purchase(productID)) {
					AnimationDialog.showDialog("Error", "Unable to make request. Make sure your software is up to date and try again later.", "",
							"OK", null);
				}
			}
		}
	}

	private static final int ONE = 1;
	private static final int FIVE = 5;
	private static final int TEN = 10;
	private static final int TWENTY_FIVE = 25;
	private static final int FIFTY = 50;
	private static final int HUNDRED = 100;
	private static final int TWO_FIFTY = 250;

	/**
	 * Maps how long the button has been held to a step. Counts up to 1 give 1, 2–5 give 5, 6–10
	 * give 10, 11–15 give 25, 16–20 give 50, 21–25 give 100, and above that 250.
	 */
	private int changeForRepeat(int clickCount) {
		return clickCount <= 1 ? ONE : (clickCount <= 5 ? FIVE : (clickCount <= 10 ? TEN : (clickCount <= 15 ? TWENTY_FIVE
				: (clickCount <= 20 ? FIFTY : (clickCount <= 25 ? HUNDRED : TWO_FIFTY)))));
	}

	/**
	 * For example, 12 pins at 10 tickets per pin give 120 tickets.
	 */
	private int ticketsForPins(int pins) {
		int ticketsPerPin = displayedStoreData.getInt("ticketsPerPin");
		return (pins * ticketsPerPin);
	}

	private int pinsForTickets(int tickets) {
		int ticketsPerPin = displayedStoreData.getInt("ticketsPerPin");
		// Rounds up, so the result covers the tickets. With 75 tickets at 10 per pin, (75 + 9) /
		// 10 = 8 pins.
		return ((tickets + ticketsPerPin - 1) / ticketsPerPin);
	}

	private void setPinsToConvert(int newPins) {
		// The value is clamped to 0–5000 and then to the pins the player owns. Both display totals
		// are rewritten from the clamped value.
		if (newPins < 0)
			newPins = 0;
		if (newPins > 5000)
			newPins = 5000;
		int pins = Currency.getPins();
		if (newPins > pins) {
			newPins = pins;
		}

		pinsToConvert = newPins;

		AnimationSequence sequence = animation.getSequence("slideout_bankConvert");
		sequence.addKeyFrame(animation.getView("pinTotal"), AnimationSequence.Property.TEXT, 0, String.valueOf(newPins));
		sequence.addKeyFrame(animation.getView("ticketTotal"), AnimationSequence.Property.TEXT, 0, String.valueOf(ticketsForPins(newPins)));
	}

	private void setSlideoutVisible(boolean newVisible) {
		// Only a change to visible adds a keyframe. Hiding just records the state, and callers
		// play the slide-in themselves.
		if (slideoutVisible != newVisible) {
			slideoutVisible = newVisible;
			if (newVisible) {
				AnimationSequence sequence = animation.getSequence("menuProShop_static");
				AnimatedViewInfo view = animation.getView(MAIN_NAV_SLIDEOUT_IDENTIFIER);
				sequence.addKeyFrame(view, AnimationSequence.Property.SEQUENCE_NAME, 0, "slideout_out");
			}
		}
	}

	private void setCurrentBall(BowlingBall ball) {
		String ballID = ball.getIdentifier();
		// The choice is saved, and the constructor and setupContentForSelectedBall restore it
		// later.
		Preferences.getSharedPreferences().set("proShopLastSelectedBall", ballID);
		currentBall = ball;
		setupContentForSelectedBall(false, false);
	}

	private void scrollToSelectedBall() {
		int index = BowlingBall.getIndexOfBall(currentBall.getIdentifier());
		AnimatedViewInfo view = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER_PREFIX + index);
		AnimationSequence sequence = ballListAnimation.getSequence(BALL_LIST_SEQUENCE_NAME);
		final float height = sequence.getFloatProperty(view, AnimationSequence.Property.SIZE_Y, 0);
		final float anchorY = sequence.getFloatProperty(view, AnimationSequence.Property.ANCHOR_Y, 0);
		// Scrolls so the ball's top edge, plus a tenth of its height, is in view. With y 300,
		// anchor 0.5 and height 100 the target is 240, capped at the last page.
		float minY = sequence.getFloatProperty(view, AnimationSequence.Property.POSITION_Y, 0) - (0.1f + anchorY) * height;
		ballScroller.scrollToPage(0, Math.min((int) minY, ballScroller.getPageCountY() - 1), false);
	}

	private void setupBallList() {
		// Buttons 0–3 in the template give the column prototypes and the row spacing. Buttons
		// missing from the template are cloned from the prototype in the same column.
		AnimationSequence sequence = ballListAnimation.getSequence(BALL_LIST_SEQUENCE_NAME);
		AnimatedViewInfo[] prototypes = new AnimatedViewInfo[BALLS_PER_ROW];
		int i;
		for (i = 0; i < BALLS_PER_ROW; i++) {
			prototypes[i] = sequence.getView(BALL_BUTTON_IDENTIFIER_PREFIX + i);
		}
		AnimatedViewInfo nextRowPrototype = sequence.getView(BALL_BUTTON_IDENTIFIER_PREFIX + BALLS_PER_ROW);
		float row0Y = sequence.getFloatProperty(prototypes[0], AnimationSequence.Property.POSITION_Y, 0);
		float rowSpacing = sequence.getFloatProperty(nextRowPrototype, AnimationSequence.Property.POSITION_Y, 0) - row0Y;
		final int ballCount = BowlingBall.getNumberOfBowlingBalls();
		for (i = 0; i < ballCount; i++) {
			String viewID = BALL_BUTTON_IDENTIFIER_PREFIX + i;
			AnimatedViewInfo view = sequence.getView(viewID);
			if (view == null) {
				final AnimatedViewInfo newView = new AnimatedViewInfo(ballListAnimation, viewID);
				newView.setType(AnimatedViewInfo.Type.CUSTOM);
				sequence.copyView(prototypes[i % BALLS_PER_ROW], newView);
				final int row = i / BALLS_PER_ROW;
				// Only Y is set, because X comes from the column prototype. Ball 7 copies column 1
				// and lands at row 2: row0Y + 2 × rowSpacing.
				sequence.setProperty(newView, AnimationSequence.Property.POSITION_Y, 0, row * rowSpacing + row0Y);
			}
			if (BowlingBall.getBowlingBall(i).isNew()) {
				getNewIndicator(i, true).setExclamationShowing(true, false);
			}
		}
		// The template already fits two rows, so only the extra rows are added. For example, 10
		// balls give 4 rows and add 2 × rowSpacing to the height.
		int totalRows = (ballCount + BALLS_PER_ROW - 1) / BALLS_PER_ROW;
		float extraSequenceHeight = (totalRows - 2) * rowSpacing;
		Size seqSize = sequence.getSize(new Size());
		seqSize.height += extraSequenceHeight;
		sequence.setSize(seqSize);
	}

	public static ProShop getSharedProShop() {
		// Created lazily on the first call, and the same instance is returned afterwards.
		if (sharedProShop == null) {
			sharedProShop = new ProShop();
		}
		return sharedProShop;
	}

	/**
	 * The last selected ball is restored, falling back to regular ball 0 when the saved ID is not
	 * found.
	 */
	public ProShop() {
		String ballID = Preferences.getSharedPreferences().getString("proShopLastSelectedBall");
		currentBall = BowlingBall.getBowlingBall(ballID);
		if (currentBall == null)
			currentBall = BowlingBall.getBowlingBall(0);

		animation = Animation.load("menu_proShop.animation", true);
		animationView = new AnimationView();
		delegate = new ProShopDelegate();
		animationView.setDelegate(delegate);
		addSubview(animationView);
		// The anchor is the bottom-left corner, positioned at the bottom edge of the screen.
		setAnchorPoint(0.0f, 1.0f);
		setPosition(0f, Director.screenSize.height);
		// These observers keep badges, charge display and store data current while the shop is off
		// screen.
		NotificationCenter.getDefaultCenter().addObserver(this, "levelChanged", "playerLevelChanged", HumanPlayer.getSharedHumanPlayer());
		NotificationCenter.getDefaultCenter().addObserver(this, "ballCharged", "PBSpecialBallCharged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "storeDataChanged", "StoreDataChanged", null);
		displayedStoreData = StoreData.getStoreData();
	}

	private boolean equippedBallValid() {
		// A ball is valid only if it is owned and, for a special, charged.
		return equippedBall != null && equippedBall.isOwned()
				&& (!(equippedBall instanceof SpecialBall) || ((SpecialBall) equippedBall).isCharged());
	}

	public BowlingBall getEquippedBall() {
		// Falls back first to the last equipped regular ball saved in preferences, then to regular
		// ball 0.
		if (!equippedBallValid()) {
			String equippedBallID = Preferences.getSharedPreferences().getString("proShopLastEquippedBall");
			equippedBall = BowlingBall.getBowlingBall(equippedBallID);
			if (!equippedBallValid()) {
				equippedBall = BowlingBall.getBowlingBall(0);
			}
		}
		return equippedBall;
	}

	public void ensureNonspecialBallEquipped() {
		// Clearing a special makes getEquippedBall reload the saved ball, which is never a
		// special.
		if (equippedBall instanceof SpecialBall) {
			equippedBall = null;
			getEquippedBall();
		}
	}

	public void setGameMode(boolean gameModeNotMenuMode) {
		// Off screen in game mode, the collapsed ball tab is shown. Off screen in menu mode, the
		// view is hidden. On screen, nothing changes.
		gameMode = gameModeNotMenuMode;
		if (!onScreen && gameMode) {
			animationView.setSequence(animation.getSequence("staticBallTab"));
			if (allBallsNotification != null) {
				allBallsNotification.setExclamationShowing(getHasNewBalls(), true);
			}
			sizeToFit();
			setVisible(true);
		} else if (!onScreen && !gameMode) {
			setVisible(false);
		}
	}

	/**
	 * Special balls are checked first; the first new ball found returns true.
	 */
	private boolean getHasNewBalls() {
		final int specialCount = BowlingBall.getNumberOfSpecialBalls();
		for (int i = 0; i < specialCount; i++) {
			if (BowlingBall.getSpecialBall(i).isNew()) {
				return true;
			}
		}
		final int count = BowlingBall.getNumberOfBowlingBalls();
		for (int i = 0; i < count; i++) {
			if (BowlingBall.getBowlingBall(i).isNew()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void levelChanged(Notification note) {
		if (allBallsNotification != null) {
			allBallsNotification.setExclamationShowing(getHasNewBalls(), true);
		}
	}

	@SuppressWarnings("unused")
	private void ballCharged(Notification note) {
		if (allBallsNotification != null) {
			allBallsNotification.setExclamationShowing(getHasNewBalls(), true);
		}
		// Charging clears the current ball's new flag, and the special badges are then brought in
		// line with each ball's flag.
		currentBall.setNew(false);
		final int count = BowlingBall.getNumberOfSpecialBalls();
		for (int i = 0; i < count; i++) {
			if (specialNotifications[i] != null) {
				specialNotifications[i].setExclamationShowing(BowlingBall.getSpecialBall(i).isNew(), true);
			}
		}
	}

	@SuppressWarnings("unused")
	private void storeDataChanged(Notification note) {
		// While shown, the reload is deferred so the visible list is not rebuilt under the user.
		// Either out transition applies it.
		if (onScreen) {
			storeDataNeedsReload = true;
		} else {
			reloadStoreData();
		}
	}

	private void reloadStoreData() {
		// Dropping the cached list and indicators makes configureBallScroller rebuild both against
		// the new data.
		displayedStoreData = StoreData.getStoreData();
		ballsListView = null;
		ballListAnimation = null;
		newIndicators.clear();
		if (ballScroller != null) {
			delegate.configureBallScroller(ballScroller);
		}
		storeDataNeedsReload = false;
	}

	public static void setCurrentMainInterface(MainInterface newMainInterface) {
		currentMainInterface = newMainInterface;
		// If the shop is already open, the new interface is asked to step aside straight away.
		if (sharedProShop != null && sharedProShop.onScreen) {
			currentMainInterface.closeForProShop(null);
		}
	}

	public void openBowlingBalls(Runnable runOnClose) {
		doOpen(runOnClose, false);
	}

	public void openBank(Runnable runOnClose) {
		// If the shop is already showing, it only switches screens. Either way the bank buttons
		// start deselected.
		ProShop shop = getSharedProShop();
		if (!shop.onScreen) {
			doOpen(runOnClose, true);
		} else {
			shop.setCurrentScreen(Screen.BANK);
		}
		deselectAllBankButtons();
	}
	
	private void deselectAllBankButtons() {
		// All bank buttons share the convert button's parent, so every Control there is cleared.
		AnimationButton convertButton = (AnimationButton) animationView.getViewWithID("buttonBankConvert");
		if (convertButton != null) {
			final IterableList<View> subviews = convertButton.getSuperview().getSubviews();
			IterableList.FastIterator<View> iter = subviews.safeEnumerate();
			for (View view : iter.get()) {
				if (view instanceof Control) {
					((Control) view).setSelected(false);
				}
			}
			iter.finishIteration();
		}
	}

	private void doOpen(Runnable runOnClose, final boolean openToBank) {
		// Without a main interface the shop opens at once. Otherwise the interface closes first
		// and runs the open when ready.
		currentRetryContext = runOnClose;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				setOnScreen(true, openToBank);
			}
		};
		if (currentMainInterface == null) {
			runnable.run();
		} else {
			currentMainInterface.closeForProShop(runnable);
		}
	}

	public void openBankToConvert(Runnable runOnClose) {
		openBank(runOnClose);
		// The task is stored after openBank returns, so it runs when the bank's in-transition
		// finishes, not before.
		runOnOpenBank = new Runnable() {
			@Override
			public void run() {
				openConvert(-1);
			}
		};
	}

	public void openBankToConvert(Runnable runOnClose, final int requiredTickets) {
		openBank(runOnClose);
		runOnOpenBank = new Runnable() {
			@Override
			public void run() {
				openConvert(requiredTickets);
			}
		};
	}

	public void openBankToPins(Runnable runOnClose, final int requiredPins) {
		openBank(runOnClose);
		runOnOpenBank = new Runnable() {
			@Override
			public void run() {
				openPins(requiredPins);
			}
		};
	}

	public void openToBuyBowlingBall(Runnable runOnClose, String ballID) {
		// The ball ID is queued first, because setOnScreen reads it when opening.
		buyBowlingBallOnOpen = ballID;
		openBowlingBalls(runOnClose);
	}

	private void setOnScreen(boolean newOnScreen, final boolean openToBank) {
		// Only an actual change does anything. Ball updates are turned off while the shop is shown
		// and back on when it closes.
		if (onScreen != newOnScreen) {
			Analytics.logEvent(newOnScreen ? "View Shown" : "View Hidden", "Pro Shop", "view");
			BowlingBall.setUpdatesAllowed(!newOnScreen);
			if (newOnScreen) {
				setVisible(true);
				final View superview = getSuperview();
				// An existing parent brings the shop to the front. Without one, the shop is added
				// to the game scene.
				if (superview != null) {
					superview.bringSubviewToFront(this);
				} else {
					GameScene.getSharedGameScene().addSubview(this);
				}
			}
			// onScreen is set before the screen changes, so the didFinishSequence handlers see the
			// new state.
			onScreen = newOnScreen;
			final String sequenceName;
			if (newOnScreen) {
				sequenceName = gameMode ? GAME_IN_SEQUENCE_NAME : MENU_IN_SEQUENCE_NAME;
				if (!openToBank) {
					setCurrentScreen(Screen.BALLS);
				} else {
					setCurrentScreen(Screen.BANK);
				}
			} else {
				sequenceName = gameMode ? GAME_OUT_SEQUENCE_NAME : MENU_OUT_SEQUENCE_NAME;
			}
			final String neededSequence;
			if (currentScreen == Screen.BALLS) {
				neededSequence = "ballScreen_static";
			} else {
				neededSequence = "bankScreen_static";
			}
			AnimationSequence transitionSequence = animation.getSequence(sequenceName);
			// The left panel in the transition is set to the static sequence of the screen being
			// shown.
			AnimationUtils.setProperty(animation, sequenceName, MAIN_NAV_LEFT_CONTENT_IDENTIFIER, AnimationSequence.Property.SEQUENCE_NAME,
					neededSequence);
			if (newOnScreen) {
				if (!openToBank) {
					configureSlideoutContent("slideout_ballInfo");
				}
				// During a game, the shop opens on the equipped ball.
				if (GameState.getGame() != null) {
					currentBall = getEquippedBall();
				}

				// A queued ball that exists is selected and, if the scroller exists, scrolled to.
				// An unknown ID shows a dialog and is dropped.
				if (buyBowlingBallOnOpen != null) {
					BowlingBall ballToBuy = BowlingBall.getBowlingBall(buyBowlingBallOnOpen);
					if (ballToBuy != null) {
						setCurrentBall(ballToBuy);
						if (ballScroller != null && BowlingBall.getIndexOfBall(buyBowlingBallOnOpen) >= 0) {
							scrollToSelectedBall();
						}
					} else {
						AnimationDialog.createDialog("Ball not found", "A ball with the id \"" + buyBowlingBallOnOpen + "\" could not be found.",
								"", "OK", null).show();
						buyBowlingBallOnOpen = null;
					}
				}

				setupContentForSelectedBall(false, false);
				updateBallList();
				animationView.setSequence(transitionSequence);
				refreshSpecialChargeDisplay();
				sizeToFit();
				if (allBallsNotification != null) {
					allBallsNotification.setExclamationShowing(false, true);
				}
				// The shop takes keyboard focus while open, so escapePressed reaches it, and gives
				// it back on close.
				GameScene.getSharedGameScene().pushKeyView(this);
			} else {
				GameScene.getSharedGameScene().popKeyView(this);
				// A visible slideout slides in first. Its finish handler then starts the out
				// transition, because onScreen is already false.
				if (slideoutVisible) {
					AnimationSequence staticSequence = animation.getSequence("menuProShop_static");
					AnimationUtils.setProperty(animation, staticSequence, slideoutSequenceNames[0], AnimationSequence.Property.SEQUENCE_NAME,
							slideoutSequenceNames[1]);
					animationView.setSequence(staticSequence);
				} else {
					animationView.setSequence(transitionSequence);
				}
			}
			if (newOnScreen) {
				NotificationCenter.getDefaultCenter()
						.postNotification(PRO_SHOP_WILL_OPEN_NOTIFICATION, this);
			}
		}
	}

	@Override
	public boolean escapePressed(KeyEvent event) {
		// Escape always acts like the back button and consumes the event.
		delegate.back();
		return true;
	}

	public boolean isShowing() {
		return onScreen;
	}

	private void configureSlideoutContent(String newSequence) {
		configureSlideoutContent(newSequence, false);
	}

	private void configureSlideoutContent(String newSequence, boolean forOpenAnimationOnly) {
		final AnimatedViewInfo view = animation.getView(SLIDEOUT_CONTENT_IDENTIFIER);
		final String[] sequenceNames;
		if (forOpenAnimationOnly) {
			sequenceNames = ballScreenTransitionSlideoutSequenceNames;
		} else {
			sequenceNames = slideoutSequenceNames;
		}
		for (String seqName : sequenceNames) {
			final AnimationSequence seq = animation.getSequence(seqName);
			// The time is that of the next slide-content keyframe after −1, so the first one. Only
			// that keyframe's sequence name is replaced.
			float time = seq.getNextKeyFrame(view, AnimationSequence.Property.SEQUENCE_NAME, -1.0f);
			seq.addKeyFrame(view,
					AnimationSequence.Property.SEQUENCE_NAME, time,
					newSequence);
		}
	}

	private void selectBankButton(String idToSelect) {
		((AnimationButton) animationView.getViewWithID(idToSelect)).setSelected(true);
	}

	private void openConvert(int requiredTickets) {
		selectBankButton("buttonBankConvert");
		// When tickets are required, the amount is preset to cover the shortfall. Needing 120 with
		// 45 owned at 10 per pin gives 8 pins, capped at owned pins.
		if (requiredTickets > 0) {
			setPinsToConvert(pinsForTickets(requiredTickets - Currency.getTickets()));
		}
		delegate.convertSlideout();
	}

	private void openPins(int requiredPins) {
		// The shortfall in pins becomes the carousel target. If it is zero or negative, no option
		// qualifies and page 0 is shown.
		pinsToBuy = requiredPins - Currency.getPins();
		selectBankButton("buttonBankBuyPins");
		delegate.pinsSlideout(null);
	}

	private void setCurrentScreen(Screen screen) {
		// Before the nav buttons exist, only the screen is recorded. setOnScreen's transition then
		// uses it.
		if (screen != currentScreen) {
			currentScreen = screen;
			if (bankButton != null) {
				if (screen == Screen.BANK) {
					Analytics.logEvent("View Shown", "Bank", "view");
					bankButton.setSelected(true);
					ballsButton.setSelected(false);
					animationView.setSequence(animation
							.getSequence(BANK_IN_TRANSITION_SEQUENCE_NAME));
					setSlideoutVisible(false);
				} else {
					bankButton.setSelected(false);
					ballsButton.setSelected(true);
					final AnimationSequence ballsSequence = animation
							.getSequence(BALLS_IN_TRANSITION_SEQUENCE_NAME);
					configureSlideoutContent("slideout_ballInfo", true);
					// Slides in if the slideout was out, so the balls transition can slide it back
					// out. Otherwise it starts parked in.
					String s = slideoutVisible ? "slideout_in"
							: "slideout_staticIn";
					ballsSequence.addKeyFrame(
							animation.getView(MAIN_NAV_SLIDEOUT_IDENTIFIER),
							AnimationSequence.Property.SEQUENCE_NAME, 0, s);
					animationView.setSequence(ballsSequence);
					refreshSpecialChargeDisplay();
				}
			}
		}
	}

	private void ensureSpecialRefreshBy(float delay) {
		// Schedules a refresh only if none is pending or this one is due earlier. An earlier
		// request adds a second run, and the counter tracks how many are still queued.
		long requestedTime = System.currentTimeMillis() + ((long) (delay * 1000));
		if (requestedTime < scheduledSpecialRefresh || refreshesScheduled == 0) {
			refreshesScheduled++;
			scheduledSpecialRefresh = requestedTime;
			Director.runOnMainThread(refreshSpecialsRunnable, delay);
		}
	}

	private int refreshesScheduled;

	private Runnable refreshSpecialsRunnable = new Runnable() {
		public void run() {
			// Each run decrements the counter, so reaching zero lets the next request schedule
			// regardless of the time.
			refreshesScheduled--;
			refreshSpecialChargeDisplay();
		}
	};

	private void setupContentForSelectedBall(boolean doUnlock, boolean doRecharge) {
		BowlingBall ball = currentBall;
		// A null current ball falls back to the saved selection, then to regular ball 0.
		if (currentBall == null) {
			final Preferences prefs = Preferences.getSharedPreferences();
			String ballID = prefs.getString("proShopLastSelectedBall");
			ball = BowlingBall.getBowlingBall(ballID);
		}
		if (ball == null) {
			ball = BowlingBall.getBowlingBall(0);
		}
		SpecialBall specialBall;
		if (ball instanceof SpecialBall) {
			specialBall = (SpecialBall) ball;
		} else {
			specialBall = null;
		}
		boolean owned = ball.isOwned();
		// A ball is locked when it is above the player's level, unless it is already owned.
		boolean locked = HumanPlayer.getSharedHumanPlayer().getLevel() < ball.getLevel();

		boolean special = ball instanceof SpecialBall;
		if (owned) {
			locked = false;
		}
		String ballInfoSequenceName;
		if (special) {
			if (locked) {
				ballInfoSequenceName = "specialBallInfoLocked";
			} else {
				ballInfoSequenceName = "specialBallInfoUnlocked";
			}
		} else {
			if (!owned) {
				ballInfoSequenceName = "regularBallInfoLocked";
			} else {
				ballInfoSequenceName = "regularBallInfoUnlocked";
			}
		}
		AnimationSequence slideoutSequence = animation.getSequence("slideout_ballInfo");
		slideoutSequence.setProperty(animation.getView("ballInfo"), AnimationSequence.Property.SEQUENCE_NAME, 0, ballInfoSequenceName);
		AnimationSequence ballDetailSequence = animation.getSequence(ballInfoSequenceName);

		// The header shows the name and the mass rounded to pounds.
		ballDetailSequence.setProperty(animation.getView("ballNameWeight"), AnimationSequence.Property.TEXT, 0, ball.getName()
				+ " | "
				+ Math.round(Units.kgToPounds(ball.getMass()))
				+ " lbs");
		AnimatedViewInfo bonusLabel = animation.getView("bonusTitle");
		AnimatedViewInfo bonusText = animation.getView("bonusText");
		final String bonus = ball.getBonusDescription();
		final boolean bonusVisible = bonus != null;
		// The bonus title and chevrons share one alpha: 1 when the ball has a bonus and 0
		// otherwise.
		tempFrame.value = (bonusVisible ? 1f : 0f);
		ballDetailSequence.addKeyFrame(bonusLabel, AnimationSequence.Property.COLOR_ALPHA, 0, tempFrame);
		ballDetailSequence.addKeyFrame(animation.getView("chevron_blue_png"), AnimationSequence.Property.COLOR_ALPHA, 0, tempFrame);
		ballDetailSequence.addKeyFrame(animation.getView("chevron_blue_png1"), AnimationSequence.Property.COLOR_ALPHA, 0, tempFrame);
		if (bonusVisible) {
			ballDetailSequence.setProperty(bonusText, AnimationSequence.Property.TEXT, 0, bonus);
		} else {
			ballDetailSequence.setProperty(bonusText, AnimationSequence.Property.TEXT, 0, "No Bonus");
		}
		final String ballIcon = ball.getIconName();
		AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_BALL_ICON, ballIcon);
		AnimationUtils.setProperty(animation, "ballLocked", "ball", AnimationSequence.Property.IMAGE_NAME, ballIcon);
		AnimationUtils.setProperty(animation, "ballUnlocked", "ball", AnimationSequence.Property.IMAGE_NAME, ballIcon);
		AnimationUtils.setProperty(animation, "ballUnlockAni", "ball", AnimationSequence.Property.IMAGE_NAME, ballIcon);
		AnimationUtils.setProperty(animation, "ballRechargeAni", "ball", AnimationSequence.Property.IMAGE_NAME, ballIcon);
		// Owned balls pick the unlock or recharge animation for this call, or the static unlocked
		// look otherwise.
		if (owned) {
			if (doUnlock) {
				AnimationUtils.setProperty(animation, ballDetailSequence, "ballUnlocked", AnimationSequence.Property.SEQUENCE_NAME, "ballUnlockAni");
			} else if (doRecharge) {
				AnimationUtils.setProperty(animation, ballDetailSequence, "ballUnlocked", AnimationSequence.Property.SEQUENCE_NAME,
						"ballRechargeAni");
			} else {
				AnimationUtils.setProperty(animation, ballDetailSequence, "ballUnlocked", AnimationSequence.Property.SEQUENCE_NAME, "ballUnlocked");
			}
		}
		// The three bars are captured together in updateView, so checking one covers all three.
		if (powerBar != null) {
			powerBar.setValue(ball.getPower() * 0.1f, true);
			hookBar.setValue(ball.getHook() * 0.1f, true);
			controlBar.setValue(ball.getControl() * 0.1f, true);
		}

		if (specialBall != null) {
			refreshSpecialChargeDisplay();
		}

		final String actionSequenceName;
		// Owned regular balls, and owned charged specials, offer Use. The button is visible only
		// in game mode, through its alpha.
		if (owned && (!special || ((SpecialBall) ball).isCharged())) {
			actionSequenceName = "ballUse";
			AnimationSequence purchaseDetails = animation.getSequence(actionSequenceName);
			tempFrame.value = gameMode ? 1f : 0f;
			purchaseDetails.addKeyFrame(animation.getView(USE_BALL_BUTTON_IDENTIFIER), AnimationSequence.Property.COLOR_ALPHA, 0, tempFrame);
		} else {
			// A special within reach shows its charge cost. A locked ball shows its pin price, and
			// an open regular ball shows its ticket price.
			if (special && !locked) {
				actionSequenceName = "ballPurchaseSpecial";
				AnimationSequence purchaseDetails = animation.getSequence(actionSequenceName);
				purchaseDetails.setProperty(animation.getView("premiumCost"), AnimationSequence.Property.TEXT, 0, "^ "
						+ ((SpecialBall) ball).getChargeCost());
			} else {
				if (locked) {
					actionSequenceName = "ballPurchasePremium";
				} else {
					actionSequenceName = "ballPurchaseBasic";
				}
				AnimationSequence purchaseDetails = animation.getSequence(actionSequenceName);
				if (locked) {
					purchaseDetails.setProperty(animation.getView("premiumCost"), AnimationSequence.Property.TEXT, 0, "^ " + ball.getPinPrice());
				} else {
					purchaseDetails.setProperty(animation.getView("basicCost"), AnimationSequence.Property.TEXT, 0, "\u00a2 "
							+ ball.getTicketPrice());
				}
			}
		}
		slideoutSequence.setProperty(animation.getView("ballAction"), AnimationSequence.Property.SEQUENCE_NAME, 0, actionSequenceName);
	}

	private void updateBallList() {
		// Special bars are shown only for owned balls. Buttons are rebuilt only when their lock
		// state has changed.
		final int level = HumanPlayer.getSharedHumanPlayer().getLevel();
		final AnimationSequence specialButtonsSequence = animation.getSequence("specialBallsTab");
		for (int i = 0; i < specialBars.length; i++) {
			final SpecialBall ball = BowlingBall.getSpecialBall(i);
			tempFrame.value = ball.isOwned() ? 1f : 0f;
			specialButtonsSequence.addKeyFrame(animation.getView(BALL_LIST_SPECIAL_BAR_IDENTIFIER_PREFIX + i), AnimationSequence.Property.COLOR_ALPHA, 0,
					tempFrame);
			final AnimationButton button = specialButtons[i];
			if (button != null) {
				// The large lock image is only in the locked template, so its presence tells the
				// state the button was last built with.
				boolean wasLocked = button.getAnimation().getView("lock_large_png") != null;
				final boolean locked = !ball.isOwned();
				if (locked != wasLocked) {
					button.setAnimation(createBallButtonAnimation(i, true));
				}
				button.setSelected(ball == currentBall);
			}

			final BreadcrumbExclamationView notification = specialNotifications[i];
			if (notification != null) {
				notification.setExclamationShowing(ball.isNew(), false);
			}
		}
		if (ballsListView != null) {
			final int ballCount = BowlingBall.getNumberOfBowlingBalls();
			for (int i = 0; i < ballCount; i++) {
				final BowlingBall ball = BowlingBall.getBowlingBall(i);
				AnimationButton button = (AnimationButton) ballsListView.getView(BALL_BUTTON_IDENTIFIER_PREFIX + i);
				if (button != null) {
					final Animation buttonAnimation = button.getAnimation();
					// The pin icon marks the level-locked template and the ticket icon the basic
					// one. A button with neither was built owned.
					final boolean wasLevelLocked = buttonAnimation.getView("currency_pin_png") != null;
					final boolean wasOwned = !wasLevelLocked && buttonAnimation.getView("currency_ticket_small_png") == null;
					final boolean levelLocked = ball.getLevel() > level;
					boolean owned = ball.isOwned();
					// A rebuild happens when ownership changed, or when an unowned ball's level
					// lock changed.
					if (owned != wasOwned || (!owned && levelLocked != wasLevelLocked)) {
						button.setAnimation(createBallButtonAnimation(i, false));
					}
					button.setSelected(ball == currentBall);
				}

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

	private BreadcrumbExclamationView getNewIndicator(int whichBall, boolean createIfNecessary) {
		BreadcrumbExclamationView existingView;
		// Indexes past the end of the list read as having no indicator.
		if (newIndicators.size() > whichBall) {
			existingView = newIndicators.get(whichBall);
		} else {
			existingView = null;
		}

		if (existingView == null && createIfNecessary) {
			existingView = new BreadcrumbExclamationView();
			newIndicators.ensureCapacity(whichBall);
			while (newIndicators.size() <= whichBall) {
				newIndicators.add(null);
			}
			newIndicators.set(whichBall, existingView);
			// Ball 0 uses the template indicator as it is. Other balls get a clone positioned from
			// the button grid.
			if (whichBall > 0) {
				AnimationSequence sequence = ballListAnimation.getSequence(BALL_LIST_SEQUENCE_NAME);
				AnimatedViewInfo prototype = ballListAnimation.getView(BALL_NEW_INDICATOR_ID_PREFIX + 0);
				String identifier = BALL_NEW_INDICATOR_ID_PREFIX + whichBall;
				AnimatedViewInfo clone = ballListAnimation.getView(identifier);
				if (clone == null) {
					clone = new AnimatedViewInfo(ballListAnimation, identifier);
					clone.setType(AnimatedViewInfo.Type.CUSTOM);
				}
				sequence.copyView(prototype, clone);
				AnimatedViewInfo topLeft = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER_PREFIX + 0);
				// The grid step is measured from button 0 to button 1, one column over, and to button
				// 3, one row down. Ball 5 is row 1, column 2: x + 2 * xStep, y + yStep.
				AnimatedViewInfo overOne = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER_PREFIX + 1);
				AnimatedViewInfo downOneOverOne = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER_PREFIX + BALLS_PER_ROW);
				float x = sequence.getFloatProperty(topLeft, AnimationSequence.Property.POSITION_X, 0);
				float y = sequence.getFloatProperty(topLeft, AnimationSequence.Property.POSITION_Y, 0);
				float xStep = sequence.getFloatProperty(overOne, AnimationSequence.Property.POSITION_X, 0) - x;
				float yStep = sequence.getFloatProperty(downOneOverOne, AnimationSequence.Property.POSITION_Y, 0) - y;
				x = sequence.getFloatProperty(prototype, AnimationSequence.Property.POSITION_X, 0);
				y = sequence.getFloatProperty(prototype, AnimationSequence.Property.POSITION_Y, 0);
				// For example, ball 4 is at row 1, column 1: prototype x + xStep, prototype y +
				// yStep.
				final int rowIndex = whichBall / BALLS_PER_ROW;
				final int columnIndex = whichBall - rowIndex * BALLS_PER_ROW;
				sequence.setProperty(clone, AnimationSequence.Property.POSITION_X, 0, columnIndex * xStep + x);
				sequence.setProperty(clone, AnimationSequence.Property.POSITION_Y, 0, rowIndex * yStep + y);
			}
		}
		return existingView;
	}

	private Animation createBallButtonAnimation(int index, boolean special) {
		BowlingBall ball;
		if (special) {
			ball = BowlingBall.getSpecialBall(index);
		} else {
			ball = BowlingBall.getBowlingBall(index);
		}
		String ballID = ball.getIdentifier();
		boolean owned = BowlingBall.isOwned(ballID);
		// Level-locked means above the player's level and not owned. Each of the three states
		// loads its own template.
		boolean locked = ball.getLevel() > HumanPlayer.getSharedHumanPlayer().getLevel() && !owned;
		final Animation buttonAnimation;
		if (locked) {
			buttonAnimation = Animation.load("button_ball_locked_premium.animation", true);
			AnimationUtils.setPropertyInAllSequences(buttonAnimation, "levelNumber", AnimationSequence.Property.TEXT, "" + ball.getLevel());
		} else if (owned) {
			buttonAnimation = Animation.load("button_ball_regular.animation", true);
		} else {
			buttonAnimation = Animation.load("button_ball_locked_basic.animation", true);
		}
		final String ballIcon = ball.getIconName();
		AnimationUtils.addSubstituteImage(buttonAnimation, PLACEHOLDER_BALL_ICON, ballIcon);
		AnimationUtils.setPropertyInAllSequences(buttonAnimation, "ball", AnimationSequence.Property.IMAGE_NAME, ballIcon);
		return buttonAnimation;
	}

	private void refreshSpecialChargeDisplay() {
		if (onScreen) {
			// Nothing runs while off screen, and no refresh is scheduled then either.
			float minTimeToNextUpdate = Float.POSITIVE_INFINITY;
			for (int i = 0; i < specialBars.length; i++) {
				final SpecialBall ball = BowlingBall.getSpecialBall(i);
				final float displayedValue = ball.getValue();
				if (specialBars[i] != null) {
					specialBars[i].setValue(displayedValue, false);
					if (!ball.isCharged()) {
						float resolution = specialBars[i].getResolution();
						float steppedProgress = displayedValue / resolution;
						// Finds the time until the bar next moves a step. With resolution 0.1,
						// value 0.43 and a 600 s charge: 600 × 0.7 × 0.1 = 42 s.
						float toNextStep = FloatMath.ceil(steppedProgress) - steppedProgress;
						float timeToNext = ball.getTotalChargeTime() * toNextStep * resolution;
						if (timeToNext < minTimeToNextUpdate) {
							minTimeToNextUpdate = timeToNext;
						}
					}
				}
			}
			if (currentBall instanceof SpecialBall) {
				SpecialBall ball = (SpecialBall) currentBall;
				final float displayedValue = ball.getValue();
				if (activeSpecialBar != null) {
					activeSpecialBar.setValue(displayedValue, false);
				}
				boolean locked = ball.getLevel() > HumanPlayer.getSharedHumanPlayer().getLevel();
				if (ball.isOwned()) {
					locked = false;
				}
				final String fullTimerText;
				if (locked) {
					fullTimerText = "LOCKED";
				} else {
					if (ball.isCharged()) {
						fullTimerText = "FULL";
						AnimationUtils.setProperty(animation, "slideout_ballInfo", "ballAction", AnimationSequence.Property.SEQUENCE_NAME, "ballUse");
					} else {
						fullTimerText = "FULL: " + StringUtils.formatTime(ball.getTimeToCharge());
						// The countdown text changes every second, so the next refresh is forced
						// to one second.
						minTimeToNextUpdate = 1f;
						AnimationUtils.setProperty(animation, "ballPurchaseSpecial", "premiumCost", AnimationSequence.Property.TEXT, "^ "
								+ ball.getChargeCost());
					}
				}
				final String s = locked ? "specialBallInfoLocked" : "specialBallInfoUnlocked";
				AnimationUtils.setProperty(animation, s, "ballFillTime", AnimationSequence.Property.TEXT, fullTimerText);
			}
			if (minTimeToNextUpdate != Float.POSITIVE_INFINITY) {
				// Waits are at least one second, so a value that sits exactly on a step does not
				// refresh in a tight loop.
				if (minTimeToNextUpdate < 1.0f) {
					minTimeToNextUpdate = 1.0f;
				}
				ensureSpecialRefreshBy(minTimeToNextUpdate);
			}
		}
	}

	public boolean isGameMode() {
		return gameMode;
	}

}
