/*
 * Builds a view tree from a layout dictionary. Each entry that has a "type" becomes a child view,
 * made by a creator registered for that type name or by the overridable createItem hook on this
 * view or its parent layout views. Construction first creates and styles the children and adds
 * them in ascending "order". It then applies position, size, anchor, scale and rotation from the
 * dictionary, with passthroughSetRect set so setSize does not re-run layout; later size changes
 * through setPositionAndSize apply them again. Position and size numbers become pixels through
 * findAbsoluteValues, which reads the static side result that isRelativeValue leaves in
 * RELATIVE_VALUE_IS_VALID. Style names are built from the child style plus the current item key
 * and resolved up a parent chain in the shared root properties.
 */
package com.welronix.ui.view;

import android.util.SparseArray;

import com.welronix.system.StringFetcher;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.HashMap;

public class LayoutView extends View
{
    /**
     * Plug-in factory for one item type; it gets the layout view being built so it can reuse its
     * helpers such as getStyleDictionary or getString.
     */
    public interface LayoutItemCreator
    {
        public View createItem(String type, Dictionary itemDict, LayoutView layoutView);
    }

    /**
     * Side result of the last isRelativeValue call, shared by every instance: true when that
     * value's percent/absolute flags settled the question, false when the caller must fall back to
     * another rule.
     */
    private static boolean RELATIVE_VALUE_IS_VALID;

    private String rootStyle;
    private String childStyle;
    private Dictionary itemsDict;
    private Size defaultSize;
    /**
     * Key of the item being created; getStyle builds "style.key" names from it and
     * applyGenericProperties uses it as the default view ID, so it must be set before a creator
     * runs.
     */
    private String currentItem;
    private StringFetcher stringFetcher;
    private HashMap<String, View> items;
    /**
     * While true, setPositionAndSize skips re-layout; it is set during setupNode and around sizing
     * a child layout view, so one size change is not laid out twice.
     */
    private boolean passthroughSetRect;
    private LayoutView parentLayoutView;
    /**
     * Layout view that asked this one to create an item through createItemRecurse; it is non-null
     * only during that call and leads getRecursiveRootLayoutView back to the requester.
     */
    private LayoutView recursiveLayoutView;

    private static StringFetcher defaultStringFetcher;

    /**
     * Shared by all instances and keyed by the "type" string; registering a type that already
     * exists replaces its creator.
     */
    private static HashMap<String, LayoutItemCreator> creators = new HashMap<String, LayoutItemCreator>(64);
    private static boolean logSetup = false;
    /**
     * Style table read once at class load; every style lookup and merge in this class reads from
     * it.
     */
    private static Dictionary rootProperties = Layout.getDefaultProperties();

    // Built-in item types.
    static
    {
        addItemCreator(new LayoutItemCreator()
        {
            @Override
            public View createItem(String type, Dictionary itemDict, LayoutView layoutView)
            {
                return layoutView.createView(itemDict);
            }
        }, "view");
        addItemCreator(new LayoutItemCreator()
        {
            @Override
            public View createItem(String type, Dictionary itemDict, LayoutView layoutView)
            {
                return layoutView.createImage(itemDict);
            }
        }, "image");
        addItemCreator(new LayoutItemCreator()
        {
            @Override
            public View createItem(String type, Dictionary itemDict, LayoutView layoutView)
            {
                return layoutView.createLabel(itemDict);
            }
        }, "label");
        addItemCreator(new LayoutItemCreator()
        {
            @Override
            public View createItem(String type, Dictionary itemDict, LayoutView layoutView)
            {
                return layoutView.createButton(itemDict);
            }
        }, "button");
        addItemCreator(new LayoutItemCreator()
        {
            @Override
            public View createItem(String type, Dictionary itemDict, LayoutView layoutView)
            {
                return layoutView.createScrollView(itemDict);
            }
        }, "scrollview");
        addItemCreator(new LayoutItemCreator()
        {
            @Override
            public View createItem(String type, Dictionary itemDict, LayoutView layoutView)
            {
                return layoutView.createLayoutView(itemDict);
            }
        }, "content");
    }

