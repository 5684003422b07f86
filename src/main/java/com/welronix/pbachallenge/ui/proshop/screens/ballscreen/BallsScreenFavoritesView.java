/*
 * Runs the favorites strip of the ball screen, where five favorite slots hold one selected ball
 * and a drag tip can be shown under one slot. The constructor registers each favorite button with
 * the shared DragManager as a drop destination and observes drag-session end to hide the tip. Ball
 * selection and tip changes are each announced through their own notification. A custom animation
 * delegate wraps every "favorite" focus group in FavoriteButtonFocusItem with default navigation.
 * setPlacingFavorite switches that navigation into a placing mode that confirmFavorite or
 * cancelSetFavorite ends.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.ui.FavoriteBallsView;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

public class BallsScreenFavoritesView extends FavoriteBallsView {

	/**
	 * Null means no ball is selected; only setSelectedBall changes it.
	 */
	private BowlingBall selectedBall;
	public static final String SELECTED_BALL_CHANGED_NOTIFICATION = "BallsScreenFavoritesViewSelectedBallChanged";

	// index of ball drop area to display tip for, see 'setShowDragBallTip'
	private int shownDragBallTipIndex = -1;
	/**
	 * Vertical gap between the drag tip and favorite0 in the animation's layout; adding it to any
	 * slot's Y keeps the tip at the same place relative to that slot.
	 */
	private float dragBallTipOffsetY;

	public BallsScreenFavoritesView(SaveGame saveGame, Animation animationObject, final String initialAnimationName, Player player, DragManager dragManager, final String stringsName) {
		super(saveGame, animationObject, initialAnimationName, player, stringsName);

		// Each of the five slots becomes a drop target, so a drag ending over any slot is offered
		// to that button.
		for (int ii = 0; ii < 5; ii++) {
			FavoriteButton button = (FavoriteButton) getFavoriteButton(ii);
			button.setDragManager(dragManager);
			dragManager.addDestination(button);
		}

		dragBallTipOffsetY = AnimationUtils.getFloatProperty(animationObject, "favorites", "drag",
				Property.POSITION_Y) - AnimationUtils.getFloatProperty(animationObject, "favorites", "favorite0",
				Property.POSITION_Y);

		// Calls dragSessionDidEnd by name whenever any drag session ends.
		NotificationCenter.getDefaultCenter().addObserver(this, "dragSessionDidEnd", DragManager.DRAG_SESSION_DID_END_NOTIFICATION, null);
	}
	
	protected FavoriteBallsAnimationDelegate createDelegate() {
		BallsScreenFavoriteAnimationDelegate delegate = new BallsScreenFavoriteAnimationDelegate();
		// Focus actions of the delegate, such as the cancel action named in setPlacingFavorite,
		// are dispatched to this view.
		delegate.setFocusActionTarget(this);
		return delegate;
	}
	
	protected void configureContent(){ // Hide the drag sequences we aren't using
		AnimationUtils.setProperty(getAnimation(), "favorites", "drag", Property.SEQUENCE_NAME, null);
		super.configureContent();
	}

	public boolean selectButton(int index, String animationNameForButton) {
		// The null check keeps empty slots from matching when nothing is selected.
		return selectedBall != null && getBowlingBall(index, animationNameForButton) == selectedBall;
	}

	public void setSelectedBall(BowlingBall sel) {
		// Setting the same ball again neither refreshes the buttons nor posts the notification.
		if (selectedBall != sel) {
			selectedBall = sel;
			resetSelectedBall();
			NotificationCenter.getDefaultCenter().postNotification(SELECTED_BALL_CHANGED_NOTIFICATION, this);
		}
	}

	public BowlingBall getSelectedBall() {
		return selectedBall;
	}

	protected void tapFavoriteBall(int index, BowlingBall ball) {
		// Tapping the ball that is already selected deselects it; any tap hides the tip.
		setSelectedBall(selectedBall == ball ? null : ball);
		setShowDragBallTip(false, index);
	}

	protected void tapFavoriteSlot(int index) {
		// Toggles the tip for a slot: with the tip on slot 2, tapping slot 2 hides it, and tapping
		// slot 1 moves it there. Focus then moves to the ball list to pick a ball.
		setShowDragBallTip(index != shownDragBallTipIndex, index);
		FocusManager.getSharedManager().getCurrentLayer().setFocus("ballList", NavigationType.PROGRAMMATIC);
	}
	
	public void setShowDragBallTip(boolean show, int index) {
		setShowDragBallTip(show, index, false);
	}
	
	private void setShowDragBallTip(boolean show, int index, boolean placingFavorite) {
		// -1 means no tip. The notification fires only when the index changes, but the animation
		// is updated on every call. Example: favorite3 at Y 200 with an offset of 40 puts the tip
		// at Y 240.
		int prevShownDragBallTipIndex = shownDragBallTipIndex;
		int newShownDragBallTipIndex = show ? index : -1;
		
		if (newShownDragBallTipIndex != prevShownDragBallTipIndex) {
			shownDragBallTipIndex = newShownDragBallTipIndex;
			NotificationCenter.getDefaultCenter().postNotification(TIP_BALL_CHANGED_NOTIFICATION, this);
		}

		if(show) {
			Animation animation = getAnimation();

			AnimationUtils.setProperty(animation, "favorites", "drag", Property.SEQUENCE_NAME, "dragstatic");
			float favoritePos = AnimationUtils.getFloatProperty(animation, "favorites", "favorite" + index, Property.POSITION_Y);
			AnimationUtils.setProperty(animation, "favorites", "drag", Property.POSITION_Y, dragBallTipOffsetY + favoritePos);
			if (MainApplication.getMainApplication().hasFocusNavigation()) {
				// The prompt text is changed only when focus navigation is available; placing mode
				// picks the wording.
				AnimationUtils.setProperty(animation, "dragstatic", "prompt", Property.TEXT, (placingFavorite ? "SET FAVORITE HERE" : "SELECT A BALL YOU OWN"));
			}
		}else{
			// A null sequence name hides the tip.
			AnimationUtils.setProperty(getAnimation(), "favorites", "drag", Property.SEQUENCE_NAME, null);
		}
	}

	public static final String TIP_BALL_CHANGED_NOTIFICATION = "BallsScreenFavoritesViewTipBallChanged";

	public int getIndexOfBallShowingTip() {
		return shownDragBallTipIndex;
	}
	/**
	 * Non-null while a ball is being placed by focus navigation; gainedFocus and confirmFavorite
	 * branch on it.
	 */
	private BowlingBall newFavorite;
	public void setPlacingFavorite(BowlingBall ball) {
		this.newFavorite = ball;
		
		FocusLayer currentLayer = FocusManager.getSharedManager().getCurrentLayer();
		FocusGroup favoritesFocusGroup = currentLayer.getFocusGroupAtKeyPath("store.favoritesGroup", false);
		// Without the group there is nothing to set up, so it asserts and leaves newFavorite set.
		if (favoritesFocusGroup == null) {
			Assert.isTrue(false, "no store favorites group or current layer is wrong");
			return;
		}
		
		// Leaving placing mode restores default navigation, hides the tip and returns focus to the
		// ball info.
		if (this.newFavorite == null) {
			setupDefaultGroupNavigationOverrides(favoritesFocusGroup);
			setShowDragBallTip(false, 0);
			currentLayer.setFocus("ballInfo", NavigationType.PROGRAMMATIC);
		} else {
			// Targets named "null" keep focus inside the group until confirm or cancel.
			favoritesFocusGroup.setNextFocus(NavigationType.UP, "null");
			favoritesFocusGroup.setNextFocus(NavigationType.LEFT, "null");
			favoritesFocusGroup.setNextFocus(NavigationType.RIGHT, "null");
			favoritesFocusGroup.setNextFocus(NavigationType.DOWN, "null");
			
			favoritesFocusGroup.setNavigationAction(NavigationType.CANCEL, "cancelSetFavorite");
			
			// Slot choice: a slot already holding the ball wins, then the slot showing the tip,
			// then the first empty slot. With no tip and slots [A, empty, empty, B, empty],
			// placing B picks 3, while placing C picks 1.
			int focusIndex = shownDragBallTipIndex;
			for (int ii = 0; ii < 5; ii++) {
				BowlingBall slotBall = saveGame.favorites.getBallForSlot(ii);
				if (slotBall == newFavorite) {
					focusIndex = ii;
					break;
				} else if (slotBall == null && focusIndex == -1) {
					focusIndex = ii;
				}
			}
			
			if (focusIndex != -1) {
				currentLayer.setFocus("favorite" + focusIndex, NavigationType.PROGRAMMATIC);
			} else {
				// With no slot chosen, the group itself takes focus.
				currentLayer.setFocus(favoritesFocusGroup, NavigationType.PROGRAMMATIC);
			}
		}
	}
	
	private void setupDefaultGroupNavigationOverrides(FocusGroup group) {
		group.setNextFocus(NavigationType.UP, "topBar");
		group.setNextFocus(NavigationType.LEFT, "ballList");
		group.setNextFocus(NavigationType.RIGHT, "null");
		group.setNextFocus(NavigationType.DOWN, "null");
		group.setNavigationAction(NavigationType.CANCEL, null);
	}
	
	private void cancelSetFavorite(FocusNavigationItem sender) {
		setPlacingFavorite(null);
	}

	private void confirmFavorite(FocusNavigationItem sender) {
		// Only FavoriteButtonFocusItem senders are expected here, because the index is read from
		// the cast.
		int slotIndex = ((FavoriteButtonFocusItem)sender).index;
		
		// Tapping a locked slot can unlock it, so the lock is checked again before placing.
		if (!saveGame.favorites.isSlotUnlocked(slotIndex)) {
			tapLockedFavoriteSlot(slotIndex);
		}
		
		if (saveGame.favorites.isSlotUnlocked(slotIndex)) {
			if (newFavorite != null) {
				((FavoriteButton)getFavoriteButton(slotIndex)).setBall(newFavorite);
				setPlacingFavorite(null);
			} else {
				// Outside placing mode, an empty slot toggles its tip and sends focus to the ball
				// list, and a filled slot sends focus to the ball info.
				if (saveGame.favorites.getBallForSlot(slotIndex) == null) {
					setShowDragBallTip(slotIndex != shownDragBallTipIndex, slotIndex);
					FocusManager.getSharedManager().getCurrentLayer().setFocus("ballList", NavigationType.PROGRAMMATIC);
				} else {
					FocusManager.getSharedManager().getCurrentLayer().setFocus("ballInfo", NavigationType.PROGRAMMATIC);
				}
			}	
		}
	}
	
	void dragSessionDidEnd(Notification notification) {
		Object destination = notification.getUserInfo().get(DragManager.DRAG_SESSION_DESTINATIOIN_KEY);
		// Only a drop onto a favorite button hides the tip; a null destination fails the
		// instanceof test.
		if (destination instanceof FavoriteButton) {
			setShowDragBallTip(false, 0);
		}
	}
	
	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		// The content is sized before the superclass positions the view.
		getContent().setSize(width, height);
		super.setPositionAndSize(x, y, width, height);
	}
	
	@Override
	protected PBAAnimationButton createButton(int index, String favoriteButtonName) {
		// The drag manager is attached later, in the constructor loop.
		FavoriteButton button = new FavoriteButton(saveGame);
		button.setIndex(index);
		return button;
	}

	private class BallsScreenFavoriteAnimationDelegate extends FavoriteBallsAnimationDelegate {
		@Override
		protected FocusableItem updateFocusItem(AnimationView view, AnimatedViewInfo info, View childView,
				Dictionary params, FocusableItem focusItem, String groupName) {
			if (groupName.startsWith("favorite")) {
				// An existing FavoriteButtonFocusItem is reused; any other item for a favorite
				// group is replaced.
				if (!(focusItem instanceof FavoriteButtonFocusItem)) {
					focusItem = new FavoriteButtonFocusItem(groupName);
				}
			}
			return super.updateFocusItem(view, info, childView, params, focusItem, groupName);
		}
		protected FocusGroup createFocusGroup(FocusLayer layer, String groupName) {
			FocusGroup group = super.createFocusGroup(layer, groupName);
			// Every new group starts with the default overrides, the same ones restored when
			// placing mode ends.
			setupDefaultGroupNavigationOverrides(group);
			return group;
		}
	}

	private class FavoriteButtonFocusItem extends ButtonFocusLeaf {
		int index;
		
		public FavoriteButtonFocusItem(String focusName) {
			super(focusName);
			
			// The slot number is the suffix after "favorite", so "favorite3" gives 3.
			index = PropertyListFetcher.convertToInt(focusName.substring("favorite".length()), 0);
		}
		
		@Override
		protected void gainedFocus() {
			// Normal mode: focusing a filled slot selects its ball unless it is already selected.
			// Placing mode: the "set favorite" tip shows only on slots that are unlocked or can be
			// unlocked.
			if (newFavorite == null) {
				BowlingBall ball = saveGame.favorites.getBallForSlot(index);
				if (ball != null) {
					if (selectedBall != ball) {
						tapFavoriteBall(index, ball);
					}
				}
			} else {
				if (saveGame.favorites.isSlotUnlocked(index) || saveGame.favorites.canUnlockSlot(index)) {
					setShowDragBallTip(true, index, true);
				} else {
					setShowDragBallTip(false, index);
				}
			}
			
			
			super.gainedFocus();
		}
	}
}
