/*
 * Lets a focus leaf scroll a ScrollView up and down. It scrolls one step per navigation, keeps
 * scrolling while the button is held, and passes the move on once the content already sits at its
 * top or bottom. navigateBeforeGroup does single steps through scrollUp and scrollDown.
 * setNavigationButtonPressed starts a repeating action that calls the same methods until release.
 * targetPage (the offset requested so far) and startedScrolling are shared by both paths, and at a
 * limit atExtreme hands the move to whatever was registered for that Extreme.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.ReflectionUtils;

import java.lang.reflect.Method;

public class ScrollViewFocusLeaf extends FocusLeaf
{
	/**
	 * Each constant's ordinal indexes focusOnExtreme and onExtreme, and its navigation type is the
	 * direction passed on when scrolling further that way is impossible.
	 */
	public enum Extreme
	{
		TOP(FocusDisplayer.NavigationType.UP),
		BOTTOM(FocusDisplayer.NavigationType.DOWN);
		
		private FocusDisplayer.NavigationType myNavType;

		private Extreme(FocusDisplayer.NavigationType navType)
		{
			this.myNavType = navType;
		}

		public FocusDisplayer.NavigationType toNavigationType()
		{
			return myNavType;
		}
	}
	
	private static final int SCROLL_DELTA = 20;
	private String[] focusOnExtreme = new String[Extreme.values().length];
	private Method[] onExtreme = new Method[Extreme.values().length];
	private ScrollView scrollView;
	private Action scrollAction;
	private int targetPage = 0;
	private boolean startedScrolling;
	
	public ScrollViewFocusLeaf(String name)
	{
		super(name);
		
	}
	
	public void setScrollView(ScrollView scrollView)
	{
		super.setView(scrollView);
		// This runs while scrollView still refers to the previous view, so its repeating action is
		// removed from that view before the field is replaced.
		stopScrolling();
		this.scrollView = scrollView;
	}
	
	public ScrollView getScrollView()
	{
		return scrollView;
	}
	
	public void setView(View v)
	{
		if (v instanceof ScrollView)
			setScrollView((ScrollView) v);
		else
			super.setView(v);
	}

	@Override
	public boolean setNavigationButtonPressed(FocusDisplayer.NavigationType navType, boolean pressed) {
		boolean result = super.setNavigationButtonPressed(navType, pressed);
		if (!result && (navType == FocusDisplayer.NavigationType.UP || navType == FocusDisplayer.NavigationType.DOWN))
		{
			// Up and down are consumed here whenever the parent leaves them unhandled, even if
			// nothing scrolls.
			result = true;
			if (pressed && scrollView != null)
			{
				// A step has already run since the last stop, so no second repeating action is
				// started.
				if (startedScrolling)
					return true;
				if (navType == FocusDisplayer.NavigationType.UP)
				{
					if (targetPage > 0)
						startScrolling(navType);
				}
				else
				{
					int maxY = (int) (scrollView.getContentView().getHeight() - scrollView.getHeight());
					if (targetPage < maxY)
						startScrolling(navType);
				}
			}
			else
				stopScrolling();
		}
		return result;
	}
	
	private void startScrolling(FocusDisplayer.NavigationType navType)
	{
		stopScrolling();
		// scrollUp or scrollDown is named by string for ReflectionUtils and repeated every 0.1
		// seconds until stopScrolling removes the action, so renaming those methods breaks held
		// scrolling.
		scrollAction = new CallFunctionAction(new ReflectionUtils.MethodRunner(this, navType == FocusDisplayer.NavigationType.UP ? "scrollUp" : "scrollDown")).thenWait(0.1f).repeatForever();
		scrollView.addAction(scrollAction);
	}
	
	private void stopScrolling()
	{
		if (scrollView != null)
			scrollView.removeAction(scrollAction);
		scrollAction = null;
		startedScrolling = false;
	}
	
	@Override
	protected boolean navigateBeforeGroup(FocusDisplayer.NavigationType navType)
	{
		// A navigation arriving while scrolling is active only stops it and is consumed.
		if (startedScrolling)
		{
			stopScrolling();
			return true;
		}
		if (scrollView != null)
		{
			if (navType == FocusDisplayer.NavigationType.UP)
				return scrollUp();
			if (navType == FocusDisplayer.NavigationType.DOWN)
				return scrollDown();
		}
		return false;
	}
	
	protected boolean scrollDown()
	{
		int maxY = (int)(scrollView.getContentView().getHeight() - scrollView.getHeight());
		if (targetPage < maxY)
		{
			startedScrolling = true;
			// Example: a screen multiplier of 2 gives a step of 40, so from 380 with maxY 400 the
			// target becomes min(420, 400) = 400.
			targetPage = (int)Math.min(targetPage + Director.getScreenMultiplier() * SCROLL_DELTA, maxY);
			scrollView.scrollToPage(scrollView.getCurrentPageIndexX(), targetPage, true);
			return true;
		}
		// Already at the bottom, so snap there without animation and let the BOTTOM handler or
		// focus target take the move.
		scrollView.scrollToPage(scrollView.getCurrentPageIndexX(), maxY, false);
		return atExtreme(Extreme.BOTTOM);
	}
	
	protected boolean scrollUp()
	{
		if (targetPage > 0)
		{
			startedScrolling = true;
			targetPage = (int)Math.max(targetPage - Director.getScreenMultiplier() * SCROLL_DELTA, 0);
			scrollView.scrollToPage(scrollView.getCurrentPageIndexX(), targetPage, true);
			return true;
		}
		scrollView.scrollToPage(scrollView.getCurrentPageIndexX(), 0, false);
		return atExtreme(Extreme.TOP);
	}
	
	protected boolean atExtreme(Extreme which)
	{
		// 1 means the navigation was handled
		return performNavigation(onExtreme, focusOnExtreme, which.ordinal(), which.toNavigationType()) == 1;
	}
	
	/**
	 * If the ScrollView is at the given extreme when the user keeps scrolling that way, focus on this view instead
	 * @param which  Extreme.TOP or Extreme.BOTTOM
	 * @param focusName the path of the view to focus on, assuming it is present
	 */
	public void setFocusOnExtreme(Extreme which, String focusName)
	{
		focusOnExtreme[which.ordinal()] = focusName;
	}
	public void setOnExtreme(Extreme which, String methodName)
	{
		onExtreme[which.ordinal()] = findMethod(methodName);
	}

}