    /**
     * Used by any layout view whose dictionary has no "StringsFile" string, or whose fetcher
     * lookup returns null; views already built keep the fetcher they captured.
     */
    public static void setStringFetcher(StringFetcher stringFetcher)
    {
        defaultStringFetcher = stringFetcher;
    }

    /**
     * Only items created after this call use the new creator; built-in types can be overridden
     * this way.
     */
    public static void addItemCreator(LayoutItemCreator creator, String type)
    {
        creators.put(type, creator);
    }

    public static void removeItemCreator(String type)
    {
        creators.remove(type);
    }

    public static void setLogSetup(boolean logSetup)
    {
        LayoutView.logSetup = logSetup;
    }

    /**
     * Passes a null root style, so getStyle gives a null root style to nested content views unless
     * their props name a style.
     */
    public LayoutView(String childStyle)
    {
        this(null, childStyle);
    }

    public LayoutView(String rootStyle, String childStyle)
    {
        this(rootStyle, childStyle, Director.screenSize);
    }

    /**
     * The items dictionary is the child style merged with the root style from the default layout
     * properties, and the default size is used as the starting frame.
     */
    public LayoutView(String rootStyle, String childStyle, Size defaultSize)
    {
        this(null, rootStyle, childStyle, defaultSize, Layout.getDefaultProperties().getMergedChildDictionary(
                childStyle, rootStyle));
    }

    /**
     * Order matters: children must exist before setupNode can find them by ID and place them.
     */
    protected LayoutView(LayoutView parentLayoutView, String rootStyle, String childStyle, Size defaultSize,
                         Dictionary itemsDict)
    {
        this.parentLayoutView = parentLayoutView;
        this.rootStyle = rootStyle;
        this.childStyle = childStyle;
        this.defaultSize = defaultSize;
        this.itemsDict = itemsDict;

        createObjectsFromLayout();
        setupNode();
    }

    /**
     * Runs once after the children exist and gives this view and each child its first frame.
     */
    private void setupNode()
    {
        // We set all of children inside this object instead of relying on
        // setSize setRect to do it for us. This allows our children to know
        // the size of their parent (through getSuperview() or getParentLayoutView()),
        // before this object is itself laid out in the view hierarchy.

        passthroughSetRect = true; // this ensures correct behavior of {x:1,y:1}, etc.
        // Sizing with passthrough on only stores the frame, so the transformations below run once
        // here rather than again from inside setPositionAndSize.
        setSize(defaultSize);

        setTransformation(this, itemsDict);
        setTransformationsForChildren();

        passthroughSetRect = false;
    }

    /**
     * Each dictionary-valued entry is matched to a child by its key through getViewWithID. Entries
     * whose created view received a different "viewID" find no view and are skipped.
     */
    private void setTransformationsForChildren()
    {
        for(String item : itemsDict.keySet())
        {
            Dictionary itemDict = itemsDict.getDictionary(item, false);
            if(itemDict == null) 
                continue;
            View view = getViewWithID(item);
            if(view == null)
                continue;
            setTransformation(view, itemDict);
        }
    }

    /**
     * One buffer shared by all calls and instances: findAbsoluteValues overwrites it, so callers
     * must read both values before calling it again.
     */
    private static final float [] ABSOLUTE_VALUES = {0, 0};

    /**
     * Returns the "size" entry converted against defaultSize, or a copy of defaultSize when "size"
     * is absent or not readable as a size. The relative flags are taken from itemDict itself, then
     * again from the raw "size" value inside findAbsoluteValues.
     */
    private Size findAbsoluteSize(Dictionary itemDict, Size defaultSize, Size result)
    {
        Object size = itemDict.get("size");
        if(size != null)
        {
            Size s = itemDict.getSize("size");
            if(s != null)
            {
                boolean isInputRelative = isRelativeValue(itemDict);
                // Example: size (0.5, 200) against an 800x600 default with no percent/absolute
                // flags gives (400, 200), since only x lies within [-1, 1].
                float [] calculated = findAbsoluteValues(
                    s.width, s.height, defaultSize.width, defaultSize.height, RELATIVE_VALUE_IS_VALID, isInputRelative, size);
                result.set(calculated[0], calculated[1]);
                return result;
            }
        }
        return result.set(defaultSize);
    }

