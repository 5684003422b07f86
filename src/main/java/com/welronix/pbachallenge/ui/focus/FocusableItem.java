package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.util.Rect;

/**
 * Something the focus can rest on when the game is driven by a game pad, remote or keyboard: a
 * single view (FocusLeaf) or a group of items (FocusGroup). Items live in a FocusLayer under their
 * identifier; the FocusManager sends the direction pressed to the current layer's focused item,
 * which moves the focus.
 */
public interface FocusableItem
{
    /**
     * How the FocusDisplayer shows the focus on an item.
     */
    enum Style
    {
        /** The empty ring around the item. */
        EMPTY,
        /** The filled ring. */
        FILLED_IN,
        /** No ring; the item shows its focus itself, or not at all. */
        INVISIBLE
    }

    /**
     * The identifier the item is found by in its layer and group.
     */
    String getIdentifier();

    /**
     * Whether the item can still take focus (for a leaf, whether its view is still shown). Invalid
     * items are pruned from their layer and group.
     */
    boolean checkValid();

    void addedToLayer(FocusLayer layer);

    void removedFromLayer(FocusLayer layer);

    void setFocusGroup(FocusGroup focusGroup);

    /**
     * Removes the item from its group or layer.
     */
    void remove();

    /**
     * Called when focus is about to be set on this item for the given reason. Returns the item
     * that takes the focus instead, or null (or this item) to keep it here.
     */
    FocusableItem forwardFocus(NavigationType reason);

    void setFocused(boolean hasFocus);

    /**
     * Moves the focus away from this item in the given direction. Returns true if the navigation
     * was handled.
     */
    boolean navigate(NavigationType type);

    /**
     * Tells the item that the navigation button for a direction went down or up. Returns true if
     * the item acted on it.
     */
    boolean setNavigationButtonPressed(NavigationType direction, boolean pressed);

    /**
     * Copies the item's area, in window coordinates, into result.
     */
    void getRect(Rect result);

    Style getFocusStyle();
}
