/*
 * Runs the daily reward wheel: it builds up to eight prize slots from a rewards dictionary, lets
 * the player fling or auto-spin the wheel, and awards whichever slot the wheel settles on. The
 * inner delegate swaps the "wheel" view for a touch-driven spinnable view and routes the
 * spin-again button to a respin flow that pays with a rewarded video, a house ad or currency. Each
 * frame, update advances the wheel; when it slows, the chosen slot's reward is given and that slot
 * is rebuilt from its description. Spin count, lights, focus and tutorial state are all kept on
 * the outer view and shared by these paths.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.scene.GameScene.GameSceneLayers;
import com.welronix.pbachallenge.scene.GameScene.GameSceneView;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.sounds.SoundManager.CrossfadeStyle;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.Currency.CurrencyResult;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.DailySpinData;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.DailySpinnerManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView.DialogResult;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.scene.HouseAdScene;
import com.welronix.ui.view.Scene;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.List;

public class DailySpinnerView extends AnimationView implements GameSceneView {
	/**
	 * Store-data key under "dailyRewards" for how many days of watching every respin video unlock
	 * the extra spin; the constructor falls back to 5 when it is absent.
	 */
	public static final String STORE_FILE_EXTRA_DAILY_SPIN_DAYS_NEEDED_KEY = "fourthDailySpinDays";

	public class DailySpinnerViewDelegate extends AnimationDelegate {
		/**
		 * Stops a second currency-respin dialog from opening while one is already showing; cleared
		 * when that dialog closes.
		 */
		private boolean displayingRespinUsingTicketsDialog = false;

		@Override
		public View willLoadView(AnimationView rootView, AnimatedViewInfo viewInfo) {
			String viewId = viewInfo.getIdentifier();
			View view = super.willLoadView(rootView, viewInfo);
			// The "wheel" view is replaced outright by a SpinnableAnimationView so it can take
			// drags; loadAnimation later casts getViewWithID("wheel") to that type.
			if (viewId.equals("wheel")) {
				SpinnableAnimationView animatedRotateView = new SpinnableAnimationView();
				animatedRotateView.setDelegate(this);
				return animatedRotateView;
			} else if (viewId.equals("tutorial") || viewId.equals("text_snw") || viewId.startsWith("slot") || viewId.startsWith("value")) {
				// The tutorial, text and per-slot views are made non-interactive so they don't
				// receive touches.
				if (view != null) {
					view.setInteractionEnabled(false);
				}
			}

			return view;
		}

		private void spinTheWheel() {
			if (DailySpinnerView.this.startSpin()) {
				DailySpinnerView.this.spinnableView.beginSpinning();
			}
		}

		@Override
		protected void configureAnimationButton(AnimationView rootView, AnimatedViewInfo viewInfo, AnimationButton button, Dictionary dict, String sceneName) {
			// Both retry button scenes get the animation chosen in loadAnimation, and their target
			// is the method named "respin", so renaming that method breaks the button.
			if (sceneName != null && (sceneName.equals("button_spinagain.animation") || sceneName.equals("button_spinagain_tickets.animation"))) {
				button.setAnimation(retryButtonAnimation());
				button.setTarget(this, "respin");
			} else {
				super.configureAnimationButton(rootView, viewInfo, button, dict, sceneName);
			}
		}

		public void respin() {
			Analytics.logEvent("Daily Spin Bonus Spin Tapped");
			// Video ads are only tried when the network is up and an offer wall exists; otherwise
			// the respin is paid in currency, or shown a house ad when the config enables that.
			if (Reachability.isNetworkReachable() && MainApplication.getMainApplication().hasOfferWall()) {
				useTickets = false;
				SoundManager.playConfirm();

				AdManager.watchAd(saveGame, AdManager.Point.RESPIN_WATCH_VIDEO, (saveGame, point, result) -> {
					switch (result) {
					case COMPLETED: {
						Analytics.logEvent("Daily Spin Bonus Spin Paid Ad Watched");
						AdManager.handleWatchAdCallback(saveGame, point, result);
						saveGame.dailySpin.setCanSpinAgain(true);
						enableWheel();
						DailySpinData data = saveGame.gameData.dailySpin;
						// Example with totalSpins() 4: watching at spinCount 2 preloads the next
						// video, while at spinCount 3 this was the last respin, so the day counts
						// toward daysThatAllAdsWereViewed and may unlock the extra light.
						if (spinCount + 1 < totalSpins()) {
							AdManager.preloadAd(saveGame, AdManager.Point.RESPIN_WATCH_VIDEO);
						} else {
							data.daysThatAllAdsWereViewed++;
							if (data.daysThatAllAdsWereViewed >= daysNeededForExtraSpin && !data.unlockedFourthLight) {
								data.unlockedFourthLight = true;
								data.unlockedFourthLightDate = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());
							}
						}
						SoundManager.setMusic("dailySpinIntro.ogg", CrossfadeStyle.NONE);
						break;
					}
					case NOT_COMPLETED:
						SoundManager.setMusic("dailySpinIntro.ogg", CrossfadeStyle.NONE);
						break;
					case LIMIT_REACHED:
						// The fallback only runs when the callback's save game is this view's, so
						// a stale callback from another save does nothing.
						if (saveGame == DailySpinnerView.this.saveGame) {
							respinUsingBackup(true);
						}
						break;
					case CONTENT_UNAVAILABLE:
						if (saveGame == DailySpinnerView.this.saveGame) {
							respinUsingBackup(false);
						}
						break;
					default:
						break;
					}
				});
			} else if (!useHouseAd) {
				useTickets = true;
				actuallyRespinUsingTickets();
			} else {
				useTickets = false;
				respinUsingHouseAd();
			}
		}

		/**
		 * Used when no video can be shown; limitReached only changes the dialog title.
		 */
		private void respinUsingBackup(boolean limitReached) {
			if (useHouseAd)
				respinUsingHouseAd();
			else
				respinUsingTickets(limitReached);
		}

		private void respinUsingHouseAd() {
			SoundManager.playConfirm();
			final Scene oldScene = Director.getCurrentScene();
			// The house ad scene is pushed over the current one; its completion callback restores
			// the saved scene, then grants the respin exactly as a completed video does, including
			// the extra-light count on the final respin.
			Director.pushScene(new HouseAdScene("RapalaHouseAd", () -> {
				Director.replaceScene(oldScene);
				Analytics.logEvent("Daily Spin Bonus Spin House Ad Watched");
				saveGame.dailySpin.setCanSpinAgain(true);
				enableWheel();
				DailySpinData data = saveGame.gameData.dailySpin;
				if (spinCount + 1 >= totalSpins()) {
					data.daysThatAllAdsWereViewed++;
					if (data.daysThatAllAdsWereViewed >= daysNeededForExtraSpin && !data.unlockedFourthLight) {
						data.unlockedFourthLight = true;
						data.unlockedFourthLightDate = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());
					}
				}
				SoundManager.setMusic("dailySpinIntro.ogg", CrossfadeStyle.NONE);
			}));
		}

		void respinUsingTickets(boolean limitReached) {
			if (!displayingRespinUsingTicketsDialog) {
				displayingRespinUsingTicketsDialog = true;
				String title = limitReached ? "Limit Reached" : "Unable to load video";
				// The dialog only asks; the charge itself happens later in startSpin, once the
				// player actually spins.
				final AnimationDialog dialog = AnimationDialog.createDialog(saveGame, title, "No videos are available! Would you like to spin again for " + respinCost + " \u00A2 instead?",
						"Spin again for " + respinCost + " \u00A2?", "Spin", "Cancel");
				dialog.showNonModal(() -> {
					displayingRespinUsingTicketsDialog = false;
					if (dialog.getResult() == DialogResult.OK) {
						actuallyRespinUsingTickets();
					}
				});
			}
		}

		private void actuallyRespinUsingTickets() {
			// The balance check is skipped when respinCost is negative (the constructor's default
			// of -1 when the key is missing), so the wheel is enabled without a charge.
			if (saveGame.currency.basic.getBalance() < respinCost && respinCost >= 0) {
				CurrencyResult.INSUFFICIENT_AMOUNT.handlePurchaseError(saveGame, 0, respinCost, null);
			} else {
				enableWheel();
				// Setting useTickets makes startSpin spend respinCost when the next spin begins.
				useTickets = true;
			}
		}

		/**
		 * Re-arms the wheel for another spin: it lifts the dark overlay, which also moves focus to
		 * the wheel, sets the retry button to its inactive look and shows the tutorial at once.
		 */
		void enableWheel() {
			setWheelDarkened(false);
			setRetryButtonStateEnabled(false);
			showTutorial(true);
		}

		public void close(AbstractButton<?> btn) {
			Analytics.logEvent("Daily Spin Done");
			dismiss();
		}
	}

	private static class SlotInfoReward extends SlotInfo {
		/**
		 * Amounts are held as REWARD_OFFSET minus the value and turned back by subtracting again,
		 * so a slot built with 50 stores REWARD_OFFSET - 50 and awards 50.
		 */
		private static final int REWARD_OFFSET = 1238602;
		private RewardType type;
		private Integer amount;

		SlotInfoReward(RewardType type, int amount) {
			this.type = type;
			this.amount = Integer.valueOf(REWARD_OFFSET - amount);
		}

		@Override
		public void giveReward(SaveGame saveGame) {
			int rewardAmount = REWARD_OFFSET - amount.intValue();
			type.award(saveGame, rewardAmount, "dailyspin");
			SoundManager.playSoundEffect("pin_convert.ogg");
		}

		@Override
		public void applyToAnimation(Animation spinnerAnimation, int slot) {
			String animation = null;
			switch (type) {
			case PINS:
				animation = "slot_pin";
				break;
			case TICKETS:
				animation = "slot_ticket";
				break;
			case EXP:
				animation = "slot_exp";
				break;
			}
			// The slot icon sequence and its number label are both set by slot index, so index i
			// drives "slot" + i and "value" + i in the "wheel_normal" sequence.
			AnimationUtils.setProperty(spinnerAnimation, "wheel_normal", "slot" + slot, Property.SEQUENCE_NAME, animation);
			AnimationUtils.setProperty(spinnerAnimation, "wheel_normal", "value" + slot, Property.TEXT, String.valueOf(REWARD_OFFSET - amount.intValue()));
		}

		@Override
		public int getAnalyticsAmount() {
			return REWARD_OFFSET - amount.intValue();
		}

		@Override
		public String getAnalyticsType() {
			switch (type) {
			case PINS:
				return "pin";
			case TICKETS:
				return "ticket";
			case EXP:
				return "exp";
			default:
				return "none";
			}
		}
	}

	private static class SlotInfoBall extends SlotInfo {
		private String ballID;

		/**
		 * Returns null when every listed ball is unknown or already owned, which makes
		 * createSlotInfo fall back to the slot's alternateType.
		 */
		static SlotInfo createBallSlotInfo(Dictionary slotDescription, SaveGame saveGame) {
			@SuppressWarnings("unchecked")
			List<String> possibleBallIDs = slotDescription.getList("ball");
			// Removals work on a copy, so the dictionary's own list is left as it was.
			possibleBallIDs = new ArrayList<>(possibleBallIDs);
			// Walking backwards keeps removals from shifting entries not yet checked.
			for (int i = possibleBallIDs.size() - 1; i >= 0; i--) {
				BowlingBall ball = BowlingBall.getBowlingBall(possibleBallIDs.get(i));
				if (ball == null) {
					Log.w("Can't find ball %s when looking for daily spin", possibleBallIDs.get(i));
					possibleBallIDs.remove(i);
				} else if (ball.owned(saveGame)) {
					possibleBallIDs.remove(i);
				}
			}

			if (possibleBallIDs.size() == 0) {
				return null;
			}
			// The first remaining ID wins, so list order in the description sets priority.
			return new SlotInfoBall(possibleBallIDs.get(0));
		}

		private SlotInfoBall(String ballID) {
			this.ballID = ballID;
		}

		@Override
		public void giveReward(SaveGame saveGame) {
			BowlingBall ball = BowlingBall.getBowlingBall(ballID);
			String ballName = "";
			// An ID that no longer resolves still plays the sound and shows the dialog, with an
			// empty ball name.
			if (ball != null) {
				ball.setOwned(saveGame, true);
				ballName = ball.getName();
			}

			SoundManager.playSoundEffect("ball_charged.ogg");
			AnimationDialog.showDialog(saveGame, "Free Ball", "You unlocked the ball", ballName, "OK", null);
		}

		@Override
		public void applyToAnimation(Animation spinnerAnimation, int slot) {
			AnimationUtils.setProperty(spinnerAnimation, "wheel_normal", "slot" + slot, Property.SEQUENCE_NAME, "slot_ball");
			AnimationUtils.setProperty(spinnerAnimation, "wheel_normal", "value" + slot, Property.TEXT, "");
			BowlingBall ball = BowlingBall.getBowlingBall(ballID);
			// The house ball icon image is substituted with this ball's icon so the slot shows the
			// actual prize.
			AnimationUtils.addSubstituteImage(spinnerAnimation, "ballicon_house.ctx", ball.getIconName());
			AnimationUtils.setProperty(spinnerAnimation, "slot_ball", "ballicon_house_png", Property.IMAGE_NAME, ball.getIconName());
		}

		@Override
		public String getAnalyticsType() {
			return "ball";
		}

		@Override
		public int getAnalyticsAmount() {
			// Ball rewards report no amount to analytics.
			return 0;
		}
	}

	private static abstract class SlotInfo {
		private static boolean hasBall(List<SlotInfo> slotInfo) {
			boolean haveBall = false;
			for (SlotInfo slot : slotInfo) {
				if (slot instanceof SlotInfoBall) {
					haveBall = true;
					break;
				}
			}
			return haveBall;
		}

		/**
		 * Builds one slot, taking currentSlots into account so at most one ball slot appears on
		 * the wheel; a second "ball" becomes alternateType (default "pin"), and "pin" is forced if
		 * that is also "ball".
		 */
		static SlotInfo createSlotInfo(Dictionary slotDescription, List<SlotInfo> currentSlots, SaveGame saveGame) {
			String type = slotDescription.getString("type", "");
			boolean haveBall = hasBall(currentSlots);
			if (type.equals("ball") && haveBall) {
				Log.w("Multiple ball slots in daily spinner not allowed");
				type = slotDescription.getString("alternateType", "pin");
				if (type.equals("ball")) {
					Log.w("No, really, multiple ball slots in the daily spinner are NOT allowed!");
					type = "pin";
				}
			}

			SlotInfo slot = null;
			if (type.equals("ball")) {
				slot = SlotInfoBall.createBallSlotInfo(slotDescription, saveGame);
				if (slot == null) {
					// If we couldn't create it for some reason, we allow an alternate
					type = slotDescription.getString("alternateType", "pin");
				}
			}

			if (slot == null) {
				RewardType rewardType = RewardType.getReward(type);
				// Experience is swapped for tickets when the save game does not allow experience
				// from the spinner.
				if (rewardType == RewardType.EXP && !saveGame.dailySpin.isDailySpinnerExperienceAllowed()) {
					rewardType = RewardType.TICKETS;
				}
				// Reward slots read "amount" from the description.
				int amount = slotDescription.getInt("amount");
				slot = new SlotInfoReward(rewardType, amount);
			}
			return slot;
		}

		public abstract void giveReward(SaveGame saveGame);

		public abstract void applyToAnimation(Animation spinnerAnimation, int slot);

		public abstract String getAnalyticsType();

		public abstract int getAnalyticsAmount();
	}

	/**
	 * The wheel has eight equal slots; slotSize and slot index wrapping in SpinnableAnimationView
	 * both depend on this.
	 */
	private static final int NUM_SLOTS = 8;

	public class SpinnableAnimationView extends AnimationView {
		/**
		 * Speed in radians per second above which the wheel coasts and decays freely; below it the
		 * wheel is steered onto its destination slot.
		 */
		float coastThreshold = 1.0f;

		SoundEffectInstance tick;
		int previousSlot;
		float slotSize;
		float angularVelocity;
		float rotationOffset;
		float lastTouchTime;
		boolean coast;
		boolean hasSentAward;
		/**
		 * Float.MAX_VALUE marks that no destination has been chosen yet for the current spin.
		 */
		float destinationSlotRotation;

		SpinnableAnimationView() {
			super();
			setInteractionEnabled(true);

			tick = SoundEffect.getSoundEffectNamed("tick.ogg").instantiate();
			previousSlot = 4;
			// Each slot spans 2π / 8, about 0.785 radians.
			slotSize = (float) (Math.PI * 2 / NUM_SLOTS);
		}

		/**
		 * Plays a tick whenever the rotation crosses into a new slot, e.g. rotation 1.6 gives slot
		 * (int)(1.6 / 0.785) = 2.
		 */
		private void handleTickSound() {
			//add a tick if passed a slot
			int slot = (int) (getRotation() / slotSize);
			if (slot != previousSlot) {
				SoundManager.playSoundEffect(tick);
				previousSlot = slot;
			}
		}

		private float angleFromTouchPoint(Point touchPoint) {
			float dx = getX() - touchPoint.x;
			float dy = getY() - touchPoint.y;
			// atan2 returns (-π, π], so this gives angles in [π, 3π); only differences between
			// such angles matter because of rotationOffset.
			return (float) (Math.PI * 2 - Math.atan2(dy, dx));
		}

		@Override
		public boolean touchBegan(Touch touch, TouchEvent event) {
			// Touches are ignored while the wheel is coasting.
			if (coast) {
				return false;
			}
			Point point = touch.getPositionInView(getSuperview(), new Point());
			// Stores the gap between the wheel and the finger so the wheel turns with the drag
			// instead of jumping to the touch angle.
			rotationOffset = getRotation() - angleFromTouchPoint(point);
			lastTouchTime = event.getTimestamp();
			angularVelocity = 0;

			// Starting a touch counts as starting a spin, which may charge for a respin.
			DailySpinnerView.this.startSpin();

			return true;
		}

		@Override
		public boolean touchMoved(Touch touch, TouchEvent event) {
			if (!interactionEnabled)
				return false;
			if (coast) {
				return false;
			}
			float previousAngle = getRotation();
			Point point = touch.getPositionInView(getSuperview(), new Point());
			float newAngle = angleFromTouchPoint(point);
			setRotation(newAngle + rotationOffset);
			handleTickSound();

			float deltaAngle = getRotation() - previousAngle;
			// Undoes wrap-around across 0/2π, e.g. 6.2 to 0.1 gives -6.1, corrected to +0.18
			// radians.
			if (Math.abs(deltaAngle) > Math.PI) {
				if (deltaAngle > 0) {
					deltaAngle -= Math.PI * 2;
				} else {
					deltaAngle += Math.PI * 2;
				}
			}

			// Timestamps are divided by 1000 to get seconds, so 0.18 radians over 16 ms gives
			// about 11.4 radians per second.
			angularVelocity = deltaAngle / ((event.getTimestamp() - lastTouchTime) / 1000f);
			// A zero time gap divides to NaN or infinity, so such samples reset the speed to zero.
			if (Float.isNaN(angularVelocity) || Float.isInfinite(angularVelocity)) {
				angularVelocity = 0;
			}
			lastTouchTime = event.getTimestamp();

			return true;
		}

		@Override
		public boolean touchEnded(Touch touch, TouchEvent event) {
			if (!interactionEnabled)
				return false;
			beginSpinning();
			return true;
		}

		void beginSpinning() {
			// A weak or missing flick is replaced by a random speed in [10, 20), always positive,
			// so a slow backward drag still spins forward.
			if (Math.abs(angularVelocity) < SPIN_MIN) {
				// Pick a random spin between a minimum and a degree of variation. The max spin will be min + variation.
				angularVelocity = SPIN_MIN + Random.sharedRandom.nextFloat() * SPIN_MIN_VARIATION;
			}
			coast = true;
			hasSentAward = false;
			destinationSlotRotation = Float.MAX_VALUE;
			// The done button is greyed for the whole spin so dismiss does nothing until the wheel
			// stops.
			setDoneButtonEnabled(false);
		}

		void stopSpinner() {
			angularVelocity = 0;
			setRotation(0.0f);
		}

		/**
		 * Called every frame from the outer update; does nothing unless coasting.
		 */
		void updateSpin(float dt) {
			if (coast) {
				float previousVelocity = angularVelocity;
				setRotation(getRotation() + angularVelocity * dt);
				handleTickSound();

				if (Math.abs(angularVelocity) > coastThreshold) {
					// Decay is proportional to speed, e.g. 15 rad/s with dt 0.016 loses 0.24.
					angularVelocity -= dt * angularVelocity * SPIN_DEGRADE;
					// Rotation is kept inside [0, 2π] during the fast phase so the slot math below
					// starts from a normalized angle.
					if (getRotation() > Math.PI * 2) {
						setRotation((float) (getRotation() - Math.PI * 2));
					} else if (getRotation() < 0) {
						setRotation((float) ((Math.PI * 2) + getRotation()));
					}
				} else {
					//hit a slot, determine reward
					if (destinationSlotRotation == Float.MAX_VALUE) {
						// The target is the middle of a slot SPIN_CHOOSE_OFFSET slots ahead in the
						// direction of travel, e.g. rotation 1.0 moving forward gives ceil(1.273 +
						// 2.2) - 0.5 = 3.5 slots, about 2.75 radians.
						destinationSlotRotation = (float) ((angularVelocity > 0 ? Math.ceil(getRotation() / slotSize + SPIN_CHOOSE_OFFSET) - 0.5 : Math.floor(getRotation() / slotSize - SPIN_CHOOSE_OFFSET) + 0.5)
								* slotSize);
					}
					if (!hasSentAward && Math.abs(angularVelocity) < SPIN_REWARD_THRESHOLD) {
						hasSentAward = true;
						// Maps the target back to an index, e.g. 3.5 slots gives ceil 4; backward
						// targets can be negative, e.g. -1.5 slots gives -1, wrapped to 7.
						int slot = (int) Math.ceil(destinationSlotRotation / slotSize);
						while (slot < 0) {
							slot += NUM_SLOTS;
						}
						slot %= NUM_SLOTS;
						((DailySpinnerView) getSuperview()).giveRewardForIndex(slot);
						// Clearing the respin flag here means another spin needs a fresh respin
						// grant.
						saveGame.dailySpin.setCanSpinAgain(false);
					}
					if (Math.abs(angularVelocity) < SPIN_STOP_THRESHOLD) {
						setRotation(destinationSlotRotation);
						angularVelocity = 0;
						coast = false;
						// Pops the focus layer pushed by startSpin and darkens the wheel, which
						// then offers spin again or done.
						FocusManager.getSharedManager().popLayer();
						((DailySpinnerView) getSuperview()).setWheelDarkened(true);
					}
					float diff = Math.abs(getRotation() - destinationSlotRotation);
					// Speed shrinks with the remaining distance, capped at coastThreshold, e.g.
					// 0.5 radians left gives 0.5 rad/s, keeping the sign of travel.
					float speed = Math.min(coastThreshold, diff * SPIN_DEGRADE);
					angularVelocity = angularVelocity < 0 ? -speed : speed;
				}
				// A non-finite result keeps the previous frame's speed rather than corrupting the
				// rotation.
				if (Float.isNaN(angularVelocity) || Float.isInfinite(angularVelocity)) {
					angularVelocity = previousVelocity;
				}
			}
		}
	}

	/**
	 * Shared by all instances and refreshed from config whenever a new configuration loads.
	 */
	private static boolean useHouseAd;
	/**
	 * Ensures the reachability notifier is started only once per process.
	 */
	private static boolean startedReachabilityNotifier;

	public final SaveGame saveGame;
	private Dictionary rewardsDict;
	private List<SlotInfo> slotInfo;
	/**
	 * Currency price of a respin; -1 when the rewards dictionary lacks "respinTicketCost".
	 */
	private int respinCost;
	/**
	 * Number of spins already taken today; 0 means the next spin is the free one.
	 */
	private int spinCount;
	private int consecutiveDays;
	private boolean doneEnabled;
	private boolean hasExtraSpin;
	private int daysNeededForExtraSpin;
	/**
	 * True when the next respin is to be paid in currency in startSpin.
	 */
	private boolean useTickets;
	/**
	 * Set by setupBonusTracker when the seventh day of the week is reached; it switches the wheel
	 * art and blocks spin again.
	 */
	private boolean isGoldPinDay;

	private Animation spinnerAnimation;
	private Animation retryButtonAnimation;
	private SpinnableAnimationView spinnableView;
	private DailySpinnerViewDelegate delegate;
	private FocusLayer myLayer;

	private final static float SPIN_STOP_THRESHOLD = 0.01f; // Where we stop the spin
	private final static float SPIN_REWARD_THRESHOLD = 0.03f; // Below this speed the reward is given
	private final static float SPIN_MIN = 10f; // Minimum spin start
	private final static float SPIN_MIN_VARIATION = 10f; // MAX SPIN = MIN + VARIATION
	private final static float SPIN_DEGRADE = 1.0f; // Higher for less spin time
	private final static float SPIN_CHOOSE_OFFSET = 2.2f; // Slots past the current one at which the wheel settles
	/**
	 * Spins per day without the extra light; totalSpins() uses 5 once it is unlocked.
	 */
	public static final int NUM_TOTAL_SPIN_RETRIES = 4;

	public DailySpinnerView(SaveGame saveGame, Dictionary rewardsDict, int consecutiveDays, int spinCount, boolean isWheelEnabled) {
		super();

		this.saveGame = saveGame;
		NotificationCenter.getDefaultCenter().addObserver(DailySpinnerView.class, "configLoaded", "ConfigManagerNewConfigLoaded", null);
		// Reads the config right away so useHouseAd is current before loadAnimation chooses the
		// retry button animation.
		configLoaded(null);

		startMusic();
		this.rewardsDict = rewardsDict;
		respinCost = rewardsDict.getInt("respinTicketCost", -1);
		this.spinCount = spinCount;
		this.consecutiveDays = consecutiveDays;
		doneEnabled = true;

		hasExtraSpin = saveGame.gameData.dailySpin.unlockedFourthLight;
		daysNeededForExtraSpin = StoreData.getStoreData().getDictionary("dailyRewards").getInt(STORE_FILE_EXTRA_DAILY_SPIN_DAYS_NEEDED_KEY, 5);

		// Tickets are the default only with no offer wall and no house ad; respin switches this
		// per path.
		useTickets = !MainApplication.getMainApplication().hasOfferWall() && !useHouseAd;
		// By default use ticket for respins

		NotificationCenter.getDefaultCenter().addObserver(this, "reachabilityChanged", "kNetworkReachabilityChangedNotification", null);

		synchronized (DailySpinnerManager.class) {
			if (!startedReachabilityNotifier) {
				startedReachabilityNotifier = true;
				Reachability.startNotifier();
			}
		}

		// Must run before enableWheel because loadAnimation creates the delegate.
		loadAnimation();

		if (isWheelEnabled) {
			delegate.enableWheel();
		}
		AdManager.preloadAd(saveGame, AdManager.Point.RESPIN_WATCH_VIDEO);
	}

	private static void configLoaded(Notification note) {
		useHouseAd = ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey("dailyspinner"), true).getBoolean("usehousead", false);
	}

	@Override
	public void didMoveFromWindow(Window oldWindow) {
		// A null old window means the view has just been attached, so its focus layer goes on the
		// stack; leaving a window removes it.
		if (oldWindow == null) {
			FocusManager.getSharedManager().pushLayer(myLayer);
		} else {
			FocusManager.getSharedManager().removeLayer(myLayer);
		}

		super.didMoveFromWindow(oldWindow);
	}

	private void loadAnimation() {
		// A layer is pushed during setup so focus calls made while building have a target, then
		// removed at the end; didMoveFromWindow pushes it again on attach.
		myLayer = FocusManager.getSharedManager().pushLayer();
		myLayer.addValidRootView(this);

		spinnerAnimation = Animation.load("dailyrewards.animation");
		if (!MainApplication.getMainApplication().hasOfferWall() && !useHouseAd) {
			retryButtonAnimation = Animation.load("button_spinagain_tickets.animation");
		} else {
			retryButtonAnimation = Animation.load("button_spinagain.animation");
		}

		// All property edits to spinnerAnimation happen before setSequence, which is where the
		// configured views are built.
		setupBonusTracker();
		setRetryButtonStateEnabled(shouldRetryButtonBeEnabled());
		setRespinButtonRetries(spinCount);
		setupWheel();
		setupDayLabel();
		setupTutorial();

		delegate = new DailySpinnerViewDelegate();
		setDelegate(delegate);

		setSequence(spinnerAnimation.getSequence("main"));
		// Only valid after setSequence, and required before setWheelDarkened, which uses it.
		spinnableView = (SpinnableAnimationView) getViewWithID("wheel");
		setWheelDarkened(spinCount > 0);
		setComeBackTomorrowTextVisible(spinCount == totalSpins());
		FocusManager.getSharedManager().removeLayer(myLayer);
	}

	private boolean shouldRetryButtonBeEnabled() {
		// Respin is offered only with a known cost and after the first spin, e.g. spinCount 1 to 3
		// with totalSpins() 4.
		return respinCost >= 0 && spinCount > 0 && spinCount < totalSpins();
	}

	private void focusOnFocusable(String id) {
		myLayer.setFocus(id, FocusDisplayer.NavigationType.PROGRAMMATIC);
	}

	private void focusOnWheel() {
		focusOnFocusable("wheel");
		showTutorial(false);
	}

	private void focusOnDone() {
		focusOnFocusable("button_close");
		hideTutorial(true);
	}

	private void focusOnSpinAgain() {
		focusOnFocusable("button_spinagain");
		hideTutorial(true);
	}

	private void focusOnNone() {
		FocusManager.getSharedManager().getCurrentLayer().setFocus((String) null, FocusDisplayer.NavigationType.PROGRAMMATIC);
	}

	private void startMusic() {
		SoundManager.setMusic("dailySpinIntro.ogg", CrossfadeStyle.NONE);
	}

	private void setupBonusTracker() {
		// Example: consecutiveDays 9 gives day index 2 (days 0 to 2 lit) and bonus set 9 / 7 + 1 =
		// 2; the set is capped at 4.
		int dayOfWeek = consecutiveDays % 7;
		int bonusPinSet = consecutiveDays / 7 + 1;
		bonusPinSet = Math.min(4, bonusPinSet);
		for (int i = 0; i < 7; i++) {
			if (i == 6) {
				// The seventh light is the gold pin day and is lit only when the day index is 6.
				if (i <= dayOfWeek) {
					isGoldPinDay = true;
					AnimationUtils.setProperty(spinnerAnimation, "main", "daysgp_on", Property.SEQUENCE_NAME, "daysgp_on");
				} else {
					AnimationUtils.setProperty(spinnerAnimation, "main", "daysgp_on", Property.SEQUENCE_NAME, "daysgp_off");
				}
				AnimationUtils.setPropertyInAllSequences(spinnerAnimation, "gpbonus", Property.SEQUENCE_NAME, "gpbonus" + bonusPinSet);
			} else if (i <= dayOfWeek) {
				AnimationUtils.setProperty(spinnerAnimation, "main", "day" + i, Property.SEQUENCE_NAME, "days_on");
			} else {
				AnimationUtils.setProperty(spinnerAnimation, "main", "day" + i, Property.SEQUENCE_NAME, "days_off");
			}
		}
	}

	private void setupWheel() {
		@SuppressWarnings("unchecked")
		List<Object> slots = rewardsDict.getList("slots");
		// Entries past eight are ignored.
		int numSlots = Math.min(slots.size(), NUM_SLOTS);
		slotInfo = new ArrayList<SlotInfo>();
		for (int i = 0; i < numSlots; i++) {
			Dictionary slotDescription = PropertyListFetcher.convertToDictionary(slots.get(i), null);
			Assert.isTrue(slotDescription != null, "Invalid item in daily spinner slot: %s", slots.get(i));
			// An invalid entry still yields a usable ten-ticket slot, keeping slot indexes aligned
			// with the wheel.
			if (slotDescription == null) {
				// Give some recover-able spin info.
				slotDescription = new Dictionary();
				slotDescription.put("type", "tickets");
				slotDescription.put("amount", Integer.valueOf(10));
			}
			SlotInfo slot = SlotInfo.createSlotInfo(slotDescription, slotInfo, saveGame);
			slotInfo.add(slot);
			slot.applyToAnimation(spinnerAnimation, i);
		}

		if (isGoldPinDay) {
			AnimationUtils.setProperty(spinnerAnimation, "wheel_normal", "wheel_premium_png", Property.IMAGE_NAME, "wheel_premium.ctx");
		} else {
			AnimationUtils.setProperty(spinnerAnimation, "wheel_normal", "wheel_premium_png", Property.IMAGE_NAME, "wheel_normal.ctx");
		}
	}

	private void giveRewardForIndex(int slotIndex) {
		// Awards the slot, logs it, then rebuilds that slot from its original description so the
		// wheel can show a new prize, e.g. a ball just won is now owned and that slot falls back
		// to its alternate.
		SlotInfo slot = slotInfo.get(slotIndex);
		slot.giveReward(saveGame);
		saveGame.dailySpin.rewarded();
		long amount = slot.getAnalyticsAmount();

		// ticketCost is reported as 0 when spinCount is 1, since startSpin has already counted the
		// free first spin; negative costs report 0.
		Analytics.logEvent("Daily Spin Completed", String.valueOf(amount), "amount", slot.getAnalyticsType(), "type", spinCount == 1 ? String.valueOf(0)
				: String.valueOf(Math.max(0, respinCost)), "ticketCost", String.valueOf(spinCount), "spinCount", String
						.valueOf(saveGame.experienceManager.getLevel()), "level");

		// The old slot is removed first so the single-ball check does not count it.
		slotInfo.remove(slotIndex);
		Dictionary slotDict = PropertyListFetcher.convertToDictionary(rewardsDict.getList("slots").get(slotIndex), null);
		SlotInfo newSlot = SlotInfo.createSlotInfo(slotDict, slotInfo, saveGame);
		slotInfo.add(slotIndex, newSlot);
		newSlot.applyToAnimation(spinnerAnimation, slotIndex);
	}

	private void setRespinButtonRetries(int num) {
		// Only an increase records a spin on the save game, so the constructor's call with the
		// current count records nothing.
		if (num > spinCount) {
			saveGame.dailySpin.spun();
		}
		spinCount = num;
		for (int i = 0; i < totalLights(); i++) {
			// Lit lights show respins left, e.g. totalSpins() 4 and num 2 lights lights 0 and 1 of
			// 3.
			AnimationUtils.setPropertyInAllSequences(spinnerAnimation, "spinagainlight" + i, Property.SEQUENCE_NAME, i < totalSpins() - num ? "spingagainlighton" : "spingagainlightoff");
		}
	}

	private int totalSpins() {
		return hasExtraSpin ? 5 : NUM_TOTAL_SPIN_RETRIES;
	}

	private int totalLights() {
		return totalSpins() - 1;
	}

	private void setRetryButtonStateEnabled(boolean enabled) {
		// Checks in priority order: gold pin day, then offline without house ads, then enabled or
		// inactive; the light count is built into the sequence name, e.g. "spin again 3 lights".
		if (isGoldPinDay) {
			AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again gpd");
		} else if (!Reachability.isNetworkReachable() && !useHouseAd) {
			AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again nointernet " + totalLights() + " lights");
		} else if (enabled) {
			if (!MainApplication.getMainApplication().hasOfferWall() && !useHouseAd) {
				String text = respinCost >= 0 ? String.valueOf(respinCost) : "";
				AnimationUtils.setPropertyInAllSequences(retryButtonAnimation, "value", Property.TEXT, text);
				AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again tickets " + totalLights() + " lights");
			} else {
				AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again " + totalLights() + " lights");
			}
		} else {
			AnimationUtils.setProperty(spinnerAnimation, "main", "spin again", Property.SEQUENCE_NAME, "spin again inactive " + totalLights() + " lights");
		}
		// Runs a zero-time update so the new sequence shows at once; this can happen before
		// spinnableView exists, which update tolerates.
		update(0);
	}

	private void setupDayLabel() {
		AnimationUtils.setProperty(spinnerAnimation, "main", "day", Property.TEXT, "DAY " + (consecutiveDays + 1));
	}

	private void setupTutorial() {
		if (MainApplication.getMainApplication().hasTouchNavigation()) {
			AnimationUtils.removeView(spinnerAnimation, "tutorial_tv"); // the keyboard/controller tutorial
			if (spinCount == 0) {
				// On touch devices the first-spin tutorial is faded out after a delay of 10f;
				// later spins hide it immediately.
				Director.runOnMainThread("setupTutorial", () -> hideTutorial(false), 10f);
			} else {
				hideTutorial(true);
			}
		} else {
			AnimationUtils.removeView(spinnerAnimation, "tutorial");
			String sequence;
			if (MainApplication.getMainApplication().isControllerPresent()) {
				sequence = "tutorial_pressA";
			} else {
				sequence = "tutorial_pressEnter";
			}

			AnimationUtils.setProperty(spinnerAnimation, "main", "tutorial_tv", Property.SEQUENCE_NAME, sequence);
		}
	}

	private void setWheelDarkened(boolean darkened) {
		// Darkening also disables wheel touches, so the wheel only moves again after enableWheel.
		AnimationUtils.setProperty(spinnerAnimation, "main", "wheel_dark", Property.COLOR_ALPHA, darkened ? 0.4f : 0f);
		spinnableView.setInteractionEnabled(!darkened);

		if (darkened) {
			// Spin again is offered while spins remain and it is not a gold pin day; otherwise the
			// come-back-tomorrow text shows.
			if (spinCount < totalSpins() && !isGoldPinDay) {
				setRetryButtonStateEnabled(true);
				focusOnSpinAgain();
			} else {
				setComeBackTomorrowTextVisible(true);
				focusOnDone();
			}
			setDoneButtonEnabled(true);
		} else {
			focusOnWheel();
		}
	}

	private void setDoneButtonEnabled(boolean enabled) {
		doneEnabled = enabled;
		// The disabled look is a half-brightness tint on the done button's image and label.
		float color = enabled ? 1.0f : 0.5f;
		AnimationUtils.setColor(spinnerAnimation, "main", "button_store_blacklong_up_png1", color, color, color, color);
		AnimationUtils.setColor(spinnerAnimation, "main", "font_franchise_greystroke_72_bfnt2", color, color, color, color);
	}

	private boolean doneButtonEnabled() {
		return (doneEnabled);
	}

	private void setComeBackTomorrowTextVisible(boolean visible) {
		AnimationUtils.setProperty(spinnerAnimation, "main", "font_franchise_greystroke_72_bfnt1", Property.COLOR_ALPHA, visible ? 1.0f : 0.0f);
	}

	private View getTutorialView() {
		// Alternate names, touch and keyboard/controller respectively.
		View tut = getViewWithID("tutorial");
		if (tut == null) {
			tut = getViewWithID("tutorial_tv");
		}
		return tut;
	}

	private void fadeTutorial(boolean fadeIn, boolean immediate) {
		View tutView = getTutorialView();
		float targetOpacity = fadeIn ? 1 : 0;
		// Skips work when already at the target opacity; otherwise it sets it directly or fades
		// over 0.5.
		if (tutView != null && tutView.getOpacity() != targetOpacity) {
			if (immediate) {
				tutView.setOpacity(targetOpacity);
			} else {
				addAction(new FadeAction(tutView, 0.5f, targetOpacity));
			}
		}
	}

	private void hideTutorial(boolean immediate) {
		fadeTutorial(false, immediate);
	}

	private void showTutorial(boolean immediate) {
		fadeTutorial(true, immediate);
	}

	private boolean startSpin() {
		// This layer is popped in updateSpin once the wheel stops, or below when a respin cannot be
		// paid; the spin then does not start and false is returned.
		FocusManager.getSharedManager().pushLayer();
		if (spinCount > 0) {
			String spinName;
			// The name tags the spend for analytics and covers only the first three respins.
			switch (spinCount) {
			case 1:
				spinName = "first";
				break;
			case 2:
				spinName = "second";
				break;
			case 3:
				spinName = "third";
				break;
			default:
				spinName = "";
			}
			// Respins cost max(0, respinCost) when paying with tickets; a shortfall halts the
			// wheel, undoes the focus push and returns false.
			if (useTickets && saveGame.currency.basic.spend(Math.max(0, respinCost), "respin", spinName, "dailySpinner") == CurrencyResult.INSUFFICIENT_AMOUNT) {
				spinnableView.stopSpinner();
				FocusManager.getSharedManager().popLayer();
				setWheelDarkened(true);
				setRetryButtonStateEnabled(true);
				return false;
			} else {
				focusOnNone();
				hideTutorial(false);
				// The free first spin and paid respins both count here, which also updates the
				// lights.
				setRespinButtonRetries(spinCount + 1);
			}
		} else {
			focusOnNone();
			hideTutorial(false);
			setRespinButtonRetries(spinCount + 1);
		}
		return true;
	}

	@Override
	protected void update(float dt) {
		super.update(dt);
		// Guards the calls made during loadAnimation before the wheel view exists.
		if (spinnableView != null) {
			spinnableView.updateSpin(dt);
		}
	}

	private Animation retryButtonAnimation() {
		return retryButtonAnimation;
	}

	@Override
	public boolean escapePressed(KeyEvent event) {
		dismiss();
		return true;
	}

	private void dismiss() {
		// Ignored while a spin is running, because beginSpinning disables done.
		if (doneButtonEnabled()) {
			saveGame.dailySpin.closeDailySpinner();
			SoundManager.setMusic("music.ogg", CrossfadeStyle.NONE);
		}
	}

	private void reachabilityChanged(Notification notification) {
		// Offline without house ads forces the retry button inactive; otherwise its normal state
		// is recomputed, both on the main thread.
		if (!Reachability.isNetworkReachable() && !useHouseAd) {
			Director.runOnMainThread("disableDailySpinnerView", () -> DailySpinnerView.this.setRetryButtonStateEnabled(false));
		} else {
			Director.runOnMainThread("reenableDailySpinnerView", () -> setRetryButtonStateEnabled(shouldRetryButtonBeEnabled()));
		}
	}

	@Override
	public GameSceneLayers getGameSceneLayer() {
		// Shown on the game scene's dialog layer.
		return GameSceneLayers.DIALOG;
	}
}
