/*
 * Moves one dragged view at a time across registered drop destinations and settles where it lands.
 * dragView starts a session, lifts the view into the key window and records the offset between the
 * touch and the view. updateSession then takes each touch: it moves the view, hit-tests
 * destinations and reports entering and leaving. On UP or CANCEL it resolves the final
 * destination, informs the source and destination, and animates the view into place before
 * removing it. Last, it posts DRAG_SESSION_DID_END_NOTIFICATION with the destination in userInfo.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent.TouchPhase;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class DragManager {

	/**
	 * The value stored under this key is null when nothing accepted the drop.
	 */
	public static final String DRAG_SESSION_DESTINATIOIN_KEY = "destination";
	public static final String DRAG_SESSION_DID_END_NOTIFICATION = "DragSessionDidEnd";

	/**
	 * Checked in insertion order; the first drop area holding the touch wins.
	 */
	private List<DragDestination> destinations = new ArrayList<DragDestination>();

	public DragManager() {
	}
	
	public void addDestination(DragDestination destination) {
		destinations.add(destination);
	}
	
	public DragSession dragView(View view, Object object, DragSource source, Touch touch) {
		DragSession info = new DragSession(object, source, view);
		Point touchLoc = touch.getPosition();
		Point viewPos = view.getPosition();
		// viewPos minus touchLoc: a view at (100,50) touched at (110,60) gives (-10,-10), so a
		// later touch at (200,200) puts the view at (190,190) without a jump.
		info.touchToViewOffset = new Point(viewPos).subtract(touchLoc);
		info.dragManager = this;
		// The view joins the key window so it can move over every other view.
		Director.getKeyWindow().addSubview(view);
		return info;
	}

	public void updateSession(DragSession session, Touch touch) {
		DragDestination destination;
		// A cancelled touch neither moves the view nor hit-tests.
		if (touch.getPhase() != TouchPhase.CANCEL) {
			Point touchLoc = touch.getPosition();
			session.currentDragLocation = touchLoc;
			Point touchToViewOffset = session.touchToViewOffset;
			session.draggedView.setPosition(touchLoc.x + touchToViewOffset.x, touchLoc.y + touchToViewOffset.y);

			// don't search through the list of destinations if the drag destination has already been set and the point is
			// still inside the area to drop.
			destination = session.currentDestination;
			// When drop areas overlap, the current destination is kept as long as it still holds
			// the touch.
			if(destination == null || !destination.dropArea(session).contains(touchLoc)) {
				destination = null;
				for (DragDestination dest : destinations) {
					if (dest.dropArea(session).contains(touchLoc)) {
						destination = dest;
						break;
					}
				}
			}
			session.setCurrentDestination(destination);
		}

		switch (touch.getPhase()) {
			// CANCEL clears the destination and falls through to UP, so a cancel always slides
			// back; UP falls through to default and returns.
			case CANCEL:
				session.setCurrentDestination(null);
			case UP:
				destination = session.currentDestination;
				// A destination that refuses the drop counts as none, so the view slides back to
				// its source.
				if (destination != null && !destination.willAcceptDrop(session)) {
					destination = null;
				}
				
				// The source hears dragWillEnd before acceptDrop, and dragDidEnd only after the
				// end animation is queued.
				session.getSource().dragWillEnd(session, destination);
				if (destination != null) {
					destination.acceptDrop(session);
				}

				Action slideOnDropAnimation;
				if (destination == null) {
					slideOnDropAnimation = session.getSource().customSlidebackAnimation(session);
				} else {
					slideOnDropAnimation = destination.customDropAnimation(session);
				}
				// Default animation moves the anchor point into the target rect and scales to its
				// size. With rect (0,0,80,80), anchor (0.5,0.5) and a view 160 wide, the view
				// moves to (40,40) and scales to 0.5; a drop takes 0.3 s, a slide-back 0.5 s.
				if (slideOnDropAnimation == null) {
					Rect rect;
					if (destination == null) {
						rect = session.getSource().finalRectOfSessionViewForSlideBack(session);
					} else {
						rect = destination.finalRectOfSessionViewForDrop(session);
					}
					
					View dragView = session.draggedView;
					Point viewAnchorPoint = dragView.getAnchorPoint();
					Point positionForAnchorPoint = new Point(rect.x + viewAnchorPoint.x * rect.width, rect.y + viewAnchorPoint.y * rect.height);
					float desiredWidth = rect.width;
					float actualWidth = dragView.getWidth();
					float desiredHeight = rect.height;
					float actualHeight = dragView.getHeight();
					float widthScaleFactor = desiredWidth / actualWidth;
					float heightScaleFactor = desiredHeight / actualHeight;
					float dropDuration = destination != null ? 0.3f : 0.5f;
					float[][] keyFrames = {
							{ dragView.getScaleX(), widthScaleFactor },
							{ dragView.getScaleY(), heightScaleFactor }, };
					Action moveAction = new MoveAction(session.draggedView, dropDuration, positionForAnchorPoint);
					Action scaleAction = new ScaleAction(dragView, dropDuration, keyFrames, false);
					slideOnDropAnimation = moveAction.and(scaleAction).easeOut();
				}
				// The dragged view is removed from the key window once the animation finishes.
				session.draggedView.addAction(slideOnDropAnimation.then(new CommonAction.RemoveFromParentAction(session.draggedView)));
				
				session.source.dragDidEnd(session, destination);
				
				// singletonMap accepts the null destination.
				Map<String, Object> userInfo = Collections.<String, Object> singletonMap(DragManager.DRAG_SESSION_DESTINATIOIN_KEY, destination);
				NotificationCenter.getDefaultCenter().postNotification(DRAG_SESSION_DID_END_NOTIFICATION, null, userInfo);
			default:
				return;
		}
	}

	/**
	 * Holds the state of one drag; DragManager writes the offset, location and manager fields
	 * directly.
	 */
	public static class DragSession {
		private Object draggedObject;
		private DragSource source;
		private View draggedView;
		private DragDestination currentDestination;
		private DragManager dragManager;
		private Point currentDragLocation;
		private Point touchToViewOffset;
		
		public DragSession(Object draggedObject, DragSource source, View draggedView) {
			this.draggedObject = draggedObject;
			this.source = source;
			this.draggedView = draggedView;
		}
		
		public void setCurrentDestination(DragDestination destination) {
			DragDestination prevDestination = this.currentDestination;
			// Reports draggingExited on the old destination before draggingEntered on the new one,
			// and reports nothing when the destination is unchanged.
			if (prevDestination != destination) {
				if (prevDestination != null) {
					prevDestination.draggingExited(this);
				}
				this.currentDestination = destination;
				if (destination != null) {
					destination.draggingEntered(this);
				}
			}
		}
		
		public Object getDraggedObject() {
			return draggedObject;
		}
		
		public View getDraggedView() {
			return draggedView;
		}

		public DragSource getSource() {
			return source;
		}
		
		public DragManager getDragManager() {
			return dragManager;
		}
		
		public Point getCurrentDragLocation() {
			return currentDragLocation;
		}
	}
	
	public interface DragSource {
		public Rect finalRectOfSessionViewForSlideBack(DragSession session);
		public void dragWillEnd(DragSession session, DragDestination destination);
		public void dragDidEnd(DragSession session, DragDestination destination);
		/**
		 * Returning null falls back to a slide to finalRectOfSessionViewForSlideBack.
		 */
		public Action customSlidebackAnimation(DragSession session);
	}
	
	public interface DragDestination {
		public Rect dropArea(DragSession session);
		public boolean willAcceptDrop(DragSession session);
		public void draggingEntered(DragSession session);
		public void draggingExited(DragSession session);
		public void acceptDrop(DragSession session);
		public Rect finalRectOfSessionViewForDrop(DragSession session);
		/**
		 * Returning null falls back to a move and scale into finalRectOfSessionViewForDrop.
		 */
		Action customDropAnimation(DragSession session);
	}
	
}
