package com.welronix.ui;

import android.opengl.GLES11;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.interfaces.Transformable;
import com.welronix.ui.view.AtlasSpriteGroup;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Insets;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.StringUtilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * An object that displays content within a window. 
 * <p>
 * {@code View} is the base class for everything that you can put on screen, 
 * it can draw a solid color rectangle as its background.
 * <p>
 * A view's (x,y) position, the one that you can get/set via {@link #getPosition()}, {@link #setPosition(Point)},
 * {@link #getX()}, {@link #setX(float)}, {@link #getY()}, and {@link #setY(float)}, is the point in its superview's
 * coordinates where the view's anchor point lies. With the default anchor point of (0,0) this is the upper-left
 * corner of its frame. {@link #setRect(Rect)} instead takes the upper-left corner of the frame and uses the anchor
 * point to work out the position, so if you're placing a view that is centered using a {@code .5, .5} anchor
 * point, you would use:
 * <pre>
 * View myView = new View();
 * myView.setAnchorPoint(.5f, .5f);
 * myView.setScale(.5f, .5f);
 * myView.setRect(x, y, 256f, 256f);
 * </pre>
 *
 *
 * @see Scene
 * @see Window
 *
 */
public class View extends AbstractRenderableNode implements Transformable {
    protected static BufferedView currentFramebufferView;

    /**
     * Scratch objects shared by every View. A value placed in one must be used before any other
     * call that fills the same object.
     */
    private final static Rect tmpRect = new Rect();
    private final static Point tmpPoint = new Point();
    private final static Size tmpSize = new Size();
    private final static Point TOP_LEFT_ANCHOR = new Point();
    /**
     * One scratch matrix per thread for convertPoints, to avoid allocating on each call.
     */
    private static ThreadLocal<float[]> CUMULATIVE_TRANSFORM = new ThreadLocal<float[]>();

    /**
     * Selects the cheapest path in transform and untransform. It is recomputed with the matrix.
     */
    private enum TransformType {
        Translation, NoRotation, Rotated
    }

    public int tag;
    protected String name;
    protected String viewID;

    protected float backgroundR, backgroundG, backgroundB, backgroundA;

    private float x, y, width, height;
    private Point anchorPoint = TOP_LEFT_ANCHOR;
    private float rotation;
    private float scaleX = 1, scaleY = 1;
    private TransformType transformType = TransformType.Translation;
    private boolean transformationNeedsUpdate;
    private boolean exclusiveTouch;
    private boolean clippingEnabled;
    private boolean cullRenderingOfClippedViews;
    private Insets touchAreaPadding;
    private boolean passThroughTouches;
    private int lastRenderedChildUID;
    private Window window;
    private Rect myTmpRect;

    public View() {
        interactionEnabled = true;
        TestLabViewLogger.logViewCreated(this);
    }

    protected View(PLStateLoader loader) {
        super(loader);
        TestLabViewLogger.logViewCreated(this);
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        super.initWithStateLoader(loader);

        RGBAColor bgColor = loader.getColor("bgcolor");
        if (bgColor != null) {
            setBackgroundColor(bgColor.r, bgColor.g, bgColor.b, bgColor.a);
        }
        exclusiveTouch = loader.getBoolean("exclusiveTouch");
        cullRenderingOfClippedViews = loader.getBoolean("cullRenderingOfClippedViews");
        touchAreaPadding = loader.getInsets("touchAreaPadding");
        passThroughTouches = loader.getBoolean("passThroughTouches");

        tag = loader.getInt("tag");
        name = loader.getString("name");
        viewID = loader.getString("viewID");
        anchorPoint = loader.getPoint("anchorPoint", TOP_LEFT_ANCHOR);

        // The scale falls back to (1, 1) when missing. saveState always writes it.
        Point scale = loader.getPoint("scale", 1, 1);
        scaleX = scale.x;
        scaleY = scale.y;

        clippingEnabled = loader.getBoolean("clippingEnabled");
        rotation = loader.getFloat("rotation");

        // The rect is optional. If it's not provided, call sizeToFit and use that.
        Rect rect = loader.getRect("rect", null);
        if (rect != null) {
            x = rect.x;
            y = rect.y;
            width = rect.width;
            height = rect.height;
        } else {
            sizeToFit();
        }
        // The fields above were set directly rather than through setters, so the matrix has to be
        // rebuilt.
        transformationNeedsUpdate = true;

        TestLabViewLogger.logViewCreated(this);
    }

    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        super.saveState(saver);

        // An all-zero colour is not written; on load, a missing colour leaves the background
        // unset.
        if (backgroundR != 0 || backgroundG != 0 || backgroundB != 0 || backgroundA != 0) {
            saver.putColor("bgcolor", backgroundR, backgroundG, backgroundB, backgroundA);
        }
        saver.putBoolean("exclusiveTouch", exclusiveTouch);
        saver.putBoolean("cullRenderingOfClippedViews", cullRenderingOfClippedViews);
        saver.putInsets("touchAreaPadding", touchAreaPadding);
        saver.putBoolean("passThroughTouches", passThroughTouches);

        saver.putInt("tag", tag);
        saver.putString("name", name);
        saver.putString("viewID", viewID);

        // The default anchor is not written, and the loader falls back to TOP_LEFT_ANCHOR.
        if (anchorPoint != TOP_LEFT_ANCHOR) {
            saver.putPoint("anchorPoint", anchorPoint);
        }

        saver.putPoint("scale", scaleX, scaleY);

        saver.putBoolean("clippingEnabled", clippingEnabled);
        saver.putFloat("rotation", rotation);

        saver.putRect("rect", x, y, width, height);
    }

    @Override
    protected void loadChildren(List<Node> children) {
        for (Node n : children) {
            // Every child must be a View. Any other Node type throws ClassCastException.
            View view = (View) n;
            addSubview(view);
        }
    }

    // **************************************************************************************
    // Methods to handle the view hierarchy
    // **************************************************************************************

    public IterableList<View> getSubviews() {
        return getChildren();
    }

    private void beforeMoveSubview(View subview, boolean adding) {
        Window oldWindow = subview.window;
        Window newWindow = null;

        // Superview notification comes first. The window notification is sent only when the window
        // actually changes.
        subview.willMoveToSuperview(adding ? this : null);
        if (adding) {
            newWindow = getWindow();
        }

        if (oldWindow != newWindow) {
            subview.propagateWillMoveToWindow(newWindow);
        }
    }

    private void afterMoveSubview(View subview, View oldSuperview, boolean added) {
        // The window field still holds the old window, because propagateDidMoveFromWindow is what
        // updates it.
        Window oldWindow = subview.window;
        Window newWindow = (added ? getWindow() : null);

        if (oldWindow != newWindow) {
            subview.propagateDidMoveFromWindow(newWindow, oldWindow);
        }

        subview.didMoveFromSuperview(oldSuperview);
        TestLabViewLogger.logViewUpdated(this, false);
    }

    public boolean addSubview(View subview) {
        return insertSubview(subview, getNumberOfChildren());
    }

    public boolean insertSubview(View subview, int index) {
        View oldSuperview = subview.getSuperview();
        // Moving within the same superview only reorders, and no move callbacks are sent.
        if (oldSuperview == this) {
            return insertAbstractRenderableNode(subview, index);
        }

        beforeMoveSubview(subview, true);
        boolean didAdd = insertAbstractRenderableNode(subview, index);
        afterMoveSubview(subview, oldSuperview, true);
        return didAdd;
    }

    public boolean removeSubview(View subview) {
        // The view must be a child both by parent link and in the child list; otherwise nothing is
        // called.
        if (subview.parent == this && getSubviews().contains(subview)) {
            beforeMoveSubview(subview, false);
            boolean didRemove = removeAbstractRenderableNode(subview);
            afterMoveSubview(subview, this, false);
            return didRemove;
        }

        return false;
    }

    public boolean removeSubviewAtIndex(int index) {
        View subItem = getSubviewAtIndex(index);
        // A missing index means nothing is removed and no callbacks are sent.
        if (subItem == null) {
            return false;
        }

        beforeMoveSubview(subItem, false);
        boolean didRemove = removeAbstractRenderableNodeAtIndex(index);
        afterMoveSubview(subItem, this, false);

        return didRemove;
    }

    public void removeAllSubviews() {
        removeSubviews(getSubviews());
    }

    public boolean removeSubviews(List<? extends View> views) {
        List<View> viewsToRemove = new ArrayList<View>(views);
        // Only views that really are subviews are kept. All "will" callbacks run before the batch
        // removal, and all "did" callbacks run after it.
        viewsToRemove.retainAll(getSubviews());

        for (View view : viewsToRemove) {
            view.beforeMoveSubview(view, false);
        }

        removeAbstractRenderableNodes(viewsToRemove);

        for (View view : viewsToRemove) {
            view.afterMoveSubview(view, this, false);
        }

        return viewsToRemove.size() > 0;
    }

    @Override
    public void removeFromParent() {
        View superview = getSuperview();
        if (superview != null) {
            superview.removeSubview(this);
        }
    }

    public boolean bringSubviewToFront(View subview) {
        return bringAbstractRenderableNodeToFront(subview);
    }

    public boolean sendSubviewToBack(View subview) {
        return sendAbstractRenderableNodeToBack(subview);
    }

    public View getSubviewAtIndex(int i) {
        return (View) getNodeAtIndex(i);
    }

    public String getID() {
        return viewID;
    }

    public void setID(String viewID) {
        this.viewID = viewID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public <T extends View> T getViewWithID(String id) {
        // Breadth-first, so the shallowest match wins. A null id matches the first view that has
        // no ID.
        Queue<View> queue = new ArrayDeque<View>();
        queue.add(this);

        while (true) {
            View v = queue.poll();
            if (v == null) {
                // not found
                return null;
            }

            if ((id == null && v.getID() == null) || (id != null && id.equals(v.getID()))) {
                return (T) v;
            }

            queue.addAll(v.getSubviews());
        }
    }

    /**
     * Depth-first pre-order, starting with this view.
     */
    public <T extends View> T getViewWithTag(int tag_) {
        if (tag == tag_) {
            return (T) this;
        }

        for (View sub : getSubviews()) {
            View v = sub.getViewWithTag(tag_);
            if (v != null) {
                return (T) v;
            }
        }
        return null;
    }

    public List<View> getViewsWithName(String name) {
        return getViewsWithName(name, new ArrayList<View>());
    }

    /**
     * Matches are appended to the caller's list in pre-order.
     */
    public List<View> getViewsWithName(String name, List<View> views) {
        if (this.name != null && this.name.equals(name)) {
            views.add(this);
        }

        for (View subview : getSubviews()) {
            subview.getViewsWithName(name, views);
        }

        return views;
    }

    // **************************************************************************************
    // Window hierarchy
    // **************************************************************************************

    private void propagateWillMoveToWindow(Window newWindow) {
        // The parent is notified before its descendants.
        willMoveToWindow(newWindow);
        for (View v : getSubviews()) {
            v.propagateWillMoveToWindow(newWindow);
        }

        // If the new window is null, then we need to report the view being removed
        if (newWindow == null) {
            TestLabViewLogger.logViewRemoved(this, false);
        }
    }

    private void propagateDidMoveFromWindow(Window newWindow, Window oldWindow) {
        // The field is set before the callback, so getWindow() already returns the new window
        // inside didMoveFromWindow.
        window = newWindow;
        didMoveFromWindow(oldWindow);
        for (View v : getSubviews()) {
            v.propagateDidMoveFromWindow(newWindow, oldWindow);
        }

        TestLabViewLogger.logViewUpdated(this, false);
    }

    public void willMoveToSuperview(View newSuperview) {
    }

    public void didMoveFromSuperview(View oldSuperview) {
    }

    public void willMoveToWindow(Window window) {
    }

    public void didMoveFromWindow(Window window) {
    }

    // **************************************************************************************
    // Geometry
    // **************************************************************************************

    /**
     * Returns the anchor point of this view, as a fraction of its size. The view's position is where this point of
     * the view lies in its superview.
     *
     * @return Returns the {@link Point} representing the anchor point of this view.
     */
    public Point getAnchorPoint() {
        // Hands out a private Point rather than the shared sentinel, so that a caller who writes
        // to the result cannot change every default-anchored view.
        if (anchorPoint == TOP_LEFT_ANCHOR) {
            anchorPoint = new Point();
        }

        return anchorPoint;
    }

    /**
     * Sets the anchor point of this view, as a fraction of its size. The default is 0,0, which is the upper left
     * corner of the view's frame. Setting it to the center (.5,.5) would mean that the view's position is the center
     * of the view's frame's rectangle. The position is updated so that the view stays where it is.
     *
     * @param anchor The new anchor point
     */
    public void setAnchorPoint(Point anchor) {
        setAnchorPoint(anchor.x, anchor.y);
    }

    @Override
    public void setAnchorPoint(float x, float y) {
        if (x == anchorPoint.x && y == anchorPoint.y) {
            return;
        }

        // The old transform must be current, because it is used below to map the new anchor into
        // the superview.
        if (transformationNeedsUpdate) {
            updateTransformation();
        }

        // TOP_LEFT_ANCHOR is a shared sentinel and is never mutated. A private Point replaces it
        // when the anchor leaves (0, 0), and the sentinel is restored when the anchor returns to
        // (0, 0).
        if (anchorPoint == TOP_LEFT_ANCHOR) {
            anchorPoint = new Point(x, y);
        } else if (x == 0 && y == 0) {
            anchorPoint = TOP_LEFT_ANCHOR;
        } else {
            anchorPoint.set(x, y);
        }

        // The x and y parameters are reused here as the new anchor's offset in local coordinates.
        // Mapping that offset through the old transform gives the new position, so the view stays
        // where it is on screen. For example, a 100x50 view at (10, 20) with anchor (0, 0), set to
        // (.5, .5), maps (50, 25) to a new position of (60, 45).
        x = width * anchorPoint.x;
        y = height * anchorPoint.y;
        this.x = t[0] * x + t[4] * y + t[12];
        this.y = t[1] * x + t[5] * y + t[13];

        transformationNeedsUpdate = true;
    }

    public float getAnchorX() {
        return anchorPoint.x;
    }

    public float getAnchorY() {
        return anchorPoint.y;
    }

    /**
     * {@link #getPosition()} returns the position of this View, which is where its anchor point lies in its parent.
     * With the default anchor point this is the top left of the frame.
     *
     * @return The view's current position, in relation to its parent.
     */
    @Override
    public Point getPosition() {
        return new Point(x, y);
    }

    @Override
    public Point getPosition(Point dst) {
        return dst.set(x, y);
    }

    /**
     * Sets the position of this view in terms of its parent view's coordinate space.
     *
     * @param pos The new view's location
     * @see #getPosition()
     * @see #getRect()
     */
    @Override
    public void setPosition(Point pos) {
        setPositionAndSize(pos.x, pos.y, width, height);
    }

    @Override
    public void setPosition(float x0, float y0) {
        setPositionAndSize(x0, y0, width, height);
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public void setX(float x) {
        setPositionAndSize(x, y, width, height);
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public void setY(float y) {
        setPositionAndSize(x, y, width, height);
    }

    public Size getSize() {
        return new Size(width, height);
    }

    public Size getSize(Size dst) {
        return dst.set(width, height);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setSize(Size size) {
        setPositionAndSize(x, y, size.width, size.height);
    }

    public void setSize(float width, float height) {
        setPositionAndSize(x, y, width, height);
    }

    public void setWidth(float width) {
        setPositionAndSize(x, y, width, height);
    }

    public void setHeight(float height) {
        setPositionAndSize(x, y, width, height);
    }

    /**
     * Returns this view's rect's frame, in the coordinates of its superview, ignoring rotation and scale.<br/>
     *
     * @return The rect representing the current frame of this view.
     */
    public Rect getRect() {
        return getRect(new Rect());
    }

    public Rect getRect(Rect dst) {
        // The top-left of the frame is the position minus anchor times size, ignoring rotation and
        // scale. For example, position (128, 128) with anchor (.5, .5) and size 256x256 gives (0,
        // 0).
        return dst.set(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * Sets the current view's frame, in the coordinates of its superview. The rect's x and y are the upper left
     * corner of the frame; the view's position is derived from them using the anchor point.
     *
     * @param rect The new frame to use for this view
     */
    public void setRect(Rect rect) {
        // This is the inverse of getRect: position = corner + anchor * size.
        setPositionAndSize(rect.x + anchorPoint.x * rect.width, rect.y + anchorPoint.y * rect.height, rect.width,
                rect.height);
    }

    /**
     * Sets the current view's frame, in the coordinates of its superview. The x and y are the upper left corner of
     * the frame; the view's position is derived from them using the anchor point.
     *
     * @param x      the new value of {@code x}
     * @param y      the new value of {@code y}
     * @param width  the new value of {@code width}
     * @param height the new value of {@code height}
     */
    public void setRect(float x, float y, float width, float height) {
        setPositionAndSize(x + anchorPoint.x * width, y + anchorPoint.y * height, width, height);
    }

    /**
     * Sets the current view's position and size using X,Y and Width, Height arguments where the X,Y represents the
     * point where the view's anchor point is placed in its superview.
     *
     * @param x      The new X position of the view.
     * @param y      The new Y position of the view.
     * @param width  The new width of the view's bounding box.
     * @param height The new height of the view's bounding box.
     * @see #getAnchorPoint()
     */
    public void setPositionAndSize(float x, float y, float width, float height) {
        // The size is always stored. The transform depends on the size only through the anchor
        // offset, so with a (0, 0) anchor and an unchanged position, neither the recompute nor the
        // log is needed.
        if (this.x != x || this.y != y || this.width != width || this.height != height) {
            this.width = width;
            this.height = height;

            if (this.x != x || this.y != y || anchorPoint.x != 0 || anchorPoint.y != 0) {
                this.x = x;
                this.y = y;
                transformationNeedsUpdate = true;
                TestLabViewLogger.logViewPositionSizeChanged(this, false);
            }
        }
    }

    /**
     * @return Returns the bounding box of this view, taking into account any rotation and scaling.
     */
    public Rect getBoundingBox() {
        return getBoundingBox(new Rect());
    }

    /**
     * With only translation, the frame rect is already exact. Otherwise the four corners are
     * mapped into the superview and their bounds are taken. Without a superview the conversion
     * fails and the corners stay in this view's own coordinates.
     */
    public Rect getBoundingBox(Rect dst) {
        if (transformationNeedsUpdate) {
            updateTransformation();
        }

        if (transformType == TransformType.Translation) {
            return getRect(dst);
        }

        float right = width;
        float bottom = height;
        float[] points = new float[] { //
                0, 0, // top left
                right, 0, // top right
                right, bottom, // bottom right
                0, bottom, // bottom left
        };

        View superview = getSuperview();
        convertPoints(points, this, superview);
        return dst.set(points);
    }

    /**
     * Changes this view's size so that it includes all of its children. This is calculated based off of the bounding
     * box of its children
     */
    public void sizeToFit() {
        if (getNumberOfChildren() == 0) {
            setSize(0, 0);
        } else {
            // start with a rect that always includes the origin
            Rect newRect = new Rect(0, 0, 0, 0);

            for (View view : getSubviews()) {
                Rect bounds = tmpRect;
                view.getBoundingBox(bounds);
                // The parts of a child that lie left of or above the origin are dropped, because
                // the rect always starts at the origin. For example, a child box (-10, 5, 30, 20)
                // counts as (0, 5, 20, 20), giving a size of 20x25. Only the size changes, never
                // the position.
                if (bounds.x < 0) {
                    bounds.width += bounds.x;
                    bounds.x = 0;
                }
                if (bounds.y < 0) {
                    bounds.height += bounds.y;
                    bounds.y = 0;
                }
                newRect.union(bounds);
            }
            setSize(newRect.width, newRect.height);
        }
    }

    // ----------------------------------------------------------------------
    // Touch handling
    // ----------------------------------------------------------------------

    @Override
    public boolean isExclusiveTouch() {
        return exclusiveTouch;
    }

    public void setExclusiveTouch(boolean exclusive) {
        exclusiveTouch = exclusive;
    }

    public Scene getScene() {
        // This view is checked first, then each ancestor. It returns null when no Scene is above
        // it.
        Node view = this;
        while (view != null) {
            if (view instanceof Scene) {
                break;
            }
            view = view.getParentNode();
        }

        return (Scene) view;
    }

    public Window getWindow() {
        return window;
    }

    public View getSuperview() {
        Node parent = getParentNode();
        // The parent may be a Node that is not a View, in which case this returns null.
        if (parent instanceof View) {
            return (View) parent;
        }
        return null;
    }


    /**
     * Returns whether this View is visible and has interaction enabled.
     */
    @Override
    public boolean isInteractionEnabled() {
        // A hidden view also reports interaction as disabled.
        return isVisible() && super.isInteractionEnabled();
    }

    /**
     * Returns the inset that is added around this view's actual frame when hit testing to determine if this view should
     * respond to touches.
     *
     * @return the touch padding insets, or null for no extra touch area.
     */
    public Insets getTouchAreaPadding() {
        return touchAreaPadding;
    }

    /**
     * Sets the inset that is added around this view's actual frame when hit testing to determine if this view should
     * respond to touches. Setting this to null will restore the view to its default behavior of only being able to get
     * touches that are within its rect.
     *
     * @param insets the insets that should be added around this view's frame for touch purposes.
     */
    public void setTouchAreaPadding(Insets insets) {
        this.touchAreaPadding = insets;
    }

    /**
     * Sets an inset on all 4 sides that is added to this view's actual frame when hit testing to determine if this view
     * should respond to touches. Setting all 4 values to 0 will restore the view to its default behavior of only being
     * able to get touches that are within its rect.
     *
     * @param left   Left inset.
     * @param top    Top inset.
     * @param right  Right inset.
     * @param bottom Bottom inset.
     */
    public void setTouchAreaPadding(float left, float top, float right, float bottom) {
        // No Insets object is allocated for all-zero padding. Once allocated, zeros are stored
        // rather than clearing it to null.
        if (touchAreaPadding == null) {
            if (left == 0 && right == 0 && top == 0 && bottom == 0) {
                return;
            }
            touchAreaPadding = new Insets();
        }

        touchAreaPadding.set(left, top, right, bottom);
    }

    /**
     * Whether this view will pass through touches if all of its children decide to pass on it.
     *
     * @return true if touches will be passed through this view, false otherwise.
     */
    public boolean getPassThroughTouches() {
        return passThroughTouches;
    }

    /**
     * Sets whether this view will pass through touches if all of its children decide to pass on it.
     *
     * @param pass true if touches should be passed through this view, false otherwise.
     */
    public void setPassThroughTouches(boolean pass) {
        passThroughTouches = pass;
    }

    // ----------------------------------------------------------------------
    // Drawing
    // ----------------------------------------------------------------------

    public void setBackgroundColor(float r, float g, float b, float a) {
        // The old content and blending states are captured before the fields change, so that only
        // real transitions are reported. Render settings depend on alpha only.
        boolean opacityChanged = (a != backgroundA);
        boolean hasContent = getHasContent();
        boolean needsBlending = needsBlending();

        backgroundR = r;
        backgroundG = g;
        backgroundB = b;
        backgroundA = a;

        boolean newHasContent = getHasContent();
        boolean newNeedsBlending = needsBlending();

        if (hasContent != newHasContent) {
            setHasContent(newHasContent);
        }
        if (needsBlending != newNeedsBlending) {
            setBlendingEnabled(newNeedsBlending);
        }

        if (opacityChanged) {
            setupRenderSettings();
        }

    }

    private void setupRenderSettings() {
        // The render settings depend only on whether the background alpha is zero.
        if (backgroundA != 0) {
            setActiveChanges(getActiveChanges() & ~0x420);
            setClobberMask(getClobberMask() | 0x420);
        } else {
            setClobberMask(getClobberMask() & ~0x420);
        }

        setTextureArray(null);
    }

    public void setBackgroundColor(RGBAColor color) {
        if (color == null) {
            setBackgroundColor(0, 0, 0, 0);
        } else {
            setBackgroundColor(color.r, color.g, color.b, color.a);
        }
    }

    public RGBAColor getBackgroundColor(RGBAColor color) {
        if (color == null) {
            color = new RGBAColor();
        }
        return color.set(backgroundR, backgroundG, backgroundB, backgroundA);
    }

    @Override
    public boolean getHasContent() {
        // A fully transparent background draws nothing, whatever its RGB values.
        return backgroundA != 0;
    }

    @Override
    public boolean needsBlending() {
        // An alpha strictly between 0 and 1 needs blending for the background. An alpha of 0 or 1
        // leaves the decision to the superclass.
        return (backgroundA != 0 && backgroundA < 1) || super.needsBlending();
    }

    // ----------------------------------------------------------------------
    // Geometry conversions
    // ----------------------------------------------------------------------

    @Override
    public Node hitTest(float x0, float y0) {
        if (!interactionEnabled || !visible) {
            return null;
        }
        Point point = tmpPoint;
        point.set(x0, y0);
        // Moves the point into local coordinates. A view whose transform cannot be inverted, for
        // example one with zero scale, can never be hit.
        if (!untransform(point)) {
            return null;
        }

        float left = 0;
        float top = 0;
        float right = width;
        float bottom = height;

        // include padding when checking for hits
        Insets insets = getTouchAreaPadding();
        if (insets != null) {
            left -= insets.left;
            top -= insets.top;
            right += insets.right;
            bottom += insets.bottom;
        }

        // Edges count as hits. Padding widens the accepted area only; it does not change what is
        // passed to the children.
        if (point.x < left || point.y < top || point.x > right || point.y > bottom) {
            return null;
        }

        // point.x and point.y are passed by value, because the children's hitTest calls overwrite
        // the shared tmpPoint.
        Node hitView = hitTestChildren(point.x, point.y);
        if (hitView != null) {
            return hitView;
        }

        // Passing through returns null so that views underneath, which are tested later, get the
        // touch.
        return passThroughTouches ? null : this;
    }

    protected Node hitTestChildren(float x0, float y0) {
        // reverse iteration because we want nodes drawn on top to be first in line to handle touches.
        List<View> views = getSubviews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            Node n = v.hitTest(x0, y0);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public static Point convertPoint(Point src, View srcView, View dstView, Point dst) {
        dst.set(src);
        // This is null when the two views share no ancestor path. In that case dst still holds
        // src's coordinates.
        dst = internalConvertPoint(dst, srcView, dstView);
        if (dst != null) {
            dst.set(dst);
        }
        return dst;
    }

    /**
     * The first attempt treats dstView as an ancestor and walks up from srcView. If that fails,
     * the point is restored and converted into dstView's superview instead, then untransformed
     * through dstView. Every failure path restores the original coordinates before returning null.
     */
    private static Point internalConvertPoint(Point dst, View srcView, View dstView) {
        if (srcView == null || dstView == null) {
            return null;
        }

        if (srcView != dstView) {
            float srcX = dst.x, srcY = dst.y;
            srcView.transform(dst);
            if (internalConvertPoint(dst, srcView.getSuperview(), dstView) == null) {
                dst.x = srcX;
                dst.y = srcY;
                if (internalConvertPoint(dst, srcView, dstView.getSuperview()) == null) {
                    dst.x = srcX;
                    dst.y = srcY;
                    return null;
                } else if (!dstView.untransform(dst)) {
                    dst.x = srcX;
                    dst.y = srcY;
                    return null;
                }
            }
        }

        return dst;
    }

    private void transform(Point point) {
        if (transformationNeedsUpdate) {
            updateTransformation();
        }
        float newX, newY;
        switch (transformType) {
            case Translation:
                point.x += t[12];
                point.y += t[13];
                break;

            case NoRotation:
                point.x = point.x * t[0] + t[12];
                point.y = point.y * t[5] + t[13];
                break;

            case Rotated:
                // The new x is held in a temporary because the y formula still needs the old x.
                newX = t[0] * point.x + t[4] * point.y + t[12];
                point.y = t[1] * point.x + t[5] * point.y + t[13];
                point.x = newX;
                break;

        }
    }

    /**
     * Returns false when the transform has no inverse, so callers can treat the point as
     * unreachable.
     */
    private boolean untransform(Point point) {
        if (transformationNeedsUpdate) {
            updateTransformation();
        }
        float newX;
        float a, b, c, d, desc, tx, ty;
        switch (transformType) {
            case Translation:
                point.x -= t[12];
                point.y -= t[13];
                break;

            case NoRotation:
                if (t[0] == 0 || t[5] == 0) {
                    return false;
                }
                point.x = (point.x - t[12]) / t[0];
                point.y = (point.y - t[13]) / t[5];
                break;

            case Rotated:
                // matrix inversion formula
                desc = t[0] * t[5] - t[4] * t[1];
                if (desc == 0) {
                    return false;
                }
                desc = 1.0f / desc;
                a = t[5] * desc;
                b = -t[1] * desc;
                c = -t[4] * desc;
                d = desc * t[0];
                tx = t[12] * a + t[13] * c;
                ty = t[12] * b + t[13] * d;

                newX = a * point.x + c * point.y - tx;
                point.y = b * point.x + d * point.y - ty;
                point.x = newX;
                break;

        }

        return true;
    }

    /**
     * Only scale is applied, not rotation. It searches the same two paths as internalConvertPoint
     * and restores the size on failure.
     */
    private static Size convertSize(Size size, View srcView, View dstView) {
        if (srcView == null || dstView == null) {
            return null;
        }

        if (srcView != dstView) {
            float srcW = size.width, srcH = size.height;
            size.width *= srcView.getScaleX();
            size.height *= srcView.getScaleY();
            if (convertSize(size, srcView.getSuperview(), dstView) == null) {
                size.width = srcW;
                size.height = srcH;

                size.width /= dstView.getScaleX();
                size.height /= dstView.getScaleY();
                if (convertSize(size, srcView, dstView.getSuperview()) == null) {
                    size.width = srcW;
                    size.height = srcH;
                    return null;
                }
            }
        }

        return size;
    }

    public static Rect convertRect(Rect src, View srcView, View dstView, Rect dst) {
        // TODO: handle rotation, not just translation
        Point point = tmpPoint;
        point.set(src.x, src.y);
        point = internalConvertPoint(point, srcView, dstView);

        if (point != null) {
            dst.setPosition(point);

            Size s = tmpSize;
            s.set(src.width, src.height);
            convertSize(s, srcView, dstView);
            return dst.setSize(s);
        } else {
            return null;
        }
    }

    /**
     * matrixA and result are 3x3 column-major 2D affine matrices (linear part at 0, 1, 3, 4,
     * translation at 6, 7). matrixB is a 4x4 column-major matrix (linear part at 0, 1, 4, 5,
     * translation at 12, 13). Every input is read into a local before any write, because
     * convertPoints passes the same array as matrixA and result. The third row is never written.
     */
    public static void multiplyMatrix3x3_4x4(float[] matrixA, float[] matrixB, float[] result) {
        float a = matrixA[0], b = matrixB[0], c = matrixA[3], d = matrixB[1];
        float e = matrixA[1], f = matrixA[4], g = matrixA[4], h = matrixB[4], i = matrixB[5], tx = matrixB[12], ty = matrixB[13];

        result[6] = a * tx + c * ty + matrixA[6];
        result[7] = e * tx + g * ty + matrixA[7];

        result[0] = a * b + c * d;
        result[1] = e * b + f * d;

        result[3] = a * h + c * i;
        result[4] = e * h + g * i;

    }

    /**
     * Computes inverse(a) * b for the 2D affine part of a. It returns false, leaving result
     * untouched, when the determinant is zero, for example when a scale is zero.
     */
    public static boolean multiplyInverseMatrix4x4_3x3(float[] a, float[] b, float[] result) {
        // matrix inversion formula
        float p = a[0] * a[5] - a[4] * a[1];
        if (p == 0) {
            return false;
        }
        p = 1.0f / p;
        float invA = a[5] * p;
        float invB = -a[1] * p;
        float invC = -a[4] * p;
        float invD = p * a[0];

        float tx = a[12];
        float ty = a[13];

        // read all of b first, since result may be the same array
        float b0 = b[0];
        float b1 = b[1];
        float b3 = b[3];
        float b4 = b[4];
        float dx1 = b[6];
        float dy1 = b[7];

        result[0] = b0 * invA + b1 * invC;
        result[1] = b0 * invB + b1 * invD;

        result[3] = b3 * invA + b4 * invC;
        result[4] = b3 * invB + b4 * invD;

        result[6] = dx1 * invA + dy1 * invC - (tx * invA + ty * invC);
        result[7] = dx1 * invB + dy1 * invD - (tx * invB + ty * invD);

        return true;
    }

    public static boolean convertPoints(float[] points, View fromView, View toView) {
        // A per-thread scratch matrix. It is reset to identity on every call, so no state carries
        // over between conversions.
        float[] matrix = CUMULATIVE_TRANSFORM.get();
        if (matrix == null) {
            matrix = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
            CUMULATIVE_TRANSFORM.set(matrix);
        } else {
            matrix[8] = 1;
            matrix[4] = 1;
            matrix[0] = 1;
            matrix[7] = 0;
            matrix[6] = 0;
            matrix[5] = 0;
            matrix[3] = 0;
            matrix[2] = 0;
            matrix[1] = 0;
        }

        if (transform(matrix, fromView, toView)) {
            float px, py, rx, ry;
            int i = 0, ix, iy;
            // Points are stored as x, y pairs. When the conversion fails they are left unchanged.
            int pointCount = points.length / 2;
            for (ix = 0, iy = 1, i = 0; i < pointCount; i++, ix += 2, iy += 2) {
                px = points[ix];
                py = points[iy];
                rx = matrix[0] * px + matrix[3] * py + matrix[6];
                ry = matrix[1] * px + matrix[4] * py + matrix[7];
                points[ix] = rx;
                points[iy] = ry;
            }
            return true;
        }
        return false;
    }

    public static boolean transform(float[] matrix, View fromView, View toView) {
        if (fromView == null || toView == null) {
            return false;
        }

        if (fromView == toView) {
            return true;
        } else if (transform(matrix, fromView.getSuperview(), toView)) {
            if (fromView.transformationNeedsUpdate) {
                fromView.updateTransformation();
            }

            // The recursion has already produced the superview-to-toView matrix. Post-multiplying
            // by fromView's own matrix extends it to fromView-to-toView.
            multiplyMatrix3x3_4x4(matrix, fromView.t, matrix);
            return true;
        } else if (transform(matrix, fromView, toView.getSuperview())) {
            if (toView.transformationNeedsUpdate) {
                toView.updateTransformation();
            }

            // Here the matrix maps fromView into toView's superview. Pre-multiplying by the
            // inverse of toView's matrix brings it into toView. This fails when toView's matrix
            // has a zero determinant.
            return multiplyInverseMatrix4x4_3x3(toView.t, matrix, matrix);
        } else {
            return false;
        }
    }

    @Override
    public void getTransformRowMajor(float[] dst) {
        if (transformationNeedsUpdate) {
            updateTransformation();
        }
        super.getTransformRowMajor(dst);
    }

    /**
     * Builds this view's local-to-parent matrix as translate(x, y) * rotate * scale *
     * translate(-anchor), in column-major order, so the anchor point lands exactly on the
     * position. For example, with no rotation, scale 2, anchor (.5, .5), size 100x50 and position
     * (200, 100), t[12] = 200 - 50*2 = 100 and t[13] = 100 - 25*2 = 50. Rotation is in radians.
     */
    private void updateTransformation() {
        float anchorX = this.width * anchorPoint.x;
        float anchorY = this.height * anchorPoint.y;
        float c, s;
        if (rotation == 0) {
            t[0] = scaleX;
            t[1] = 0;
            t[4] = 0;
            t[5] = scaleY;
            t[12] = x - anchorX * scaleX;
            t[13] = y - anchorY * scaleY;
            if (scaleX == 1 && scaleY == 1) {
                transformType = TransformType.Translation;
                // The transform only has to be applied when there is an actual offset; the
                // identity matrix is skipped.
                setTransformNeedsApply(t[12] != 0 || t[13] != 0);
            } else {
                transformType = TransformType.NoRotation;
                setTransformNeedsApply(true);
            }
        } else {
            c = (float) Math.cos(rotation);
            s = (float) Math.sin(rotation);
            t[0] = c * scaleX;
            t[1] = -s * scaleX;
            t[4] = s * scaleY;
            t[5] = c * scaleY;
            t[12] = x - anchorY * s * scaleY - anchorX * c * scaleX;
            t[13] = y + anchorX * s * scaleX - anchorY * c * scaleY;
            transformType = TransformType.Rotated;
            setTransformNeedsApply(true);
        }
        transformationNeedsUpdate = false;
    }

    @Override
    public float getScaleX() {
        return scaleX;
    }

    @Override
    public void setScaleX(float x) {
        if (this.scaleX != x) {
            this.scaleX = x;
            transformationNeedsUpdate = true;
        }
    }

    @Override
    public float getScaleY() {
        return scaleY;
    }

    @Override
    public void setScaleY(float y) {
        if (this.scaleY != y) {
            this.scaleY = y;
            transformationNeedsUpdate = true;
        }
    }

    @Override
    public void setScale(float scale) {
        if (this.scaleX != scale || this.scaleY != scale) {
            this.scaleY = this.scaleX = scale;
            transformationNeedsUpdate = true;
        }
    }

    @Override
    public void setScale(float x, float y) {
        if (this.scaleX != x || this.scaleY != y) {
            this.scaleX = x;
            this.scaleY = y;
            transformationNeedsUpdate = true;
        }
    }

    @Override
    public void setRotation(float rotationAngle) {
        if (rotation != rotationAngle) {
            rotation = rotationAngle;
            transformationNeedsUpdate = true;
        }
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    // **************************************************************************************
    // Rendering
    // **************************************************************************************

    @Override
    public void render() {
        // The clip rect is rebuilt each render, because it depends on where the view currently
        // sits in the framebuffer.
        if (clippingEnabled) {
            resetClipRect();
        }
        if (transformationNeedsUpdate) {
            updateTransformation();
        }
        super.render();
    }


    @Override
    protected void renderChildren() {
        if (cullRenderingOfClippedViews) {
            if (myTmpRect == null) {
                myTmpRect = new Rect();
            }
            Rect clipRect = OpenGLState.getCurrentScissorRect(myTmpRect);
            if (clipRect == null) {
                myTmpRect.set(0, 0, currentFramebufferView.getWidth(), currentFramebufferView.getHeight());
                clipRect = myTmpRect;
            } else {
                // The scissor rect uses a bottom-left origin and is flipped to a top-left origin.
                // For example, with a framebuffer 480 high, a scissor at y = 0 with height 100
                // becomes y = 380.
                myTmpRect.y = currentFramebufferView.getHeight() - myTmpRect.height - myTmpRect.y;
            }

            float[] coords = new float[] { clipRect.x, clipRect.y, clipRect.x + clipRect.width, clipRect.y,
                    clipRect.x + clipRect.width, clipRect.y + clipRect.height, clipRect.x, clipRect.y + clipRect.height, };
            // The clip corners are taken into this view's coordinates, so they can be compared
            // with the children's bounding boxes, which are in the same space.
            convertPoints(coords, currentFramebufferView, this);
            myTmpRect.set(coords);
            Rect r = myTmpRect;
            int lastChildUID = uid;
            for (AbstractRenderableNode child : renderableChildren) {
                View view = (View) child;
                Rect boundingBox = view.getBoundingBox(tmpRect);
                if (r.doesIntersect(boundingBox)) {
                    // When the view rendered just before this child differs from the one recorded
                    // last frame, all of the child's dirty-state bits are set before it renders.
                    if (lastChildUID != view.lastFramePreviousUID) {
                        view.dirtyStateBits = -1;
                        view.lastFramePreviousUID = lastChildUID;
                    }
                    lastChildUID = view.uid;
                    view.render();
                } else {
                    // A child that is culled has all of its dirty-state bits set.
                    view.dirtyStateBits = -1;
                }
            }
            // Unknown state is marked whenever the last rendered child changes from the previous
            // frame.
            if (lastChildUID != lastRenderedChildUID) {
                lastRenderedChildUID = lastChildUID;
                unknownStateBits = -1;
            }
        } else {
            super.renderChildren();
        }
    }

    private void resetClipRect() {
        float right = width;
        float bottom = height;

        float[] points = new float[] { //
                0, 0, // top left
                right, 0, // top right
                right, bottom, // bottom right
                0, bottom, // bottom left
        };
        convertPoints(points, this, currentFramebufferView);

        Rect currentRect = tmpRect;
        currentRect.set(points);
        // Flips from the view's top-left origin to the framebuffer's bottom-left origin. The
        // values are then truncated to whole pixels. This needs currentFramebufferView to be set.
        currentRect.y = currentFramebufferView.getHeight() - currentRect.height - currentRect.y;
        getOpenGLState().setScissorRect((int) currentRect.x, (int) currentRect.y, (int) currentRect.width,
                (int) currentRect.height);
    }

    public void setClippingEnabled(boolean enabled) {
        if (clippingEnabled != enabled) {
            if (enabled) {
                // INTERSECT mode makes nested clipping views combine with their ancestors' scissor
                // rect.
                getOpenGLState().setScissorTestMode(OpenGLState.ScissorMode.INTERSECT);
            } else {
                setActiveOpenGLStateChanges(getActiveOpenGLStateChanges() & ~(OpenGLState.MASK_SCISSOR_TEST | OpenGLState.MASK_SCISSOR_RECT));
            }
            clippingEnabled = enabled;
        }
    }

    public boolean getClippingEnabled() {
        return clippingEnabled;
    }

    public void setCullRenderingOfClippedViews(boolean cullChildren) {
        cullRenderingOfClippedViews = cullChildren;
    }

    public boolean getCullRenderingOfClippedViews() {
        return cullRenderingOfClippedViews;
    }

    protected boolean rendersBackground() {
        // A Window always draws its background; a BufferedView does so only when buffering is off;
        // an AtlasSpriteGroup or ImageView never does.
        if (this instanceof Window) {
            return true;
        } else if (this instanceof BufferedView) {
            return !((BufferedView) this).getBufferingEnabled();
        } else if (this instanceof AtlasSpriteGroup || this instanceof ImageView) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected Class<? extends Node> getChildClass() {
        return View.class;
    }

    @Override
    protected void doRender() {
        // The coordinates are shared by all views and rewritten on every draw. The corners are
        // ordered (0,0), (0,h), (w,0), (w,h).
        BACKGROUND_COORDINATES[3] = BACKGROUND_COORDINATES[7] = height;
        BACKGROUND_COORDINATES[4] = BACKGROUND_COORDINATES[6] = width;

        FloatBuffer buffer = BACKGROUND_COORDINATE_BUFFER;
        ((Buffer) buffer).rewind();
        buffer.put(BACKGROUND_COORDINATES);
        GLBridge.gl.glVertexPointer(BACKGROUND_GL_ARRAY);

        // The colour is premultiplied by alpha and by the inherited premultiplied tint. For
        // example, a background of (1, 0, 0, .5) under a tint of 1 draws (.5, 0, 0, .5).
        GLBridge.gl.glColor4f(backgroundR * premultipliedR * backgroundA, backgroundG * premultipliedG * backgroundA, backgroundB * premultipliedB * backgroundA, backgroundA
                * premultipliedA);
        GLBridge.gl.prepareToDraw();
        GLBridge.gl.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static final float[] BACKGROUND_COORDINATES = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final FloatBuffer BACKGROUND_COORDINATE_BUFFER;
    private static final GLArray BACKGROUND_GL_ARRAY;

    static {
        // GL reads the buffer in the platform's byte order, so native order is required.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32); // allocate 8 * 4 bytes
        byteBuffer.order(ByteOrder.nativeOrder());
        BACKGROUND_COORDINATE_BUFFER = byteBuffer.asFloatBuffer();

        BACKGROUND_GL_ARRAY = new GLArray(2, GLES11.GL_FLOAT, 0, 0, BACKGROUND_COORDINATE_BUFFER);
    }

    @Override
    public String toString() {
        List<String> components = new ArrayList<String>();
        if (name != null && name.length() > 0) {
            components.add("name: " + name);
        }
        if (viewID != null && viewID.length() > 0) {
            components.add("viewID: " + viewID);
        }
        components.add("tag: " + tag);
        String viewDescription = StringUtilities.componentsJoinedByString(components, ", ");

        components = new ArrayList<String>();

        // Values with no fractional part are printed as integers. With a non-default anchor, the
        // derived frame is shown together with the position and anchor.
        if (anchorPoint.x == 0 && anchorPoint.y == 0) {
            if (x == (int) x && y == (int) y && width == (int) width && height == (int) height) {
                components.add(String.format("Rect: {%d, %d, %d, %d}", (int) x, (int) y, (int) width, (int) height));
            } else {
                components.add(String.format("Rect: {%s, %s, %s, %s}", x, y, width, height));
            }
        } else {
            Rect r = getRect();
            if (r.x == (int) r.x && r.y == (int) r.y && r.width == (int) r.width && r.height == (int) r.height) {
                components.add(String.format("Rect: {%d, %d, %d, %d}", (int) r.x, (int) r.y, (int) r.width, (int) r.height));
            } else {
                components.add(String.format("Rect: {%s, %s, %s, %s}", r.x, r.y, r.width, r.height));
            }
            components.add("Position: {" + x + ", " + y + "}");
            components.add("Anchor: {" + anchorPoint.x + ", " + anchorPoint.y);
        }

        if (backgroundA != 0) {
            // Colour components are shown on a 0 to 255 scale.
            components.add(String.format("Background Color: {r=%d, g=%d, b=%d, a=%d}", (int) (backgroundR * 255), (int) (backgroundG * 255), (int) (backgroundB * 255), (int) (backgroundA * 255)));
        }
        if (rotation != 0) {
            components.add(String.format("Rotation: %.2f", rotation));
        }
        if (scaleX != 1 || scaleY != 1) {
            components.add("Scale: {" + scaleX + ", " + scaleY + "}");
        }

        String frameDescription = StringUtilities.componentsJoinedByString(components, ", ");

        return super.toString() + "; View(" + viewDescription + "): {" + frameDescription + "}";
    }
}