    /**
     * Old width and height are read before the super call so a real size change can be detected
     * afterwards.
     */
    @Override
    public void setPositionAndSize(float x, float y, float width, float height)
    {
        float myWidth = getWidth();
        float myHeight = getHeight();
        super.setPositionAndSize(x, y, width, height);

        // On a size change outside setup, transformations are applied again against the new size;
        // defaultSize is only updated afterwards, so newSizeForChild still compares children with
        // the previous size.
        if(!passthroughSetRect && (width != myWidth || height != myHeight))
        {
            setTransformation(this, itemsDict);
            setTransformationsForChildren();
            defaultSize.set(width, height);
        }
    }

    /**
     * Decides whether a child with no "size" entry follows a resize. A child whose size equals the
     * old parent size exactly is treated as filling the parent and gets newSize, but only for a
     * plain View, a LayoutView or a non-CROP ImageView; any other child keeps its current size.
     */
    protected Size newSizeForChild(View view, Size parentSize, Size newSize)
    {
        float width = view.getWidth();
        float height = view.getHeight();

        // Don't resize views that have been set to a particular size.
        if(width == parentSize.width && height == parentSize.height 
            && (
                view.getClass() == View.class || 
                view instanceof LayoutView || 
                view instanceof ImageView && ((ImageView) view).getDrawMode() != com.welronix.ui.view.ImageView.DrawMode.CROP))
        {
            return newSize;
        }
        return view.getSize();
    }

    /**
     * Reads relative mode from a dictionary's "percent" and "absolute" keys and records in
     * RELATIVE_VALUE_IS_VALID whether the answer is decided. A value that is not a Dictionary is
     * undecided and counts as not relative.
     */
    private static boolean isRelativeValue(Object value)
    {
        if (!(value instanceof Dictionary))
        {
            RELATIVE_VALUE_IS_VALID = false;
            return false;
        }

        Dictionary nestedDict = (Dictionary)value;
        boolean hasPercent = nestedDict.containsKey("percent");
        boolean hasAbsolute = nestedDict.containsKey("absolute");
        boolean isPercent = hasPercent && nestedDict.getBoolean("percent", false);
        boolean isAbsolute = hasAbsolute && nestedDict.getBoolean("absolute", false);

        // Exactly one flag is true: {percent:true} is relative and {absolute:true} is absolute.
        if (isAbsolute != isPercent)
        {
            RELATIVE_VALUE_IS_VALID = true;
            return isPercent;
        }
        else if (hasPercent != hasAbsolute)
        {
            RELATIVE_VALUE_IS_VALID = true;
            return hasPercent ? isPercent : !isAbsolute;
        }

        // Neither key, or both keys with the same value, leaves the mode undecided.
        RELATIVE_VALUE_IS_VALID = false;
        return false;
    }

    /**
     * Converts an (x, y) pair to pixels. Relative values are fractions of the default width and
     * height. A decided flag on itemProp wins for both axes. Otherwise the caller's earlier
     * decision (lastIsRelValid, lastIsRelative) applies to both axes. If neither is decided, each
     * axis is relative alone when it lies in [-1, 1]. The result is the shared ABSOLUTE_VALUES
     * array.
     */
    static float[] findAbsoluteValues(float x, float y, float defaultWidth, float defaultHeight, boolean lastIsRelValid, boolean lastIsRelative, Object itemProp)
    {
        boolean xLessThanOne = x >= -1.0f && x <= 1.0f;
        boolean yLessThanOne = y >= -1.0f && y <= 1.0f;

        boolean currentIsRelative = isRelativeValue(itemProp);
        if (RELATIVE_VALUE_IS_VALID)
        {
            lastIsRelative = currentIsRelative;
        }
        else if (lastIsRelValid)
        {
            currentIsRelative = lastIsRelative;
        }
        else
        {
            currentIsRelative = xLessThanOne;
            lastIsRelative = yLessThanOne;
        }

        float xValue = (currentIsRelative ? (x * defaultWidth) : x);
        float yValue = (lastIsRelative ? (y * defaultHeight) : y);
        
        ABSOLUTE_VALUES[0] = xValue;
        ABSOLUTE_VALUES[1] = yValue;

        return ABSOLUTE_VALUES;
    }

