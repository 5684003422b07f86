/*
 * Displays a 0–1 value as a bar whose fill and glow widths come from the "fillGlow" sequence of an
 * animation file. The widths at time 0 and at the end of that sequence are taken as the empty and
 * full widths, and every width shown is interpolated linearly between them. At rest the "static"
 * sequence is shown with its fill width set for the current value; a change can instead animate
 * "fillGlow" from one value to another. When a fill finishes, the delegate either settles on the
 * static sequence or chains a further fill toward a value set in the meantime, then posts
 * FILL_FINISHED_NOTIFICATION. The bar can also be bound to a getter on another object, re-read
 * when a notification arrives and again when charging should reach the next whole unit of fill
 * width.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerBar extends AnimationView
{
	public static final String FILL_FINISHED_NOTIFICATION = "powerBarFillFinished";

	/**
	 * Shared by every instance as scratch space, so its contents are only meaningful right after
	 * staticSequence.getSize fills it.
	 */
	private static final Size TEMP_SIZE = new Size();

	private Animation animation;
	private String style;

	/**
	 * value is the target value; while animating, animationFromValue and animationToValue are kept
	 * so a style change or resize can rebuild the same fill.
	 */
	private float value;
	private boolean animating;
	private float animationFromValue;
	private float animationToValue;

	/**
	 * Fill widths at value 0 and 1; fullWidth and fullGlowWidth grow when the animation is
	 * stretched.
	 */
	private float emptyWidth;
	private float fullWidth;

	private float emptyGlowWidth;
	private float fullGlowWidth;

	/**
	 * Guards against re-entering the stretch logic while setPositionAndSize is already running.
	 */
	private boolean adjustingSize;

	private Object boundObject;
	private Method boundMethodValueFetcher;
	private Object scheduledUpdate;
	private TimeGetter boundChargeTimeGetter;
	private float boundChargeTime;

	public PowerBar(String animation)
	{
		setInteractionEnabled(false);
		setStyle(animation);
		setDelegate(new PowerBarDelegate());
	}

	public void setStyle(String style)
	{
		// A bare name gets the suffix, so "red" loads "red.animation".
		if (!style.endsWith(".animation"))
		{
			style += ".animation";
		}
		if (!style.equals(this.style))
		{
			// Size and current time are captured before the animation is replaced, so the size can
			// be reapplied and an in-progress fill can resume at the same point.
			Size size = getSize();

			this.style = style;
			float time = getCurrentTime();

			animation = Animation.load(style, true);
			AnimationSequence sequence = animation.getSequence("fillGlow");
			float duration = sequence.getDuration();

			AnimatedViewInfo fillView = sequence.getView("powerbar_fill");
			AnimatedViewInfo glowView = sequence.getView("powerbar_glow");

			emptyWidth = sequence.getFloatProperty(fillView, Property.SIZE_X, 0);
			fullWidth = sequence.getFloatProperty(fillView, Property.SIZE_X, duration);
			emptyGlowWidth = sequence.getFloatProperty(glowView, Property.SIZE_X, 0);
			fullGlowWidth = sequence.getFloatProperty(glowView, Property.SIZE_X, duration);

			// The fill is rebuilt because its widths come from the newly loaded animation.
			if (animating)
			{
				fill(animationFromValue, animationToValue);
				setCurrentTime(time);
			}
			else
			{
				updateStaticSequence();
			}

			setSize(size);
		}
	}

	/**
	 * Gets the current value of the bar. Note that when animating, this is the value of the animation <i>end</i>, which
	 * may be different from the displayed value.
	 * 
	 * @return The current value of the bar (0-1)
	 */
	public float getValue()
	{
		return value;
	}

	public void setValue(float newValue, boolean animated)
	{
		// An unchanged value is ignored, so repeating an animated call does not restart the fill.
		if (value != newValue)
		{
			if (!animated)
			{
				value = newValue;
				// During a fill only value changes; when the fill ends, the delegate sees value
				// differ from animationToValue and animates on to it.
				if (!animating)
				{
					updateStaticSequence();
				}
			}
			else
			{
				// Starting from the displayed value rather than the old target avoids a jump when
				// a fill is redirected mid-way.
				fill(getDisplayedValue(), newValue);
				value = newValue;
			}
		}
	}

	private float getDisplayedValue()
	{
		if (animating)
		{
			AnimationSequence sequence = animation.getSequence("fillGlow");
			float displayedSize = sequence.getFloatProperty(animation.getView("powerbar_fill"), Property.SIZE_X,
					getCurrentTime());

			// Maps the width back to a value, e.g. empty 10, full 110, displayed 60 gives 0.5.
			return (displayedSize - emptyWidth) / (fullWidth - emptyWidth);
		}
		else
		{
			return value;
		}
	}

	private void updateStaticSequence()
	{
		AnimationSequence staticSequence = animation.getSequence("static");
		// The cast truncates, e.g. empty 10, full 110, value 0.255 gives 35.5, set as 35.
		staticSequence.setProperty(animation.getView("powerbar_fill"), Property.SIZE_X, 0,
				(int) (emptyWidth + value * (fullWidth - emptyWidth)));
		animating = false;
		setSequence(staticSequence);
	}

	/**
	 * Moves the bar to a new value with an animation
	 * 
	 * @param from
	 *            The value to start at
	 * @param to
	 *            The value to end at
	 * 
	 */
	private void fill(float from, float to)
	{
		AnimationSequence fillGlowSequence = animation.getSequence("fillGlow");
		AnimatedViewInfo fillView = animation.getView("powerbar_fill");
		AnimatedViewInfo glowView = animation.getView("powerbar_glow");
		float duration = fillGlowSequence.getDuration();

		fillGlowSequence.setProperty(fillView, Property.SIZE_X, 0, (int) (emptyWidth + from * (fullWidth - emptyWidth)));
		fillGlowSequence.setProperty(fillView, Property.SIZE_X, duration, (int) (emptyWidth + to
				* (fullWidth - emptyWidth)));

		fillGlowSequence.setProperty(glowView, Property.SIZE_X, 0, (int) (emptyGlowWidth + from
				* (fullGlowWidth - emptyGlowWidth)));
		fillGlowSequence.setProperty(glowView, Property.SIZE_X, duration, (int) (emptyGlowWidth + to
				* (fullGlowWidth - emptyGlowWidth)));

		// If fillGlow is already playing, rewinding to 0 restarts it with the new keyframes.
		if (getSequence() != fillGlowSequence)
		{
			setSequence(fillGlowSequence);
		}
		else
		{
			setCurrentTime(0);
		}

		animating = true;
		animationFromValue = from;
		animationToValue = to;
	}

	public boolean isAnimating()
	{
		return animating;
	}

	private class PowerBarDelegate extends AnimationDelegate
	{
		@Override
		public void didFinishSequence(AnimationView view, AnimationSequence sequence)
		{
			if (sequence.getName().equals("fillGlow"))
			{
				// An exact float comparison; any change made during the fill triggers a second
				// fill from the old end value.
				if (PowerBar.this.value == PowerBar.this.animationToValue)
				{
					updateStaticSequence();
				}
				else
				{
					fill(animationToValue, value);
				}
				NotificationCenter.getDefaultCenter().postNotification(FILL_FINISHED_NOTIFICATION, PowerBar.this);
			}
		}
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height)
	{
		if (!adjustingSize)
		{
			adjustingSize = true;

			// Only growth beyond the static sequence's own size is counted, because of Math.max
			// with 0.
			AnimationSequence staticSequence = animation.getSequence("static");
			staticSequence.getSize(TEMP_SIZE);
			float deltaX = Math.max(width - TEMP_SIZE.width, 0);
			float deltaY = Math.max(height - TEMP_SIZE.height, 0);

			super.setPositionAndSize(x, y, width, height);

			if (deltaX != 0 || deltaY != 0)
			{
				// The current sequence is detached while the animation is stretched, and fill or
				// updateStaticSequence sets one again just below.
				setSequence(null);

				animation.stretchAnimation(deltaX, deltaY);

				// Only the full widths grow, so all extra width widens the range between empty and
				// full.
				fullWidth += deltaX;
				fullGlowWidth += deltaX;

				if (animating)
				{
					fill(animationFromValue, animationToValue);
				}
				else
				{
					updateStaticSequence();
				}
			}

			adjustingSize = false;
		}
		else
		{
			super.setPositionAndSize(x, y, width, height);
		}
	}

	/**
	 * @return the value change that corresponds to one unit of fill width.
	 */
	public float getResolution()
	{
		// E.g. empty 10 and full 110 give 0.01 of value per unit of width.
		return 1f / (fullWidth - emptyWidth);
	}

	/**
	 * Supplies the time a full charge from 0 to 1 takes, used to turn a value gap into a delay.
	 */
	public interface TimeGetter
	{
		public float getTimeToChargeFromEmptyToFull();
	}

	/**
	 * Binds the power bar display to a value read by reflection from the given object. The bar refreshes when the
	 * given notification is posted, and schedules an update for when the charging value reaches the next displayable
	 * step.
	 * 
	 */
	public void bindToObject(Object object, String valueFetcher, String notificationName, TimeGetter chargeTimeGetter)
	{
		// Any previous binding's observer and pending update are dropped first so only the new
		// object drives the bar.
		if (boundObject != null)
		{
			NotificationCenter.getDefaultCenter().removeObserver(this, null, boundObject);
			if (scheduledUpdate != null)
			{
				Director.cancelRunOnMainThread(scheduledUpdate);
				scheduledUpdate = null;
			}
		}
		boundObject = object;
		boundMethodValueFetcher = ReflectionUtils.findMethod(boundObject, valueFetcher);
		boundChargeTimeGetter = chargeTimeGetter;
		// chargeTimeGetter is used even when object is null, so it must not be null.
		boundChargeTime = chargeTimeGetter.getTimeToChargeFromEmptyToFull();
		if (boundObject != null)
		{
			// The observer is registered by method name; a null method or object later reads as
			// power 0.
			NotificationCenter.getDefaultCenter().addObserver(this, "boundValueChanged", notificationName, boundObject);
			updateBoundPowerLevel(false);
		}

	}

	void boundValueChanged(final Notification notification)
	{
		// Work is always done on the main thread; from another thread the call is re-posted there
		// with the same notification.
		if (Director.isMainThread())
		{
			boundChargeTime = boundChargeTimeGetter.getTimeToChargeFromEmptyToFull();
			updateBoundPowerLevel(true);
		}
		else
		{
			Director.runOnMainThread("boundValueChanged", () -> boundValueChanged(notification));
		}
	}

	/**
	 * A non-animated version of updateBoundPowerLevel. Used as the scheduled update when the charging value reaches
	 * the next displayable step.
	 */
	void updateBoundPowerLevelStatic()
	{
		updateBoundPowerLevel(false);
	}

	private void updateBoundPowerLevel(boolean animated)
	{
		// Any pending update is cancelled so only one is ever scheduled.
		if (scheduledUpdate != null)
		{
			Director.cancelRunOnMainThread(scheduledUpdate);
			scheduledUpdate = null;
		}
		float power = 0;
		if (boundMethodValueFetcher != null && boundObject != null)
		{
			try
			{
				// Any of the caught exceptions leave power at 0.
				power = PropertyListFetcher.convertToFloat(boundMethodValueFetcher.invoke(boundObject), 0);
			}
			catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
			{
			}
		}
		setValue(power, animated);
		// E.g. resolution 0.01, power 0.253 gives (int)25.3 + 1 = 26 steps, so 0.26; a gap of
		// 0.007 with charge time 10 delays 0.07.
		if (power < 1)
		{
			float resolution = getResolution();
			float nextValue = ((int) (power / resolution) + 1) * resolution;
			float timeToNextValue = (nextValue - power) * boundChargeTime;
			scheduledUpdate = Director.runOnMainThread("updateBoundPowerLevel", this::updateBoundPowerLevelStatic,
					timeToNextValue);
		}
	}

}
