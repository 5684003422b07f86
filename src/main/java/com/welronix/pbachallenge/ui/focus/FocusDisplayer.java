/*
 * Draws a focus ring around the focused item and turns key and touch input into focus navigation.
 * Keys go to the FocusManager first, then to this view, then to an optional forwarding view.
 * Swipes longer than a threshold become directional navigation, and short touches become a
 * synthetic confirm. setFocus picks one of two ring images by the item's style and either snaps it
 * into place or fades and moves it, keeping the running actions per ring in the actions table. On
 * each render the empty ring follows the displayed item if that item's rect has changed.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;

public class FocusDisplayer extends View {
	/**
	 * This scratch rect is shared by all instances. setFocus(item, …) fills it and passes it on,
	 * and the other setFocus copies it onto itself before growing it, so its contents hold only
	 * until the next call.
	 */
	private static final Rect TEMP_RECT = new Rect();

	public enum NavigationType {
		PROGRAMMATIC,
		LEFT,
		RIGHT,
		UP,
		DOWN,
		CONFIRM,
		CANCEL;

		/**
		 * The axis with the larger magnitude wins, and ties fall to the vertical branch. For
		 * example, (3,-3) gives UP and (0,0) also gives UP.
		 */
		public static NavigationType fromXY(int dx, int dy) {
			if (Math.abs(dx) > Math.abs(dy)){
				if (dx > 0){
					return RIGHT;
				} else {
					return LEFT;
				}
			} else {
				if (dy > 0){
					return DOWN;
				} else {
					return UP;
				}
			}
		}

		public static NavigationType fromKeyCode(int key) {
			// Codes that have a KEY_MAP entry are translated first, and unmapped codes pass
			// through unchanged as the default value.
			int translatedKey = KeyEvent.KEY_MAP.get(key, key);
			// Android key codes: 4 back, 19-22 d-pad, 66 enter
			switch (translatedKey) {
			case KeyEvent.KEY_LEFT: return LEFT;
			case KeyEvent.KEY_RIGHT: return RIGHT;
			case KeyEvent.KEY_UP: return UP;
			case KeyEvent.KEY_DOWN: return DOWN;
			case KeyEvent.KEY_ENTER: return CONFIRM;
			case KeyEvent.KEY_BACK: return CANCEL;
			default:
				// Any key that is not a direction, enter or back maps to PROGRAMMATIC.
				return PROGRAMMATIC;
			}
		}
	}

	private static final float ANIMATION_DURATION = 0.1f;
	/**
	 * These are the slots within each ring's action pair: slot 0 holds its fade and slot 1 its
	 * frame animation, so a new action can remove the one it replaces.
	 */
	private static final int OPACITY_ACTION_INDEX = 0;
	private static final int LOCATION_ACTION_INDEX = 1;

	private FocusManager manager;

	private View forwardKeyEventsView;

	private FocusState focusState;

	/**
	 * Holds the ring rect as last targeted, already grown by the insets. Animations start from it,
	 * and render compares against it.
	 */
	private Rect currentFocus;

	private ImageView empty;
	private ImageView filled;
	private FocusableItem displayedItem;

	/**
	 * These are the edge insets of the empty ring image, and every target rect is enlarged by them
	 * on all four sides.
	 */
	private Insets focusInsets;

	private static final int EMPTY_ACTIONS_INDEX = 0;
	private static final int FILLED_ACTIONS_INDEX = 1;

	/**
	 * Row 0 holds the empty ring's fade and frame actions, and row 1 holds the filled ring's.
	 */
	private Action[][] actions = new Action[][] { { null, null }, { null, null }, };

	public FocusDisplayer(FocusManager manager) {
		this.currentFocus = new Rect();

		this.manager = manager;

		Animation animation = Animation.load("focus_rings.animation", true); //$NON-NLS-1$
		AnimationView view = new AnimationView();
		view.setSequence(animation.getSequence("empty")); //$NON-NLS-1$
		empty = (ImageView) view.getView("ring"); //$NON-NLS-1$
		// Each ring view is read right after its sequence is set, so empty and filled come from
		// the empty and fill sequences respectively.
		view.setSequence(null);
		view.setSequence(animation.getSequence("fill")); //$NON-NLS-1$
		filled = (ImageView) view.getView("ring"); //$NON-NLS-1$
		view.setSequence(null);
		focusInsets = empty.getEdgeInsets(null);

		// When the cheat flag is set, the displayer is sized to the full screen.
		if (CheatCodes.disableDirectInteraction) {
			setSize(Director.screenSize);
		}
	}

	@Override
	public void didMoveFromWindow(Window previousWindow) {
		Window w = getWindow();
		if (w != null) {
			// Registering with the new window is what routes that window's key events to keyEvent
			// below.
			w.setSendKeyEvents(this, true);
		}
		super.didMoveFromWindow(previousWindow);
	}

	@Override
	public boolean keyEvent(KeyEvent event) {
		if (manager.keyEvent(event)) {
			return true;
		} else if (super.keyEvent(event)) {
			return true;
		} else if (forwardKeyEventsView != null && forwardKeyEventsView.isInteractionEnabled()) {
			// Forwarding happens only while that view has interaction enabled.
			return forwardKeyEventsView.keyEvent(event);
		}
		return false;
	}

	public void setFocus(FocusableItem item, boolean animate) {
		this.displayedItem = item;
		if (item != null) {
			item.getRect(TEMP_RECT);
		}
		// A null item passes a null rect with INVISIBLE style, which ends in NO_FOCUS.
		setFocus(item == null ? null : TEMP_RECT, item == null ? FocusableItem.Style.INVISIBLE : item.getFocusStyle(), animate);
	}

	public void setFocus(Rect targetRect, FocusableItem.Style style, boolean animate) {
		if (targetRect != null) {
			TEMP_RECT.set(targetRect);
			TEMP_RECT.inset(-focusInsets.top, -focusInsets.left, -focusInsets.bottom, -focusInsets.right);
			targetRect = TEMP_RECT;
		}

		View parent = getSuperview();
		if (parent != null) {
			// Moving the displayer to the front keeps the ring drawn above its sibling views.
			parent.bringSubviewToFront(this);
		}

		if (animate) {
			if (focusState == FocusState.SINGLE_FOCUS) {
				// The ring's current rect, possibly taken mid-animation, becomes the start point,
				// so a new move continues from where the ring actually is.
				empty.getRect(currentFocus);
			} else if (focusState == FocusState.MULTI_FOCUS) {
				filled.getRect(currentFocus);
			}

			// Each ring is told whether it was shown, from the old state, and whether it will be,
			// from the new style. Position animates unless the previous state was NO_FOCUS.
			animateFocusRect(empty, focusState == FocusState.SINGLE_FOCUS,
					style == FocusableItem.Style.EMPTY && targetRect != null, currentFocus, focusState != FocusState.NO_FOCUS, targetRect,
					actions[EMPTY_ACTIONS_INDEX]);
			animateFocusRect(filled, focusState == FocusState.MULTI_FOCUS,
					style == FocusableItem.Style.FILLED_IN && targetRect != null, currentFocus, focusState != FocusState.NO_FOCUS,
					targetRect, actions[FILLED_ACTIONS_INDEX]);

			if (targetRect != null) {
				currentFocus.set(targetRect);
				// FILLED_IN maps to MULTI_FOCUS, EMPTY to SINGLE_FOCUS, and any other style to
				// INVISIBLE_FOCUS, in which neither ring is shown.
				focusState = style == FocusableItem.Style.FILLED_IN ? FocusState.MULTI_FOCUS : (style == FocusableItem.Style.EMPTY ? FocusState.SINGLE_FOCUS : FocusState.INVISIBLE_FOCUS);
			} else {
				focusState = FocusState.NO_FOCUS;
			}
		} else {
			// Without animation, both rings are detached and at most one is re-added, fully
			// opaque, at the target rect.
			empty.removeFromParent();
			filled.removeFromParent();

			ImageView toAdd = null;
			if (targetRect != null) {
				toAdd = style == FocusableItem.Style.FILLED_IN ? filled : (style == FocusableItem.Style.EMPTY ? empty : null);
				focusState = style == FocusableItem.Style.FILLED_IN ? FocusState.MULTI_FOCUS : (style == FocusableItem.Style.EMPTY ? FocusState.SINGLE_FOCUS : FocusState.INVISIBLE_FOCUS);
				currentFocus.set(targetRect);
			} else {
				focusState = FocusState.NO_FOCUS;
			}

			if (toAdd != null) {
				toAdd.setOpacity(1.0f);
				addSubview(toAdd);
				toAdd.setRect(targetRect);
			}
		}
	}

	private void animateFocusRect(final ImageView view, boolean wasDisplayed, boolean willBeDisplayed, Rect currentRect,
			boolean animatePosition, Rect targetRect, Action[] finalAction) {
		// Opacity work happens only when the ring's visibility flips.
		if (wasDisplayed != willBeDisplayed) {
			final float opacity = willBeDisplayed ? 1.0f : 0.0f;
			// If the ring is already attached at the wanted opacity there is nothing to fade, so
			// any pending fade is simply cancelled.
			if (view.getOpacity() == opacity && view.getParentNode() != null) {
				view.removeAction(finalAction[OPACITY_ACTION_INDEX]);
				finalAction[OPACITY_ACTION_INDEX] = null;
			} else {
				view.removeAction(finalAction[OPACITY_ACTION_INDEX]);
				if (willBeDisplayed) {
					// A detached ring is attached at opacity 0 so that it fades in from
					// transparent.
					if (view.getParentNode() == null) {
						view.setOpacity(0.0f);
						addSubview(view);
					}
					finalAction[OPACITY_ACTION_INDEX] = new FadeAction(view, ANIMATION_DURATION, 1.0f);
					view.addAction(finalAction[OPACITY_ACTION_INDEX]);
				} else {
					// Hiding fades the ring to 0 and then removes it from its parent, which is why
					// showing it again must re-add it.
					finalAction[OPACITY_ACTION_INDEX] = new FadeAction(view, ANIMATION_DURATION, 0.0f).then(new CommonAction.RemoveFromParentAction(
							view));
					view.addAction(finalAction[OPACITY_ACTION_INDEX]);
				}
			}
		}
		// The ring snaps to the target when it was hidden and there was no prior focus. With a
		// null target the position is left alone, and the fade-out handles hiding. Otherwise a new
		// frame animation from currentRect to targetRect replaces any running one.
		if (!wasDisplayed && !animatePosition || targetRect == null) {
			if (targetRect != null) {
				view.removeAction(finalAction[LOCATION_ACTION_INDEX]);
				finalAction[LOCATION_ACTION_INDEX] = null;
				view.setRect(targetRect);
			}
		} else {
			view.removeAction(finalAction[LOCATION_ACTION_INDEX]);
			finalAction[LOCATION_ACTION_INDEX] = new AnimateFrameAction(view, currentRect, targetRect);
			view.addAction(finalAction[LOCATION_ACTION_INDEX]);
		}
	}

	public void setNextKeyView(View forwardKeyEventsView) {
		this.forwardKeyEventsView = forwardKeyEventsView;
	}

	/**
	 * Swipe threshold, compared against the touch distance after it is divided by
	 * Director.getScreenMultiplier().
	 */
	private static final float TAP_DISTANCE = 25.0f;

	private Point downPoint;

	@Override
	public boolean touchBegan(Touch t, TouchEvent event) {
		downPoint = t.getPosition();
		return true;
	}

	@Override
	public boolean touchEnded(Touch t, TouchEvent event) {
		Point p = t.getPosition();
		// dx and dy are down minus up, so a finger moving right gives a negative dx. For example,
		// down at (100,100) and up at (160,110) gives dx=-60, dy=-10 and a distance of about 60.8
		// at multiplier 1, which is RIGHT.
		float dx = downPoint.x - p.x;
		float dy = downPoint.y - p.y;
		float distance = (float) Math.hypot(dx, dy) / Director.getScreenMultiplier();
		if (distance > TAP_DISTANCE){
			if (Math.abs(dx) > Math.abs(dy)){
				if (dx < 0){
					manager.navigate(NavigationType.RIGHT);
				} else {
					manager.navigate(NavigationType.LEFT);
				}
			} else {
				if (dy < 0){
					manager.navigate(NavigationType.DOWN);
				} else {
					manager.navigate(NavigationType.UP);
				}
			}
		} else {
			// Movement at or below the threshold counts as a tap.
			manager.syntheticClick(NavigationType.CONFIRM);
		}
		return true;
	}

	@Override
	public void render() {
		// The ring follows the item only while the item's checkValid returns true.
		if (displayedItem != null && displayedItem.checkValid()) {
			displayedItem.getRect(TEMP_RECT);
			TEMP_RECT.inset(-focusInsets.top, -focusInsets.left, -focusInsets.bottom, -focusInsets.right);
			// The same inset as in setFocus is applied, so this compares like with like against
			// currentFocus.
			if (!TEMP_RECT.equals(currentFocus)) {
				updateTargetRect(empty, actions[EMPTY_ACTIONS_INDEX], TEMP_RECT);
			}
		}
		super.render();
	}

	private void updateTargetRect(ImageView view, Action[] actions, Rect r) {
		// With no frame animation, or a finished one, the ring jumps straight to r. Otherwise only
		// the running animation's end point moves, so the move still ends at the new rect.
		if (actions[LOCATION_ACTION_INDEX] == null || actions[LOCATION_ACTION_INDEX].isDone()) {
			view.setPositionAndSize(r.x, r.y, r.width, r.height);
		} else {
			((AnimateFrameAction) actions[LOCATION_ACTION_INDEX]).updateEnd(r);
		}
	}

	private enum FocusState {
		/**
		 * NO_FOCUS has no target, and INVISIBLE_FOCUS has a target but draws no ring. SINGLE_FOCUS
		 * shows the empty ring, and MULTI_FOCUS shows the filled one.
		 */
		NO_FOCUS, INVISIBLE_FOCUS, SINGLE_FOCUS, MULTI_FOCUS
	}

	private static class AnimateFrameAction extends BezierAction {

		private View view;

		private AnimateFrameAction(View view, Rect start, Rect target) {
			// Each row is one coordinate: x, y, width and height. The target fills the second and
			// third control points, and updateEnd overwrites both together.
			super(ANIMATION_DURATION, new float[][] {
					{ start.x, target.x, target.x },
					{ start.y, target.y, target.y },
					{ start.width, target.width, target.width },
					{ start.height, target.height, target.height }
			});
			this.view = view;
		}

		@Override
		protected void update(float[] currentValue) {
			// Interpolated values are rounded to whole units before they are applied.
			view.setPositionAndSize(Math.round(currentValue[0]), Math.round(currentValue[1]), Math.round(currentValue[2]), Math.round(currentValue[3]));
		}

		public void updateEnd(Rect r) {
			// Overwriting both target control points redirects the curve while it runs, leaving
			// the start point unchanged.
			controlPoints[0][1] = controlPoints[0][2] = r.x;
			controlPoints[1][1] = controlPoints[1][2] = r.y;
			controlPoints[2][1] = controlPoints[2][2] = r.width;
			controlPoints[3][1] = controlPoints[3][2] = r.height;
		}
	}
}