    /**
     * Applies anchor, position, offset, size, sizeToFit, integer alignment, scale and rotation
     * from props to one view, which is either this view or a child. For a child, relative values
     * refer to this view's size. For this view, they refer to its superview, or during setup to
     * the parent layout view's default size or the screen.
     */
    protected void setTransformation(View view, Dictionary props)
    {
        // The whole props dictionary is checked for percent/absolute flags; its result becomes the
        // fallback for the position and size values below.
        boolean currentIsRenInput = isRelativeValue(props);
        boolean currentIsRelValid = RELATIVE_VALUE_IS_VALID;
        boolean viewIsLayoutView = view != this && view instanceof LayoutView;

        // Keeps a child layout view from re-laying itself out while its size is set here; it is
        // cleared further down.
        if (viewIsLayoutView)
            ((LayoutView)view).passthroughSetRect = true;

        Point anchorPoint = props.getPoint("anchor");
        Point currentAnchor;
        // Outside setup this view keeps its current anchor, so alignToInteger below can restore it
        // after truncating.
        if(view == this && !passthroughSetRect)
        {
            currentAnchor = view.getAnchorPoint();
        }
        else if(anchorPoint != null)
        {
            currentAnchor = anchorPoint;
            view.setAnchorPoint(anchorPoint);
        }
        else
        {
            currentAnchor = null;
        }

        Object position = props.get("position");
        if (position != null)
        {
            Point p = props.getPoint("position");
            if(p != null)
            {
                float myWidth;
                float myHeight;
                if(view != this)
                {
                    myWidth = getWidth();
                    myHeight = getHeight();
                }
                else if (!passthroughSetRect)
                {
                    // Outside setup this view is already in the hierarchy, so its superview's size
                    // is the reference.
                    myWidth = getSuperview().getWidth();
                    myHeight = getSuperview().getHeight();
                }
                else
                {
                    // During setup this view has no superview yet, which is why the parent layout
                    // view's default size, or the screen size for a top-level view, is used
                    // instead.
                    if (parentLayoutView != null)
                    {
                        myWidth = parentLayoutView.defaultSize.width;
                        myHeight = parentLayoutView.defaultSize.height;
                    }
                    else
                    {
                        myWidth = Director.screenSize.width;
                        myHeight = Director.screenSize.height;
                    }
                }

                float [] calculated = findAbsoluteValues(p.x, p.y, myWidth, myHeight, 
                    currentIsRelValid, currentIsRenInput, position);
                p.x = calculated[0];
                p.y = calculated[1];

                // The offset is added after conversion, so it is always in pixels. Example:
                // position (0.5, 0.5) in 400x300 gives (200, 150), and offset (10, -5) moves it to
                // (210, 145).
                Point offset = props.getPoint("offset", null);
                if (offset != null)
                {
                    p.x += offset.x;
                    p.y += offset.y;
                }

                view.setPosition(p);
            }
        }
        // This view's own size comes from defaultSize through setSize, so only children take
        // "size" here.
        if (view != this)
        {
            Object size = props.get("size");
            if (size != null)
            {
                Size s = props.getSize("size");
                if(s != null)
                {
                    float [] calculated = findAbsoluteValues(s.width, s.height, getWidth(), getHeight(), 
                        currentIsRelValid, currentIsRenInput, size);
                    view.setSize(calculated[0], calculated[1]);
                }
            }
            else if (!passthroughSetRect)
            {
                // Check if this view has a particular size we should try to keep to:
                Size childSize = newSizeForChild(view, defaultSize, getSize());
                if (childSize.width != view.getWidth() || childSize.height != view.getHeight())
                {
                    view.setSize(childSize);
                }
            }
            if (props.getBoolean("sizeToFit"))
            {
                view.sizeToFit();
            }
        }

        if (viewIsLayoutView)
            ((LayoutView)view).passthroughSetRect = false;

        // Only done when an anchor was given; the anchor is set to (0, 0) so the truncated
        // position is the top-left corner, then the earlier anchor is put back.
        if(anchorPoint != null && props.getBoolean("alignToInteger", true))
        {
            view.setAnchorPoint(0, 0);
            view.setPosition((int)view.getX(), (int)view.getY());
            if(currentAnchor != null)
            {
                view.setAnchorPoint(currentAnchor);
            }
        }

        if (props.containsKey("scale"))
        {
            // -1 is used as the marker for a "scale" that is not a single number; it is then read
            // as a point giving separate x and y scales. A literal scale of -1 is read the same
            // way.
            float scale = props.getFloat("scale", -1);
            if (scale == -1)
            {
                Point scale2d = props.getPoint("scale");
                if (scale2d != null)
                    view.setScale(scale2d.x, scale2d.y);
            }
            else
                view.setScale(scale);
        }
        else
        {
            if (props.containsKey("scaleX"))
                view.setScaleX(props.getFloat("scaleX", 1));
            if (props.containsKey("scaleY"))
                view.setScaleY(props.getFloat("scaleY", 1));
        }
        if (props.containsKey("rotation"))
        {
            float rotation = props.getFloat("rotation");
            // Rotation is given in degrees in the layout and stored in radians on the view.
            view.setRotation(MathUtilities.convertDegreesToRadians(rotation));
        }
    }

