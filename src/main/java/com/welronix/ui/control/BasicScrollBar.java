/*
 * A scroll bar that shows one thumb image along the right or bottom edge of a scroll view, sized
 * by how much of the content is visible and placed by the current page offset. A style dictionary
 * or a saved-state loader configures it, and both paths go through setupScrollBar, which builds
 * the thumb, its size limits, its insets and two fade actions. scrollSizeChanged sizes and places
 * the bar, then calls scroll, which computes the thumb rectangle and shrinks the thumb when the
 * view is scrolled past either end. flash, beginScrollInteraction and endScrollInteraction show
 * the thumb and later fade it out.
 */
package com.welronix.ui.control;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;

/**
 * This is the default implementation of a scrollbar. It has a single view (the thumb) that moves and resizes to
 * indicate the scale of the scrollviews content and the users current position within it.
 */
public class BasicScrollBar extends ScrollBar {

    /**
     * Hands out BasicScrollBar instances; the name argument is used as the style name.
     */
    public static final ScrollView.ScrollBarFactory FACTORY = new ScrollView.ScrollBarFactory() {
        @Override
        public ScrollBar createScrollBar(boolean horizontal) {
            return new BasicScrollBar(horizontal);
        }
        
        @Override
        public ScrollBar createScrollBar(String name, boolean horizontal) {
            return new BasicScrollBar(name, horizontal);
        }
    };
    
    protected ImageView thumbImage;
    
    protected Insets thumbInsets;
    
    protected Action fadeOutThumbAction;
    
    // minimum size of thumb when it in the normal mode
    protected float minimumNominalSize;
    
    // minimum size of thumb when it squished against the out of bounds space
    protected float minimumSquishedSize;
    
    // maximum allowed size of the thumb
    protected float maximumThumbSize = Float.POSITIVE_INFINITY;
    
    // action that is applied to the thumb when it shows up
    protected Action flashAction;
    
    // delay after which the thumb image is faded out
    protected float fadeOutThumbDelay = 1.0f;
    
    /**
     * This constructor does not call setupScrollBar; the thumb and limits are set when
     * initWithStateLoader runs with the loader.
     */
    protected BasicScrollBar(PLStateLoader stateLoader) {
        super(stateLoader);
    }
    
    public BasicScrollBar() {
        this(false);
    }
    
    public BasicScrollBar(boolean horizontal) {
        this(null, horizontal);
    }

