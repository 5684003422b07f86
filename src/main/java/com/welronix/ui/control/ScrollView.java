package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A View used to display more content than its size can allow.
 * 
 * Basic use: Add the content to be scrolled as a subview of getContentView()
 *
 */
public class ScrollView extends View implements ScrollController.Scrollable
{
	public static final String SCROLL_VIEW_DID_SCROLL_NOTIFICATION="ScrollViewDidScrollNotification";
	public static final String SCROLL_VIEW_NOTIFICATION_CONTROLLER="controller";
	public static final String SCROLL_VIEW_NOTIFICATION_PAGE_X="pageX";
	public static final String SCROLL_VIEW_NOTIFICATION_PAGE_Y="pageY";
	
	private static final float CONTENT_TOUCH_DELAY_INTERVAL=1/10f;
	
	private static ScrollBarFactory scrollBarFactory=BasicScrollBar.FACTORY;

	private ScrollController scrollController;
	private View contentView;
	private boolean delaysContentTouches;
	/**
	 * Maps each touch to the child currently receiving it. An entry is removed on UP or CANCEL, or
	 * when the child leaves this subtree.
	 */
	private Map<Touch,Node> touchToNode=new HashMap<Touch,Node>();
	private ScrollBar horizontalScrollBar;
	private ScrollBar verticalScrollBar;

	private Runnable startDelayedContentTouches;
	
	private Map<String,Object> userInfo=new HashMap<String,Object>();

	private static Point tmpPoint=new Point();
	
	public ScrollView() {
		scrollController=new ScrollController();
		scrollController.addScrollable(this);
		scrollController.setDelaysScrolling(true);

		contentView=new View();
		contentView.setCullRenderingOfClippedViews(true);
		insertSubview(contentView,0);
		
		delaysContentTouches=true;
	}
	
