package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.DragManager.DragDestination;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.DragManager.DragSession;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.DragManager.DragSource;
import com.welronix.pbachallenge.views.RemoteImageView;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Assert;
import com.welronix.util.Point;
import com.welronix.util.Rect;

/** A button that can act as the source in a drag operation in response to a touch gesture */
public class DragSourceButton extends PBAAnimationButton implements DragSource {
    /**
     * Non-null only while a touch is down and no drag has ended. allowDragging() needs it, so a
     * hold timer that fires after release does nothing.
     */
    private Touch dragTouch;
    private Point downLocation = new Point();
    private Point touchPosition = new Point();
    private DragSession currentDragSession;
    private DragManager dragManager;
    private Object startDragSessionRunReceipt;

    /**
     * Measured before screen scaling. With a screen multiplier of 2, the touch must move more than
     * 20 units on an allowed axis.
     */
    private static final int DRAG_START_DISTANCE = 10;
    /**
     * Delay given to Director.runOnMainThread before a held touch starts a drag without moving.
     */
    private static final float HOLD_TO_DRAG_TIME = 1.0f;

    /** Returns true only if we should allow the ball to be dragged */
    protected boolean allowDragging() {
        return getDraggedObject() != null && getWindow() != null && dragTouch != null;
    }

    /** Returns false if we shouln't be able to drag this button horizontally. By default, returns true. */
    protected boolean allowHorizontalDrags() {
        return true;
    }

    /** Returns false if we shouldn't be able to drag this button vertically. By default, returns true. */
    protected boolean allowVerticalDrags() {
        return true;
    }

    /**
     * Returns the object that we are dragging, or null if this button can't be dragged. By default, returns null.
     */
    protected Object getDraggedObject() {
        return null;
    }

    /**
     * Creates and returns the drag view that will represent this button during a drag action
     * 
     * @return a View that will represent this ball during a drag action
     */
    protected View createDraggingView() {
        // Only a RemoteImageView "ballimage" is copied. Anything else falls through to the
        // fallback image.
        View ball = getViewWithID("ballimage");
        if (ball instanceof RemoteImageView) {
            RemoteImageView draggingView = new RemoteImageView((RemoteImageView) ball);
            // The copy is placed in key-window coordinates, so the ball's position is converted
            // from its superview into that space.
            Point position = View.convertPoint(ball.getPosition(), ball.getSuperview(), Director.getKeyWindow(),
                    new Point());
            if (Assert.notNull(position,
                    "Unable to convert point from image %s in view %s to window %s when dragging ball.", ball,
                    ball.getSuperview(), Director.getKeyWindow())) {
                draggingView.setPosition(position);
                draggingView.setColor(1, 1, 1, 1);
                // Animates the copy from the ball's current scale to full size.
                draggingView.addAction(new ScaleAction(draggingView, .25f,
                        new float[] { draggingView.getScaleX(), 1.0f }));
                return draggingView;
            }
        }
        return new ImageView("missing.ctx"); // If we weren't able to correctly make a copy of the ball image, fall
                                             // back to using a generic missing.ctx file

    }

    /**
     * Sets the DragManager object that will be responsible for initiating the drag operation when the touch moves far
     * enough from its starting point
     * 
     * @param dm the DragManager that will be used by this button
     */
    public void setDragManager(DragManager dm) {
        dragManager = dm;
    }

    /**
     * Gets the DragManager that will be responsible for this views drag operations
     * 
     * @return The drag manager object responsible for this draggable object
     */
    public DragManager getDragManager() {
        return dragManager;
    }

    @Override
    public boolean touchBegan(Touch t, TouchEvent event) {
        // Both points start at the touch location. A drag started by the hold timer without
        // movement therefore gets a zero offset in startDragging.
        downLocation.set(touchPosition.set(t.getPosition()));
        dragTouch = t;
        // The receipt is kept so release, cancel or a movement-started drag can cancel the pending
        // hold. The callback rechecks allowDragging because the touch may be gone by then.
        startDragSessionRunReceipt = Director.runOnMainThread("touchBegan", () -> {
            if (allowDragging()) {
                startDragging();
            }
        }, HOLD_TO_DRAG_TIME);
        return super.touchBegan(t, event);
    }