    /**
     * Registered creators take precedence over the createItem hook, so a subclass cannot override
     * a built-in type through createItem.
     */
    private View createItemInternal(String type, Dictionary props)
    {
        if (creators.containsKey(type))
        {
            LayoutItemCreator creator = creators.get(type);
            return creator.createItem(type, props, this);
        }
        return createItemRecurse(type, props, null);
    }

    /**
     * Asks createItem on this view and then on each parent layout view in turn, until one returns
     * a view. Each step records the asking view in recursiveLayoutView and restores the earlier
     * value afterwards, so the chain is undone even when nesting is deep.
     */
    private View createItemRecurse(String type, Dictionary props, LayoutView layoutView)
    {
        LayoutView oldrecurse = recursiveLayoutView;
        recursiveLayoutView = layoutView;

        View result = createItem(type, props);
        if (result == null)
        {
            if (parentLayoutView != null)
                result = parentLayoutView.createItemRecurse(type, props, this);
        }

        recursiveLayoutView = oldrecurse;

        return result;
    }

    /**
     * Follows recursiveLayoutView back to the layout view where the current item request began;
     * that view's childStyle and currentItem are the ones style names must use.
     */
    public LayoutView getRecursiveRootLayoutView()
    {
        if (recursiveLayoutView == null)
            return this;
        return recursiveLayoutView.getRecursiveRootLayoutView();
    }

    protected LayoutView getParentLayoutView()
    {
        return parentLayoutView;
    }

    /**
     * Hook for subclasses to create custom item types; returning null hands the request to the
     * parent layout view.
     */
    protected View createItem(String type, Dictionary props)
    {
        return null;
    }

