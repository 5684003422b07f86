/*
 * Hosts a centred, paged ScrollView and restyles its content items each time it posts a scroll
 * notification. Only items that overlap this view's bounds stay visible. An item whose tag is
 * within 0.2 of the current page is fully opaque and interactive. The other visible items are
 * dimmed by their distance from that page and get fade points that make them fade out near the
 * view's edges. The content subviews must be CarouselItem instances, because every one is cast to
 * that type.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.View;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Rect;

public class CarouselScrollView extends View {
	/**
	 * Items within 0.2 page of the current page are fully opaque, items beyond 0.8 are at one
	 * third, and items in between are interpolated linearly.
	 */
	private static final float FADED_OPACITY = 0.33333f;
	private static final float FULL_OPACITY_PAGE_DEVIATION = 0.2f;
	private static final float LOW_OPACITY_PAGE_DEVIATION = 0.8f;
	
	private static final Rect tempRect = new Rect();
	private static final Rect tempOutRect = new Rect();
	
	private ScrollView scrollView;

	public CarouselScrollView() {
		scrollView = new ScrollView();
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		super.setPositionAndSize(x, y, width, height);
		positionScrollView();
	}
	
	private void positionScrollView() {
		if (scrollView != null) {
			// The scroll view is centred horizontally. The touch padding uses the side margin x
			// and the leftover height so that touches across this view reach the scroll view.
			int x = (int) ((getWidth() - scrollView.getWidth()) * 0.5f);

			scrollView.setPosition(x, 0);
			scrollView.setTouchAreaPadding(0, x, getHeight() - scrollView.getHeight(), x);
		}
	}

	public ScrollView getScrollView() {
		return scrollView;
	}

	public void setScrollView(ScrollView scrollView) {
		// The observer is removed from the old scroll view so that its scrolling no longer
		// restyles this view.
		if (this.scrollView != null) {
			NotificationCenter.getDefaultCenter().removeObserver(this, "ScrollViewDidScrollNotification",
					this.scrollView);
		}
		removeAllSubviews();
		this.scrollView = scrollView;
		// The notification is dispatched to scrollViewDidScroll, named here as a string.
		NotificationCenter.getDefaultCenter().addObserver(this, "scrollViewDidScroll",
				"ScrollViewDidScrollNotification", this.scrollView);
		// The size is taken from the first content item: its width, and its bottom edge as the
		// height. The content view therefore needs at least one subview.
		View item = scrollView.getContentView().getSubviewAtIndex(0);
		float height = item.getHeight() + item.getY();
		float width = item.getWidth();
		scrollView.setSize(width, height);
		positionScrollView();
		addSubview(scrollView);
		// Applies visibility and fades at once instead of waiting for the first scroll.
		scrollViewDidScroll(null);
	}

	public void updateScrollViewContent() {
		scrollViewDidScroll(null);
	}

	private void scrollViewDidScroll(Notification notification) {
		Rect myRect = getBoundingBox(tempRect);
		View ancestor = getSuperview();
		// Nothing is done until this view has a superview that also contains the scroll view.
		if (ancestor == null || scrollView == null || !scrollView.isDescendantOf(ancestor)) {
			return;
		}

		// This view's bounds are converted into content-view coordinates so they can be compared
		// directly with each item's bounding box.
		Rect ancestorRect = View.convertRect(myRect, ancestor, scrollView.getContentView(), myRect);
		float pageWidth = scrollView.getPageWidth();
		// The fade zones reach a quarter of a page in from each edge.
		float fadeStart = ancestorRect.x + pageWidth * 0.25f;
		float fadeEnd = ancestorRect.rightEdge() - pageWidth * 0.25f;

		IterableList.FastIterator it = scrollView.getContentView().getSubviews().safeEnumerate();
		float currentPage = scrollView.getCurrentPageX();
		for (View carousel : (View[]) it.get()) {
			Rect itemRect = carousel.getBoundingBox(tempOutRect);
			boolean intersects = ancestorRect.doesIntersect(itemRect);
			carousel.setVisible(intersects);
			if (intersects) {
				// For example, a distance of 0.5 gives 1 - 0.3 × 0.66667 / 0.6 ≈ 0.667 opacity.
				float distance = Math.abs(carousel.tag - currentPage);
				if (distance < FULL_OPACITY_PAGE_DEVIATION) {
					carousel.setOpacity(1);
					CarouselItem fullOpacityView = (CarouselItem) carousel;
					fullOpacityView.setBufferingEnabled(false);
					// The pair (-1, 0) makes CarouselItem draw at uniform full opacity.
					fullOpacityView.setFadePoints(-1, 0);
					fullOpacityView.setInteractionEnabled(true);
				} else {
					CarouselItem fadeOpacityView = (CarouselItem) carousel;
					fadeOpacityView.setBufferingEnabled(true);
					fadeOpacityView.setInteractionEnabled(false);
					if (distance > LOW_OPACITY_PAGE_DEVIATION)
						carousel.setOpacity(FADED_OPACITY);
					else
						carousel.setOpacity(1 - (distance - FULL_OPACITY_PAGE_DEVIATION)
								* (1 - FADED_OPACITY)
								/ (LOW_OPACITY_PAGE_DEVIATION - FULL_OPACITY_PAGE_DEVIATION));
					float inRectX = itemRect.x;
					float inRectRight = itemRect.x + itemRect.width;
					if (inRectX < fadeStart) {
						// In item-local x, opacity is zero at this view's left edge and full at
						// fadeStart. The right-edge case below mirrors this.
						fadeOpacityView.setFadePoints(ancestorRect.x - inRectX, fadeStart - inRectX);
					} else if (inRectRight > fadeEnd) {
						fadeOpacityView.setFadePoints(ancestorRect.x + ancestorRect.width - inRectX, fadeEnd
								- inRectX);
					} else {
						fadeOpacityView.setFadePoints(-1, 0);
					}
				}
			} else {
				// Items outside the bounds are hidden and their buffering is switched off.
				CarouselItem bufferedView = (CarouselItem) carousel;
				bufferedView.setBufferingEnabled(false);
			}
		}
		it.finishIteration();
	}

}
