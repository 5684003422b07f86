/*
 * Binds a focus item to one View: its rectangle is the explicit rect if set, otherwise the view's
 * bounding box, converted from the superview into window coordinates. On gaining focus it climbs
 * the superviews and makes every enclosing ScrollView page so the leaf lies inside margins near
 * the screen edges. It stays valid while it has no view, no layer, or the layer accepts its view.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Insets;
import com.welronix.util.Rect;

public class FocusLeaf extends FocusNavigationItem
{
    /**
     * Shared scratch objects reused by every instance and call, so these methods rely on running
     * on a single thread.
     */
    private static final Rect TEMP_RECT = new Rect();
    private static final Insets TEMP_INSETS = new Insets();
    private View view;
    
    public FocusLeaf(String name)
    {
        super(name);
    }
    
    public void setView(View view)
    {
        this.view = view;
    }
    
    public View getView()
    {
        return view;
    }
    
    @Override
    public void getRect(Rect result)
    {
        // An explicit rect is read in the superview's coordinates, like the bounding box, since
        // both go through the same conversion.
        if (this.myRect != null)
            result.set(myRect);
        else
            view.getBoundingBox(result);
        // Needs a view even when an explicit rect is set, because the conversion uses its
        // superview and window.
        View.convertRect(result, view.getSuperview(), view.getWindow(), result);
    }

    @Override
    protected void gainedFocus()
    {
        View ancestor = view;
        // Nested scroll views are handled one by one, innermost first, until the top of the
        // hierarchy.
        while (true)
        {
            ancestor = ancestor.getSuperview();
            if (ancestor == null)
                break;
            else if (ancestor instanceof ScrollView)
            {
                ScrollView scrollView = (ScrollView)ancestor;
                // The scroll view's frame in window coordinates decides how much of it lies under
                // the screen margins.
                scrollView.getRect(TEMP_RECT);
                View.convertRect(TEMP_RECT, scrollView.getSuperview(), scrollView.getWindow(), TEMP_RECT);
                Insets insets = TEMP_INSETS;
                getInsetsForScrollViewRect(TEMP_RECT, insets);
                // The leaf rect is moved into the scroll view's content coordinates so it compares
                // directly with scroll offsets.
                getRect(TEMP_RECT);
                View.convertRect(TEMP_RECT, view.getWindow(), scrollView.getContentView(), TEMP_RECT);
                
                float newScrollViewX = 0, newScrollViewY = 0;
                
                // newScrollViewY is the least offset that shows the leaf's bottom above the bottom
                // inset: bottom 900, height 600, inset 20 gives floor 580 and offset 320;
                // maxScrollY is the largest offset that keeps its top below the top inset.
                float yOfBottom = TEMP_RECT.y + TEMP_RECT.height;
                float floor = scrollView.getHeight() - insets.bottom;
                if (yOfBottom > floor)
                    newScrollViewY = Math.max(yOfBottom - floor, 0);
                float maxScrollY = TEMP_RECT.y - insets.top;
                
                float xOfRight = TEMP_RECT.x + TEMP_RECT.width;
                floor = scrollView.getWidth() - insets.right;
                if (xOfRight > floor)
                    newScrollViewX = Math.max(xOfRight - floor, 0);
                float maxScrollX = TEMP_RECT.x - insets.left;
                
                float pageWidth = scrollView.getPageWidth();
                float pageHeight = scrollView.getPageHeight();
                float currentPageX = scrollView.getCurrentPageX();
                float currentPageY = scrollView.getCurrentPageY();
                float currentScrollY = currentPageY * pageHeight;
                float currentScrollX = currentPageX * pageWidth;
                // The current offset is clamped to the range from the least to the largest offset:
                // with least 320 and largest 400, offset 0 becomes 320, 350 stays, 500 becomes
                // 400.
                if (currentScrollX > maxScrollX)
                    newScrollViewX = maxScrollX;
                else if (!(currentScrollX < newScrollViewX))
                    newScrollViewX = currentScrollX;
                if (currentScrollY > maxScrollY)
                    newScrollViewY = maxScrollY;
                else if (!(currentScrollY < newScrollViewY))
                    newScrollViewY = currentScrollY;
                
                // Offsets are rounded to the nearest whole page, so the view scrolls by page.
                scrollView.scrollToPage(Math.round(newScrollViewX / pageWidth), Math.round(newScrollViewY / pageHeight), true);
            }
        }
    }

    protected void getInsetsForScrollViewRect(Rect rect, Insets insets)
    {
        // Each inset is how far the scroll view reaches into a 6% band at that screen edge: screen
        // height 1000 and rect.y 20 give top inset 60 - 20 = 40; a rect inside the bands gives
        // zeros.
        insets.top = Math.max(0, Director.screenSize.height * .06f - rect.y);
        insets.bottom = Math.max(0, (rect.y + rect.height) - Director.screenSize.height *  .94f);
        insets.left = Math.max(0, Director.screenSize.width * .06f - rect.x);
        insets.right = Math.max(0, (rect.x + rect.width) - Director.screenSize.width *  .94f);
    }

    @Override
    public boolean checkValid()
    {
        return view == null || layer == null || layer.isViewValid(view);
    }

    /**
     * Leaves the layer reference unchanged.
     */
    @Override
    public void removedFromLayer(FocusLayer layer)
    {
    }
    
    

}
