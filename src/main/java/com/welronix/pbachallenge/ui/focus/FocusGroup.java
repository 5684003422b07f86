package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A FocusableItem that is a container for other FocusableItems.
 * In plain English, a focus group is a group of focusable items that you navigate among.  Think
 * of a row of boxes - a focus group represents the whole row of boxes while the focusable items
 * represent individual boxes within that row.  A group may contain other focus groups allowing
 * navigation between either levels of the hierarchy.
 */
public class FocusGroup extends FocusNavigationItem {

	private static final Rect TEMP_RECT = new Rect();

	/**
	 * Keyed by identifier, so a group holds at most one child per identifier.
	 */
	private HashMap<String, FocusableItem> children;
	private FocusableItem lastFocus;
	private FocusableItem defaultFocus;
	private FocusableItem currentSource;
	private String identifier;
	private boolean addingItem;

	/**
	 * Creates a new FocusGroup.
	 * @param identifier the value to use as this group's identifier when looking among its siblings.
	 */
	public FocusGroup(String identifier) {
		super(identifier);
		this.identifier = identifier;
		children = new HashMap<String, FocusableItem>();
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public FocusableItem forwardFocus(NavigationType type) {
		// Prunes invalid children and picks a default first. Returns null when the group has no
		// children.
		checkValid();
		if (lastFocus != null) {
			return lastFocus;
		} else if (defaultFocus != null) {
			return defaultFocus;
		}
		return null;
	}

	public void addFocusableItem(FocusableItem item) {
		// While set, checkValid returns true, so callbacks made during the add cannot prune this
		// half-built group.
		addingItem = true;
		FocusableItem previous = children.get(item.getIdentifier());
		// A different item with the same identifier replaces the old one. Re-adding the same item
		// is a no-op replacement.
		if (previous != item && previous != null) {
			removeFocusableItem(previous);
		}
		children.put(item.getIdentifier(), item);
		if (defaultFocus == null) {
			defaultFocus = item;
		}
		if (layer != null) {
			item.addedToLayer(layer);
			layer.addDescendant(item);
		}
		item.setFocusGroup(this);
		addingItem = false;
	}

	@Override
	public FocusableItem getFocusableItem(String identifier) {
		// the group itself answers to its own identifier before any child does
		if (identifier.equals(this.identifier)) {
			return this;
		}
		return children.get(identifier);
	}

	@Override
	public boolean checkValid() {
		if (addingItem) {
			return true;
		}
		List<String> toRemove = null;
		// Keys are collected and removed after the loop, since removing during keySet iteration
		// would throw ConcurrentModificationException.
		for (String key : children.keySet()) {
			final FocusableItem child = children.get(key);
			if (!child.checkValid()) {
				if (toRemove == null) {
					toRemove = new ArrayList<String>();
				}
				toRemove.add(key);
				if (child == lastFocus) {
					lastFocus = null;
				}
				if (child == defaultFocus) {
					defaultFocus = null;
				}
			}
		}
		if (toRemove != null) {
			for (String key : toRemove) {
				removeFocusableItem(children.get(key));
			}
		}
		//If we still have no children, we're not a valid group
		if (children.size() == 0) {
			return false;
		}
		if (defaultFocus == null) {
			//find the item that is most upper-leftmost
			int minimumValue = Integer.MAX_VALUE;
			// Smallest x+y wins. At (10,50) the sum is 60, which beats 70 at (40,30). Ties keep
			// whichever HashMap iteration reaches first.
			for (FocusableItem item : children.values()) {
				item.getRect(TEMP_RECT);
				int value = (int)(TEMP_RECT.x + TEMP_RECT.y);
				if (value < minimumValue) {
					minimumValue = value;
					defaultFocus = item;
				}
			}
		}
		return true;
	}

	@Override
	public void addedToLayer(FocusLayer layer) {
		super.addedToLayer(layer);
		for (FocusableItem item : children.values()) {
			item.addedToLayer(layer);
			layer.addDescendant(item);
		}
	}

	@Override
	public void removedFromLayer(FocusLayer layer) {
		for (FocusableItem item : children.values()) {
			item.removedFromLayer(layer);
			layer.removeDescendant(item);
		}
		this.layer = null;
	}

	public boolean doDefaultNavigation(FocusableItem source, NavigationType type) {
		// currentSource is non-null only during this call; navigateBeforeOverrides relies on it.
		currentSource = source;
		boolean didNavigate = navigate(type);
		currentSource = null;
		return didNavigate;
	}

	@Override
	protected boolean navigateBeforeOverrides(NavigationType type) {
		if (currentSource != null) {
			int dx = 0;
			int dy = 0;
			// screen coordinates have y increasing downward, so UP moves toward smaller y
			switch (type) {
			case UP:
				dy = -1;
				break;
			case DOWN:
				dy = 1;
				break;
			case LEFT:
				dx = -1;
				break;
			case RIGHT:
				dx = 1;
				break;
			default:
				break;
			}
			if (dx != 0 || dy != 0) {
				return navigateAmongSiblings(currentSource, dx, dy);
			}
		}
		return false;
	}

	public void setLastFocused(FocusableItem item) {
		// Each ancestor records this group, so forwardFocus retraces the same path later.
		lastFocus = item;
		FocusGroup parent = getFocusGroup();
		if (parent != null) {
			parent.setLastFocused(this);
		}
	}

	private boolean navigateAmongSiblings(FocusableItem source, int dx, int dy) {
		checkValid();
		source.getRect(TEMP_RECT);
		// "X" here is the axis of movement and "Y" the perpendicular axis, swapped for vertical
		// moves.
		float myMinX = dx != 0 ? TEMP_RECT.x : TEMP_RECT.y;
		float myMaxX = dx != 0 ? TEMP_RECT.rightEdge() : TEMP_RECT.bottomEdge();
		float myMinY = dx == 0 ? TEMP_RECT.x : TEMP_RECT.y;
		float myMaxY = dx == 0 ? TEMP_RECT.rightEdge() : TEMP_RECT.bottomEdge();
		// Starts at +infinity for forward moves and -infinity for backward ones, so any qualifying
		// item beats it.
		float bestValue = ((dx != 0 ? dx : dy) * Float.POSITIVE_INFINITY);
		float bestOverlap = Float.NEGATIVE_INFINITY;
		FocusableItem bestItem = null;
		for (FocusableItem item : children.values()) {
			float focusValue;
			item.getRect(TEMP_RECT);
			if ((dx != 0 ? dx : dy) > 0) {
				focusValue = dx != 0 ? TEMP_RECT.x : TEMP_RECT.y;
				// A candidate must start past the source's leading edge, which also excludes the
				// source. The nearest wins, and ties go to the larger perpendicular overlap.
				if (focusValue > myMinX && (focusValue < bestValue || (focusValue == bestValue && findOverlap(dx != 0, myMinY, myMaxY) > bestOverlap))) {
					bestItem = item;
					bestValue = focusValue;
					bestOverlap = findOverlap(dx != 0, myMinY, myMaxY);
				}
			} else {
				// Moving backward, a candidate's far edge must lie before the source's far edge.
				focusValue = dx != 0 ? TEMP_RECT.rightEdge() : TEMP_RECT.bottomEdge();
				if (focusValue < myMaxX && (focusValue > bestValue || (focusValue == bestValue && findOverlap(dx != 0, myMinY, myMaxY) > bestOverlap))) {
					bestItem = item;
					bestValue = focusValue;
					bestOverlap = findOverlap(dx != 0, myMinY, myMaxY);
				}
			}
		}
		if (bestItem != null && layer != null) {
			layer.setFocus(bestItem, NavigationType.fromXY(dx, dy));
			return true;
		}
		return false;
	}

	private float findOverlap(boolean horizontal, float minValue, float maxValue) {
		float myMin = horizontal ? TEMP_RECT.y : TEMP_RECT.x;
		float myMax = horizontal ? TEMP_RECT.bottomEdge() : TEMP_RECT.rightEdge();
		float start = Math.max(myMin, minValue);
		float end = Math.min(myMax, maxValue);
		// Negative when the spans do not meet, so a smaller gap still ranks higher.
		return end-start;
	}

	public void removeFocusableItem(FocusableItem item) {
		FocusableItem previous = children.remove(item.getIdentifier());
		if (previous != null) {
			if (layer != null) {
				layer.removeDescendant(previous);
			}
			if (lastFocus == previous) {
				lastFocus = null;
			}
			if (defaultFocus == previous) {
				defaultFocus = null;
			}
		}
	}

	public FocusGroup getFocusGroup(String identifier, boolean create) {
		if (identifier == null) {
			return null;
		}
		FocusableItem child = children.get(identifier);
		if (child instanceof FocusGroup) {
			return (FocusGroup) child;
		} else if (create && (child == null || !child.checkValid())) {
			FocusGroup result = new FocusGroup(identifier);
			addFocusableItem(result);
			return result;
		}
		return null;
	}

	@Override
	public void getRect(Rect dest) {
		// An explicit rect wins. Otherwise the children's union is used, and with no children dest
		// is left unchanged.
		if (myRect != null) {
			super.getRect(dest);
		} else {
			calculateRect(dest);
		}
	}

	private void calculateRect(Rect r) {
		boolean first = true;
		Rect childRect = new Rect();
		for (FocusableItem child : children.values()) {
			child.getRect(childRect);
			if (first) {
				r.set(childRect);
				first = false;
			} else {
				r.union(childRect);
			}
		}
	}

	/**
	 * Sets the default item in this group to receive focus.
	 * @param item The item to receive focus by default.
	 */
	public void setDefaultFocus(FocusableItem item) {
		defaultFocus = item;
	}
}