    @Override
    public boolean touchEnded(Touch t, TouchEvent event) {
        dragTouch = null;
        cancelHoldToDrag();
        // The ending touch goes to the manager so it can finish the session. Returning true keeps
        // the superclass from treating the release as a tap.
        if (currentDragSession != null) {
            dragManager.updateSession(currentDragSession, t);
            currentDragSession = null;
            return true;
        }
        return super.touchEnded(t, event);
    }

    @Override
    public boolean touchMoved(Touch t, TouchEvent event) {
        // Once a session exists, moves go only to the manager and touchPosition stops updating.
        if (currentDragSession != null) {
            dragManager.updateSession(currentDragSession, t);
            return true;
        }
        touchPosition.set(t.getPosition());
        // Each allowed axis is checked on its own, so a diagonal move starts the drag as soon as
        // either axis passes the threshold.
        if (allowDragging()
                && ((allowHorizontalDrags() && Math.abs(downLocation.x - touchPosition.x) > DRAG_START_DISTANCE
                        * Director.getScreenMultiplier())
                        || (allowVerticalDrags()
                                && Math.abs(downLocation.y - touchPosition.y) > DRAG_START_DISTANCE
                                        * Director.getScreenMultiplier()))) {
            startDragging();
            return true;
        }
        return super.touchMoved(t, event);
    }

    /** Cancels the hold-to-drag */
    private void cancelHoldToDrag() {
        if (startDragSessionRunReceipt != null) {
            Director.cancelRunOnMainThread(startDragSessionRunReceipt);
            startDragSessionRunReceipt = null;
        }
    }

    /** Kicks off the drag session */
    private void startDragging() {
        // Cancelling first keeps the hold timer from starting a second session after movement
        // already started one.
        cancelHoldToDrag();
        // Calls the superclass directly to drop the button's pressed state. This class's
        // touchCanceled would clear dragTouch, and no session could start.
        super.touchCanceled(null, null);

        // The nearest enclosing ScrollView stops its own drag so it does not scroll along with the
        // ball.
        View item = getSuperview();
        while (item != null && !(item instanceof ScrollView)) {
            item = item.getSuperview();
        }
        if (item != null) {
            ((ScrollView) item).abortDrag();
        }
        View dragView = createDraggingView();
        // Shifts the copy by how far the touch has already moved. A copy at x=100 with the touch
        // moved from 50 to 62 ends up at x=112.
        Point newPosition = dragView.getPosition();
        newPosition.x += touchPosition.x - downLocation.x;
        newPosition.y += touchPosition.y - downLocation.y;
        dragView.setPosition(newPosition);
        if (dragTouch != null) {
            currentDragSession = dragManager.dragView(dragView, getDraggedObject(), this, dragTouch);
        }
    }

    @Override
    public boolean touchCanceled(Touch t, TouchEvent event) {
        dragTouch = null;
        cancelHoldToDrag();
        if (currentDragSession != null) {
            dragManager.updateSession(currentDragSession, t);
            currentDragSession = null;
            return true;
        }
        return super.touchCanceled(t, event);
    }

    @Override
    public void dragWillEnd(DragSession session, DragDestination destinationUnderTouch) {
        // give subclasses a chance to do something
    }

    @Override
    public void dragDidEnd(DragSession session, DragDestination destinationUnderTouch) {
        // Clears both so the next touch starts with no session.
        currentDragSession = null;
        dragTouch = null;
    }

    @Override
    public Rect finalRectOfSessionViewForSlideBack(DragSession session) {
        View draggingView = getViewWithID("ballimage");
        /* If we can't find the draggingView, we will still attempt to get the correct final position, but using the
         * frame of the whole button view
         */
        Rect answerRect = null;
        if (draggingView != null) {
            answerRect = View.convertRect(draggingView.getBoundingBox(), draggingView.getSuperview(),
                    Director.getKeyWindow(), new Rect());
        } else {
            answerRect = View.convertRect(getBoundingBox(), getSuperview(), Director.getKeyWindow(), new Rect());
        }
        // Callers never receive null. A fixed small rect stands in when conversion fails.
        if (answerRect == null) {
            answerRect = new Rect(1, 1, 1, 1);
        }
        return answerRect;
    }

    @Override
    public Action customSlidebackAnimation(DragManager.DragSession session) {
        return null;
    }
}
