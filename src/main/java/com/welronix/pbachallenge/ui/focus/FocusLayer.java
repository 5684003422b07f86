/*
 * Keeps one level of focus state: each item added directly sits in a top-level index, every item
 * including nested descendants sits in an identifier index, one item is current and one is the
 * default. setFocus follows forwardFocus chains to a final item, but only while the layer is
 * active (switched by FocusManager through setCurrent) does it tell the displayer and mark items
 * focused. Stale items are pruned lazily: lookups, duplicate registration and navigation call
 * checkValid and, on a stale hit, checkItemsValid sweeps the top-level index. View validity rests
 * on a window being attached or on a registered root ancestor.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.ui.View;
import com.welronix.util.Assert;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class FocusLayer
{
    /**
     * Supplies the displayer that setFocus drives while this layer is active.
     */
    private FocusManager manager;
    
    /**
     * Set to the first item added unless setDefaultFocus replaces it; focused when navigation
     * arrives with nothing current, or when the layer becomes current.
     */
    private FocusableItem defaultItem;
    private FocusableItem currentItem;
    
    /**
     * Keyed by identifier; topLevelItems holds only items passed to addFocusItem, while allItems
     * also holds descendants registered through addDescendant.
     */
    private HashMap<String, FocusableItem> topLevelItems = new HashMap<String, FocusableItem>();
    private HashMap<String, FocusableItem> allItems = new HashMap<String, FocusableItem>();
    
    /**
     * Identifiers gathered while checkingInvalid is true and removed from both maps at the end of
     * checkItemsValid.
     */
    private Collection<String> invalidItems = new ArrayList<String>();
    private boolean checkingInvalid;
    /**
     * True only while FocusManager has made this the current layer; when false, focus changes are
     * recorded but not shown.
     */
    private boolean active;
    /**
     * Views whose whole subtree counts as valid even when not attached to a window.
     */
    private HashSet<View> validRoots = new HashSet<View>();
    
    public FocusLayer(FocusManager manager)
    {
        this.manager = manager;
    }
    
    public FocusManager getManager()
    {
        return this.manager;
    }
    
    public void addFocusItem(FocusableItem item)
    {
        // The item learns its layer before it is indexed, so a checkValid made on it afterwards
        // can consult isViewValid.
        item.addedToLayer(this);
        addToAllItems(item);
        // put replaces any earlier top-level item with the same identifier; addToAllItems has
        // already asserted against two valid items sharing it.
        topLevelItems.put(item.getIdentifier(), item);
        if (defaultItem == null)
            defaultItem = item;
    }
    
    /**
     * Returns the existing top-level group. If create is set and the identifier is unused, or its
     * item is no longer valid, a new group is registered under that identifier. Returns null when
     * create is not set and no group exists, or when a valid non-group
     * item holds the identifier.
     */
    public FocusGroup getFocusGroup(String identifier, boolean create)
    {
        if (identifier == null)
            return null;
        FocusableItem item = topLevelItems.get(identifier);
        if (item instanceof FocusGroup)
            return (FocusGroup)item;
        // When an invalid item holds the identifier, addFocusItem sees the stale entry in
        // addToAllItems, runs a sweep and then registers the new group in its place.
        if (create && (item == null || !item.checkValid()))
        {
            FocusGroup group = new FocusGroup(identifier);
            addFocusItem(group);
            return group;
        }
        return null;
    }
    
    public FocusGroup getFocusGroupAtKeyPath(String keyPath, boolean create)
    {
        if (keyPath == null)
            return null;
        return getFocusGroupAtKeyPath(null, keyPath, create);
    }
    
    private FocusGroup getFocusGroupAtKeyPath(FocusGroup parent, String keyPath, boolean create)
    {
        // A path splits at its first dot: for "menu.options.sound", "menu" is resolved in this
        // layer, then "options.sound" inside that group, then "sound" inside "options"; with
        // create false, any missing segment ends the walk with null.
        int separator = keyPath.indexOf('.');
        if (separator == -1)
            return getFocusGroup(parent, keyPath, create);
        else
        {
            FocusGroup first = getFocusGroup(parent, keyPath.substring(0, separator), create);
            if (first == null)
                return null;
            return getFocusGroupAtKeyPath(first, keyPath.substring(separator + 1), create);
        }
        
    }
    
    private FocusGroup getFocusGroup(FocusGroup parent, String identifier, boolean create)
    {
        // Only the first segment is resolved against the layer; later segments are resolved inside
        // their parent group.
        if (parent == null)
            return getFocusGroup(identifier, create);
        return parent.getFocusGroup(identifier, create);
    }
    
    public void setFocus(String identifier, NavigationType reason)
    {
        // An unknown or invalid identifier resolves to null, which clears focus.
        setFocus(getFocusItem(identifier), reason);
    }
    
    public void setFocus(FocusableItem newItem, NavigationType reason)
    {
        setFocus(newItem, reason, true);
    }
    
    public void setFocus(FocusableItem newItem, NavigationType reason, boolean useAnimation)
    {
        FocusDisplayer displayer = manager.getDisplayer();
        FocusableItem oldItem = currentItem;
        
        if (newItem != null)
        {
            // Each item may hand focus on through forwardFocus; the loop stops only at an item
            // that returns null or itself, so any chain passed in must end that way.
            while (true)
            {
                FocusableItem next = newItem.forwardFocus(reason);
                if (next == null || next == newItem)
                    break;
                else
                    newItem = next;
            }
            // Recorded even while inactive, so setCurrent(true) can restore it later.
            currentItem = newItem;
            if (active)
            {
                // Refocusing the same item skips the lost-focus call but still moves the displayer
                // and calls setFocused(true) again.
                if (newItem != oldItem && oldItem != null)
                    oldItem.setFocused(false);

                displayer.setFocus(newItem, useAnimation);
                newItem.setFocused(true);
            }
        }
        else
        {
            // Clearing focus unfocuses the old item even on an inactive layer.
            currentItem = null;
            if (oldItem != null)
                oldItem.setFocused(false);

            if (active)
                displayer.setFocus(null, useAnimation);
         }
    }
    
    public FocusableItem getFocus()
    {
        return currentItem;
    }
    
    public void setNavigationButtonPressed(NavigationType direction, boolean pressed)
    {
        FocusableItem item = currentItem;
        if (item != null)
            item.setNavigationButtonPressed(direction, pressed);
    }
    
    public boolean navigate(NavigationType type)
    {
        // With nothing focused, any direction except CANCEL only focuses the default item instead
        // of moving, and counts as handled.
        if (currentItem == null && type != NavigationType.CANCEL && defaultItem != null)
        {
            // A stale default is replaced, after a sweep, by the top-level item with the smallest
            // x+y: rects at (10,200) and (100,50) give sums 210 and 150, so the second wins; if no
            // top-level item remains, the old default is kept.
            if (!defaultItem.checkValid())
            {
                checkItemsValid();
                int lowestValue = Integer.MAX_VALUE;
                Rect rect = new Rect();
                for (FocusableItem item : topLevelItems.values())
                {
                    item.getRect(rect);
                    int value = (int)(rect.x + rect.y);
                    if (value < lowestValue)
                    {
                        defaultItem = item;
                        lowestValue = value;
                    }
                }
            }
            setFocus(defaultItem, type);
            return true;
        }
        // Returns false only when nothing is current and either the type is CANCEL or no default
        // exists.
        if (currentItem != null)
            return currentItem.navigate(type);
        return false;
    }
    
    public FocusableItem getFocusItem(String identifier)
    {
        // A stale direct hit triggers a sweep and yields null rather than the stale item.
        FocusableItem result = allItems.get(identifier);
        if (result != null && !result.checkValid())
        {
            checkItemsValid();
            return null;
        }
        else if (result == null && identifier != null && identifier.contains("."))
        {   // This might be a path
            // Identifiers holding a dot are also tried as group key paths, without creating
            // anything.
            result = getFocusGroupAtKeyPath(identifier, false);
            if (result == null || result.checkValid())
                return result;
            else
                return null;
        }
        return result;
    }
    
    public void removeFocusItem(FocusableItem item)
    {
        if (item != null)
        {
            // During a sweep the removal is only queued, so the map being iterated there is not
            // changed.
            if (checkingInvalid)
                invalidItems.add(item.getIdentifier());
            else
            {
                topLevelItems.remove(item.getIdentifier());
                allItems.remove(item.getIdentifier());
            }
            // Drops the reference without calling setFocused(false) or moving the displayer.
            if (currentItem == item)
                currentItem = null;
        }
    }
    
    private void checkItemsValid()
    {
        // While the flag is set, removals requested through removeFocusItem or removeDescendant
        // are queued instead of editing topLevelItems during iteration of its key set.
        checkingInvalid = true;
        for (String identifier : topLevelItems.keySet())
        {
            if (!topLevelItems.get(identifier).checkValid())
            {
                invalidItems.add(identifier);
            }
        }
        if (invalidItems.size() > 0)
        {
            for (String identifier : invalidItems)
            {
                topLevelItems.remove(identifier);
                allItems.remove(identifier);
            }
            invalidItems.clear();
        }
        checkingInvalid = false;
    }
    
    /**
     * Indexes a nested item by identifier only, so getFocusItem finds it but it is not a top-level
     * candidate for the default.
     */
    void addDescendant(FocusableItem item)
    {
        addToAllItems(item);
    }
    
    private void addToAllItems(FocusableItem item)
    {
        String identifier = item.getIdentifier();
        // The same object again is ignored; a stale holder of the identifier triggers a sweep; a
        // second valid holder fails the assertion; in the last two cases the new item then
        // overwrites the entry.
        FocusableItem oldItem = allItems.get(identifier);
        if (oldItem != null)
        {
            if (oldItem == item)
                return;
            else if (!oldItem.checkValid())
            {
                checkItemsValid();
            }
            else
                Assert.isTrue(false, "Two valid focus items with the same identifier. Something isn't going to work right! (identifier=%s, new=%s, old=%s)", identifier, item, oldItem);
        }
        allItems.put(item.getIdentifier(), item);
    }
    
    void removeDescendant(FocusableItem item)
    {
        if (checkingInvalid)
            invalidItems.add(item.getIdentifier());
        else
        {
            allItems.remove(item.getIdentifier());
            topLevelItems.remove(item.getIdentifier());
        }
        if (currentItem == item)
            currentItem = null;
    }
    
    /**
     * FocusManager calls this on push and pop; it acts only when the state actually changes.
     */
    void setCurrent(boolean isCurrent)
    {
        if (active != isCurrent)
        {
            active = isCurrent;
            if (isCurrent)
            {
                FocusableItem nextItem = currentItem;
                if (nextItem == null)
                    nextItem = defaultItem;
                // Clearing currentItem first makes setFocus see no old item, so the item being
                // restored is not told it lost focus just before regaining it.
                currentItem = null;
                setFocus(nextItem, NavigationType.PROGRAMMATIC);
            }
            else
            {
                // Deactivation unfocuses the item but keeps it as currentItem for the next
                // activation.
                if (currentItem != null)
                    currentItem.setFocused(false);
            }
        }
    }
    
    public void setDefaultFocus(FocusableItem item)
    {
        defaultItem = item;
        // Applied at once only when the layer is active and nothing is focused; otherwise it takes
        // effect on later navigation or activation.
        if (active && currentItem == null && item != null)
            setFocus(item, NavigationType.PROGRAMMATIC);
    }
    
    public FocusableItem getDefaultFocus()
    {
        return defaultItem;
    }
    
    /**
     * A view is valid when attached to a window, or else when it or an ancestor is a registered
     * valid root.
     */
    public boolean isViewValid(View view)
    {
        if (view == null)
            return false;
        View w = view.getWindow();
        if (w != null)
            return true;
        return findValidAncestor(view);
    }
    
    private boolean findValidAncestor(View view)
    {
        if (view == null)
            return false;
        if (validRoots.contains(view))
            return true;
        return findValidAncestor(view.getSuperview());
    }
    
    public void addValidRootView(View view)
    {
        validRoots.add(view);
    }
    
    public void removeValidRootView(View view)
    {
        validRoots.remove(view);
    }
    
    public void clearValidRootViews()
    {
        validRoots.clear();
    }
    
}