    /**
     * Creates one child per dictionary entry that has a "type". Views are added as subviews in
     * ascending "order" (SparseArray keeps keys sorted, and a missing order is read by getInt,
     * like order 0 in the usual case), and in key iteration order within the same order. A failing
     * item is logged and skipped, so the rest still load.
     */
    protected void createObjectsFromLayout()
    {
        SparseArray<ArrayList<View>> viewsByOrder = new SparseArray<ArrayList<View>>();

        // A "size" on the layout itself replaces the size passed in, and relative sizes are
        // resolved against it.
        defaultSize = findAbsoluteSize(itemsDict, defaultSize, new Size());

        if (itemsDict.get("StringsFile") instanceof String)
            stringFetcher = StringFetcher.getStringFetcher(itemsDict.getString("StringsFile")); 
        if (stringFetcher == null)
            stringFetcher = defaultStringFetcher;

        items = new HashMap<String, View>();

        for(String key : itemsDict.keySet())
        {
            // Must be set before createItemInternal, because creators build style names and
            // default IDs from it.
            currentItem = key;

            Dictionary itemDict = itemsDict.getDictionary(key, false);
            if(itemDict == null) 
                continue;
            String type = itemDict.getString("type");
            if(type == null) 
                continue;

            try
            {
                if (logSetup)
                    Log.tagD("Layout View", "(%s, %s)  Creating %s %s; Data: %s", rootStyle, childStyle, type, currentItem, itemDict);
                View item = createItemInternal(type, itemDict);
                if (item != null)
                {
                    items.put(currentItem, item);
                    applyGenericProperties(itemDict, item);

                    int order = itemDict.getInt("order");
                    ArrayList<View> viewsWithOrder = viewsByOrder.get(order);
                    if(viewsWithOrder == null)
                    {
                        viewsWithOrder = new ArrayList<View>();
                        viewsByOrder.put(order, viewsWithOrder);
                    }
                    viewsWithOrder.add(item);
                }
                else
                    Log.tagW("Layout View", "Unknown view type: \"%s\" for %s in \"%s.%s\"", type, currentItem, childStyle, currentItem);
            }
            catch (Exception e)
            {
                Log.tagE("Layout View", "Error creating %s %s in \"%s\"", e, type, currentItem, childStyle);
            }
        }
        int size = viewsByOrder.size();
        for(int i = 0; i < size; ++i)
        {
            for(View view : viewsByOrder.valueAt(i))
                addSubview(view);
        }
    }

    /**
     * Applies settings shared by every item type. Opacity stays unchanged when absent, visible is
     * only ever turned off here, and the ID defaults to the dictionary key unless "viewID" is
     * given.
     */
    private void applyGenericProperties(Dictionary dict, View item)
    {
        RGBAColor color = dict.getColor("background");
        if(color != null)
        {
            item.setBackgroundColor(color);
        }
        color = dict.getColor("color");
        if(color != null)
        {
            item.setColor(color);
        }
        item.setOpacity(dict.getFloat("opacity", item.getOpacity()));
        if(!dict.getBoolean("visible", true))
        {
            item.setVisible(false);
        }
        item.setName(dict.getString("name", null));
        item.setID(dict.getString("viewID", currentItem));
        item.tag = dict.getInt("tag");
    }

    public Dictionary getDictionary()
    {
        return itemsDict;
    }

    /**
     * A view found under this ID that is not a Button makes the cast throw a ClassCastException; a
     * missing view returns false.
     */
    public boolean addButtonListener(String buttonID, Button.Listener listener)
    {
        Button button = (Button)getViewWithID(buttonID);
        if(button != null)
        {
            button.addListener(listener);
            return true;
        }
        return false;
    }

    public boolean addButtonListener(String buttonID, Object target, String method)
    {
        Button button = (Button)getViewWithID(buttonID);
        if(button != null)
        {
            button.setTarget(target, method);
            return true;
        }
        return false;
    }

    /**
     * Resolves a style's parent. An explicit "parent" entry wins. Otherwise the last dotted
     * segment is removed, that prefix's parent is resolved, and the segment is added back.
     * Example: "A.B.c" with no parent entry, whose prefix "A.B" has parent "X", gives "X.c". A
     * name without an inner dot and without a parent gives null.
     */
    protected String getParentStyle(String childStyle)
    {
        Dictionary childDict = rootProperties.getChildDictionary(childStyle, true);
        
        String parentStyle = childDict.getString("parent");
        if (parentStyle != null)
            return parentStyle;
        int lastDot = childStyle.lastIndexOf('.');
        if (lastDot > 0)
        {
            String tail = childStyle.substring(lastDot);
            parentStyle = getParentStyle(childStyle.substring(0, lastDot));
            if (parentStyle != null)
                return parentStyle + tail;
        }
        return null;
    }

    /**
     * Walks from childStyle up the parent chain and returns the first built style name that exists
     * in the root properties, or null. During a delegated creation the originating layout view
     * answers, so its style chain and current item are used.
     */
    public String getExistingStyle(Dictionary props)
    {
        if (recursiveLayoutView != null)
            return getRecursiveRootLayoutView().getExistingStyle(props);

        String dictStyle;
        String style = childStyle;
        while (style != null)
        {
            dictStyle = getStyle(props, style);
            if (rootProperties.getChildDictionary(dictStyle, false) != null)
                return dictStyle;
            style = getParentStyle(style);
        }

        return null;
    }

