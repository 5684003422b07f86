/*
 * Base for focus items: per-direction slots indexed by NavigationType ordinal hold a target
 * identifier, a reflective action, a key-down-changed action and a pressed flag. navigate tries in
 * order a subclass hook, the direction's action or target identifier, a second subclass hook, and
 * finally the owning group's default navigation. Actions are methods of the target object,
 * resolved by name and called with zero, one or two arguments. The item also tracks its focus
 * state, layer and group.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.util.Rect;
import com.welronix.util.ReflectionUtils;

import java.lang.reflect.Method;

public abstract class FocusNavigationItem implements FocusableItem
{
    /**
     * Results of performNavigation: UNHANDLED lets navigate fall through to the group, HANDLED
     * returns true, DISABLED returns false at once.
     */
    protected static final int NAVIGATION_UNHANDLED = 0;
    protected static final int NAVIGATION_HANDLED = 1;
    protected static final int NAVIGATION_DISABLED = 2; //Navigation was attempted, but disabled
    
    private String identifier;
    private Style style = Style.EMPTY;
    
    protected Rect myRect;
    
    private String [] focusOnNavigate;
    private Method [] onNavigate;
    private Method onFocusChanged;
    private Method [] onKeyDownChanged;
    private boolean [] keyDown;
    protected FocusLayer layer;
    private FocusGroup myGroup;
    /**
     * Object whose methods are looked up and called; it must be set before the action setters,
     * which resolve methods immediately.
     */
    private Object target;
    
    private boolean hasFocus;
    
    public FocusNavigationItem(String name)
    {
        this.identifier = name;
        int length = NavigationType.values().length;
        focusOnNavigate = new String[length];
        onNavigate = new Method[length];
        onKeyDownChanged = new Method[length];
        keyDown = new boolean[length];
    }
    
    public void setNextFocus(NavigationType type, String targetID)
    {
        // A null identifier means no override; the literal string "null" blocks navigation in that
        // direction.
        focusOnNavigate[type.ordinal()] = targetID;
    }

    public boolean setNavigationButtonPressed(NavigationType direction, boolean pressed)
    {
        // Only changes of state run the callback, so a repeated DOWN does nothing; true means the
        // state changed and a callback ran.
        if (keyDown[direction.ordinal()] != pressed)
        {
            keyDown[direction.ordinal()] = pressed;
            return executeMethod(onKeyDownChanged[direction.ordinal()], direction);
        }
        return false;
    }
    
    public boolean getNavigationButtonPressed(NavigationType direction)
    {
        return keyDown[direction.ordinal()];
    }

    private boolean executeMethod(Method m, NavigationType direction)
    {
        if (m != null)
        {
            // Two parameters receive (this, direction), one receives this, none receives nothing,
            // matching the three forms findMethod searches.
            int numArgs = m.getParameterTypes().length;
            if(numArgs > 1)
                ReflectionUtils.executeMethod(m, target, this, direction);
            else if(numArgs > 0)
                ReflectionUtils.executeMethod(m, target, this);
            else
                ReflectionUtils.executeMethod(m, target);
            return true;
        }
        else
            return false;
    }
    
    public boolean navigate(NavigationType type)
    {
        if(navigateBeforeOverrides(type))
            return true;
        
        int result = performNavigation(onNavigate, focusOnNavigate, type.ordinal(), type);
        
        // A blocked direction returns false without asking the group: setNextFocus(LEFT, "null")
        // stops left movement at this item.
        switch(result)
        {
            case NAVIGATION_DISABLED:
                return false;
            case NAVIGATION_HANDLED:
                return true;
            case NAVIGATION_UNHANDLED:
            default:
        }
        
        if(navigateBeforeGroup(type))
            return true;
        else if (myGroup != null)
            return myGroup.doDefaultNavigation(this, type);
        else
            return false;
    }
    
    protected boolean navigateBeforeOverrides(NavigationType type)
    {
        return false;
    }
    
    protected boolean navigateBeforeGroup(NavigationType type)
    {
        return false;
    }
    
    protected int performNavigation(Method[] navigationMethods, String[] targetIdentifiers, int index, NavigationType type)
    {
        // An item not in a layer cannot resolve targets, so its override slots are ignored.
        if (layer == null)
            return NAVIGATION_UNHANDLED;

        if(executeMethod(navigationMethods[index], type))
            return NAVIGATION_HANDLED;
        
        String newFocus = targetIdentifiers[index];
        if ("null".equals(newFocus))
        {   //If newFocus is explicitly set to null, the navigation was attempted, but no further navigation is requested
            return NAVIGATION_DISABLED;
        }
        // A named target that cannot be found or is stale disables navigation; a found target that
        // reports invalid falls through as unhandled.
        FocusableItem item = layer.getFocusItem(newFocus);
        if (item != null)
        {
            if (item.checkValid())
            {
                layer.setFocus(item, type);
                return NAVIGATION_HANDLED;
            }
        }
        else if (newFocus != null)
            return NAVIGATION_DISABLED; //Invalid focus designator
        
        return NAVIGATION_UNHANDLED;
    }
    
    /**
     * Copies this item's rectangle into result, if one has been set.
     */
    public void getRect(Rect result)
    {
        // Sub-classes should overide to give the correct result.
        if (myRect != null)
            result.set(myRect);
    }
    
    public void setRect(Rect newRect)
    {
        // myRect is created on the first non-null rect and later updated in place; null clears it.
        if (myRect == null)
        {
            if (newRect != null)
                myRect = new Rect(newRect);
        }
        else if (newRect == null)
            myRect = null;
        else
            myRect.set(newRect);
    }
    
    /**
     * Updates the focus state. On losing focus, any pressed navigation buttons are released;
     * on gaining focus, the owning group remembers this item. The focus-changed action runs afterwards.
     */
    public void setFocused(boolean hasFocus)
    {
        this.hasFocus = hasFocus;
        if (!hasFocus)
        {
            for (int i = 0; i < keyDown.length; i++)
            {
                if (keyDown[i])
                    setNavigationButtonPressed(NavigationType.values()[i], false);
            }
            lostFocus();
        }
        else
        {
            if (myGroup != null)
                myGroup.setLastFocused(this);
            gainedFocus();
        }
        // Runs on both gaining and losing focus, passing PROGRAMMATIC as the direction.
        executeMethod(onFocusChanged, NavigationType.PROGRAMMATIC);
    }
    
    protected void gainedFocus()
    {
    }
    
    protected void lostFocus()
    {
    }
    
    public boolean getHasFocus()
    {
        return hasFocus;
    }
    
    public Style getFocusStyle()
    {
        return style;
    }
    
    public void setFocusStyle(Style style)
    {
        this.style = style;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public FocusableItem getFocusableItem(String identifier)
    {
        // A plain item matches only its own identifier.
        return this.identifier.equals(identifier) ? this : null;
    }

    public void addedToLayer(FocusLayer layer)
    {
        this.layer = layer;
    }

    public FocusableItem forwardFocus(NavigationType reason)
    {
        // The base item never forwards, so setFocus stops at it.
        return null;
    }
    
    public void setTarget(Object target)
    {
        this.target = target;
    }
    
    public void setNavigationAction(NavigationType type, String methodName)
    {
        onNavigate[type.ordinal()] = findMethod(methodName);
    }
    
    public void setNavigationKeyDownChangedAction(NavigationType type, String methodName)
    {
        onKeyDownChanged[type.ordinal()] = findMethod(methodName);
    }
    
    public void setOnFocusChanged(String method)
    {
        this.onFocusChanged = findMethod(method);
    }
    
    /**
     * Signatures are tried in order (FocusNavigationItem), (), (FocusNavigationItem,
     * NavigationType); the first match wins, and null results when none matches.
     */
    protected Method findMethod(String methodName)
    {
        if (methodName == null)
            return null;
        Method m = ReflectionUtils.findMethod(target, methodName, FocusNavigationItem.class);
        if (m == null)
            m = ReflectionUtils.findMethod(target, methodName);
        if (m == null)
            m = ReflectionUtils.findMethod(target, methodName, FocusNavigationItem.class, NavigationType.class);
        return m;
    }

    public void setFocusGroup(FocusGroup focusGroup)
    {
        myGroup = focusGroup;
    }
    
    public FocusGroup getFocusGroup()
    {
        return myGroup;
    }
    
    public FocusLayer getFocusLayer()
    {
        return layer;
    }
    
    /**
     * Removal goes through the group when grouped, else the layer; clearing both references then
     * makes navigate return false.
     */
    public void remove()
    {
        if (myGroup != null)
            myGroup.removeFocusableItem(this);
        else if (layer != null)
            layer.removeFocusItem(this);
        myGroup = null;
        layer = null;
    }

}
