package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils.AnimationCountdownTimer;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.util.Assert;
import com.welronix.util.Rect;

public class BallButton extends DragSourceButton {
	/**
	 * Creates an animation for use as the button image for a ball. This can
	 * load several different animations depending on the state of the ball.
	 * 
	 * @param save
	 *            The current saveGame object.
	 * @param ball
	 *            The ball that the button is for.
	 * @param justUnlocked
	 *            true if the ball was just unlocked, in which case this should
	 *            create the "opening unlock" animation
	 * @param timeOffset
	 *            The animation time passed on to Animation.load
	 * @param countdownTimerRef
	 *            On return, this will be set to the AnimationCountdownTimer
	 *            created to manage the timer within the button, if one was
	 *            created.
	 * @return The animation for the button.
	 */
	public static Animation createButtonAnimationForBall(SaveGame save, BowlingBall ball, boolean justUnlocked,
			float timeOffset, AnimationCountdownTimer[] countdownTimerRef) {
		Animation animation;
		// Branches are checked in order and the first match wins, so a just-unlocked ball gets the
		// unlock animation even if owned, and limited or sale balls take precedence over currency,
		// action and level locks.
		if (justUnlocked) {
			animation = Animation.load("button_ball_unlock.animation", true, timeOffset);
		} else if (ball.owned(save)) {
			animation = Animation.load("button_ball_owned.animation", true, timeOffset);
		} else if (ball.getLimitedTime() || ball.saleEndTimestamp() != 0) {
			animation = Animation.load("button_ball_locked_limited.animation", true, timeOffset);
			String currency = ball.purchasableWithTickets(save) ? "ticket"
					: "pin";
			AnimationUtils.setPropertyInAllSequences(animation, "currencyType", Property.SEQUENCE_NAME, currency);

			// A limited-time ball with an expiration keeps the limited indicator;
			// otherwise a sale end time marks the ball as on sale.
			boolean showOnSale = false;
			long endTime = ball.getExpirationTimestamp();
			if (endTime == 0 || !ball.getLimitedTime()) {
				endTime = ball.saleEndTimestamp();
				if (endTime != 0) {
					showOnSale = true;
				}
			}
			// With neither an expiration nor a sale end, the timer view is removed and the plain
			// limited indicator is shown.
			if (endTime != 0) {
				// countdownTimerRef[0] is only assigned here; other branches leave it untouched,
				// so the caller must pass an array of at least one element.
				countdownTimerRef[0] = new AnimationCountdownTimer(animation, "timer", "countdown", endTime, ball
						.noTimeLeftString());
			} else {
				AnimationUtils.removeView(animation, "timer");
			}

			AnimationUtils.setPropertyInAllSequences(animation, "limitedIndicator", Property.SEQUENCE_NAME,
					showOnSale ? "onsale" : "limitedIndicator");
		} else if (ball.purchasableWithTickets(save)) {
			animation = Animation.load("button_ball_locked_currency.animation", true, timeOffset);
		} else if (ball.getSpecialUnlockConditionDescription() != null) {
			animation = Animation.load("button_ball_locked_action.animation", true, timeOffset);
			// The action button keeps its pin icon only when the ball can also be bought with
			// pins.
			if (!ball.purchasableWithPins(save)) {
				AnimationUtils.removeView(animation, "currency_pin_png");
			}
		} else if (ball.getLevel() > save.experienceManager.getLevel()) {
			animation = Animation.load("button_ball_locked_level.animation", true, timeOffset);
			AnimationUtils.setPropertyInAllSequences(animation, "levelNumber", Property.TEXT, "LVL " + ball.getLevel());
		} else if (ball.purchasableWithPins(save)) {
			animation = Animation.load("button_ball_locked_currency.animation", true, timeOffset);
			AnimationUtils.setPropertyInAllSequences(animation, "pin", Property.SEQUENCE_NAME, "pin");
		} else {
			Assert
					.isTrue(
							false,
							"Ball didn't fit any expected groups: %s: owned=%s, limitedTime=%s, saleEndTimestamp=%d, purchasableWithTickets=%s, specialUnlockConditionDescription=%s, level=%d, playerlevel=%d",
							ball.getIdentifier(), ball.owned(save) ? "YES" : "NO", ball.getLimitedTime() ? "YES" : "NO",
							ball.saleEndTimestamp(), ball.purchasableWithTickets(save) ? "YES" : "NO", ball
									.getSpecialUnlockConditionDescription(), ball.getLevel(), save.experienceManager
									.getLevel());
			// Fallback.
			animation = Animation.load("button_ball_locked_currency.animation", true, timeOffset);
		}

		// The icon is applied to every branch's animation, including the fallback.
		String ballImageName = ball.getIconName();
		AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", ballImageName);
		AnimationUtils.setPropertyInAllSequences(animation, "ballimage", Property.IMAGE_NAME, ballImageName);
		return animation;
	}

	public final SaveGame saveGame;
	private float outset;
	private BowlingBall ball;

	public BallButton(SaveGame save) {
		this.saveGame = save;
	}

	@Override
	public Rect getBoundingBox(Rect result) {
		super.getBoundingBox(result);
		// Negative insets grow the touch area by outset on every side.
		return result.inset(-outset, -outset, -outset, -outset);
	}

	@Override
	public boolean allowDragging() {
		// Only owned balls can be dragged; setBowlingBall must be called before this is queried.
		return ball.owned(saveGame);
	}

	@Override
	public boolean allowVerticalDrags() {
		return false;
	}

	@Override
	public Object getDraggedObject() {
		return ball;
	}

	public float getBoundingBoxOutset() {
		return outset;
	}

	public void setBoundingBoxOutset(float outset) {
		this.outset = outset;
	}

	public BowlingBall getBowlingBall() {
		return ball;
	}

	public void setBowlingBall(BowlingBall ball) {
		this.ball = ball;
	}
}