	protected ScrollView(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
	{
		super.initWithStateLoader(stateLoader);
		scrollController=(ScrollController) stateLoader.getSavable("scrollController");
		contentView=(View) stateLoader.getSavable("contentView");
		ScrollBar horizontalBar=(ScrollBar) stateLoader.getSavable("horizontalScrollBar");
		ScrollBar verticalBar=(ScrollBar) stateLoader.getSavable("verticalScrollBar");
		delaysContentTouches=stateLoader.getBoolean("delaysContentTouches");
		// Going through addScrollBar links the loaded bars to this view and attaches them. Saved
		// nulls are skipped.
		addScrollBar(horizontalBar);
		addScrollBar(verticalBar);
	}
	
	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException
	{
		super.saveState(stateSaver);
		stateSaver.putSavable("scrollController",scrollController);
		stateSaver.putSavable("contentView",contentView);
		stateSaver.putSavable("horizontalScrollBar", horizontalScrollBar);
		stateSaver.putSavable("verticalScrollBar", verticalScrollBar);
		stateSaver.putBoolean("delaysContentTouches",delaysContentTouches);
	}
	
	/**
	 * Get the ScrollBarFactory for this class
	 * 
	 * @return The factory
	 */
	public static ScrollBarFactory getScrollBarFactory()
	{
		return scrollBarFactory;
	}
	
	/**
	 * Set the ScrollBarFactory for this class
	 * 
	 * @param factory
	 */
	public static void setScrollBarFactory(ScrollBarFactory factory)
	{
		scrollBarFactory=factory;
	}
	
	public void addScrollBar(ScrollBar bar)
	{
		if(bar!=null) {
			ScrollBar oldBar;
			// Each axis holds at most one bar, and a new bar replaces the old one on the same
			// axis.
			if(bar.isHorizontal()) {
				oldBar=horizontalScrollBar;
				horizontalScrollBar=bar;
			} else {
				oldBar=verticalScrollBar;
				verticalScrollBar=bar;
			}
			boolean shouldAddSubview=true;
			if(oldBar!=null) {
				oldBar.setScrollView(null);
				// The new bar becomes a subview only if there was no old bar or the old bar was
				// shown, so a hidden bar stays hidden after replacement.
				shouldAddSubview=oldBar.getSuperview()!=null;
				oldBar.removeFromParent();
			}
			bar.setScrollView(this);
			if(shouldAddSubview) {
				addSubview(bar);
			}						
		}
	}

	/**
	 * @return True if the scroll view displays a bar that indicates its location
	 * 		per the horizontal axis. False if not.
	 */
	public boolean getShowsHorizontalScrollBar()
	{
		// This is true only when the bar is attached to this view and the axis allows scrolling.
		// Calling setShowsHorizontalScrollBar(true) therefore does not guarantee it.
		return horizontalScrollBar!=null&&horizontalScrollBar.getSuperview()==this&&scrollController.allowsHorizontalScrolling();
	}

	/**
	 * Set to true to display a bar which indicates the view's location on the 
	 * horizontal axis. Set to false to hide the bar.
	 * 
	 * @param show True to display the scroll bar; false to hide it.
	 */
	public void setShowsHorizontalScrollBar(boolean show)
	{
		// The bar is created lazily from the static factory. Hiding it detaches it but keeps it
		// for reuse.
		if(horizontalScrollBar==null) {
			if(show) {
				addScrollBar(scrollBarFactory.createScrollBar(true));
			}
		}
		else if ( ! show)
		{
			horizontalScrollBar.removeFromParent();
		}
		else if (horizontalScrollBar.getSuperview() != this)
		{
			addSubview(horizontalScrollBar);
		}
	}

	/**
	 * @return True if the scroll view displays a bar that indicates its location
	 * 		per the vertical axis. False if not.
	 */
	public boolean getShowsVerticalScrollBar()
	{
		return verticalScrollBar!=null&&verticalScrollBar.getSuperview()==this&&scrollController.allowsVerticalScrolling();
	}

	/**
	 * Set to true to display a bar which indicates the view's location on the 
	 * vertical axis. Set to false to hide the bar.
	 * 
	 * @param show True to display the scroll bar; false to hide it.
	 */
	public void setShowsVerticalScrollBar(boolean show)
	{
		if(verticalScrollBar==null) {
			if(show) {
				addScrollBar(scrollBarFactory.createScrollBar(false));
			}
		}
		else if ( ! show)
		{
			verticalScrollBar.removeFromParent();
		}
		else if (verticalScrollBar.getSuperview() != this)
		{
			addSubview(verticalScrollBar);
		}
	}
	
	public void flashScrollIndicators()
	{
		if(horizontalScrollBar!=null) horizontalScrollBar.flash();
		if(verticalScrollBar!=null) verticalScrollBar.flash();
	}

	@Override
	public void didMoveFromWindow(Window oldWindow)
	{
		super.didMoveFromWindow(oldWindow);
		// The indicators flash only when the view enters a window, not when it leaves one.
		if(getWindow()!=null) {
			flashScrollIndicators();
		}
	}

	public void resetScrollSize() {
		
		// First we compute if we want to allow vertical scrolling, and how much.
		int contentWidth = (int)(contentView.getWidth() - getWidth());
		int contentHeight = (int)(contentView.getHeight() - getHeight());
		
		if (contentHeight > 0)
		{
			int pageHeight = scrollController.getPageHeight();
			// Overflow is content size minus view size. For example, view 100, content 250 and
			// page 100 give overflow 150 and ceil(250/100) = 3 pages, indices 0 to 2.
			int pageCountY = (int)Math.ceil((float)(contentHeight + pageHeight) / pageHeight);
			scrollController.setPageCountY(pageCountY);
			scrollController.setAllowsVerticalScrolling(true);
			// When content shrinks, the current and target pages are clamped to the last valid
			// page.
			if (scrollController.getCurrentPageY() > pageCountY - 1)
			{
				scrollController.setCurrentPageY(pageCountY - 1);
				scrollController.setTargetPageY(pageCountY - 1, false);
			}
		}
		else
		{
			// With no overflow, scrolling on this axis is turned off and the position returns to
			// page 0.
			scrollController.setAllowsVerticalScrolling(false);
			scrollController.setCurrentPageY(0);
			scrollController.setTargetPageY(0, false);
			scrollController.setPageCountY(0);
		}
		
		if (contentWidth > 0)
		{
			int pageWidth = scrollController.getPageWidth();
			int pageCountX = (int)Math.ceil((float)(contentWidth + pageWidth) / pageWidth);
			scrollController.setPageCountX(pageCountX);
			scrollController.setAllowsHorizontalScrolling(true);
			if (scrollController.getCurrentPageX() > pageCountX - 1)
			{
				scrollController.setCurrentPageX(pageCountX - 1);
				scrollController.setTargetPageX(pageCountX - 1, false);
			}
		}
		else
		{
			scrollController.setAllowsHorizontalScrolling(false);
			scrollController.setCurrentPageX(0);
			scrollController.setTargetPageX(0, false);
			scrollController.setPageCountX(0);
		}
		// The content is offset by the negative of the page position. Page 2 with a page size of
		// 100 puts it at -200.
		contentView.setPosition(-scrollController.getCurrentPageX() * scrollController.getPageWidth(),
								-scrollController.getCurrentPageY() * scrollController.getPageHeight());
		
		if (horizontalScrollBar != null)
		{
			horizontalScrollBar.scrollSizeChanged();
		}
		if (verticalScrollBar != null)
		{
			verticalScrollBar.scrollSizeChanged();
		}
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height)
	{
		// The size is compared before the super call, which changes it. A move without a resize
		// skips the recomputation.
		boolean sizeChanged = width != getWidth() || height != getHeight();
		super.setPositionAndSize(x, y, width, height);
		if (sizeChanged)
		{
			resetScrollSize();
		}
	}

	/**
	 * The View that is scrolled. The scrolling is accomplished by changing the
	 * position of the scrollable view, so it is a good idea to use this View
	 * as the actual content view instead of adding another one as a child,
	 * unless intermediate views are needed
	 */
	public View getContentView()
	{
		return contentView;
	}

	/**
	 * Change the contentView.
	 * 
	 * @param newView if null, a basic View will be created and used.
	 * 
	 * @see #getContentView()
	 */
	public void setContentView(View newView)
	{
		if (contentView != newView)
		{
			if (newView == null)
			{
				// A null view is replaced by a blank View the size of the scroll view. With no
				// overflow, resetScrollSize then turns scrolling off.
				newView = new View();
				newView.setSize(getSize());
			}
			newView.setCullRenderingOfClippedViews(true);
			// The index is read before reassignment so the new view takes the old one's place in
			// the child order.
			int index = indexOfNode(contentView);
			// contentView is reassigned before the removal, so the old view no longer matches the
			// removeNode guard when it is removed.
			contentView = newView;
			removeSubviewAtIndex(index);
			insertSubview(contentView, index);
			resetScrollSize();
		}
	}

	@Override
	protected boolean removeNode(Node node)
	{
		//cause calls to remove subviews to not remove the contentview
		if(node==contentView) {
			return false;
		}
		return super.removeNode(node);
	}

	/**
	 * @return The current page number.
	 */
	public int getCurrentPageIndexX()
	{
		return scrollController.getCurrentPageIndexX();
	}
	
	/**
	 * @return The current page number.
	 */
	public int getCurrentPageIndexY()
	{
		return scrollController.getCurrentPageIndexY();
	}

	/**
	 * @return The page number the scroller is targeting.
	 */
	public int getTargetPageX()
	{
		return scrollController.getTargetPageX();
	}
	
	/**
	 * @return The page number the scroller is targeting.
	 */
	public int getTargetPageY()
	{
		return scrollController.getTargetPageY();
	}
	
	/**
	 * @return The current page position.
	 */
	public float getCurrentPageX()
	{
		return scrollController.getCurrentPageX();
	}
	
	/**
	 * @return The current page position.
	 */
	public float getCurrentPageY()
	{
		return scrollController.getCurrentPageY();
	}

	/**
	 * @return The number of pages available.
	 */
	public int getPageCountX()
	{
		return scrollController.getPageCountX();
	}

	/**
	 * @return The number of pages available.
	 */
	public int getPageCountY()
	{
		return scrollController.getPageCountY();
	}

	/**
	 * @return The subpage size.
	 */
	public int getPageWidth()
	{
		return scrollController.getPageWidth();
	}

	/**
	 * Sets the size of a subpage. Forces subpage size to be greater than 0.
	 * 
	 * @param pageWidth The width of subpages. If not positive, this is set to 1.
	 */
	public void setPageWidth(int pageWidth)
	{
		// A minimum of 1 keeps resetScrollSize from dividing by zero on the horizontal axis.
		if(pageWidth<=0) {
			pageWidth=1;
		}
		scrollController.setPageWidth(pageWidth);
		resetScrollSize();
	}

	/**
	 * @return The subpage size.
	 */
	public int getPageHeight()
	{
		return scrollController.getPageHeight();
	}

	/**
	 * Sets the size of a subpage. Forces subpage size to be greater than 0.
	 * 
	 * @param pageHeight The height of the subpages. If not positive, this is set to 1.
	 */
	public void setPageHeight(int pageHeight)
	{
		if(pageHeight<=0) {
			pageHeight=1;
		}
		scrollController.setPageHeight(pageHeight);
		resetScrollSize();
	}

	/**
	 * Sets whether touches inside the ScrollView's child views are immediately sent to them or
	 * are delayed until a certain amount of time has passed.
	 * 
	 * @param delaysContentTouches true if touches that are inside a child view should not be
	 * sent to that view immediately.
	 */
	public void setDelaysContentTouches(boolean delaysContentTouches)
	{
		this.delaysContentTouches=delaysContentTouches;
	}
	
	/**
	 * @return true if touches that are inside a child view should be delayed before
	 * sending on to the child view.
	 */
	public boolean getDelaysContentTouches()
	{
		return delaysContentTouches;
	}
	
	@Override
	protected boolean needsUpdates()
	{
		return scrollController.needsUpdates()||super.needsUpdates();
	}

	@Override
	public void update(float dt)
	{
		scrollController.update(dt);
		super.update(dt);
	}

	@Override
	public void willStartScrolling() {
		if(horizontalScrollBar!=null) {
			horizontalScrollBar.beginScrollInteraction();
		}
		if(verticalScrollBar!=null) {
			verticalScrollBar.beginScrollInteraction();
		}
		// Updates are turned on so scrollController.update runs while scrolling.
		if(!needsUpdates()) {
			setNeedsUpdates(true);
		}
	}
	
	@Override
	public void didFinishScrolling() {
		if(horizontalScrollBar!=null) {
			horizontalScrollBar.endScrollInteraction();
		}
		if(verticalScrollBar!=null) {
			verticalScrollBar.endScrollInteraction();
		}
		if(!needsUpdates()) {
			setNeedsUpdates(false);
		}
	}
	
	@Override
	public void setScrollLocation(float x, float y)
	{
		// x and y are in pages, and the offset is truncated to whole pixels. x = 1.5 with
		// pageWidth 100 gives -150.
		contentView.setPosition(-(int)(scrollController.getPageWidth()*x), -(int)(scrollController.getPageHeight()*y));
		
		// The same userInfo map is reused for every notification, so an observer that keeps it
		// will see later values.
		userInfo.put(SCROLL_VIEW_NOTIFICATION_CONTROLLER,scrollController);
		userInfo.put(SCROLL_VIEW_NOTIFICATION_PAGE_X,x);
		userInfo.put(SCROLL_VIEW_NOTIFICATION_PAGE_Y,y);
		NotificationCenter.getDefaultCenter().postNotification(SCROLL_VIEW_DID_SCROLL_NOTIFICATION,this,userInfo);
		
		if(horizontalScrollBar!=null) {
			horizontalScrollBar.scroll(x);
		}
		if(verticalScrollBar!=null) {
			verticalScrollBar.scroll(y);
		}
	}
	
	/**
	 * Start an animation to scroll to the location described by pageX and pageY
	 * 
	 * @param pageX The horizontal location where x*width is the location to scroll to
	 * @param pageY The vertical location where y*height is the location to scroll to
	 * @param animate True to animate the scroll. False to scroll instantly
	 */
	public void scrollToPage(int pageX, int pageY, boolean animate)
	{
		scrollController.setTargetPageX(pageX, animate);
		scrollController.setTargetPageY(pageY, animate);
	}

	/**
	 * Scrolls the view as little as possible so that the given region in terms of the contentView is visible.
	 * 
	 * @param r A Rect in terms of the content view's coordinate system (not the parent)
	 * @param animate True to animate the scroll, False to not.
	 */
	public void scrollRectToVisible(Rect r, boolean animate) {
		Rect scrollViewBoundingBox=new Rect(getTargetPageX()*getPageWidth(),getTargetPageY()*getPageHeight(),getWidth(),getHeight());

		float newX=scrollViewBoundingBox.x;
		float newY=scrollViewBoundingBox.y;
		boolean targetRectToLeft=r.x<scrollViewBoundingBox.x;
		boolean targetRectToRight=r.rightEdge()>scrollViewBoundingBox.rightEdge();
		boolean targetRectAbove=r.y<scrollViewBoundingBox.y;
		boolean targetRectBelow=r.bottomEdge()>scrollViewBoundingBox.bottomEdge();

		// If the rect sticks out on both sides, or on neither, this axis keeps its current value.
		if(targetRectToLeft&&!targetRectToRight) {
			newX=r.x;
		} else if(!targetRectToLeft&&targetRectToRight) {
			newX=r.rightEdge()-scrollViewBoundingBox.width;
		}
		
		if(targetRectAbove&&!targetRectBelow) {
			newY=r.y;
		} else if(!targetRectAbove&&targetRectBelow) {
			newY=r.bottomEdge()-scrollViewBoundingBox.height;
		}
		// Each axis is converted from pixels to pages, clamped to 0..page count and then
		// truncated to an int page.
		newX/=getPageWidth();
		newY/=getPageHeight();
		if(newX>getPageCountX()) {
			newX=getPageCountX();
		}
		if(newX<0) {
			newX=0;
		}
		if(newY>getPageCountY()) {
			newY=getPageCountY();
		}
		if(newY<0) {
			newY=0;
		}
		
		scrollToPage((int)newX, (int)newY, animate);
	}
	
	/**
	 * Scroll the minimum needed distance to place the requested view into visible space
	 * 
	 * @param view Any child of the content view
	 * @param animate True to scroll with an animation, false to not 
	 */
	public void scrollViewToVisible(View view,boolean animate) {
		if(view!=null) {
			Rect r=view.getBoundingBox();
			r=View.convertRect(r,view.getSuperview(),contentView,r);
			if(r!=null) {
				scrollRectToVisible(r, animate);
			}
		}
	}
	
	/**
	 * Interrupts any current scroll touches. If the finger is currently on the screen,
	 * it will have to be moved to start dragging the view.
	 */
	public void abortDrag()
	{
		scrollController.abortDrag();
	}

	private Node nodeForTouch(Touch touch)
	{
		return touchToNode.get(touch);
	}

	private void setNodeForTouch(Node node,Touch touch)
	{
		if(node==null) {
			touchToNode.remove(touch);
		} else {
			touchToNode.put(touch,node);
		}
	}
	
	@Override
	public boolean touchEvent(final Touch[] touches, final TouchEvent event)
	{
		// The controller returns true once it treats the touches as a drag. Clearing
		// startDelayedContentTouches cancels any pending delayed DOWN, and every child that
		// already holds a touch is sent a CANCEL so it does not act on it, for example as a button
		// press.
		if (scrollController.touchEvent(touches, event))
		{
			//If there is a delay on sending touches, then it needs to be cancelled if a drag is detected.
			startDelayedContentTouches=null;
			//controller captured a touch. right now we need to cancel all remaining touched views.
			if(touchToNode.size()>0) {
				//send cancel to any views which receive touches. we don't want them to do things like respond to button presses.
				Map<Touch,TouchEvent.TouchPhase> lastPhases=new HashMap<Touch,TouchEvent.TouchPhase>(4);
				// Phases are forced to CANCEL only for the fake event. While they read CANCEL,
				// forwardContentTouches drops each touch's node mapping, so the real phases can be
				// restored afterwards and the children get no further events for these touches.
				for(Touch t:touchToNode.keySet()) {
					lastPhases.put(t,t.getPhase());
					t.setPhaseInternal(TouchEvent.TouchPhase.CANCEL);
				}
				forwardContentTouches(touches, TouchEvent.createFakeEvent(event.getTimestamp(),touches, TouchEvent.TouchPhase.CANCEL));
				for(Touch t:lastPhases.keySet()) {
					t.setPhaseInternal(lastPhases.get(t));
				}
			}
		}
		else
		{
			// Delaying applies only while no child holds a touch. Once a child has one, every
			// event goes straight through. In the delaying state, phases other than DOWN and UP
			// are not forwarded.
			if (delaysContentTouches&&touchToNode.size()==0)
			{
				//If we are delaying the sending of content touches, then send down events later if the scroll controller has not taken the touch by then.
				if (event.getPhase()==TouchEvent.TouchPhase.DOWN)
				{
					// There is at least one touch in the event, so assume the first one is the one that touched the view.
					//when we send the "real" down event in the future, we want the touch's location to match where the finger was when the event was received, at least temporarily.
					final Touch touch=touches[0];
					// The position is captured now so the delayed DOWN is delivered where the
					// finger first landed. The runnable then restores the touch's live phase and
					// position.
					final Point originalPosition=touch.getPosition();
					// The field always holds the latest pending delayed DOWN. Setting it to null
					// cancels it, and a newer DOWN replaces it. The timer task runs it only if it
					// is still the same instance, so a stale timer does nothing.
					final Runnable runnable=startDelayedContentTouches=new Runnable(){
						public void run()
						{
							TouchEvent.TouchPhase lastPhase=touch.getPhase();
							Point lastPosition=touch.getPosition();
							touch.setPhaseInternal(TouchEvent.TouchPhase.DOWN);
							touch.setFakePosition(originalPosition);
							Touch[] downTouch=new Touch[]{touch};
							TouchEvent newEvent=TouchEvent.createFakeEvent(event.getTimestamp(),downTouch,TouchEvent.TouchPhase.DOWN);
							forwardContentTouches(downTouch,newEvent);
							touch.setPhaseInternal(lastPhase);
							touch.setFakePosition(lastPosition);
						}};
					String identifier="touchEvent";
					// The DOWN reaches children only after CONTENT_TOUCH_DELAY_INTERVAL (1/10f),
					// and only if the controller has not claimed the touch by then.
					Director.runOnMainThread(identifier, new Runnable() {
						public void run()
						{
							if(runnable==startDelayedContentTouches) {
								runnable.run();
								startDelayedContentTouches=null;
							}
						}
					},CONTENT_TOUCH_DELAY_INTERVAL);
				}
				else if(event.getPhase()==TouchEvent.TouchPhase.UP) {
					// For a tap released before the timer fires, the pending DOWN is sent first.
					// The child then sees DOWN followed by UP rather than a lone UP.
					if(startDelayedContentTouches!=null) {
						startDelayedContentTouches.run();
						startDelayedContentTouches=null;
					}
					forwardContentTouches(touches,event);
				}
			}
			else
			{
				forwardContentTouches(touches,event);
			}
		}
		
		// Now, clean up any touches that have ended this event.
		ArrayList<Touch> touchesToRemove = null;
		// Ended touches are collected first and removed afterwards, so the HashMap's key set is
		// not changed while it is being iterated.
		for (Touch touch : touchToNode.keySet())
		{
			if (touch.getPhase() == TouchEvent.TouchPhase.CANCEL || touch.getPhase() == TouchEvent.TouchPhase.UP)
			{
				if (touchesToRemove == null) touchesToRemove = new ArrayList<Touch>();
				touchesToRemove.add(touch);
			}
		}
		if (touchesToRemove != null)
		{
			for (Touch touch : touchesToRemove)
			{
				setNodeForTouch(null, touch);
			}
		}
		
		// Every touch event reaching the scroll view is reported as handled, whether or not a
		// child got it.
		return true;
	}
	
	private void forwardContentTouches(Touch[] touches, TouchEvent event)
	{	
		// Touches are grouped by target node so each child gets one touchEvent call with all of
		// its touches plus the original event.
		Map<Node, ArrayList<Touch>> touchesToNodes=new HashMap<Node,ArrayList<Touch>>(4);
		boolean hasNonExclusiveTouch = false;
		
		// Only the first touch of the event that is already mapped to a node is examined; the loop
		// stops at it.
		Touch exclusiveTouch=null;
		//Look at the first touch of the event that already belongs to a node and note whether that node wants it exclusively.
		for(Touch t:event.getTouches()) {
			Node node=nodeForTouch(t);
			if(node!=null) {
				if(node.isExclusiveForTouch(t)) {
					exclusiveTouch=t;
				} else {
					hasNonExclusiveTouch = true;
				}
				break;
			}
		}
		for (Touch touch : touches)
		{
			Node node = nodeForTouch(touch);
			// A mapped node that has left this view's subtree loses the touch. The touch is then
			// re-hit-tested only if its phase is DOWN.
			if (node != null && !node.isDescendantOf(this))
			{
				setNodeForTouch(null, touch);
				node = null;
			}
			
			if (node == null && touch.getPhase() == TouchEvent.TouchPhase.DOWN)
			{
				// tmpPoint is static and shared by all instances, so the result must be used
				// before anything else writes to it.
				Point touchPosition = touch.getPositionInView(this, tmpPoint);
				if (touchPosition != null)
				{
					// super.hitTestChildren is required because this class's override always
					// returns this, which would hide every child.
					Node subView = super.hitTestChildren(touchPosition.x, touchPosition.y);
					// While an exclusive touch is held, new DOWN touches may go only to the node
					// that holds it.
					if(subView!=null&&subView!=this&&(exclusiveTouch==null||exclusiveTouch.getTouchedNode()==subView)) {
						boolean isExclusive = subView.isExclusiveForTouch(touch);
						// An exclusive touch is refused once a non-exclusive touch has been given to a view.
						if(!isExclusive||!hasNonExclusiveTouch) {
							setNodeForTouch(subView, touch);
							if(isExclusive&&exclusiveTouch==null) {
								exclusiveTouch=touch;
							} else if(!isExclusive) {
								hasNonExclusiveTouch=true;
							}
							node=subView;
						}
					}
				}
			}
			
			if (node != null)
			{
				ArrayList<Touch> nodesTouches = touchesToNodes.get(node);
				if (nodesTouches == null)
				{
					nodesTouches = new ArrayList<Touch>();
					touchesToNodes.put(node, nodesTouches);
				}
				
				touch.setTouchedNode(node);
				nodesTouches.add(touch);
				
				// An ending touch is unmapped here, but it has already been added to the node's
				// list, so it is still delivered this one last time.
				if (touch.getPhase() == TouchEvent.TouchPhase.UP || touch.getPhase() == TouchEvent.TouchPhase.CANCEL)
				{
					setNodeForTouch(null, touch);
				}
			}
		}
		
		
		for (Node node : touchesToNodes.keySet())
		{
			ArrayList<Touch> nodeTouches = touchesToNodes.get(node);
			node.touchEvent(nodeTouches.toArray(new Touch[nodeTouches.size()]), event);
		}
		
		// After delivery, every touch reports this scroll view as its touched node again.
		for (Touch touch : touches)
		{
			touch.setTouchedNode(this);
		}
	}
	
	@Override
	public boolean isExclusiveForTouch(Touch t) {
		if(isExclusiveTouch()) {
			return true;
		}
		Node node;
		// A touch with no touched node has not been routed yet, so the child under its position
		// decides. Otherwise the child already mapped to the touch decides. With no child, the
		// result is false.
		if (t.getTouchedNode() == null)
		{
			t.getPositionInView(this, tmpPoint);
			node = super.hitTestChildren(tmpPoint.x, tmpPoint.y);
		}
		else
		{
			node=touchToNode.get(t);
		}
		
		if(node!=null) {
			return node.isExclusiveForTouch(t);
		} else {
			return false;
		}
	}
	
	/**
	 * Returning this routes every touch in the view's area here first. The controller can then
	 * decide between dragging and forwarding, and children are found through
	 * super.hitTestChildren.
	 */
	@Override
	protected Node hitTestChildren(float x, float y)
	{
		return this;
	}
	
	/**
	 * ScrollBarFactory returns new ScrollBars for a particular application.
	 * The ScrollBar can be overridden by setting this class's ScrollBarFactory
	 */
	public interface ScrollBarFactory
	{
		ScrollBar createScrollBar(boolean horizontal);
		/**
		 * Creates a new ScrollBar
		 * 
		 * @param graphicName The name of the graphic to use when creating the scroll bar
		 * @param horizontal True to create a horizontal scroll bar, false to create a vertical one.
		 * @return The new ScrollBar
		 */
		ScrollBar createScrollBar(String graphicName,boolean horizontal);
	}
}