    /**
     * Create a BasicScrollBar
     * @param styleName The name of a style to use. If this is null or
     * empty, the default style will be used.
     * @param horizontal True if the scrollbars scroll direction will be
     * horizontal, false if it will be vertical.
     */
    public BasicScrollBar(String styleName, boolean horizontal) {
        super(horizontal);
        
        // A null or empty style falls back to the "ui.ScrollBar" entry of the default layout
        // properties.
        if (styleName == null || styleName.length() == 0) {
            styleName = "ui.ScrollBar";
        }
        Dictionary properties = Layout.getDefaultProperties().getMergedChildDictionary(styleName, null);
        setupScrollBar(properties);
    }
    
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        // The loader is passed as a Dictionary, and setupScrollBar detects that it is a
        // PLStateLoader, so it reads the saved thumb instead of building one.
        setupScrollBar(stateLoader);
    }
    
    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);
        // These keys are the ones setupScrollBar reads back. The two fade actions are not saved
        // because setupScrollBar rebuilds them.
        stateSaver.putSavable("thumb", thumbImage);
        stateSaver.putFloat("minimumSquishedSize", minimumSquishedSize);
        stateSaver.putFloat("minimumNominalSize", minimumNominalSize);
        stateSaver.putFloat("maximumThumbSize", maximumThumbSize);
        stateSaver.putInsets("thumbInsets", thumbInsets);
        stateSaver.putFloat("fadeOutThumbDelay", fadeOutThumbDelay);
    }
    
    @Override
    protected boolean shouldSaveChildren() {
        // The thumb is already stored under its own "thumb" key.
        return false;
    }
    
    protected void setupScrollBar(Dictionary properties) {        
        // The bar only displays position and takes no touches.
        setInteractionEnabled(false);
        // Detaches any earlier thumb, so calling setup again does not leave two thumbs in the bar.
        if (thumbImage != null) {
            thumbImage.removeFromParent();
        }
        
        if (properties instanceof PLStateLoader) {
            // load from savable
            PLStateLoader loader = (PLStateLoader) properties;
            thumbImage = (ImageView) loader.getSavable("thumb");
        } else {
            Object imagePL = null;
            // The orientation-specific key is tried first, then the generic "thumb" key. Only a
            // Dictionary is accepted; anything else, including a missing entry, throws.
            if (isHorizontal()) {
                imagePL = properties.getObject("horizontalThumb");
            } else {
                imagePL = properties.getObject("verticalThumb");
            }
            if (imagePL == null) {
                imagePL = properties.get("thumb");
            }
            if (imagePL instanceof Dictionary) {
                thumbImage = new ImageView((Dictionary) imagePL);
            } else {
                throw new RuntimeException("Couldn't load the basic scrollbar, "
                        + "because there was no thumb image defined.");
            }

        }
        
        // cropped thumbs are stretched instead
        if (thumbImage.getDrawMode() == ImageView.DrawMode.CROP) {
            // The thumb's length is changed on every scroll, so it must stretch to the new rect
            // rather than crop.
            thumbImage.setDrawMode(ImageView.DrawMode.STRETCH);
        }
        // The thumb starts at its image's natural size; scroll later replaces its length along the
        // scroll axis.
        thumbImage.setSize(thumbImage.getImage().getSize());
        addSubview(thumbImage);
        
        Insets imageInsets = thumbImage.getEdgeInsets(null);
        // The default squished minimum is the image's edge insets along the scroll axis plus 1.5,
        // truncated. With left 4 and right 4 this gives 9.5, then 9, so the nominal default is 18.
        // The three limits are chained so that squished >= 1, nominal >= squished and maximum >=
        // nominal.
        float minSquish;
        if (isHorizontal()) {
            minSquish = imageInsets.left + imageInsets.right + 1.5f;
        } else {
            minSquish = imageInsets.top + imageInsets.bottom + 1.5f;
        }
        minimumSquishedSize = Math.max(1, properties.getFloat("minimumSquishedSize",
                (int) minSquish));
        minimumNominalSize = Math.max(minimumSquishedSize, properties.getFloat(
                    "minimumNominalSize", 2 * minimumSquishedSize));
        maximumThumbSize = Math.max(minimumNominalSize, properties.getFloat(
                "maximumThumbSize", Integer.MAX_VALUE));
        
        // The default thumb inset is 3 times the screen multiplier on every side.
        float thumbInset = Director.getScreenMultiplier() * 3;
        thumbInsets = properties.getInsets("thumbInsets", thumbInset, thumbInset, thumbInset, thumbInset);
        // The delay is clamped to be non-negative. Its default here is 0.25, which replaces the
        // field's 1.0 initializer whenever setup runs.
        fadeOutThumbDelay = Math.max(0.0f, properties.getFloat("fadeOutThumbDelay", 0.25f));
        
        // Fades the thumb to zero opacity over 0.5, then hides it so it is fully invisible rather
        // than just transparent.
        fadeOutThumbAction = new SequenceAction(new FadeAction(thumbImage, 0.5f, 0),
                new CommonAction.ChangeVisibilityAction(thumbImage, false));
        
        // Makes the thumb visible, fades it in from 0 to 1, then calls scheduleFadeOutAfterDelay
        // by its name string, so that string must stay in step with the method's name.
        flashAction = new SequenceAction(new CommonAction.ChangeVisibilityAction(thumbImage, true), 
                new FadeAction(thumbImage, 0.5f, 0, 1),            
                new CallFunctionAction(this, "scheduleFadeOutAfterDelay"));
    }
       
    /**
     * Queues a wait of fadeOutThumbDelay and then the fade-out. Before the fade starts it clears
     * the thumb's actions and rewinds the reused fade action, so the fade runs from its start.
     * beginScrollInteraction clears all actions, which cancels a pending wait.
     */
    private void scheduleFadeOutAfterDelay() {
        thumbImage.addAction(new SequenceAction(new WaitAction(fadeOutThumbDelay),
                new CallFunctionAction(new Runnable() {
            @Override
            public void run() {
                fadeOutThumbAction.rewind();
                thumbImage.removeAllActions();
                thumbImage.addAction(fadeOutThumbAction);
            }
        })));
    }

    @Override
    public void flash() {
        // The scroll size is zero when there is only one page, so a view whose content fits never
        // flashes its thumb.
        if (getScrollSize() > 1) {
            thumbImage.removeAllActions();
            flashAction.rewind();
            thumbImage.addAction(flashAction);
        }
    }

    @Override
    public void beginScrollInteraction() {
        if (getScrollSize() > 1) {
            thumbImage.setVisible(true);
            thumbImage.setOpacity(1.0f);
            // Drops any pending or running fade so the thumb stays fully shown while the user
            // scrolls.
            thumbImage.removeAllActions();
        }
    }

    @Override
    public void endScrollInteraction() {
        // This runs even when the content fits, in which case scroll has already hidden the thumb.
        scheduleFadeOutAfterDelay();
    }

    @Override
    public void scroll(float amountScrolled) {
        float scrollSize = getScrollSize();
        // The incoming amount is a page position (scrollSizeChanged passes the current page
        // index). Multiplying by the page dimension puts it in the same pixel units as scrollSize.
        amountScrolled *= isHorizontal() ? scrollView.getPageWidth() : scrollView.getPageHeight();
        
        if (scrollSize > 1) {
            float viewSize;
            float scrollBarSize;

            if (horizontal) {
                viewSize = scrollView.getWidth();
            } else {
                viewSize = scrollView.getHeight();
            }
            float maxBarSize = getScrollTrackSize();            
            // The thumb length is the visible fraction of the content times the track length. For
            // example, a view of 400, a scrollSize of 1200 and insets of 3 give 400/1600*394 =
            // 98.5, truncated to 98.
            scrollBarSize = (int) (viewSize / (viewSize + scrollSize) * maxBarSize);
            
            if (scrollBarSize < minimumNominalSize) {
                scrollBarSize = minimumNominalSize;
            }
            if (scrollBarSize > maximumThumbSize) {
                scrollBarSize = maximumThumbSize;
            }
            // The track-length cap is applied last, so it wins over both size limits when the view
            // is very short.
            if (scrollBarSize > maxBarSize) {
                scrollBarSize = maxBarSize;
            }
            
            float left = 0;
            float top = 0;
            float width = 0;
            float height = 0;
            
            // A negative amount means overscroll before the start. The thumb shrinks by the
            // overscroll but not below the squished minimum, and stays pinned at the start inset:
            // -30 turns 98 into 68.
            if (amountScrolled < 0) {
                // squishing on the left edge
                scrollBarSize += amountScrolled;
                if (scrollBarSize < minimumSquishedSize) {
                    scrollBarSize = minimumSquishedSize;
                }
                if (!horizontal) {
                    top += thumbInsets.top;
                } else {
                    left += thumbInsets.left;
                }
            } else if (amountScrolled > scrollSize) {
                // squishing on the right side
                scrollBarSize -= amountScrolled - scrollSize;
                // Past the end, the thumb shrinks by the overshoot, is rounded, and is pinned to
                // the far end of the view minus the end inset.
                scrollBarSize = (int) (scrollBarSize + 0.5f);
                if (scrollBarSize < minimumSquishedSize) {
                    scrollBarSize = minimumSquishedSize;
                }
                if (!horizontal) {
                    top += viewSize - thumbInsets.bottom - scrollBarSize;
                } else {
                    left += viewSize - thumbInsets.right - scrollBarSize;
                }
            } else {
                // Within range, the position is proportional along the free track. With the
                // numbers above and an amount of 600 out of 1200: (394-98)*0.5 = 148, plus inset 3
                // and 0.5 for rounding, gives 151.
                float pos = (maxBarSize - scrollBarSize) * amountScrolled / scrollSize;
                if (!horizontal) {
                    top += (int) (pos + thumbInsets.top + 0.5f);
                } else {
                    left += (int) (pos + thumbInsets.left + 0.5f);
                }
            }
            // Across the scroll axis the thumb keeps its current thickness and sits against the
            // bar's far edge, less that side's inset.
            if (horizontal) {
                width = scrollBarSize;
                height = thumbImage.getHeight();
                top += getHeight() - height - thumbInsets.bottom;
            } else {
                width = thumbImage.getWidth();
                height = scrollBarSize;
                left += getWidth() - width - thumbInsets.right; 
            }
            thumbImage.setRect(left, top, width, height);
        } else {
            // With one page or fewer there is nothing to scroll, so the thumb is hidden.
            thumbImage.setVisible(false);
        }
        
        
    }

    @Override
    public void scrollSizeChanged() {
        // The bar is as thick as the thumb image plus both insets and is laid over the bottom or
        // right edge of the scroll view. Scrolling to the current page then repositions the thumb
        // for the new size.
        if (isHorizontal()) {
            float width = scrollView.getWidth();
            float height = thumbImage.getImage().getHeight() + thumbInsets.top + thumbInsets.bottom;
            setPositionAndSize(0, scrollView.getHeight() - height, width, height);
            scroll(scrollView.getCurrentPageIndexX());
        } else {            
            float width = thumbImage.getImage().getWidth()+ thumbInsets.left + thumbInsets.right;
            float height = scrollView.getHeight();
            setPositionAndSize(scrollView.getWidth() - width, 0, width, height);
            scroll(scrollView.getCurrentPageIndexY());
        }
    }
    
    /**
     * The result is the pixel offset of the last page, (page count - 1) * page size; it is 0 for a
     * single page.
     */
    private float getScrollSize() {
        int pages;
        int pageSize;
        if (horizontal) {
            pages = scrollView.getPageCountX() - 1;
            pageSize = scrollView.getPageWidth();
        } else {
            pages = scrollView.getPageCountY() - 1;
            pageSize = scrollView.getPageHeight();
        }
        return pages * pageSize;
    }
    
    /**
     * The thumb moves along the view's length minus the insets at both ends of the scroll axis.
     */
    protected float getScrollTrackSize() {
        float maxBarSize;
         if (horizontal) {
             maxBarSize = scrollView.getWidth() - thumbInsets.left - thumbInsets.right;
         } else {
             maxBarSize = scrollView.getHeight() - thumbInsets.top - thumbInsets.bottom;
         }
         return maxBarSize;
    }

}
