/*
 * Turns one favorites slot, chosen by index, into both a drag source and a drop target for the
 * balls stored in saveGame.favorites. Dragging starts from the ball in this slot. Dropping a ball
 * here swaps it with whatever this slot held. Releasing a drag from this slot over no target, far
 * enough left, empties the slot, and the dragged view then grows and fades instead of sliding
 * back.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.DragManager.DragDestination;
import com.welronix.pbachallenge.ui.proshop.screens.ballscreen.DragManager.DragSession;
import com.welronix.pbachallenge.userdata.FavoriteBallsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.util.Rect;

public class FavoriteButton extends DragSourceButton implements DragDestination {

    private int index;
    private boolean originallySelected;
    public final SaveGame saveGame;

    public FavoriteButton(SaveGame saveGame) {
        this.saveGame = saveGame;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * dropArea, finalRectOfSessionViewForDrop and shouldClearSlotForDropSession all write into
     * this one Rect and hand it back, so a returned rect is overwritten by the next call to any of
     * them.
     */
    private Rect rect = new Rect();

    @Override
    public Rect dropArea(DragSession session) {
        return View.convertRect(getBoundingBox(rect), getSuperview(), Director.getKeyWindow(), rect);
    }

    /**
     * A slot refuses drops while it is locked, and also refuses a ball dragged out of itself.
     */
    private boolean allowsDrops(DragSession session) {
        return saveGame.favorites.isSlotUnlocked(index) && session.getSource() != this;
    }

    @Override
    protected Object getDraggedObject() {
        // An empty slot returns null here, which makes allowDragging in DragSourceButton false, so
        // empty slots cannot start a drag.
        return saveGame.favorites.getBallForSlot(index);
    }

    @Override
    public void draggingEntered(DragSession session) {
        if (allowsDrops(session)) {
            // The prior selection is saved only when drops are allowed, and draggingExited
            // restores it under the same test, so the two always match up.
            originallySelected = this.getSelected();
            this.setSelected(true);
        }
    }

    @Override
    public void draggingExited(DragSession session) {
        if (allowsDrops(session)) {
            this.setSelected(originallySelected);
        }
    }

    @Override
    public boolean willAcceptDrop(DragSession session) {
        return allowsDrops(session);
    }

    @Override
    public void acceptDrop(DragSession session) {
        setBall((BowlingBall) session.getDraggedObject());
    }

    public void setBall(BowlingBall ball) {
        FavoriteBallsManager favBallManager = this.saveGame.favorites;
        // If the ball already sits in another slot, that slot takes this slot's current ball, so
        // the two swap. For example, with slot 0 = A and slot 1 = B, dropping A on index 1 sets
        // slot 0 to B and then slot 1 to A. The check uses reference equality and only looks at
        // slots 0 through 4.
        for (int i = 0; i < 5; i++) {
            if (favBallManager.getBallForSlot(i) == ball) {
                favBallManager.setBallForSlot(favBallManager.getBallForSlot(this.index), i);
            }
        }
        favBallManager.setBallForSlot(ball, this.index);
    }

    @Override
    public Rect finalRectOfSessionViewForDrop(DragSession session) {

        View draggingView = this.getViewWithID("ballimage");
        return View.convertRect(draggingView.getBoundingBox(rect), draggingView.getSuperview(),
                Director.getKeyWindow(), rect);
    }

    private boolean shouldClearSlotForDropSession(DragSession session) {
        // Converts the parent's box, not this button's, into window coordinates.
        View.convertRect(getSuperview().getBoundingBox(), getSuperview().getSuperview(), Director.getKeyWindow(), rect);
        // The drag counts as a removal once it is more than half the parent's width left of the
        // parent's left edge; with x = 400 and width = 200, any drop location with x below 300
        // clears the slot.
        return session.getCurrentDragLocation().x < rect.x - 0.5f * rect.width;
    }

    @Override
    public void dragWillEnd(DragSession session, DragDestination destinationUnderTouch) {
        super.dragWillEnd(session, destinationUnderTouch);

        // A slot is cleared only when the release lands on no destination, so a drop on another
        // slot is handled by that slot's acceptDrop swap instead.
        if (destinationUnderTouch == null && shouldClearSlotForDropSession(session)) {
            saveGame.favorites.setBallForSlot(null, this.index);
        }
    }

    /**
     * When the slot is empty, the dragged view grows and fades out instead of sliding back.
     */
    @Override
    public Action customSlidebackAnimation(DragSession session) {
        if (saveGame.favorites.getBallForSlot(this.index) == null) {
            return ScaleAction.createRelativeScale(session.getDraggedView(), .5f, 1.0f, 2.0f)
                    .and(new FadeAction(session.getDraggedView(), .5f, 0.0f)).easeOut();
        } else {
            return super.customSlidebackAnimation(session);
        }
    }

    @Override
    public Action customDropAnimation(DragSession session) {
        return null;
    }
}