    public String getStyle(Dictionary props)
    {
        return getStyle(props, childStyle);
    }

    /**
     * An explicit "style" string wins. Otherwise the name is curStyle plus the current item key,
     * e.g. "Menu" and item "ok" give "Menu.ok". When a "style" key exists but is not read as a
     * string, ".style" is added, giving "Menu.ok.style".
     */
    public String getStyle(Dictionary props, String curStyle)
    {
        String style = props.getString("style");
        if(style == null)
        {
            if(curStyle == null)
            {
                return null;
            }
            
            style = curStyle + "." + currentItem;

            if (props.containsKey("style"))
                style += ".style";
        }
        return style;
    }

    /**
     * "text" is used as given; "string" is a key looked up in this view's string fetcher. A
     * missing key, a missing fetcher or a failed lookup gives an empty string, never null.
     */
    public String getString(Dictionary props)
    {
        if (props.get("text") != null)
        {
            return props.getString("text", "");
        }
        if(props.get("string") != null)
        {        
            String key = props.getString("string");
            String string = (stringFetcher != null) ? stringFetcher.getString(key) : null;
            if(string != null)
                return string;
        }
        return "";
    }
    
    /**
     * Returns the live object, whose values setPositionAndSize replaces on each resize.
     */
    public Size getDefaultSize()
    {
        return defaultSize;
    }

    /**
     * Merges props with the nearest existing style's dictionary; with no existing style, props are
     * returned unchanged.
     */
    protected Dictionary getStyleDictionary(Dictionary props)
    {
        String finalStyle = getExistingStyle(props);
        if (finalStyle != null)
        {
            Dictionary result = rootProperties.getMergedChildDictionary(finalStyle, null);
            return props.getMergedDictionary(result);
        }
        return props;
    }

    private View createView(Dictionary props)
    {
        View view = new View();
        view.setSize(findAbsoluteSize(props, defaultSize, new Size()));
        return view;
    }

    private Label createLabel(Dictionary props)
    {
        // Style is merged before construction so the Label sees styled fonts and text.
        props = getStyleDictionary(props);
        Label label = new Label(props);
        if(label.getText().length() == 0)
        {
            label.setText(getString(props));
        }
        // Labels fit their text unless the layout states sizeToFit, in which case
        // setTransformation applies that value later.
        if(!props.containsKey("sizeToFit"))
        {
            label.sizeToFit();
        }
        return label;
    }

    /**
     * Builds a nested layout view from the item's own dictionary, with this view as parent so
     * unknown types can be handed up the chain. Its child style comes from this view's child style
     * and its root style from this view's root style, each extended by the item key.
     */
    private LayoutView createLayoutView(Dictionary props)
    {
        String baseStyle = getStyle(props);
        String rootStyle = getStyle(props, this.rootStyle);
        if (props.containsKey("style"))
        {
            Dictionary mergedProps = rootProperties.getMergedChildDictionary(baseStyle, null);
            props = props.getMergedDictionary(mergedProps);
        }
        return new LayoutView(this, rootStyle,  baseStyle, defaultSize, props);
    }

    private ImageView createImage(Dictionary props)
    {
        props = getStyleDictionary(props);
        ImageView image = new ImageView(props);
        // Non-CROP images start filling the layout's default size; CROP images keep their own
        // size.
        if (image.getDrawMode() != com.welronix.ui.view.ImageView.DrawMode.CROP)
        {
            image.setSize(defaultSize);
        }
        return image;
    }

    private Button createButton(Dictionary props)
    {
        props = getStyleDictionary(props);
        Button button = new Button(props);
        String title = getString(props);
        // An empty string means no text was found, so the Button keeps any title it got from its
        // props.
        if(title.length() > 0)
        {
            button.setTitle(title);
        }
        return button;
    }

