/*
 * Fires click once when the button becomes pressed, then keeps firing while it stays pressed:
 * first after initialRepeatInterval, then every repeatInterval. Each scheduled repeat captures
 * repeatIndex and does nothing if it has changed, so cancelling means incrementing that counter.
 * clickCount counts the clicks since the last cancel.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.Director;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;

public class RepeatingButton extends PBAAnimationButton
{
	private float initialRepeatInterval = 1;
	private float repeatInterval = 0.5f;

	private int repeatIndex;
	private int clickCount;

	private boolean blockClick;

	public RepeatingButton(PLStateLoader stateLoader)
	{
		super(stateLoader);
	}

	public RepeatingButton(Animation viewAnimation)
	{
		super(viewAnimation);
	}

	public RepeatingButton(String fileName)
	{
		super(fileName);
	}

	@Override
	public void didMoveFromWindow(Window window)
	{
		super.didMoveFromWindow(window);
		if (window != null)
		{
			cancelRepeat();
		}
	}

	@Override
	protected void stateChanged(int oldState, int newState)
	{
		super.stateChanged(oldState, newState);

		boolean wasPressed = (oldState & STATE_CLICKED) != 0;
		boolean isPressed = (newState & STATE_CLICKED) != 0;
		if (!wasPressed && isPressed)
		{
			click();
			scheduleRepeat(initialRepeatInterval);
		}
		else if (wasPressed && !isPressed)
		{
			cancelRepeat();
		}
	}

	public void setRepeatIntervals(float initialRepeatInterval, float repeatInterval)
	{
		this.initialRepeatInterval = initialRepeatInterval;
		this.repeatInterval = repeatInterval;
	}

	private void cancelRepeat()
	{
		clickCount = 0;
		// Incrementing invalidates every callback already queued, because each compares its
		// captured index.
		repeatIndex += 1;
	}

	private void scheduleRepeat(float delay)
	{
		final int repeatIndex = this.repeatIndex;
		Director.runOnMainThread("scheduleRepeat", () ->
		{
			if (repeatIndex == this.repeatIndex)
			{
				click();
				scheduleRepeat(repeatInterval);
			}
		}, delay);
	}

	@Override
	public boolean touchEnded(Touch touch, TouchEvent event)
	{
		// Any click the superclass makes during touchEnded is ignored; clicks come from
		// stateChanged and the repeat timer instead.
		blockClick = true;
		super.touchEnded(touch, event);
		blockClick = false;
		return true;
	}

	@Override
	public boolean click()
	{
		if (!blockClick)
		{
			clickCount += 1;
			return super.click();
		}
		else
		{
			return false;
		}
	}

	public int getClickCount()
	{
		return clickCount;
	}

}
