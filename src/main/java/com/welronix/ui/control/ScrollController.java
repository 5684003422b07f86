/*
 * Turns touch drags into a scroll position measured in pages, then animates that position after
 * release, pushing each change to the registered Scrollable listeners. touchEvent only records the
 * tracked touch, its position and whether it is down. The per-frame update(dt) then runs
 * beginDrag, drag and endDrag, and afterwards either snapToPage (when a page dimension is above 1)
 * or coast (frictional gliding with edge resistance). All of these share the raw position
 * currentPageX/Y, the velocities, the snap-back flags and the target pages. The neededUpdates flag
 * pairs willStartScrolling and didFinishScrolling so listeners see each once per scroll session.
 * Configuration and position can be saved to and restored from a property list.
 */
package com.welronix.ui.control;

import android.os.SystemClock;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ScrollController implements EventHandler, PLSavable {
	private int pageWidth = 1;
	private int pageHeight = 1;
	/**
	 * Minimum finger travel, in pixels, before a drag counts as a scroll; it scales with
	 * Director.getScreenMultiplier().
	 */
	private static final int MIN_DELTA = (int) (10 * Director.getScreenMultiplier());
	/**
	 * Release speeds below this many pixels per second count as noise. If the multiplier is 1,
	 * MIN_DELTA is 10 and this is about 266.7 px/s.
	 */
	private static final float NOISE_SCROLL_SPEED = MIN_DELTA*8 / .3f;
	private static final float LN_2 = (float) Math.log(2);
	/**
	 * Added to the linear speed decay for every pixel the position is past an edge while coasting.
	 */
	private static final float EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE = 50; // 50 pixels/second per pixel
	private static final int LINEAR_DECAY_FACTOR = (int) (50 * Director.getScreenMultiplier());
	/**
	 * Cap on travel toward a page target while not yet snapping back, in pages per second.
	 */
	private static final float MAX_PAGE_SPEED = 3;

	/**
	 * Paging speeds in pixels per second: min is half a page per second, normal is one page per
	 * second, kept in step with the page size by the setters.
	 */
	private float minScrollSpeedX, normalScrollSpeedX, minScrollSpeedY, normalScrollSpeedY;
	/**
	 * Only this one touch drives scrolling; other touches in the same event are ignored.
	 */
	private Touch trackedTouch;

	private boolean delaysScrolling, deltaExceeded, horizontalScrolling, verticalScrolling;
	private float maximumPageError;

	/**
	 * Raw position in pages, which may run past 0 or pageCount-1; getCurrentPage maps it to the
	 * value listeners see.
	 */
	private float currentPageX, currentPageY;
	private int startPageIndexX, startPageIndexY;
	private int targetPageX, targetPageY;
	private int pageCountX, pageCountY;
	/**
	 * Raw position at drag start; drag offsets are applied relative to it.
	 */
	private float startPageX, startPageY;
	private boolean onSnapBackX, onSnapBackY;
	private boolean down, dragging;
	private int downX, downY;
	// ring buffers of recent touch samples, used to compute the release velocity
	private int[] xHistory = new int[45];
	private int[] yHistory = new int[45];
	private float[] timeHistory = new float[45];
	private double dragStart;
	private int touchX, touchY;
	private int historyIndex;
	private boolean historyWraps;
	private float scrollVelocityX, scrollVelocityY;
	/**
	 * updateForTouch lasts one frame after a touch event, and updateForMove stays set while
	 * animating. neededUpdates records that listeners were told scrolling started.
	 */
	private boolean updateForTouch, updateForMove, neededUpdates;

	private Set<Scrollable> scrollables = new HashSet<Scrollable>();

	/**
	 * Set in beginDrag when a touch lands on content that is still moving or off its target page,
	 * so touchEvent captures that touch even before the drag threshold is passed.
	 */
	boolean forceEventCapture;

	/**
	 * Listener moved by the controller; it gets the displayed (edge-compressed) page position,
	 * plus start/finish callbacks once per scroll session.
	 */
	public interface Scrollable extends PLSavable {
		public void willStartScrolling();
		public void setScrollLocation(float pageX, float pageY);
		public void didFinishScrolling();
	}

	public ScrollController() {
		minScrollSpeedX = pageWidth/2f;
		normalScrollSpeedX = pageWidth;
		minScrollSpeedY = pageHeight/2f;
		normalScrollSpeedY = pageHeight;
		maximumPageError = .4f;
		initializeScrollController();
	}

	private void initializeScrollController() {
		minScrollSpeedX = pageWidth/2f;
		normalScrollSpeedX = pageWidth;
		minScrollSpeedY = pageHeight/2f;
		normalScrollSpeedY = pageHeight;
	}

	protected ScrollController(PLStateLoader stateLoader){
		minScrollSpeedX = pageWidth/2f;
		normalScrollSpeedX = pageWidth;
		minScrollSpeedY = pageHeight/2f;
		normalScrollSpeedY = pageHeight;
	}

	/**
	 * Must read the same keys that saveState writes; restored listeners are cast to Scrollable.
	 * The speeds are recomputed at the end because pageWidth and pageHeight have just changed.
	 */
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		for (Iterator iterator = stateLoader.getList("scrollables").iterator(); iterator.hasNext();) {
			Scrollable scrollable = (Scrollable) iterator.next();
			addScrollable(scrollable);
		}
		currentPageX = stateLoader.getFloat("currentPageX");
		currentPageY = stateLoader.getFloat("currentPageY");
		pageWidth = stateLoader.getInt("pageWidth");
		pageHeight = stateLoader.getInt("pageHeight");
		horizontalScrolling = stateLoader.getBoolean("horizontalScrolling");
		verticalScrolling = stateLoader.getBoolean("verticalScrolling");
		delaysScrolling = stateLoader.getBoolean("delayScrolling");
		maximumPageError = stateLoader.getFloat("maximumPageError");
		pageCountX = stateLoader.getInt("pageCountX");
		pageCountY = stateLoader.getInt("pageCountY");
		initializeScrollController();
	}

	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		stateSaver.putEncodedList("scrollables", new ArrayList<Scrollable>(scrollables));
		stateSaver.putFloat("currentPageX", currentPageX);
		stateSaver.putFloat("currentPageY", currentPageY);
		stateSaver.putInt("pageWidth", pageWidth);
		stateSaver.putInt("pageHeight", pageHeight);
		stateSaver.putBoolean("horizontalScrolling", horizontalScrolling);
		stateSaver.putBoolean("verticalScrolling", verticalScrolling);
		// The key is "delayScrolling" while the field is delaysScrolling; the loader uses the same
		// key.
		stateSaver.putBoolean("delayScrolling", delaysScrolling);
		stateSaver.putFloat("maximumPageError", maximumPageError);
		stateSaver.putInt("pageCountX", pageCountX);
		stateSaver.putInt("pageCountY", pageCountY);
	}

	public int getPageWidth() {
		return pageWidth;
	}
	/**
	 * Also derives the horizontal paging speeds from the width, for example 400 gives a min of 200
	 * and a normal of 400 px/s.
	 */
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
		minScrollSpeedX = pageWidth/2f;
		normalScrollSpeedX = pageWidth;
	}
	public int getPageHeight() {
		return pageHeight;
	}
	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
		minScrollSpeedY = pageHeight/2f;
		normalScrollSpeedY = pageHeight;
	}
	public boolean allowsHorizontalScrolling() {
		return horizontalScrolling;
	}
	public void setAllowsHorizontalScrolling(boolean horizontalScrolling) {
		this.horizontalScrolling = horizontalScrolling;
	}
	public boolean allowsVerticalScrolling() {
		return verticalScrolling;
	}
	public void setAllowsVerticalScrolling(boolean verticalScrolling) {
		this.verticalScrolling = verticalScrolling;
	}
	public boolean getDelaysScrolling() {
		return delaysScrolling;
	}
	public void setDelaysScrolling(boolean delaysScrolling) {
		this.delaysScrolling = delaysScrolling;
	}

	/**
	 * Clears drag and motion state directly; it does not call didFinishScrolling or change
	 * neededUpdates.
	 */
	public void abortDrag() {
		dragging = down = false;
		onSnapBackX = onSnapBackY = false;
		scrollVelocityX = scrollVelocityY = 0;
		updateForMove = false;
		trackedTouch = null;
	}

	public float getCurrentPageX() {
		return getCurrentPage(currentPageX, pageCountX);
	}

	/**
	 * Takes a displayed position, converts it back to raw, and shifts startPageX by the same
	 * offset so an ongoing drag continues from the new place instead of jumping back.
	 */
	public void setCurrentPageX(float f) {
		f = invertCurrentPage(f, pageCountX);
		float offset = f - currentPageX;
		startPageX += offset;
		setScrollLocation(f, currentPageY);
	}
	public float getCurrentPageY() {
		return getCurrentPage(currentPageY, pageCountY);
	}

	public void setCurrentPageY(float f) {
		f = invertCurrentPage(f, pageCountY);
		float offset = f - currentPageY;
		startPageY += offset;
		setScrollLocation(currentPageX, f);
	}

	public int getCurrentPageIndexX() {
		return getCurrentPageIndex(currentPageX, pageCountX);
	}

	public int getCurrentPageIndexY() {
		return getCurrentPageIndex(currentPageY, pageCountY);
	}

	public int getTargetPageX() {
		return targetPageX;
	}

	/**
	 * Shifts startPageIndexX by the change in target so the page-change logic in
	 * updatePagingVelocities stays relative to the new target. With snapTo false the position
	 * jumps there; otherwise the snap-back flag makes snapToPage ease toward it on later frames.
	 */
	public void setTargetPageX(int newTarget, boolean snapTo) {
		int oldTarget = targetPageX;
		startPageIndexX -= oldTarget - newTarget;
		targetPageX = newTarget;
		if (!snapTo) {
			setCurrentPageX(newTarget);
		} else {
			onSnapBackX = true;
			if (oldTarget != newTarget) {
				willStartScrolling();
				updateForMove = true;
			}
		}
	}

	public int getTargetPageY() {
		return targetPageY;
	}

	public void setTargetPageY(int newTarget, boolean snapTo) {
		int oldTarget = targetPageY;
		startPageIndexY -= oldTarget - newTarget;
		targetPageY = newTarget;
		if (!snapTo) {
			setCurrentPageY(newTarget);
		} else {
			onSnapBackY = true;
			if (oldTarget != newTarget) {
				willStartScrolling();
				updateForMove = true;
			}
		}
	}

	/**
	 * True only after release, while the axis is easing back onto its target page.
	 */
	public boolean getSnapToPageX() {
		return !dragging && onSnapBackX;
	}

	public boolean getSnapToPageY() {
		return !dragging && onSnapBackY;
	}

	public int getPageCountX() {
		return pageCountX;
	}

	public void setPageCountX(int pageCountX) {
		this.pageCountX = pageCountX;
	}

	public int getPageCountY() {
		return pageCountY;
	}

	public void setPageCountY(int pageCountY) {
		this.pageCountY = pageCountY;
	}

	public void addScrollable(Scrollable scrollable) {
		scrollables.add(scrollable);
	}

	public void removeScrollable(Scrollable scrollable) {
		scrollables.remove(scrollable);
	}

	/**
	 * Per-frame state machine keyed on down (finger state from touchEvent) and dragging (whether a
	 * drag session is open). Press without a session starts one; press with a session follows the
	 * finger; release with a session ends the drag; otherwise, if a move animation is pending, it
	 * coasts or snaps.
	 */
	public void update(float dt) {
		boolean currentlyDown = down;
		if (currentlyDown && !dragging) {
			beginDrag();
		} else if (currentlyDown && dragging) { // dragging
			if (updateForTouch) {
				drag(dt);
			} else if (neededUpdates && !needsUpdates()) {
				// Unexpectedly stopped updating when no touches have happened
				// this could be a bug where one of the subviews thinks it still
				// needs updates, but should take care of it for now.
				didFinishScrolling();
			}
		} else if (!currentlyDown && dragging) { // end drag
			endDrag(dt);
		} else if (!currentlyDown && !dragging && updateForMove && dt != 0) { // coast or snap after release
			// Page sizes of 1 mean free scrolling in pixels, so it coasts; otherwise it snaps to
			// pages.
			if (pageWidth <= 1 && pageHeight <= 1)
				coast(dt);
			else
				snapToPage(dt);
		}
		// Read before updateForTouch is cleared, so a frame that drops the last update reason
		// fires didFinishScrolling exactly here.
		boolean neededUpdates = needsUpdates();
		updateForTouch = false;
		// our needs update may have now changed, which could trigger a call to didFinishScrolling now.
		if (neededUpdates && !needsUpdates()) {
			didFinishScrolling();
		}
	}

	@Override
	public boolean keyEvent(KeyEvent keyEvent) {
		return false;
	}

	@Override
	public boolean joystickEvent(JoystickEvent joystickEvent) {
		return false;
	}

	@Override
	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		if (!needsUpdates()) {
			willStartScrolling();
		}
		updateForTouch = true;// we need updates no matter what if we are consuming the event.
		Touch[] eventTouches = event.getTouches();
		
		boolean trackedTouchInEvent = false;
		for (int i = 0; i < eventTouches.length; i++) {
			if (trackedTouch == eventTouches[i]) {
				trackedTouchInEvent = true;
				break;
			}
		}
		
		boolean trackedTouchInList = false;
		for (int i = 0; i < touches.length; i++) {
			if (trackedTouch == touches[i]) {
				trackedTouchInList = true;
				break;
			}
		}
		
		// A tracked touch that appears in the event but not in this view's list means another
		// touch changed while the tracked one is still down.
		if (trackedTouch != null && trackedTouchInEvent) {
			// don't catch this touch if our tracked touch is already down
			if (!trackedTouchInList) {
				// Another touch changed while the tracked touch stays down. The event is captured
				// only once delayed scrolling has passed its threshold.
				return delaysScrolling && deltaExceeded;
			}
		} else {
			// the tracked touch is null or not part of this event, so track the first touch given to this view.
			trackedTouch = (touches != null ? touches[0] : null);
		}
		
		Point pos = trackedTouch.getPosition();
		touchX = (int) pos.x;
		touchY = (int) pos.y;

		switch (event.getPhase()) {
		case DOWN:
			down = true;
			beginDrag();
			break;
		// Releasing only clears down; the next update() sees dragging without down and calls
		// endDrag.
		case UP:
		case CANCEL:
			down = false;
			trackedTouch = null;
			break;
		default:
			break;
		}

		return delaysScrolling && (deltaExceeded || forceEventCapture);
	}

	@Override
	public boolean unhandledKeyEvent(KeyEvent keyEvent) {
		return false;
	}

	@Override
	public boolean unhandledJoystickEvent(JoystickEvent joystickEvent) {
		return false;
	}

	@Override
	public boolean unhandledTouchEvent(Touch[] touches, TouchEvent event) {
		return false;
	}

	/**
	 * Snapshots the start position and page indices, resets the velocity history and threshold,
	 * and decides whether this touch is forced into capture. A velocity sum above 1 px/s, or an
	 * enabled axis not within two pixels of its target page, means the content is still moving.
	 * The closing drag(0) stores the first history sample.
	 */
	private void beginDrag() {
		startPageIndexX = getCurrentPageIndexX();
		startPageIndexY = getCurrentPageIndexY();
		startPageX = currentPageX;
		startPageY = currentPageY;
		dragging = true;
		downX = touchX;
		downY = touchY;
		dragStart = SystemClock.uptimeMillis()/1000.;
		historyIndex = 0;
		historyWraps = false;
		deltaExceeded = false;
		boolean pagingEnabled = pageWidth != 1 || pageHeight != 1;
		forceEventCapture = Math.abs(scrollVelocityX) + Math.abs(scrollVelocityY) > 1 ||
				(pagingEnabled &&
						(horizontalScrolling && !pageCloseToEqual(currentPageX, targetPageX, pageWidth) ||
								verticalScrolling && !pageCloseToEqual(currentPageY, targetPageY, pageHeight)));
		drag(0);
	}

	private boolean pageCloseToEqual(float page, int targetPage, int pageDim) {
		// The tolerance is two pixels in page units, for example 0.005 pages when pageDim is 400.
		return Math.abs(page - targetPage) < 2f/pageDim;
	}

	/**
	 * Moving the finger right moves back through the pages. For example, with pageWidth 400 and dx
	 * 100 the position becomes startPageX - 0.25. Samples are recorded even while the position is
	 * held back by delayed scrolling.
	 */
	private void drag(float dt) {
		float dx = touchX - downX;
		float dy = touchY - downY;

		// The threshold is passed once travel along an enabled axis exceeds MIN_DELTA and, if both
		// axes are enabled, dominates the other axis; after that it stays set for the session.
		if (!deltaExceeded) {
			if (horizontalScrolling && Math.abs(dx) > MIN_DELTA && (!verticalScrolling || Math.abs(dx) > Math.abs(dy)))
				deltaExceeded = true;
			if (verticalScrolling && Math.abs(dy) > MIN_DELTA && (!horizontalScrolling || Math.abs(dy) > Math.abs(dx)))
				deltaExceeded = true;
		}

		if (!horizontalScrolling)
			dx = 0;
		if (!verticalScrolling)
			dy = 0;
		if (!delaysScrolling || deltaExceeded) {
			setScrollLocation(startPageX - dx / pageWidth, startPageY - dy / pageHeight);
		}
		xHistory[historyIndex] = touchX;
		yHistory[historyIndex] = touchY;
		timeHistory[historyIndex] = (float) (SystemClock.uptimeMillis() / 1000. - dragStart);
		historyIndex++;
		if (historyIndex >= xHistory.length) {
			historyIndex = 0;
			historyWraps = true;
		}
	}

	/**
	 * Applies the last finger position, then leaves updateForMove set so update() animates
	 * afterwards.
	 */
	private void endDrag(float dt) {
		drag(dt);
		dragging = false;
		boolean usePaging = pageWidth != 1 || pageHeight != 1;

		updateForMove = true;

		// A delayed scroll that never passed the threshold is treated as a tap: no velocity, and
		// in paging mode it eases back to the target.
		if (delaysScrolling && !deltaExceeded) {
			scrollVelocityX = scrollVelocityY = 0;
			if (usePaging) {
				onSnapBackX = onSnapBackY = true;
			}
			return;
		}
		computeScrollVelocity();
		// now we know what speed we are traveling at, considering the lift up
		// check to see if we want to advance to the next page.
		if (usePaging) {
			if (horizontalScrolling)
				updatePagingVelocities(true);
			if (verticalScrolling)
				updatePagingVelocities(false);
		} else {
			onSnapBackX = onSnapBackY = false;
			if (!horizontalScrolling || Math.abs(scrollVelocityX) < NOISE_SCROLL_SPEED)
				scrollVelocityX = 0;
			if (!verticalScrolling || Math.abs(scrollVelocityY) < NOISE_SCROLL_SPEED)
				scrollVelocityY = 0;
		}
	}

	/**
	 * Picks the page to settle on after release and a velocity toward it. For example, at
	 * currentPage 2.3 with 600 px/s and pageDim 400, the page velocity 1.5 is clamped to 0.5, so
	 * the index is (int)(2.3+0.5+0.5)=3. The index is clamped to the valid range. Leaving the
	 * start page forces at least minScrollSpeed toward it, or normalScrollSpeed for a noise-level
	 * flick.
	 */
	private void updatePagingVelocities(boolean isX) {
		float scrollVelocity;
		int pageDim;
		float normalScrollSpeed;
		float minScrollSpeed;
		float currentPage;
		int _pageCount;
		int _startPageIndex;
		if (isX) {
			scrollVelocity = scrollVelocityX;
			pageDim = pageWidth;
			normalScrollSpeed = normalScrollSpeedX;
			minScrollSpeed = minScrollSpeedX;
			currentPage = currentPageX;
			_pageCount = pageCountX;
			_startPageIndex = startPageIndexX;
		} else {
			scrollVelocity = scrollVelocityY;
			pageDim = pageHeight;
			normalScrollSpeed = normalScrollSpeedY;
			minScrollSpeed = minScrollSpeedY;
			currentPage = currentPageY;
			_pageCount = pageCountY;
			_startPageIndex = startPageIndexY;
		}
		// velocity in pages per second, limited to half a page of look-ahead
		float pageVelocity = scrollVelocity / pageDim;
		if (pageVelocity > .5f)
			pageVelocity = .5f;
		else if (pageVelocity < -.5f)
			pageVelocity = -.5f;
		int newIndex = (int) (currentPage + .5f + pageVelocity);
		if (newIndex < 0)
			newIndex = 0;
		else if (newIndex >= _pageCount)
			newIndex = _pageCount - 1;
		if (newIndex < _startPageIndex) {
			// only allow skipping at fast speed
			if (Math.abs(scrollVelocity) < NOISE_SCROLL_SPEED)
				scrollVelocity = -normalScrollSpeed;
			else if (scrollVelocity > -minScrollSpeed)
				// going too slow, up to min speed is fine.
				scrollVelocity = -minScrollSpeed;
		} else if (newIndex > _startPageIndex) {
			if (Math.abs(scrollVelocity) < NOISE_SCROLL_SPEED)
				scrollVelocity = normalScrollSpeed;
			else if (scrollVelocity < minScrollSpeed) {
				// going too slow, up to min speed is fine.
				scrollVelocity = minScrollSpeed;
			}
		} // else a move to the same page, which is allowed at low speeds.
		// Staying on the start page means easing back with zero velocity.
		boolean onSnapBack = newIndex == _startPageIndex;
		if (onSnapBack) {
			scrollVelocity = 0;
		}
		if (isX) {
			targetPageX = newIndex;
			scrollVelocityX = scrollVelocity;
			onSnapBackX = onSnapBack;
		} else {
			targetPageY = newIndex;
			scrollVelocityY = scrollVelocity;
			onSnapBackY = onSnapBack;
		}
	}

	/**
	 * Velocity is older minus newer position divided by elapsed time. It is positive when the
	 * finger moved left or up, the same sign as page movement.
	 */
	private void computeScrollVelocity() {
		// we are going to look up to 0.3 seconds back for identifying the speed at which the user lifted up.
		// this allows the user to stop moving (which obviously has no velocity) and then lift up without the page view continuing to move.
		int xSampleIndex = historyWraps ? historyIndex : 0;
		int sample2Index = historyIndex - 1;
		if (sample2Index < 0)
			sample2Index = xHistory.length - 1;
		int sampleIndex;
		double time = SystemClock.uptimeMillis()/1000. - dragStart; // seconds, accurate to milliseconds.
		// Walks backward from the newest sample; on reaching 0 it jumps to the array length, so
		// the loop step lands on the last slot.
		for (sampleIndex = sample2Index; sampleIndex != xSampleIndex; sampleIndex--) {
			if (time - timeHistory[sampleIndex] >= .3f) {
				break;
			}
			if (sampleIndex <= 0)
				sampleIndex = xHistory.length;
		}
		// Time is measured from the chosen sample to now, not to the newest sample, so a pause
		// before lifting lowers the result.
		float dt = (float) (time - timeHistory[sampleIndex]);
		float dx = xHistory[sampleIndex] - xHistory[sample2Index];
		float dy = yHistory[sampleIndex] - yHistory[sample2Index];
		if (dt == 0) {
			// they put down and lifted the finger on the same update loop.
			// don't move
			scrollVelocityY = scrollVelocityX = 0;
			return;
		}

		scrollVelocityX = (horizontalScrolling ? dx / dt : 0);
		scrollVelocityY = (verticalScrolling ? dy / dt : 0);
	}

	/**
	 * Once neither axis moved this frame, the move animation stops and listeners are told if no
	 * touch still needs updates.
	 */
	private void snapToPage(float dt) {
		boolean postedX = false;
		boolean postedY = false;
		if (horizontalScrolling)
			postedX = snapToPage(dt, true);
		if (verticalScrolling)
			postedY = snapToPage(dt, false);
		if (!postedX && !postedY) {
			updateForMove = false;
			if (!needsUpdates()) {
				didFinishScrolling();
			}
		}
	}

	/**
	 * Returns whether this axis moved. Snap-back closes 1 - 0.01^dt of the remaining gap per
	 * frame, about 7.1% at dt 0.016. Within half a pixel it covers the whole gap, and the next
	 * frame then moves 0 and ends. Otherwise it travels at the velocity and switches to snap-back
	 * after passing the target.
	 */
	private boolean snapToPage(float dt, boolean isX) {
		float dist;
		boolean onSnapBack;
		int targetPage;
		float currentPage;
		float scrollVelocity;
		int pageDim;
		if (isX) {
			onSnapBack = onSnapBackX;
			targetPage = targetPageX;
			currentPage = currentPageX;
			scrollVelocity = scrollVelocityX;
			pageDim = pageWidth;
		} else {
			onSnapBack = onSnapBackY;
			targetPage = targetPageY;
			currentPage = currentPageY;
			scrollVelocity = scrollVelocityY;
			pageDim = pageHeight;
		}
		if (onSnapBack) {
			// ease towards the target page.
			dist = targetPage - currentPage;
			if (Math.abs(dist * pageDim) > .5f) {
				float decay = (float) (1 - Math.pow(.01, dt));
				dist *= decay;
			} else {
				scrollVelocity = 0;
			}
		} else {
			// move at the current velocity, capped at MAX_PAGE_SPEED pages per second.
			dist = scrollVelocity / pageDim * dt;
			if (dist > dt * MAX_PAGE_SPEED) {
				dist = dt * MAX_PAGE_SPEED;
			} else if (dist < -dt * MAX_PAGE_SPEED) {
				dist = -dt * MAX_PAGE_SPEED;
			}
		}
		boolean posted = dist != 0;
		float nextPage = currentPage + dist;
		if (!onSnapBack) {
			// Switch to snapping back once the position crosses the target page,
			// allowing a small extra distance (dist*dt*.05) in the direction of motion.
			float flipOver = targetPage + dist*dt*.05f;
			if (nextPage < flipOver && dist < 0 || nextPage > flipOver && dist > 0) {
				onSnapBack = true;
				scrollVelocity = 0;
			}
		}
		if (isX) {
			onSnapBackX = onSnapBack;
			scrollVelocityX = scrollVelocity;
			setScrollLocation(nextPage, currentPageY);
		} else {
			onSnapBackY = onSnapBack;
			scrollVelocityY = scrollVelocity;
			setScrollLocation(currentPageX, nextPage);
		}
		return posted;
	}

	/**
	 * Used for free scrolling. Velocity halves each second, shrinks further by a linear decay, and
	 * decays much harder past an edge. When velocity reaches zero out of bounds, the axis switches
	 * to easing back onto the nearest edge page.
	 */
	private void coast(float dt) {
		float moveX = 0, moveY = 0;
		boolean postUpdate = false;
		for (int axis = 0; axis < 2; axis++) {
			float dist;
			float scrollVelocity;
			float currentPage;
			int pageDim;
			int pageCount;
			boolean onSnapback;
			int targetPage;
			if (axis == 0) {
				scrollVelocity = scrollVelocityX;
				currentPage = currentPageX;
				pageDim = pageWidth;
				pageCount = pageCountX;
				onSnapback = onSnapBackX;
				targetPage = targetPageX;
			} else {
				scrollVelocity = scrollVelocityY;
				currentPage = currentPageY;
				pageDim = pageHeight;
				pageCount = pageCountY;
				onSnapback = onSnapBackY;
				targetPage = targetPageY;
			}
			// With pageDim 1 this is maximumPageError pixels (0.4 by default).
			float closeEnough = maximumPageError / pageDim;
			if (onSnapback) {
				// ease towards the target page.
				float decay = (float) (1 - Math.pow(.01, dt));
				dist = (targetPage - currentPage) * decay;
				postUpdate = postUpdate || Math.abs(currentPage + dist - targetPage) > closeEnough;
			} else {
				dist = scrollVelocity / pageDim * dt;

				float outOfBoundsAmount = 0;
				if (currentPage > pageCount - 1) {
					// Out-of-bounds distance in pixels; the nearest edge page becomes the
					// snap-back target.
					outOfBoundsAmount = (currentPage - (pageCount - 1)) * pageDim;
					targetPage = pageCount - 1;
				} else if (currentPage < 0) {
					outOfBoundsAmount = (-currentPage) * pageDim;
					targetPage = 0;
				}

				float speedDecay;
				if (outOfBoundsAmount > 0) {
					// out of bounds, so keep updating.
					postUpdate = true;
					// every pixel out of bounds strengthens the speed decay.
					// even though this isn't very physic-ey, it gives a feeling of "resistance" when pulling past the edges.
					float outOfBoundsFactor = 1 + 4 * outOfBoundsAmount;
					speedDecay = (float)Math.pow(.5 / outOfBoundsFactor, dt);
				} else {
					speedDecay = (float) Math.pow(.5, dt);
				}
				scrollVelocity *= speedDecay;
				// in addition to the exponential decay, we also apply a linear decay in speed,
				// which grows the further we are out of bounds.
				if (scrollVelocity > 0) {
					scrollVelocity -= dt * (LINEAR_DECAY_FACTOR + outOfBoundsAmount*EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE);
					// can't roll from positive speed to negative speed, stop at 0 speed.
					if (scrollVelocity < 0) {
						scrollVelocity = 0;
						if (outOfBoundsAmount > 0)
							onSnapback = true;
					}
				} else {
					scrollVelocity += dt * (LINEAR_DECAY_FACTOR + outOfBoundsAmount*EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE);
					// can't roll from negative speed to positive speed, stop at 0 speed.
					if (scrollVelocity > 0) {
						scrollVelocity = 0;
						if (outOfBoundsAmount > 0)
							onSnapback = true;
					}
				}
				// keep updating while the remaining coasting distance exceeds the allowed page error.
				postUpdate = postUpdate || Math.abs(1 / LN_2 * scrollVelocity) > closeEnough;
			}
			if (axis == 0) {
				scrollVelocityX = scrollVelocity;
				onSnapBackX = onSnapback;
				targetPageX = targetPage;
				moveX = dist;
			} else {
				scrollVelocityY = scrollVelocity;
				onSnapBackY = onSnapback;
				targetPageY = targetPage;
				moveY = dist;
			}
		}
		updateForMove = postUpdate;
		// our update flag may have been marked as we are in an update loop though.
		if (!needsUpdates()) {
			didFinishScrolling();
		}
		setScrollLocation(currentPageX + moveX, currentPageY + moveY);
	}

	/**
	 * Skipped when unchanged, so listeners are only called on real movement. Listeners get the
	 * edge-compressed value, while the raw value is stored.
	 */
	private void setScrollLocation(float newPageX, float newPageY) {
		if (newPageX == currentPageX && newPageY == currentPageY) {
			// no change, so no reason to update subviews.
			return;
		}
		currentPageX = newPageX;
		currentPageY = newPageY;
		float pageX = getCurrentPage(newPageX, pageCountX);
		float pageY = getCurrentPage(newPageY, pageCountY);
		// let the subviews know where we are
		for (Scrollable scrollable : scrollables) {
			scrollable.setScrollLocation(pageX, pageY);
		}
	}

	/**
	 * Fires listeners only on the transition into a scroll session; didFinishScrolling clears the
	 * flag again.
	 */
	private void willStartScrolling() {
		if (!neededUpdates) {
			neededUpdates = true;
			for (Scrollable scrollable : scrollables) {
				scrollable.willStartScrolling();
			}
		}
	}

	private void didFinishScrolling() {
		if (neededUpdates) {
			neededUpdates = false;
			for (Scrollable scrollable : scrollables) {
				scrollable.didFinishScrolling();
			}
		}
	}

	public boolean needsUpdates() {
		return updateForTouch || updateForMove;
	}

	/**
	 * Halves any overshoot past either end, giving a rubber-band feel. For example, with 5 pages a
	 * raw 5 shows as (5+4)*0.5=4.5 and a raw -1 shows as -0.5; with 0 pages it always returns 0.
	 */
	private static float getCurrentPage(float currentPage, int pageCount) {
		if (pageCount == 0)
			return 0;
		if (currentPage < 0)
			return currentPage*.5f;
		if (currentPage > pageCount - 1)
			return (currentPage+pageCount-1)*.5f;
		return currentPage;
	}

	/**
	 * Rounds to the nearest page and clamps to the page range.
	 */
	private int getCurrentPageIndex(float currentPage, int pageCount) {
		int pageIndex = (int)(currentPage + .5f);
		if (pageIndex < 0)
			return 0;
		if (pageIndex >= pageCount)
			return pageCount-1;
		return pageIndex;
	}

	/**
	 * Exact inverse of getCurrentPage: a displayed 4.5 with 5 pages gives 4.5*2-5+1=5, and a
	 * displayed -0.5 gives -1.
	 */
	private static float invertCurrentPage(float currentPage, int pageCount) {
		if (pageCount == 0)
			return 0;
		if (currentPage < 0)
			return currentPage*2;
		if (currentPage > pageCount - 1)
			return currentPage*2 - pageCount + 1;
		return currentPage;
	}
}