    private ScrollView createScrollView(Dictionary props)
    {
        ScrollView scrollView = new ScrollView();
        boolean hasPageWidth = false;
        // "pageSize" takes precedence over "pageWidth"/"pageHeight"; only positive values are
        // applied, and hasPageWidth records whether any was.
        Size pageSize = props.getSize("pageSize");
        if (pageSize != null)
        {
            hasPageWidth = pageSize.width > 0 || pageSize.height > 0;

            if (pageSize.width > 0)
                scrollView.setPageWidth((int)pageSize.width);
            if (pageSize.height > 0)
                scrollView.setPageHeight((int)pageSize.height);
        }
        else
        {
            int pageWidth = props.getInt("pageWidth");
            int pageHeight = props.getInt("pageHeight");
            hasPageWidth = pageWidth > 0 || pageHeight > 0;
            
            if (pageWidth > 0)
                scrollView.setPageWidth(pageWidth);
            if (pageHeight > 0)
                scrollView.setPageHeight(pageHeight);
        }

        Dictionary scrollBarsDict = props.getDictionary("scrollBars", false);
        if(scrollBarsDict != null)
        {
            boolean createHBar = scrollBarsDict.getBoolean("showHorizontal");
            boolean createVBar = scrollBarsDict.getBoolean("showVertical");
            if(createHBar || createVBar)
            {
                // Keys beyond the flags that are true mean a styled bar was asked for. Example:
                // {showVertical:true} gives 1 - 1 = 0 and plain bars, while {showVertical:true,
                // style:"x"} gives 1 and a style lookup. If no existing style is found, plain bars
                // are used instead.
                boolean useStyledBars = scrollBarsDict.size() - ((createHBar ? 1 : 0) + (createVBar ? 1 : 0)) > 0;
                if(useStyledBars)
                {
                    String style = getExistingStyle(scrollBarsDict);
                    useStyledBars = style != null;
                    if(useStyledBars)
                    {
                        ScrollView.ScrollBarFactory factory = ScrollView.getScrollBarFactory();
                        if(createHBar)
                            scrollView.addScrollBar(factory.createScrollBar(style, true));
                        if(createVBar)
                            scrollView.addScrollBar(factory.createScrollBar(style, false));
                    }
                }
                if(!useStyledBars)
                {
                    scrollView.setShowsVerticalScrollBar(createVBar);
                    scrollView.setShowsHorizontalScrollBar(createHBar);
                }
            }
        }
        scrollView.setClippingEnabled(true);

        Dictionary itemDict = props.getDictionary("content", false);
        // The content dictionary is only used when its type is "content"; other types are ignored
        // here.
        if(itemDict != null && itemDict.getString("type", "").equals("content"))
        {
            String oldItem = currentItem;
            try
            {
                // Adding ".content" to the key makes the nested view's style names, e.g.
                // "Menu.list.content", differ from the scroll view's own; the key is restored
                // after the catch, so a failure does not leave it changed.
                currentItem += ".content";

                LayoutView content = createLayoutView(itemDict);
                applyGenericProperties(itemDict, content);
                content.setCullRenderingOfClippedViews(true);
                scrollView.setContentView(content);

                // Page counts are used only when no page size was given, and they divide the built
                // content's size. Example: content 900 wide with pageCount.x 3 gives pages 300
                // wide.
                if (!hasPageWidth)
                {
                    Point pageCount = props.getPoint("pageCount");
                    if (pageCount != null)
                    {
                        if (pageCount.x > 0)
                            scrollView.setPageWidth((int)(content.getWidth() / pageCount.x));
                        if (pageCount.y > 0)
                            scrollView.setPageHeight((int)(content.getHeight() / pageCount.y));
                    }
                    else
                    {
                        int pageCountX = props.getInt("pageCountX");
                        int pageCountY = props.getInt("pageCountY");
                        if (pageCountX > 0)
                            scrollView.setPageWidth((int)(content.getWidth() / pageCountX));
                        if (pageCountY > 0)
                            scrollView.setPageHeight((int)(content.getHeight() / pageCountY));
                    }
                }
            }
            catch (Exception e)
            {
                Log.tagE("Layout View", "Error while creating content view for %s(%s, %s)", e, currentItem, rootStyle, childStyle);
            }

            currentItem = oldItem;
        }
        return scrollView;
    }
    
}
